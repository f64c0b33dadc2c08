/*
 * Checks, under Robolectric with the app's StartApplication, what happens when the simulated
 * accessory reports firmware that the app handles as newer than its own. The single test opens one
 * list screen before the connection and another after it. This checks the dialog both on a screen
 * that is already showing and on one created once the state is known. The helper polls a screen's
 * fragment manager until the tagged dialog is actually showing.
 */
package com.velnenor.smartconnect.hostapp.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.hostapp.protocol.RequestFota;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AppUpdateNeededTest {

    /**
     * An accessory with newer firmware than the app's gets no FOTA; the user is told by a
     * notification and by the dialog on the open screen and on one opened later, whose button
     * opens the store page of the app.
     */
    @Test
    public void newerAccessoryAsksForAnAppUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        Accessory accessory = new Accessory();
        accessory.firmwareVersion = "1.1.B.0.6";
        // Built before Start.launch, so the dialog has to reach a screen that is already resumed,
        // not only one created afterwards.
        Activity open = Robolectric.buildActivity(ExtensionsListActivity.class).setup().get();
        Start.launch(Accessory.ADDRESS);
        // Blocks until the connection reaches the newer-firmware state; without it the checks
        // below would race the connection.
        accessory.awaitState(ConnectionState.CONNECTED_TO_NEWER_FIRMWARE);

        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_app_update_needed),
                shadowOf(shadowOf(notifications).getNotification(3)).getContentText());
        // The already open screen must show the dialog before the second screen is built.
        assertNotNull(dialog(open));
        Activity later = Robolectric.buildActivity(ExtensionsListActivity.class).setup().get();
        DialogFragment dialog = dialog(later);
        // Drops the activities started so far, so the next started activity read below is the one
        // the dialog button starts.
        shadowOf(app).clearNextStartedActivities();

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // No RequestFota anywhere in the accessory's log shows that no update was attempted.
        assertFalse(accessory.received.stream().anyMatch(msg -> msg instanceof RequestFota));
    }

    private static DialogFragment dialog(Activity screen) {
        return Accessory.waitFor(() -> {
            DialogFragment dialog = (DialogFragment) screen.getFragmentManager()
                    .findFragmentByTag("AppUpdateNeededDialogFragment");
            // A fragment whose dialog is not yet created or not showing yields null, so waiting
            // goes on.
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()
                    ? dialog : null;
        }, "the app update dialog");
    }
}
