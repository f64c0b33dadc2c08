/*
 * Checks that control requests sent by extensions as intents reach the accessory as RequestCtrl
 * messages. Each test launches the app, waits for READY and for the extensions to sync so their
 * cids are known, then clears what the accessory received. It sends intents from extensions and
 * reads the resulting RequestCtrl messages through awaitRequests, which formats each one as
 * "action cid". widgetTag reads the tag the app's widget provider assigned to a registered widget.
 */
package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import static com.velnenor.smartconnect.hostapp.extensions.ExtensionApp.CONTROL;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApp;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationCtrl;
import com.velnenor.smartconnect.hostapp.protocol.RequestCtrl;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ControlRequestTest {

    /**
     * One simulated accessory per test instance; its received list is cleared before the requests
     * under test are sent.
     */
    private final Accessory mAccessory = new Accessory();

    /**
     * Two extensions' start, screen state, stop and widget enter-new-level requests reach
     * the accessory as RequestCtrl for their cids, in order; a request from a package that is
     * not a registered control extension is dropped.
     */
    @Test
    public void extensionRequestsReachTheAccessory() {
        ExtensionApp alarm = new ExtensionApp("com.example.alarm", 2, 0, 0, false);
        ExtensionApp compass = new ExtensionApp("com.example.compass", 2, 3, 0, false);
        ExtensionApp stranger = new ExtensionApp("com.example.stranger", 0, 0, 0, false);
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        int alarmCid = alarm.awaitSynced().getCid();
        int compassCid = compass.awaitSynced().getCid();
        // Registers a widget for compass through the content resolver, keyed by compass's
        // registration id.
        ContentValues widget = new ContentValues();
        widget.put("apiRegistrationId", compass.registrationId);
        widget.put("name", "Compass");
        widget.put("key", "compass.widget");
        widget.put("width", 120);
        widget.put("height", 80);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Registration.WidgetRegistration.URI, widget);
        // Runs the main looper so the app handles the insert before the widget's tag is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        int widgetTag = widgetTag(compass.packageName);
        // From here on only the requests sent below are counted.
        mAccessory.received.clear();

        alarm.send(new Intent(CONTROL + "START_REQUEST"));
        stranger.send(new Intent(CONTROL + "START_REQUEST"));
        compass.send(new Intent(CONTROL + "SET_SCREEN_STATE").putExtra("screen_state", 2));
        compass.send(new Intent(CONTROL + "SET_SCREEN_STATE").putExtra("screen_state", 0));
        alarm.send(new Intent(CONTROL + "STOP_REQUEST"));
        compass.send(new Intent("com.sonyericsson.extras.aef.widget.ENTER_NEW_LEVEL")
                .putExtra("instance_id", widgetTag));

        // The expected list encodes the mapping: SET_SCREEN_STATE 2 becomes action 4, and 0
        // becomes action 2. The widget's ENTER_NEW_LEVEL becomes a start for compass's cid, and
        // the stranger's request has no entry.
        assertEquals(Arrays.asList(
                "start " + alarmCid, "4 " + compassCid, "2 " + compassCid, "stop " + alarmCid,
                "start " + compassCid), awaitRequests(5));
    }

    /**
     * At most five controls run at once, so a sixth start request is refused (once
     * one stops it is let through), except for the call extension's; one already running may
     * always ask again.
     */
    @Test
    public void startIsRefusedWhenFiveControlsRun() throws Exception {
        List<ExtensionApp> running = new ArrayList<ExtensionApp>();
        for (int i = 1; i <= 5; i++) {
            running.add(new ExtensionApp("com.example.app" + i, 2, 0, 0, false));
        }
        ExtensionApp sixth = new ExtensionApp("com.example.sixth", 2, 0, 0, false);
        ExtensionApp call = new ExtensionApp(
                "com.sonyericsson.extras.liveware.extension.call", 2, 0, 0, false);
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        // Each of the five is started by the accessory and waited for, so five controls run before
        // any request is sent.
        for (ExtensionApp app : running) {
            int cid = app.awaitSynced().getCid();
            mAccessory.send(mAccessory.message(IndicationCtrl.class, "mAction",
                    IndicationCtrl.ACTION_START, "mCid", cid));
            app.await(CONTROL + "START", 1);
        }
        int sixthCid = sixth.awaitSynced().getCid();
        int callCid = call.awaitSynced().getCid();
        // Reads the first app's cid again; it synced in the loop above.
        int firstCid = running.get(0).awaitSynced().getCid();
        mAccessory.received.clear();

        sixth.send(new Intent(CONTROL + "START_REQUEST"));
        running.get(0).send(new Intent(CONTROL + "START_REQUEST"));
        call.send(new Intent(CONTROL + "START_REQUEST"));
        // The sixth app's request is sent first, so if it were not refused it would head the list
        // and the comparison would fail.
        assertEquals(Arrays.asList("start " + firstCid, "start " + callCid), awaitRequests(2));

        mAccessory.send(mAccessory.message(IndicationCtrl.class, "mAction",
                IndicationCtrl.ACTION_STOP, "mCid", firstCid));
        // Waiting for STOP makes sure the app has processed the stop, freeing a slot, before the
        // sixth app asks again.
        running.get(0).await(CONTROL + "STOP", 1);
        mAccessory.received.clear();
        sixth.send(new Intent(CONTROL + "START_REQUEST"));
        assertEquals(Arrays.asList("start " + sixthCid), awaitRequests(1));
    }

    /** The tag the app gave the extension's widget, the instance id it tells the extension. */
    private static int widgetTag(String packageName) {
        // Only non-clock widgets are searched; the first widget of the package gives the tag.
        for (Widget widget : ExtensionApp.app().getWidgetProvider().getNonClockWidgets()) {
            if (packageName.equals(widget.getPackageName())) {
                return widget.getTag();
            }
        }
        // Fails the test when the widget was never registered.
        throw new AssertionError("no widget of " + packageName);
    }

    /** Waits for n RequestCtrl from the app, then gives each as "action cid". */
    private List<String> awaitRequests(final int n) {
        // waitFor keeps polling until the supplier returns a non-null list.
        return Accessory.waitFor(() -> {
            List<String> requests = new ArrayList<String>();
            for (CostanzaMessage msg : mAccessory.received) {
                if (msg instanceof RequestCtrl) {
                    RequestCtrl req = (RequestCtrl) msg;
                    // START and STOP are shown by name; any other action is shown as its number,
                    // e.g. "4 17".
                    String action = req.getAction() == RequestCtrl.ACTION_START ? "start"
                            : req.getAction() == RequestCtrl.ACTION_STOP ? "stop"
                            : String.valueOf(req.getAction());
                    requests.add(action + " " + req.getCid());
                }
            }
            // Returns once at least n requests are present; any extra requests that have already
            // arrived stay in the list and make the caller's comparison fail.
            return requests.size() >= n ? requests : null;
        }, n + " RequestCtrl");
    }
}
