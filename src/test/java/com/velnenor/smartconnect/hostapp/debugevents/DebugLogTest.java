package com.velnenor.smartconnect.hostapp.debugevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.DropBoxManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.protocol.DebugEvent;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DebugLogTest {

    private static final String DROPBOX_TAG = "somc_acc_entry";

    private long mLastFiled = Long.MIN_VALUE;

    /**
     * The accessory's error and fatal events are stored and listed in the log, a row's
     * details shown on a click; an info event (release build) and a malformed dump are dropped,
     * and the MTBF section of a dump is filed with the errors for the maker's crash reports. The
     * log's share button writes the log to a file and sends it to the app it shares with. The
     * log's debug console answers on loopback while the log is open and closes with it.
     */
    @Test
    public void debugEventsAreLoggedAndListed() throws Exception {
        // The maker MTBFReporter files the reports for.
        ShadowBuild.setManufacturer("Sony");
        Context app = RuntimeEnvironment.getApplication();
        Accessory accessory = new Accessory();
        Start.launch(Accessory.ADDRESS);
        accessory.awaitState(ConnectionState.READY);

        send(accessory, DebugEvent.ACTION_INFO, text("Booted"));
        send(accessory, DebugEvent.ACTION_ERROR, text("Display timeout"));
        assertEquals("accname: Costanza-FW\ntype: crash\nDisplay timeout\n", awaitFiled(app));
        send(accessory, DebugEvent.ACTION_DUMP, new byte[] {3, 0, 0, 0});
        send(accessory, DebugEvent.ACTION_DUMP, mtbfSection("Watchdog reset"));
        assertTrue(awaitFiled(app).endsWith("\nWatchdog reset\n"));
        send(accessory, DebugEvent.ACTION_FATAL, text("Stack overflow"));
        assertTrue(awaitFiled(app).endsWith("\nStack overflow\n"));

        // Another app that takes what is shared; the only one, it is the default target of the
        // share button in the log's action bar.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail).exported = true;
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail,
                new IntentFilter(Intent.ACTION_SEND, "*/*"));
        ActivityController<LogActivity> controller =
                Robolectric.buildActivity(LogActivity.class).setup();
        LogFragment log = (LogFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.log_fragment);
        Thread server = ((TcpServerFragment) controller.get().getFragmentManager()
                .findFragmentByTag("tcp_server")).mTcpServer;
        ListAdapter rows = Accessory.waitFor(() -> log.getListAdapter().getCount() == 2
                ? log.getListAdapter() : null, "two rows in the log");
        assertEquals("Display timeout",
                LogDbHelper.getLogMessage((Cursor) rows.getItem(0)).getMessage());
        assertEquals(LogMessage.Type.FATAL,
                LogDbHelper.getLogMessage((Cursor) rows.getItem(1)).getType());
        controller.get().getWindow().getDecorView().findViewById(Resources.getSystem()
                .getIdentifier("default_activity_button", "id", "android")).performClick();
        Intent send = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(mail, send.getComponent());
        File logfile = new File(Environment.getExternalStorageDirectory(), "logfile.txt");
        assertEquals(Uri.parse("file://" + logfile),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        List<String> lines = Files.readAllLines(logfile.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" - E: Display timeout"));
        assertTrue(lines.get(1).endsWith(" - F: Stack overflow"));
        // an item neither the log nor its screen handles is left to the default handling
        assertFalse(shadowOf(controller.get())
                .clickMenuItem(R.id.menu_item_share_action_provider_action_bar));
        try {
            log.getListView().performItemClick(null, 1, rows.getItemId(1));
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Stack overflow", shadowOf(details).getMessage().toString());
        } finally {
            // The click stopped the list following new rows, which uncaps the log.
            LogProvider.setCapped(true);
        }

        // a client that leaves lets the next one in
        try (Socket console = console(); BufferedReader in = new BufferedReader(
                new InputStreamReader(console.getInputStream(), StandardCharsets.UTF_8))) {
            assertTrue(in.readLine().startsWith("Debug console"));
        }
        try (Socket console = console(); BufferedReader in = new BufferedReader(
                new InputStreamReader(console.getInputStream(), StandardCharsets.UTF_8))) {
            assertTrue(in.readLine().startsWith("Debug console"));
            controller.pause().stop().destroy();
        }
        server.join(TimeUnit.SECONDS.toMillis(10));
        assertFalse(server.isAlive());
    }

    /** A connection to the debug console, whose reads give up after the tests' timeout. */
    private static Socket console() throws IOException {
        Socket console = Accessory.waitFor(() -> {
            try {
                return new Socket(InetAddress.getLoopbackAddress(),
                        TcpServerFragment.TCP_SERVER_PORT);
            } catch (IOException e) {
                return null;
            }
        }, "the debug console");
        console.setSoTimeout((int) Accessory.TIMEOUT_MS);
        return console;
    }

    /**
     * Waits for the next entry filed in the dropbox and gives its text. The clock then moves on,
     * as the stand-in dropbox keeps at most one entry a millisecond.
     */
    private String awaitFiled(Context app) {
        DropBoxManager dropBox = app.getSystemService(DropBoxManager.class);
        DropBoxManager.Entry entry = Accessory.waitFor(
                () -> dropBox.getNextEntry(DROPBOX_TAG, mLastFiled), "an entry in the dropbox");
        mLastFiled = entry.getTimeMillis();
        String text = entry.getText(100);
        entry.close();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        return text;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(Accessory accessory, int action, byte[] data) throws Exception {
        DebugEvent event = accessory.message(DebugEvent.class);
        event.setAction(action);
        event.setData(data);
        accessory.send(event);
    }

    /** A dump section of the MTBF type: its size and type, little-endian, then the text. */
    private static byte[] mtbfSection(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(8 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(bytes.length).putInt(DumpSection.TDbgEvH_DumpSelMTBF).put(bytes).array();
    }
}
