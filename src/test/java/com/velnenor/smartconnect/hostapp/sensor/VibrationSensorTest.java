/*
 * Checks how vibration and sensor intents from an extension turn into accessory requests, and how
 * sensor data goes back to the extension. Each test starts the host against the test accessory,
 * syncs the extension, and makes it the running control with an IndicationCtrl START. Then the
 * test clears the accessory's received messages, so awaitRequests counts only what follows. Sensor
 * data reaches the extension through a LocalServerSocket that the test opens under the name given
 * at registration. readFrame reads that socket on a separate thread, with a time limit.
 */
package com.velnenor.smartconnect.hostapp.sensor;

import static com.velnenor.smartconnect.hostapp.extensions.ExtensionApp.CONTROL;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.LocalServerSocket;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApp;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationCtrl;
import com.velnenor.smartconnect.hostapp.protocol.IndicationSensorData;
import com.velnenor.smartconnect.hostapp.protocol.RequestSensorData;
import com.velnenor.smartconnect.hostapp.protocol.RequestVibration;
import com.velnenor.smartconnect.hostapp.protocol.ResponseSensorData;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class VibrationSensorTest {

    /**
     * Common prefix of the sensor API intent actions and the extension's error intent.
     */
    private static final String SENSOR = "com.sonyericsson.extras.aef.sensor.";

    private final Accessory mAccessory = new Accessory();

    /**
     * The running extension's vibrate and stop requests become RequestVibration, another
     * extension's are ignored; its accelerometer and light listeners become RequestSensorData
     * on and off (without interrupt mode at the requested rate), and the accessory's light data
     * reaches the extension's local socket as the frame its sensor API reads (sizes, accuracy,
     * timestamp in ns, values). A failed sensor response from the accessory, and a listener for a
     * sensor the accessory lacks, reach the extension as the sensor error intent.
     */
    @Test
    public void vibrationAndSensorsReachTheAccessory() throws Exception {
        ExtensionApp fitness = new ExtensionApp("com.example.fitness", 2, 0, 1, false);
        ExtensionApp other = new ExtensionApp("com.example.other", 2, 0, 1, false);
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        // Both extensions are synced before the test starts fitness, so it is clear that other's
        // requests are dropped because other is not running, not because it is unknown.
        other.awaitSynced();
        int cid = fitness.awaitSynced().getCid();
        // Starting fitness by its cid makes it the running control. The RESUME intent it then
        // receives shows the start took effect.
        mAccessory.send(mAccessory.message(IndicationCtrl.class, "mAction",
                IndicationCtrl.ACTION_START, "mCid", cid));
        fitness.await(CONTROL + "RESUME", 1);
        // Drops the handshake and sync messages, so only the requests below are counted.
        mAccessory.received.clear();

        // This request from the extension that is not running must not appear in the expected
        // list.
        other.send(new Intent(CONTROL + "VIBRATE").putExtra("on_duration", 50));
        fitness.send(new Intent(CONTROL + "VIBRATE").putExtra("on_duration", 100)
                .putExtra("off_duration", 200).putExtra("repeats", 3));
        fitness.send(new Intent(CONTROL + "STOP_VIBRATE"));
        fitness.send(listener(1, "fitness.accelerometer", 0));
        // The server socket must exist before the listener is registered, because readFrame
        // accepts the host's connection to it.
        LocalServerSocket light = new LocalServerSocket("fitness.light");
        fitness.send(listener(2, "fitness.light", 1));
        fitness.send(new Intent(SENSOR + "UNREGISTER_LISTENER").putExtra("sensor_id", 1));

        // The requests must arrive in the order the intents were sent, ending with the
        // accelerometer turned off after sensor 1 was unregistered.
        assertEquals(Arrays.asList("vibrate 100 200 3", "vibrate 0 0 0",
                "sensor " + RequestSensorData.TYPE_ACCELEROMETER + " on",
                "sensor " + RequestSensorData.TYPE_SENSOR_LIGHT + " on",
                "sensor " + RequestSensorData.TYPE_ACCELEROMETER + " off"), awaitRequests(5));
        // without interrupt mode the accessory is asked for the requested rate (3: normal)
        assertEquals(RequestSensorData.RATE_NORMAL,
                mAccessory.await(RequestSensorData.class).getRate());
        // The timestamp of 2 comes back as 2000000 in the frame, a factor of 1,000,000. The int
        // value 250 is read back as the float 250.0, and accuracy 3 and data size 1 pass through
        // unchanged.
        mAccessory.send(mAccessory.message(IndicationSensorData.class, "mSensorType",
                RequestSensorData.TYPE_SENSOR_LIGHT, "mAccuracy", 3, "mTimestamp", 2L,
                "mDataSize", 1, "mData", new int[] {250}));
        assertEquals("1 3 2000000 1 250.0", readFrame(light));
        light.close();

        // A ResponseSensorData with a non-zero status stands for a failed sensor request.
        ResponseSensorData failed = mAccessory.message(ResponseSensorData.class);
        failed.setStatus(1);
        mAccessory.send(failed);
        // the accessory's answer is taken for the last listener asked for
        assertEquals(2, fitness.await(SENSOR + "ERROR_MESSSAGE", 1).getIntExtra("sensor_id", -1));
        // A compass listener gets the same error intent, this time naming sensor 9.
        fitness.send(listener(9, "fitness.compass", 1));
        assertEquals(9, fitness.await(SENSOR + "ERROR_MESSSAGE", 2).getIntExtra("sensor_id", -1));
    }

    /** Two sensors on one socket: when one is unregistered, the other's data still arrives. */
    @Test
    public void aSharedSensorSocketStaysWhileASensorUsesIt() throws Exception {
        ExtensionApp fitness = new ExtensionApp("com.example.fitness", 2, 0, 1, false);
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        int cid = fitness.awaitSynced().getCid();
        mAccessory.send(mAccessory.message(IndicationCtrl.class, "mAction",
                IndicationCtrl.ACTION_START, "mCid", cid));
        fitness.await(CONTROL + "RESUME", 1);
        mAccessory.received.clear();

        // Both listeners below name this one socket, so it is shared by sensor 1 and sensor 2.
        LocalServerSocket shared = new LocalServerSocket("fitness.shared");
        fitness.send(listener(1, "fitness.shared", 0));
        fitness.send(listener(2, "fitness.shared", 1));
        fitness.send(new Intent(SENSOR + "UNREGISTER_LISTENER").putExtra("sensor_id", 1));
        // Waits for on, on and off, so the unregistration has been handled before the light data
        // is sent.
        awaitRequests(3);
        mAccessory.send(mAccessory.message(IndicationSensorData.class, "mSensorType",
                RequestSensorData.TYPE_SENSOR_LIGHT, "mAccuracy", 3, "mTimestamp", 2L,
                "mDataSize", 1, "mData", new int[] {250}));
        assertEquals("1 3 2000000 1 250.0", readFrame(shared));
        shared.close();
    }

    /**
     * Builds a registration intent with requested rate 3, the normal rate per the assertion above.
     * An interrupt mode of 0 or 1 is passed through.
     */
    private static Intent listener(int sensorId, String socketName, int interruptMode) {
        return new Intent(SENSOR + "REGISTER_LISTENER").putExtra("sensor_id", sensorId)
                .putExtra("requested_rate", 3).putExtra("interrupt_mode", interruptMode)
                .putExtra("local_server_socket_name", socketName);
    }

    /** The first sensor frame written to the server's first connection (bounded wait). */
    private static String readFrame(final LocalServerSocket server) throws Exception {
        // Only the host's first connection to the socket is accepted. The reads follow the frame
        // layout: int, int, long timestamp, int, float value.
        FutureTask<String> read = new FutureTask<String>(() -> {
            DataInputStream in = new DataInputStream(server.accept().getInputStream());
            return in.readInt() + " " + in.readInt() + " " + in.readLong() + " " + in.readInt()
                    + " " + in.readFloat();
        });
        Thread reader = new Thread(read);
        // As a daemon, the thread cannot keep the JVM alive if the host never connects and accept
        // blocks.
        reader.setDaemon(true);
        reader.start();
        return read.get(Accessory.TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** Waits for n vibration and sensor requests, then gives each as text. */
    private List<String> awaitRequests(int n) {
        // Rebuilds the list from all received messages on each poll and ignores other message
        // types. It returns null until at least n requests are present, so extra requests still
        // pass here and are caught only by the caller's comparison.
        return Accessory.waitFor(() -> {
            List<String> requests = new ArrayList<String>();
            for (CostanzaMessage msg : mAccessory.received) {
                if (msg instanceof RequestVibration) {
                    RequestVibration req = (RequestVibration) msg;
                    requests.add("vibrate " + req.getOnDuration() + " " + req.getOffDuration()
                            + " " + req.getRepeats());
                } else if (msg instanceof RequestSensorData) {
                    RequestSensorData req = (RequestSensorData) msg;
                    requests.add("sensor " + req.getSensorType() + " "
                            + (req.getMode() == RequestSensorData.MODE_ON ? "on" : "off"));
                }
            }
            return requests.size() >= n ? requests : null;
        }, n + " requests");
    }
}
