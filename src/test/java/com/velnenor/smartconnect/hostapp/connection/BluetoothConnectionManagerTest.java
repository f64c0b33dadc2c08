/*
 * Checks the Bluetooth connection manager in two ways under Robolectric with the start
 * application. An accessory that connects to the started app is sent the factory reset info
 * request. A manager that is shut down right after construction has unregistered its state-change
 * receiver, and its accept and connect handler threads have ended.
 */
package com.velnenor.smartconnect.hostapp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.HandlerThread;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.protocol.RequestFactoryReset;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class BluetoothConnectionManagerTest {

    /** The app, once started, accepts a connection the accessory opens. */
    @Test
    public void acceptsAConnectionFromTheAccessory() {
        Accessory accessory = new Accessory();
        // The app's first request on a new connection is the factory reset probe, so it carries
        // ACTION_INFO.
        accessory.connect();

        assertEquals(RequestFactoryReset.ACTION_INFO,
                accessory.await(RequestFactoryReset.class).getAction());
    }

    /** Shut down, a manager lets go of its broadcast receiver and ends its two threads. */
    @Test
    public void shutDownReleasesTheReceiverAndThreads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothConnectionManager manager = new BluetoothConnectionManager(app);
        manager.shutDown();
        // The receiver and threads are private, so they are read by field name; renaming those
        // fields fails this test at run time rather than at compile time.
        assertFalse(shadowOf(app).getReceiversForIntent(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).contains(
                        ReflectionHelpers.getField(manager, "mBtBroadcastReceiver")));
        for (String thread : new String[] {"mAcceptHandlerThread", "mConnectHandlerThread"}) {
            HandlerThread handlerThread = ReflectionHelpers.getField(manager, thread);
            // The threads may end after shutDown returns, so each gets up to five seconds to
            // finish before the check.
            handlerThread.join(5000);
            assertFalse(thread, handlerThread.isAlive());
        }
    }
}
