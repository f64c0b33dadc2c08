/*
 * Drives firmware-over-the-air updates end to end against the simulated Accessory. Each test
 * starts the app for the accessory's address and then plays the accessory's side: it waits for the
 * app's n-th RequestFota of an action and sends back a ResponseFota. The helpers read what the app
 * sent from accessory.received, filter it by type and action, and poll app state through
 * Accessory.waitFor. That state is FotaController.isDownloading, the SyncData.FotaBlock rows,
 * notification id 2 and tagged dialog fragments. Because received keeps every message until a test
 * clears it, counting requests by position tells a retry from the first attempt.
 */
package com.velnenor.smartconnect.hostapp.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.preference.Preference;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.StartupActivity;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.preferences.AboutPreferences;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationBatteryLevel;
import com.velnenor.smartconnect.hostapp.protocol.RequestFota;
import com.velnenor.smartconnect.hostapp.protocol.ResourceFotaBlock;
import com.velnenor.smartconnect.hostapp.protocol.ResourceFotaFirmwareInfo;
import com.velnenor.smartconnect.hostapp.protocol.ResponseFota;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FirmwareUpdateTest {

    /**
     * Version each test gives the accessory, so the app offers it the app's own firmware.
     */
    private static final String OLDER_FIRMWARE = "1.1.B.0.4";

    /**
     * An accessory with older firmware gets the app's firmware on its own: start, the three
     * images as blocks with progress (rows in SyncData.fotablock), firmware info, complete and
     * reset, with the progress notification and dialogs; the accepted reset (onFlashStarted, in
     * the service too) clears the rows. A late second go for the start is ignored.
     */
    @Test
    public void olderAccessoryIsUpdatedAutomatically() throws Exception {
        Accessory accessory = new Accessory();
        accessory.firmwareVersion = OLDER_FIRMWARE;
        Activity screen = Robolectric.buildActivity(ExtensionsListActivity.class).setup().get();
        Start.launch(Accessory.ADDRESS);

        answer(accessory, 1, RequestFota.ACTION_START, RequestFota.VALUE_OK);
        RequestFota complete = await(accessory, 1, RequestFota.ACTION_COMPLETE);
        // The first start request already exists, so this second OK arrives after the transfer.
        // The single complete request asserted at the end shows that it changed nothing.
        answer(accessory, 1, RequestFota.ACTION_START, RequestFota.VALUE_OK);

        List<ResourceFotaBlock> blocks = received(accessory, ResourceFotaBlock.class);
        // Three images in the order bl, asw, fat, each compared byte for byte with the raw
        // resource the app ships.
        assertEquals(3, blocks.size());
        assertArrayEquals(raw(R.raw.bl), blocks.get(0).getData());
        assertArrayEquals(raw(R.raw.asw), blocks.get(1).getData());
        assertArrayEquals(raw(R.raw.fat), blocks.get(2).getData());
        // One progress report a block; how far along the earlier ones are depends on how many
        // blocks were queued when their ACKs came in.
        List<RequestFota> progress = requests(accessory, RequestFota.ACTION_PROGRESS);
        assertEquals(3, progress.size());
        // The last report must reach 1000, the same value the progress notification shows below.
        assertEquals(1000, progress.get(2).getValue());
        ResourceFotaFirmwareInfo info = received(accessory, ResourceFotaFirmwareInfo.class).get(0);
        // The firmware info names only the asw block's cid, and the complete request carries the
        // cid of the info resource itself.
        assertArrayEquals(new int[] {blocks.get(1).getCid()}, info.getAswBlockCids());
        assertEquals(info.getCid(), complete.getValue());
        // The stored rows must still be there until the reset is accepted.
        assertEquals(4, fotaBlockRows());
        assertEquals(1000, shadowOf(notifications()).getNotification(2).extras
                .getInt(Notification.EXTRA_PROGRESS));
        dialog(screen, "FotaProgressDialogFragment");

        answer(accessory, 1, RequestFota.ACTION_COMPLETE, RequestFota.VALUE_OK);
        dialog(screen, "FotaDownloadDoneDialogFragment");
        // Null while notification id 2 is still posted, so this waits until the app cancels it
        // after the complete is accepted.
        Accessory.waitFor(() -> shadowOf(notifications()).getNotification(2) == null ? true : null,
                "the progress notification to go");
        // The reset request carries the same firmware-info cid as the complete request did.
        assertEquals(info.getCid(), await(accessory, 1, RequestFota.ACTION_RESET).getValue());

        answer(accessory, 1, RequestFota.ACTION_RESET, RequestFota.VALUE_OK);
        Accessory.waitFor(() -> fotaBlockRows() == 0 ? true : null, "the blocks to be cleared");
        // Still only one complete request, so the late start OK did not restart the transfer.
        assertEquals(1, requests(accessory, RequestFota.ACTION_COMPLETE).size());
    }

    /**
     * A failed start is retried automatically three times per connection, no more; About's
     * "start FOTA" and the question dialog then still start it by hand. Low battery holds the
     * download until the accessory reports its battery fit.
     */
    @Test
    public void failuresAreRetriedThreeTimesThenTheUserStartsIt() throws Exception {
        Accessory accessory = new Accessory();
        accessory.firmwareVersion = OLDER_FIRMWARE;
        Start.launch(Accessory.ADDRESS);
        // Each retry is a new start request, so the n-th error goes to the n-th one. Request 4
        // only appears through the manual start below.
        for (int n = 1; n <= 3; n++) {
            answer(accessory, n, RequestFota.ACTION_START, RequestFota.VALUE_ERROR);
        }
        // Waiting for the controller to stop keeps the manual start apart from any further
        // automatic retry.
        awaitIdle();

        AboutPreferences about = Robolectric.buildActivity(AboutPreferences.class).setup().get();
        Preference startFota = about.findPreference("startFotaPref");
        // Calls the preference's click listener directly, as a tap would.
        startFota.getOnPreferenceClickListener().onPreferenceClick(startFota);
        answer(accessory, 4, RequestFota.ACTION_START, RequestFota.VALUE_ERROR);
        awaitIdle();

        Activity screen = Robolectric.buildActivity(ExtensionsListActivity.class).setup().get();
        click(dialog(screen, "FotaQuestionDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        answer(accessory, 5, RequestFota.ACTION_START, RequestFota.VALUE_BATTERY_LEVEL_LOW);
        awaitIdle();
        // The low-battery answer leaves the app holding the download without sending any block.
        assertTrue(received(accessory, ResourceFotaBlock.class).isEmpty());

        // A battery indication with its mPercentage field set reflectively to 0 is what releases
        // the held download here.
        accessory.send(accessory.message(IndicationBatteryLevel.class, "mPercentage", 0));
        await(accessory, 1, RequestFota.ACTION_COMPLETE);
        // Five start requests in all: three automatic, one from About and one from the dialog. The
        // battery indication resumes the download without a sixth.
        assertEquals(5, requests(accessory, RequestFota.ACTION_START).size());
    }

    /**
     * In a debuggable build the debug screen turns automatic FOTA off and resends it; the open
     * screen offers the update, and a failure reaches the user as notification and failed
     * dialog, whose OK tries again.
     */
    @Test
    public void debugScreenStartsItAndAFailureIsOfferedAgain() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Marks the application debuggable; the finally block clears the flag again so it does not
        // outlive this test even when an assertion fails.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            Accessory accessory = new Accessory();
            accessory.firmwareVersion = OLDER_FIRMWARE;
            StartupActivity debug = Robolectric.buildActivity(StartupActivity.class).setup().get();
            // With automatic FOTA off, the connection only leads to the question dialog and no
            // download, as the next two checks show.
            debug.findViewById(R.id.button_toggle_auto_fota).performClick();
            Activity screen = Robolectric.buildActivity(ExtensionsListActivity.class).setup().get();
            Start.launch(Accessory.ADDRESS);
            dialog(screen, "FotaQuestionDialogFragment");
            assertFalse(controller().isDownloading());

            // Resend produces this connection's first start request, which the accessory then
            // fails.
            debug.findViewById(R.id.button_resend_fota).performClick();
            answer(accessory, 1, RequestFota.ACTION_START, RequestFota.VALUE_ERROR);
            String failed = RuntimeEnvironment.getApplication().getString(
                    R.string.fota_notification_failed);
            // Polls until notification id 2 shows the failed text.
            Accessory.waitFor(() -> failed.equals(shadowOf(shadowOf(notifications())
                    .getNotification(2)).getContentText()) ? true : null, "the failed notice");
            // OK on the failed dialog sends a second start request, which is answered with OK
            // until the complete request arrives.
            click(dialog(screen, "FotaFailedDialogFragment"), DialogInterface.BUTTON_POSITIVE);

            answer(accessory, 2, RequestFota.ACTION_START, RequestFota.VALUE_OK);
            await(accessory, 1, RequestFota.ACTION_COMPLETE);
        } finally {
            info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    /**
     * The blocks the accessory has acknowledged stay in SyncData.fotablock when the link drops,
     * so the next connection's update goes on without sending them again.
     */
    @Test
    public void anInterruptedUpdateResumesWithoutResendingBlocks() throws Exception {
        Accessory accessory = new Accessory();
        accessory.firmwareVersion = OLDER_FIRMWARE;
        Start.launch(Accessory.ADDRESS);
        answer(accessory, 1, RequestFota.ACTION_START, RequestFota.VALUE_OK);
        // The complete value is the firmware-info cid; keeping it shows that the resumed update
        // finishes with the same info resource.
        int infoCid = await(accessory, 1, RequestFota.ACTION_COMPLETE).getValue();
        accessory.disconnect();
        accessory.awaitState(ConnectionState.DISCONNECTED);
        assertFalse(controller().isDownloading());

        // Clearing the log leaves received holding only the second connection's messages. So n = 1
        // below is this connection's first start, and an empty block list means no block was
        // resent.
        accessory.received.clear();
        accessory.connect();
        answer(accessory, 1, RequestFota.ACTION_START, RequestFota.VALUE_OK);
        assertEquals(infoCid, await(accessory, 1, RequestFota.ACTION_COMPLETE).getValue());
        assertTrue(received(accessory, ResourceFotaBlock.class).isEmpty());
        // The rows are still the ones stored during the first connection.
        assertEquals(4, fotaBlockRows());
    }

    /**
     * Drops the link while blocks await ACKs, then checks that the screen shows the interrupted
     * dialog, the controller stops and the progress notification is removed.
     */
    @Test
    public void aDisconnectDuringTheDownloadShowsItInterrupted() throws Exception {
        Accessory accessory = new Accessory();
        accessory.firmwareVersion = OLDER_FIRMWARE;
        Activity screen = Robolectric.buildActivity(ExtensionsListActivity.class).setup().get();
        Start.launch(Accessory.ADDRESS);
        // Waiting for the start request first turns acks off before any block is sent.
        await(accessory, 1, RequestFota.ACTION_START);
        // Blocks left unacknowledged keep the download running.
        accessory.acks = false;
        answer(accessory, 1, RequestFota.ACTION_START, RequestFota.VALUE_OK);
        dialog(screen, "FotaProgressDialogFragment");

        accessory.disconnect();
        dialog(screen, "FotaInterruptedDialogFragment");
        assertFalse(controller().isDownloading());
        Accessory.waitFor(() -> shadowOf(notifications()).getNotification(2) == null ? true : null,
                "the progress notification to go");
    }

    /** Waits for the app's n-th RequestFota with the action and answers it with the value. */
    private static void answer(Accessory accessory, int n, int action, int value)
            throws Exception {
        // Waiting first keeps the response after the request it answers.
        await(accessory, n, action);
        ResponseFota response = accessory.message(ResponseFota.class);
        response.setAction(action);
        response.setValue(value);
        accessory.send(response);
    }

    private static RequestFota await(Accessory accessory, int n, int action) {
        return Accessory.waitFor(() -> {
            List<RequestFota> requests = requests(accessory, action);
            // Requests are in arrival order, so the n-th one of the action is at index n - 1. With
            // fewer than n so far, null keeps waitFor polling.
            return requests.size() >= n ? requests.get(n - 1) : null;
        }, "RequestFota " + n + " with action " + action);
    }

    /** Waits until the app has taken in the last answer and no transfer is running. */
    private static void awaitIdle() {
        // Null while the controller reports a download, so the wait ends only once the download
        // has stopped.
        Accessory.waitFor(() -> controller().isDownloading() ? null : true, "FOTA to stop");
    }

    private static List<RequestFota> requests(Accessory accessory, int action) {
        List<RequestFota> requests = new ArrayList<RequestFota>();
        // Filtering by action keeps start retries apart from progress, complete and reset requests
        // of the same type.
        for (RequestFota request : received(accessory, RequestFota.class)) {
            if (request.getAction() == action) {
                requests.add(request);
            }
        }
        return requests;
    }

    private static <T extends CostanzaMessage> List<T> received(Accessory accessory, Class<T> cls) {
        List<T> messages = new ArrayList<T>();
        for (CostanzaMessage msg : accessory.received) {
            // isInstance also accepts subclasses of cls.
            if (cls.isInstance(msg)) {
                messages.add(cls.cast(msg));
            }
        }
        return messages;
    }

    private static FotaController controller() {
        return ((CostanzaHostApplication) RuntimeEnvironment.getApplication()).getFotaController();
    }

    /** Waits until the screen shows the dialog fragment with the tag. */
    private static DialogFragment dialog(Activity screen, String tag) {
        return Accessory.waitFor(() -> {
            DialogFragment dialog = (DialogFragment) screen.getFragmentManager()
                    .findFragmentByTag(tag);
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()
                    ? dialog : null;
        }, tag);
    }

    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Idles the main looper so the work posted by the click runs before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static int fotaBlockRows() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SyncData.FotaBlock.URI, null, null, null, null)) {
            // Counts every row of the FOTA block table; try-with-resources closes the cursor.
            return cursor.getCount();
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static byte[] raw(int id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources()
                .openRawResource(id)) {
            // The whole raw resource as bytes, to compare with a block's data.
            return in.readAllBytes();
        }
    }
}
