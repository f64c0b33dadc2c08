/*
 * Checks, under Robolectric, that control indications from a simulated accessory reach two
 * registered extensions as control intents, and that an unknown cid is answered with a stop
 * request. The test launches the app against the accessory's address and waits for a READY
 * connection. It then waits for both extensions to sync so their cids are known, sends nine
 * indications in a fixed order, and compares the intents each extension recorded and the
 * RequestCtrl the accessory got back.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import static com.velnenor.smartconnect.hostapp.extensions.ExtensionApp.CONTROL;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApp;
import com.velnenor.smartconnect.hostapp.protocol.IndicationCtrl;
import com.velnenor.smartconnect.hostapp.protocol.RequestCtrl;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ControlLifecycleTest {

    /**
     * One simulated accessory per test instance; it injects indications into the app and records
     * what the app sends it.
     */
    private final Accessory mAccessory = new Accessory();

    /**
     * The accessory's start, resume, pause, stop and power-save indications for two
     * extensions reach them as control intents; starting one pauses the other, power save
     * reaches only the one on top, and a start for a cid the app does not know is answered
     * with a stop.
     */
    @Test
    public void accessoryDrivesTheControlLifecycle() throws Exception {
        ExtensionApp clock = new ExtensionApp("com.example.clock", 2, 0, 0, false);
        ExtensionApp music = new ExtensionApp("com.example.music", 2, 0, 0, false);
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        // Cids exist only after sync, so no indication can be addressed before these two waits.
        int clockCid = clock.awaitSynced().getCid();
        int musicCid = music.awaitSynced().getCid();

        indicate(IndicationCtrl.ACTION_START, clockCid);
        indicate(IndicationCtrl.ACTION_START, musicCid);
        // Music was started last and is on top, so clock is expected to get no power-save intent
        // from this line, which matches clock's action list below.
        indicate(IndicationCtrl.ACTION_POWER_SAVE_ON, clockCid);
        indicate(IndicationCtrl.ACTION_POWER_SAVE_ON, musicCid);
        indicate(IndicationCtrl.ACTION_PAUSE, musicCid);
        indicate(IndicationCtrl.ACTION_RESUME, clockCid);
        indicate(IndicationCtrl.ACTION_STOP, clockCid);
        indicate(IndicationCtrl.ACTION_POWER_SAVE_OFF, musicCid);
        // A cid neither synced extension was given.
        indicate(IndicationCtrl.ACTION_START, 0x7ffffff0);

        Intent powerSaveOff = music.await(CONTROL + "ACTIVE_POWER_SAVE_MODE_STATUS_CHANGED", 2);
        assertEquals(0, powerSaveOff.getIntExtra("active_power_mode_status", -1));
        assertEquals(1, music.await(CONTROL + "ACTIVE_POWER_SAVE_MODE_STATUS_CHANGED", 1)
                .getIntExtra("active_power_mode_status", -1));
        assertEquals(Arrays.asList("START", "RESUME", "ACTIVE_POWER_SAVE_MODE_STATUS_CHANGED",
                "PAUSE", "ACTIVE_POWER_SAVE_MODE_STATUS_CHANGED"), music.actions());
        assertEquals(Arrays.asList("START", "RESUME", "PAUSE", "RESUME", "PAUSE", "STOP"),
                clock.actions());
        assertEquals("com.example.clock.key",
                clock.await(CONTROL + "STOP", 1).getStringExtra("extension_key"));
        // The stop request the app answered the unknown-cid START with.
        RequestCtrl stop = mAccessory.await(RequestCtrl.class);
        assertEquals(RequestCtrl.ACTION_STOP, stop.getAction());
        assertEquals(0x7ffffff0, stop.getCid());
    }

    /**
     * Builds an IndicationCtrl with the given mAction and mCid and sends it to the app as the
     * accessory would.
     */
    private void indicate(int action, int cid) throws Exception {
        mAccessory.send(mAccessory.message(IndicationCtrl.class, "mAction", action, "mCid", cid));
    }
}
