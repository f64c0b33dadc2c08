/*
 * Checks what the host service does when the accessory link becomes ready, drops, or outlives its
 * service. Before each test, two extensions are registered through the registration provider: a
 * clock with control API 2 and a mail extension with notification API 1. The tests then launch the
 * host against the test accessory and watch its results through Robolectric shadows. They check
 * notifications 1 and 4, broadcasts filtered by package, the device row's connected flag, and the
 * number of content observers on three provider URIs. Waits on the accessory side go through
 * Accessory.waitFor, which polls until its lambda returns a non-null value.
 */
package com.velnenor.smartconnect.hostapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.service.CostanzaService;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationCtrl;
import com.velnenor.smartconnect.hostapp.protocol.RequestNotificationList;
import com.velnenor.smartconnect.hostapp.protocol.ResourceExtension;
import com.velnenor.smartconnect.hostapp.service.HostAppService.NotificationInternal;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AccessoryConnectionTest {

    private static final String CLOCK = "com.example.clock";
    private static final String MAIL = "com.example.mail";
    /**
     * Action of the connection intent sent to each extension, whose status extra is 1 when
     * connected and 0 when disconnected.
     */
    private static final String CONNECTION =
            "com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION";

    private final CostanzaHostApplication mApp =
            (CostanzaHostApplication) RuntimeEnvironment.getApplication();
    private Accessory mAccessory;

    @Before
    public void installTwoExtensions() {
        // The clock registers only the control API and the mail extension only the notification
        // API. Only mail is expected to get a RequestNotificationList.
        install(CLOCK, 0, 2);
        install(MAIL, 1, 0);
        mAccessory = new Accessory();
    }

    /**
     * On READY the service goes foreground (notification 1), the device shows as connected,
     * the app observes the providers, syncs both extensions to the accessory and tells them it is
     * connected; what the accessory left unacknowledged is sent again on the next READY.
     */
    @Test
    public void readySyncsTellsTheExtensionsAndResendsTheUnacknowledged() throws Exception {
        // With acknowledgements off, the accessory leaves everything unacknowledged, so the host
        // is left with messages to send again.
        mAccessory.acks = false;
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);

        assertTrue((notification(1).flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        assertEquals(1, accessoryConnected());
        // Observer counts are summed over the three URIs in observers.
        assertEquals(3, observers());
        Set<Integer> synced = awaitResourceExtensions();
        Accessory.waitFor(() -> intents(MAIL).size() == 1 && intents(CLOCK).size() == 1 ? 1 : null,
                "ACCESSORY_CONNECTION to both extensions");
        assertEquals(1, intents(MAIL).get(0).getIntExtra("connnection_status", -1));
        assertEquals(1, intents(CLOCK).get(0).getIntExtra("connnection_status", -1));

        mAccessory.disconnect();
        mAccessory.awaitState(ConnectionState.DISCONNECTED);
        // Acknowledgements are turned back on and the received list is cleared before
        // reconnecting. That way, what arrives below is the resend, and it is acknowledged this
        // time.
        mAccessory.acks = true;
        mAccessory.received.clear();
        mAccessory.connect();
        mAccessory.awaitState(ConnectionState.READY);

        // The notification list request for mail, the extension with the notification API, is sent
        // again after the reconnect.
        assertEquals(extension(MAIL).getCid(),
                mAccessory.await(RequestNotificationList.class).getExtensionCid());
        // The same two resource message ids come again, so the resend uses the original message
        // ids.
        assertEquals(synced, awaitResourceExtensions());
        // The disconnected notification shown during the drop is gone once the link is ready
        // again.
        assertNull(notification(4));
    }

    /**
     * When the link drops, both extensions are told, the running control is paused and
     * stopped, notification 1 gives way to "disconnected" (4), the device shows as disconnected
     * and the app stops observing the providers.
     */
    @Test
    public void disconnectTellsTheExtensionsAndStopsTheRunningControl() throws Exception {
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        // Polls because the extension manager may not know the clock yet when READY is seen.
        int clock = Accessory.waitFor(() -> extension(CLOCK), "the clock extension").getCid();
        mAccessory.send(mAccessory.message(IndicationCtrl.class,
                "mAction", IndicationCtrl.ACTION_START, "mCid", clock));
        // Three intents to the clock show it has been connected and started before the link drops.
        Accessory.waitFor(() -> intents(CLOCK).size() == 3 ? 1 : null, "the clock running");
        assertEquals(3, observers());
        // Clears the earlier broadcasts, so the lists below hold only what the disconnect caused.
        shadowOf(mApp).clearBroadcastIntents();

        mAccessory.disconnect();
        mAccessory.awaitState(ConnectionState.DISCONNECTED);

        // Order matters: the connection intent comes first, then PAUSE, then STOP for the running
        // control.
        assertEquals(Arrays.asList(CONNECTION, "com.sonyericsson.extras.aef.control.PAUSE",
                "com.sonyericsson.extras.aef.control.STOP"), actions(intents(CLOCK)));
        assertEquals(0, intents(CLOCK).get(0).getIntExtra("connnection_status", -1));
        assertEquals(Arrays.asList(CONNECTION), actions(intents(MAIL)));
        assertEquals(0, intents(MAIL).get(0).getIntExtra("connnection_status", -1));
        assertNull(notification(1));
        assertEquals(mApp.getString(R.string.disconnected_notification_content),
                shadowOf(notification(4)).getContentText());
        assertEquals(0, accessoryConnected());
        assertEquals(0, observers());
    }

    /**
     * A destroyed service still hears the link close, so the device shows as disconnected, and
     * then no more: when the next service gets the link ready, the old one stays out of the
     * foreground.
     */
    @Test
    public void aDestroyedServiceLetsGoOfTheLink() throws Exception {
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        // Start keeps its service controllers in a static map. Removing this one before destroying
        // it means the next launch builds a new service instead of reusing it.
        Map<String, ServiceController<?>> services =
                ReflectionHelpers.getStaticField(Start.class, "sServices");
        ServiceController<?> destroyed = services.remove(CostanzaService.class.getName());
        destroyed.destroy();
        // The destroyed service still hears the link close, which clears the device's connected
        // flag.
        assertEquals(0, accessoryConnected());

        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        assertEquals(1, accessoryConnected());
        // The old service must stay out of the foreground even though the new service reached
        // READY.
        assertTrue(shadowOf(destroyed.get()).isForegroundStopped());
    }

    /** An extension app's rows: the extension and its API registration for this host. */
    private void install(String pkg, int notificationApiVersion, int controlApiVersion) {
        ContentResolver resolver = mApp.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("packageName", pkg);
        values.put("name", pkg);
        values.put("extension_key", pkg + ".key");
        values.put("notificationApiVersion", notificationApiVersion);
        // The id of the new extension row links the API registration row below to this extension.
        long id = ContentUris.parseId(resolver.insert(Registration.Extension.URI, values));
        values = new ContentValues();
        values.put("extensionId", id);
        values.put("hostAppPackageName", mApp.getPackageName());
        values.put("controlApiVersion", controlApiVersion);
        resolver.insert(Registration.ApiRegistration.URI, values);
    }

    private Extension extension(String pkg) {
        return mApp.getExtensionManager().getExtension(pkg);
    }

    /** The message ids of the extension resources received, once both have come. */
    private Set<Integer> awaitResourceExtensions() {
        return Accessory.waitFor(() -> {
            Set<Integer> ids = new TreeSet<Integer>();
            for (CostanzaMessage msg : mAccessory.received) {
                if (msg instanceof ResourceExtension) {
                    ids.add(msg.getMessageId());
                }
            }
            // Returns null until exactly two distinct resource ids have been seen, so waitFor
            // keeps polling.
            return ids.size() == 2 ? ids : null;
        }, "both extensions' resources");
    }

    /** The intents sent to the extension's package so far. */
    private List<Intent> intents(String pkg) {
        List<Intent> intents = new ArrayList<Intent>();
        // Copies the shadow's broadcast list before filtering, so broadcasts sent in the meantime
        // do not disturb the loop.
        for (Intent intent : new ArrayList<Intent>(shadowOf(mApp).getBroadcastIntents())) {
            if (pkg.equals(intent.getPackage())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    private int accessoryConnected() {
        // Reads the flag from the first device row. The cursor is closed by try-with-resources.
        try (Cursor c = mApp.getContentResolver().query(Registration.Device.URI,
                new String[] {"accessory_connected"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The observers of the extension manager, widget provider and event manager. */
    private int observers() {
        int count = 0;
        for (Uri uri : new Uri[] {Registration.ApiRegistration.URI,
                Registration.WidgetRegistration.URI, NotificationInternal.ADDED_EVENT_URI}) {
            count += shadowOf(mApp.getContentResolver()).getContentObservers(uri).size();
        }
        return count;
    }
}
