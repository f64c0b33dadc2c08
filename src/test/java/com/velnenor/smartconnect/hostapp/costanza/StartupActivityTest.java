/*
 * Exercises the debug screen against a simulated accessory. After a handshake to READY its buttons
 * must send a forced crash, a firmware update and a factory reset, and open the log activity.
 * Another test marks the application debuggable and turns automatic updates off with the toggle.
 * It then checks that an accessory with older firmware stays on it when connected, while the
 * resend button still updates it. A shared helper polls the accessory's received messages for the
 * first one of a given class that passes a test.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.debugevents.LogActivity;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.RequestFactoryReset;
import com.velnenor.smartconnect.hostapp.protocol.RequestForceCrash;
import com.velnenor.smartconnect.hostapp.protocol.RequestFota;
import com.velnenor.smartconnect.hostapp.protocol.RequestVersion;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class StartupActivityTest {

    /**
     * The debug screen shows the accessory connected; its buttons make the accessory crash,
     * send it the firmware update again, open the log, and reset it to factory settings, after
     * which the app sets it up again.
     */
    @Test
    public void debugButtonsReachTheAccessory() {
        Accessory accessory = new Accessory();
        Start.launch(Accessory.ADDRESS);
        accessory.awaitState(ConnectionState.READY);
        // The screen is built after READY, so its state label must already read connected.
        StartupActivity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(screen.getString(R.string.dbg_connected),
                ((TextView) screen.findViewById(R.id.connectedState)).getText().toString());

        screen.findViewById(R.id.button_force_crash_on_watch).performClick();
        await(accessory, RequestForceCrash.class, m -> true);
        screen.findViewById(R.id.button_resend_fota).performClick();
        // The resend button must produce a RequestFota whose action is 0.
        await(accessory, RequestFota.class, m -> m.getAction() == 0);
        screen.findViewById(R.id.button_debugevents).performClick();
        // Robolectric records the started intent instead of starting it, so the log button is
        // checked by the intent's target class.
        assertEquals(LogActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Clearing the received messages keeps the reset and version requests from matching
        // messages sent earlier.
        accessory.received.clear();
        screen.findViewById(R.id.button_factory_reset).performClick();
        await(accessory, RequestFactoryReset.class,
                m -> m.getAction() == RequestFactoryReset.ACTION_EXECUTE);
        // A version request after the reset shows that the app sets the accessory up again.
        await(accessory, RequestVersion.class, m -> true);
    }

    /**
     * In a debuggable build the switch turns automatic updates off, so an accessory with
     * older firmware is not updated on connecting, while the resend button still updates it.
     */
    @Test
    public void automaticUpdateSwitchKeepsAnOlderAccessoryAsItIs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The toggle only works in a debuggable build; the flag is cleared in finally so it does
        // not stay set if the steps throw.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            switchOffAndConnectAnOlderAccessory(app);
        } finally {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    private static void switchOffAndConnectAnOlderAccessory(Context app) throws Exception {
        Accessory accessory = new Accessory();
        accessory.firmwareVersion = "1.1.B.0.4";
        StartupActivity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TextView toggle = screen.findViewById(R.id.button_toggle_auto_fota);
        // Automatic updates start on, so the toggle first offers to disable them.
        assertEquals(screen.getString(R.string.dbg_disable_auto_fota), toggle.getText());

        // The click flips the label and stores DISABLE_AUTOMATIC_FOTA as true in the
        // DebugPreferences file.
        toggle.performClick();
        assertEquals(screen.getString(R.string.dbg_enable_auto_fota), toggle.getText());
        assertTrue(app.getSharedPreferences("DebugPreferences", Context.MODE_PRIVATE)
                .getBoolean("DISABLE_AUTOMATIC_FOTA", false));
        Start.launch(Accessory.ADDRESS);
        accessory.awaitState(ConnectionState.CONNECTED_TO_OLDER_FIRMWARE);
        // The pause gives the app time to send an update request, so finding none means none was
        // sent.
        Thread.sleep(200);
        assertEquals(0, accessory.received.stream().filter(m -> m instanceof RequestFota).count());
        // The screen shows the state from the main thread.
        TextView state = screen.findViewById(R.id.connectedState);
        // The label is polled until the main thread has shown the older firmware state.
        Accessory.waitFor(() -> screen.getString(R.string.dbg_connected_to_old_fw)
                .equals(state.getText().toString()) ? Boolean.TRUE : null, "older firmware shown");

        // With automatic updates off, the resend button still sends an update.
        screen.findViewById(R.id.button_resend_fota).performClick();
        await(accessory, RequestFota.class, m -> m.getAction() == 0);
    }

    private static <T extends CostanzaMessage> T await(Accessory accessory, Class<T> cls,
            Predicate<T> test) {
        // waitFor retries the lambda until it returns a non-null value, which is the first
        // matching message in received order, and passes on the description.
        return Accessory.waitFor(() -> {
            for (CostanzaMessage msg : accessory.received) {
                if (cls.isInstance(msg) && test.test(cls.cast(msg))) {
                    return cls.cast(msg);
                }
            }
            return null;
        }, cls.getSimpleName() + " from the app");
    }
}
