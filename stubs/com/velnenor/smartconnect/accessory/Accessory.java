/*
 * Stand-in for the wrist accessory, the Bluetooth RFCOMM peer of the app's
 * BluetoothConnectionManager. It speaks libprotocol frames, packed and unpacked by the app's own
 * codec (it is a Proto), through Robolectric's Bluetooth socket streams: the app's outgoing
 * socket and the sockets it accepts are ShadowBluetoothSockets, whose input feeder and output
 * sink are the accessory's ends of the link. Like the phone's Bluetooth stack, it looks at the
 * manager's socket fields to find those sockets.
 *
 * It answers what CommunicationManager waits for up to READY (factory-reset probe: RESET until
 * it holds a resource, then DIRTY; version, notification lists), ACKs every message (unless acks
 * is off), answers RequestRender with ResponseCtrl (action 6; unless answersRenders is off),
 * records every message it receives, and sends what a test gives it.
 */
package com.velnenor.smartconnect.accessory;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.connection.ConnectionListener;
import com.velnenor.smartconnect.hostapp.connection.ConnectionManager;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageAck;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.IndicationNotificationRead;
import com.velnenor.smartconnect.hostapp.protocol.Proto;
import com.velnenor.smartconnect.hostapp.protocol.RequestFactoryReset;
import com.velnenor.smartconnect.hostapp.protocol.RequestNotificationList;
import com.velnenor.smartconnect.hostapp.protocol.ResponseCtrl;
import com.velnenor.smartconnect.hostapp.protocol.ResponseFactoryReset;
import com.velnenor.smartconnect.hostapp.protocol.ResponseNotificationList;
import com.velnenor.smartconnect.hostapp.protocol.ResponseVersion;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;
import com.velnenor.smartconnect.smartwatch2.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class Accessory extends Proto {

    public static final String ADDRESS = "00:1C:C4:D6:01:D8";

    /** How long await and waitFor wait before they fail. */
    public static final long TIMEOUT_MS = 10000;

    /** Settings a test may change: what the accessory reports. */
    public volatile int protocolVersion = 1048679;
    public volatile String firmwareVersion = embeddedFirmwareVersion();
    /**
     * Reported to every RequestFactoryReset: STATUS_RESET while no resource has come since the
     * accessory was new or last reset (ACTION_EXECUTE), then STATUS_DIRTY; a test may set others.
     */
    public volatile int resetStatus = ResponseFactoryReset.STATUS_RESET;
    /** Notification cids reported as read in every ResponseNotificationList. */
    public volatile int[] readNotificationCids = new int[0];
    /** Whether the accessory ACKs what it receives (off: resources stay unacknowledged). */
    public volatile boolean acks = true;
    /** Whether the accessory answers RequestRender with ResponseCtrl (off: a test answers). */
    public volatile boolean answersRenders = true;

    /** Every message received from the app, in order. */
    public final List<CostanzaMessage> received = new CopyOnWriteArrayList<CostanzaMessage>();
    /** Every message both ways, in order: "app > ..." received, "acc > ..." sent. */
    public final List<String> log = new CopyOnWriteArrayList<String>();

    private final CostanzaHostApplication mApp;
    private final ConnectionManager mManager;
    private final BluetoothDevice mDevice;
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(daemon("Accessory writer"));
    private volatile BluetoothSocket mSocket;
    private volatile OutputStream mOut;
    private volatile boolean mLinkUp;

    /**
     * Switches Bluetooth on and waits until the app has its connection manager, whose
     * connections the accessory then takes up: the app's outgoing connects and, with connect(),
     * the accessory's own.
     */
    public Accessory() {
        mApp = (CostanzaHostApplication) RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(ADDRESS);
        mManager = waitFor(() -> mApp.getCommunicationManager().getConnectionManager(),
                "the app's connection manager");
        mManager.addConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                BluetoothSocket socket = ReflectionHelpers.getField(mManager, "mSocket");
                if (ADDRESS.equals(socket.getRemoteDevice().getAddress())) {
                    attach(socket);
                }
            }

            @Override
            public void onDisconnected() {
                mLinkUp = false;
                // The app closed its socket. On a device that ends the app's pending read;
                // Robolectric's socket leaves it waiting until this end closes.
                try {
                    closeEnd();
                } catch (IOException e) {
                    log.add("close: " + e);
                }
            }
        });
    }

    /** The accessory connects to the app: the link comes up, then RFCOMM to the app's server. */
    public void connect() {
        sendLinkBroadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        BluetoothServerSocket server = waitFor(() -> ReflectionHelpers.getField(mManager,
                "mServerSocket"), "the app to listen");
        synchronized (this) {
            attach(shadowOf(server).deviceConnected(mDevice));
        }
    }

    /** The link goes down, as when the accessory leaves range: its ends close, the phone tells. */
    public void disconnect() throws IOException {
        closeEnd();
        sendLinkBroadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    /** Closes the accessory's end of the link. */
    private void closeEnd() throws IOException {
        OutputStream out = mOut;
        mOut = null;
        mSocket = null;
        if (out != null) {
            out.close();
        }
    }

    /** Sends the message to the app and returns once it is written. */
    public void send(final CostanzaMessage msg) throws Exception {
        mWriter.submit(() -> {
            write(msg);
            return null;
        }).get();
    }

    /**
     * A message of the given class with a new message id and the named fields set, for the
     * messages the app only ever receives (no setters), e.g.
     * message(IndicationTouch.class, "mAction", 0, "mX", 10, "mY", 20).
     */
    public <T extends CostanzaMessage> T message(Class<T> cls, Object... namesAndValues) {
        T msg = ReflectionHelpers.callConstructor(cls,
                ClassParameter.from(int.class, mNextId.getAndIncrement()));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            ReflectionHelpers.setField(msg, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return msg;
    }

    /** Waits for the first received message of the given class. */
    public <T extends CostanzaMessage> T await(final Class<T> cls) {
        return waitFor(() -> {
            for (CostanzaMessage msg : received) {
                if (cls.isInstance(msg)) {
                    return cls.cast(msg);
                }
            }
            return null;
        }, "a " + cls.getSimpleName() + " from the app");
    }

    /** Waits until the app's CommunicationManager is in the given state. */
    public void awaitState(final CommunicationManager.ConnectionState state) {
        waitFor(() -> mApp.getCommunicationManager().getConnectionState() == state ? state : null,
                "the app to be " + state);
    }

    /**
     * Waits up to TIMEOUT_MS for a non-null result; on the main thread it runs the main looper
     * meanwhile, since in Robolectric only the test thread does.
     */
    public static <T> T waitFor(Supplier<T> result, String what) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            T value = result.get();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private synchronized void attach(BluetoothSocket socket) {
        if (socket == mSocket) {
            return;
        }
        mSocket = socket;
        mOut = shadowOf(socket).getInputStreamFeeder();
        mLinkUp = true;
        final InputStream in = shadowOf(socket).getOutputStreamSink();
        daemon("Accessory reader").newThread(() -> read(socket, in)).start();
    }

    private void read(BluetoothSocket socket, InputStream in) {
        try {
            while (true) {
                byte[] frame = new byte[4];
                readFully(socket, in, frame, 0, 4);
                int length = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (length < 4) {
                    throw new IOException("Invalid frame length " + length);
                }
                byte[] whole = new byte[length];
                System.arraycopy(frame, 0, whole, 0, 4);
                readFully(socket, in, whole, 4, length - 4);
                CostanzaMessage msg = unpack(whole);
                // null: a fragment that does not end its message
                if (msg != null) {
                    onMessage(msg);
                }
            }
        } catch (IOException e) {
            log.add("link closed: " + e);
        }
    }

    /**
     * The app never flushes, and a PipedInputStream wakes its reader only on a flush or once a
     * second, so while the link is up this polls; once it is down, read sees the end.
     */
    private void readFully(BluetoothSocket socket, InputStream in, byte[] b, int off, int len)
            throws IOException {
        while (len > 0) {
            while (in.available() == 0 && mLinkUp && socket == mSocket) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    private void onMessage(CostanzaMessage msg) {
        received.add(msg);
        log.add("app > " + msg);
        if (msg instanceof CostanzaResource && resetStatus == ResponseFactoryReset.STATUS_RESET) {
            resetStatus = ResponseFactoryReset.STATUS_DIRTY;
        }
        ControlMessageAck ack = message(ControlMessageAck.class);
        ack.setAckMessageId(msg.getMessageId());
        if (acks) {
            reply(ack);
        }
        switch (msg.getType()) {
            case Types.TYPE_FACTORY_RESET_REQ:
                if (((RequestFactoryReset) msg).getAction() == RequestFactoryReset.ACTION_EXECUTE) {
                    resetStatus = ResponseFactoryReset.STATUS_RESET;
                }
                ResponseFactoryReset reset = message(ResponseFactoryReset.class);
                reset.setStatus(resetStatus);
                reply(reset);
                break;
            case Types.TYPE_VERSION_REQ:
                ResponseVersion version = message(ResponseVersion.class);
                version.setProtocolVersion(protocolVersion);
                version.setFirmwareVersion(firmwareVersion);
                reply(version);
                break;
            case Types.TYPE_NOTIFICATION_LIST_REQ:
                int[] cids = readNotificationCids;
                IndicationNotificationRead[] list = new IndicationNotificationRead[cids.length];
                for (int i = 0; i < cids.length; i++) {
                    list[i] = message(IndicationNotificationRead.class);
                    list[i].setNotificationCid(cids[i]);
                    list[i].setRead(true);
                }
                ResponseNotificationList notifications = message(ResponseNotificationList.class);
                notifications.setExtensionCid(((RequestNotificationList) msg).getExtensionCid());
                notifications.setNotificationList(list);
                reply(notifications);
                break;
            case Types.TYPE_RENDER_REQ:
                if (answersRenders) {
                    reply(message(ResponseCtrl.class, "mAction", 6));
                }
                break;
            default:
                break;
        }
    }

    private void reply(final CostanzaMessage msg) {
        mWriter.execute(() -> {
            try {
                write(msg);
            } catch (IOException e) {
                log.add("not sent: " + msg + ": " + e.getMessage());
            }
        });
    }

    @Override
    protected CostanzaMessage read() {
        throw new UnsupportedOperationException("the reader thread reads");
    }

    @Override
    protected void write(CostanzaMessage msg) throws IOException {
        OutputStream out = mOut;
        if (out == null) {
            throw new IOException("not connected");
        }
        for (byte[] frame : pack(msg)) {
            out.write(frame);
        }
        out.flush();
        log.add("acc > " + msg);
    }

    @Override
    protected void write(byte[] buf) throws IOException {
        mOut.write(buf);
    }

    private void sendLinkBroadcast(String action) {
        mApp.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The firmware version in the app's res/raw/asw: the string after the 512-byte header. */
    private static String embeddedFirmwareVersion() {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = context.getResources().openRawResource(R.raw.asw)) {
            in.skipNBytes(512);
            byte[] version = in.readNBytes(23);
            int length = 0;
            while (length < version.length && version[length] != 0) {
                length++;
            }
            return new String(version, 0, length, StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new IllegalStateException("res/raw/asw unreadable", e);
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(final String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
