/*
 * Keeps one RFCOMM socket to a remote device, which it gets either by dialing out on a connect
 * thread (the connection runner) or by listening on an accept thread (AcceptHandler). Both paths
 * end in onConnect, which stores the socket and the peer's address and then notifies every
 * registered ConnectionListener. The broadcast receiver reacts to adapter state changes and to ACL
 * events for the stored address by starting or stopping listening and by closing the socket.
 * mSyncObject guards the socket, the server socket, the flags, the address and the listener list,
 * which these threads share. The constructor registers the receiver and starts both threads, and
 * shutDown undoes both.
 */
package com.velnenor.smartconnect.hostapp.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A ConnectionManager impl managing BT connection.
 */
public class BluetoothConnectionManager implements ConnectionManager {

    /**
     * Message code that startAcceptingConnections sends and AcceptHandler.handleMessage turns into
     * a call to startAccept.
     */
    private static final int START_ACCEPTING_CONNECTIONS = 0;

    private static final int CONNECT_TO_ENDPOINT = 1;

    private static final String COSTANZA_SERVER = "Constanza";

    /**
     * The local server socket advertises this UUID, while outgoing connections use the client UUID
     * below.
     */
    private static final UUID COSTANZA_SERVER_UUID = UUID
            .fromString("8E780522-3C51-11E1-8D8D-001CC4D601D8");

    private static final UUID COSTANZA_CLIENT_UUID = UUID
            .fromString("8E780523-3C51-11E1-8D8D-001CC4D601D8");

    private final BluetoothAdapter mBtAdapter;

    /**
     * Lock for all mutable shared state, also used as the wait monitor while startAccept waits for
     * Bluetooth to be enabled.
     */
    private final Object mSyncObject = new Object();

    /**
     * A non-null value means connected, since isConnected only checks this field.
     */
    private BluetoothSocket mSocket;

    private BluetoothServerSocket mServerSocket;

    /**
     * The accept loop checks this flag under the lock on every attempt and exits once
     * stopAcceptingConnections clears it.
     */
    private boolean mIsAcceptingConnections;

    private boolean mIsShuttingDown = false;

    /**
     * Set by connect to the target address, then overwritten by onConnect with the actual peer
     * address. The receiver only acts on ACL events whose device matches it.
     */
    private String mBtAddress;

    private final List<ConnectionListener> mConnectionListeners = new ArrayList<ConnectionListener>();

    private final Context mContext;

    /**
     * Makes up to five outgoing connection attempts to mBtAddress and sleeps 500 ms after each
     * failure. It hands the socket to onConnect only when an attempt succeeds.
     */
    private final Runnable mConnectionRunner = new Runnable() {
        @Override
        public void run() {
            BluetoothSocket socket = null;
            boolean connected = false;
            mBtAdapter.cancelDiscovery();
            int attempts = 0;
            int maxAttempts = 5;

            // Clears mSocket so the isConnected check in the loop does not end it at once, and
            // fires onDisconnected to listeners even when there was no socket.
            closeActiveConnection();

            // Also stops as soon as the accept thread connects meanwhile (isConnected turns true),
            // or when shutDown sets the flag.
            while (!isConnected() && !connected && !mIsShuttingDown && attempts < maxAttempts) {

                attempts++;

                String btAddress;
                // Reread on every attempt, because connect may change the address from another
                // thread between attempts.
                synchronized (mSyncObject) {
                    btAddress = mBtAddress;
                }

                BluetoothDevice device = mBtAdapter.getRemoteDevice(btAddress);

                try {
                    socket = device.createInsecureRfcommSocketToServiceRecord(COSTANZA_CLIENT_UUID);
                } catch (IOException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    if (Dbg.e()) {
                        Dbg.e("BTCM socket creation IOException.", e);
                    }
                    socket = null;
                }

                if (socket != null) {
                    try {
                        socket.connect();
                        connected = true;
                    } catch (IOException e) {
                        Analytics.getInstance().sendCaughtException(e);
                        if (Dbg.e()) {
                            Dbg.e("BTCM socket connection IOException on connect.", e);
                        }
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            Analytics.getInstance().sendCaughtException(e2);
                        }
                    }
                }

                // Example: five failed attempts add about 2.5 s of sleep on top of the time the
                // connect calls take before the runner gives up.
                if (!connected) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        Analytics.getInstance().sendCaughtException(e);
                    }
                }
            }

            if (connected) {
                onConnect(socket);
            }
        }
    };

    BroadcastReceiver mBtBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (btState) {
                    case BluetoothAdapter.STATE_OFF:
                        Dbg.v("Received: BluetoothAdapter.STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Dbg.v("Received: BluetoothAdapter.STATE_TURNING_OFF");
                        // Closes the socket and the server socket while the adapter is still
                        // turning off, and fires onDisconnected.
                        closeActiveConnection();
                        stopAcceptingConnections();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Dbg.v("Received: BluetoothAdapter.STATE_ON:");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Dbg.v("Received: BluetoothAdapter.STATE_TURNING_ON");
                        break;
                    default:
                        break;
                }
            } else if (mBtAddress != null && device != null
                    && mBtAddress.equals(device.getAddress())) {
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    Dbg.v("Received: ACTION_ACL_CONNECTED");
                    // A low-level link from the target device starts the listening loop, so the
                    // peer can open the RFCOMM channel to this side.
                    startAcceptingConnections();
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                        || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                    Dbg.v("Received: ACTION_ACL_DISCONNECTED/ACTION_ACL_DISCONNECT_REQUESTED");
                    closeActiveConnection();
                    // If the adapter is still enabled, listening goes on so the same device can
                    // come back.
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!btAdapter.isEnabled()) {
                        stopAcceptingConnections();
                    }
                }
            } else if (Dbg.d() && device != null) {
                Dbg.d("Connected Address=%s, This Address=%s", device.getAddress(), mBtAddress);
            }
        }
    };

    private final HandlerThread mAcceptHandlerThread;

    private final AcceptHandler mAcceptHandler;

    private final Handler mConnectHandler;

    private final HandlerThread mConnectHandlerThread;

    /**
     * Constructor
     * 
     * @param context The context.
     */
    public BluetoothConnectionManager(Context context) {
        // The blocking accept() runs on this thread.
        mAcceptHandlerThread = new HandlerThread("AcceptHandler");
        mAcceptHandlerThread.setPriority(Thread.NORM_PRIORITY);
        mAcceptHandlerThread.start();
        mAcceptHandler = new AcceptHandler(mAcceptHandlerThread.getLooper());

        // A separate thread, so a blocking outgoing connect() cannot delay the accept loop and the
        // accept loop cannot delay it.
        mConnectHandlerThread = new HandlerThread("BTConnectHandler");
        mConnectHandlerThread.setPriority(Thread.NORM_PRIORITY);
        mConnectHandlerThread.start();
        mConnectHandler = new Handler(mConnectHandlerThread.getLooper());

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = context;

        // register for broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // This registration must be undone by shutDown.
        mContext.registerReceiver(mBtBroadcastReceiver, filter);
    }

    @Override
    public void startAcceptingConnections() {
        synchronized (mSyncObject) {
            // When already accepting, no second message is queued, so only one accept loop is
            // started per start/stop cycle. The call also clears the shutdown flag.
            if (!mIsAcceptingConnections) {
                mIsAcceptingConnections = true;
                mIsShuttingDown = false;
                mAcceptHandler
                        .sendMessage(mAcceptHandler.obtainMessage(START_ACCEPTING_CONNECTIONS));
            }
        }
    }

    @Override
    public void stopAcceptingConnections() {
        synchronized (mSyncObject) {
            if (mIsAcceptingConnections) {
                mIsAcceptingConnections = false;

                try {
                    if (mServerSocket != null) {
                        // Closing the server socket makes a blocking accept() on the accept thread
                        // throw. The loop then sees the cleared flag and breaks.
                        mServerSocket.close();
                    }
                } catch (IOException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }

                mServerSocket = null;
            }
        }
    }

    @Override
    public void closeActiveConnection() {
        synchronized (mSyncObject) {
            if (mSocket != null) {
                try {
                    // Both streams are closed before the socket, so a reader blocked on the input
                    // stream is released.
                    mSocket.getInputStream().close();
                    mSocket.getOutputStream().close();
                    mSocket.close();
                } catch (IOException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            }
            mSocket = null;
            // The list is copied because a listener that adds or removes listeners from its
            // callback would otherwise change the list while it is being iterated. The lock is
            // reentrant, so that call would not block.
            final ArrayList<ConnectionListener> tList = new ArrayList<ConnectionListener>(
                    mConnectionListeners);
            for (final ConnectionListener connListener : tList) {
                connListener.onDisconnected();
            }
        }
    }

    @Override
    public void connect(String btAddress) {
        synchronized (mSyncObject) {
            if (!mIsShuttingDown) {
                // Goes ahead when not connected, or when connected to the same address, ignoring
                // case. Example: connected to AA:BB, connect("aa:bb") runs again, while
                // connect("CC:DD") is only logged.
                if (!isConnected() || (isConnected() && mBtAddress != null && mBtAddress.equalsIgnoreCase(btAddress))) {
                    if (Dbg.v()) {
                        Dbg.v("connect: Trying to connect to %s", btAddress);
                    }

                    mBtAddress = btAddress;
                    // Drops a runner that is queued but not yet started, so repeated calls leave
                    // at most one pending runner.
                    mConnectHandler.removeCallbacks(mConnectionRunner);
                    mConnectHandler.post(mConnectionRunner);
                    // Also listens, so either side can set up the link.
                    startAcceptingConnections();
                } else if (Dbg.v()) {
                    Dbg.v("connect: Already connected to device " + mBtAddress +
                            ". Ignoring connection request from " + btAddress + "!");
                }
            }
        }
    }

    @Override
    public void reconnect() {
        // Runs before taking the lock and fires onDisconnected. The following connect reuses the
        // last known address.
        closeActiveConnection();

        synchronized (mSyncObject) {
            if (!mIsShuttingDown && mBtAdapter != null) {
                connect(mBtAddress);
            }
        }
    }

    @Override
    public void shutDown() {
        synchronized (mSyncObject) {
            // Set first, so that connect and both loops stop starting new work while the steps
            // below tear down.
            mIsShuttingDown = true;
        }

        stopAcceptingConnections();
        closeActiveConnection();
        // After this the constructor's receiver is gone and both loopers quit, so queued runners
        // and accept messages are not run.
        mContext.unregisterReceiver(mBtBroadcastReceiver);
        mAcceptHandlerThread.quit();
        mConnectHandlerThread.quit();
    }

    @Override
    public boolean isAcceptingConnections() {
        synchronized (mSyncObject) {
            return mIsAcceptingConnections;
        }
    }

    @Override
    public boolean isConnected() {
        synchronized (mSyncObject) {
            return mSocket != null;
        }
    }

    @Override
    public void addConnectionListener(ConnectionListener l) {
        synchronized (mSyncObject) {
            mConnectionListeners.add(l);
        }
    }

    @Override
    public void removeConnectionListener(ConnectionListener l) {
        synchronized (mSyncObject) {
            mConnectionListeners.remove(l);
        }
    }

    /**
     * Returns null when not connected, or when getting the stream fails, in which case the
     * exception is only reported.
     */
    @Override
    public InputStream getInputStream() {
        InputStream is = null;
        synchronized (mSyncObject) {
            try {
                if (mSocket != null) {
                    is = mSocket.getInputStream();
                }
            } catch (IOException e) {
                Analytics.getInstance().sendCaughtException(e);
            }
        }
        return is;
    }

    @Override
    public OutputStream getOutputStream() {
        OutputStream os = null;
        synchronized (mSyncObject) {
            try {
                if (mSocket != null) {
                    os = mSocket.getOutputStream();
                }
            } catch (IOException e) {
                Analytics.getInstance().sendCaughtException(e);
            }
        }
        return os;
    }

    @Override
    public String getRemoteAddress() {
        // Read without the lock. Before a connection succeeds, this is the target passed to
        // connect, not a connected peer.
        return mBtAddress;
    }

    private void onConnect(BluetoothSocket socket) {
        synchronized (mSyncObject) {
            if (socket != null) {
                // A socket replaced without a disconnect is closed, which ends a read still
                // blocked on it.
                if (mSocket != null && mSocket != socket) {
                    try {
                        mSocket.close();
                    } catch (IOException e) {
                        Analytics.getInstance().sendCaughtException(e);
                    }
                }
                mSocket = socket;
                // Replaced with the address of the device that actually connected, which may
                // differ in case from the one passed to connect.
                mBtAddress = socket.getRemoteDevice().getAddress();
            }

            final ArrayList<ConnectionListener> tList = new ArrayList<ConnectionListener>(
                    mConnectionListeners);
            for (final ConnectionListener connListener : tList) {
                connListener.onConnected();
            }
        }
    }

    private class AcceptHandler extends Handler {

        AcceptHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_ACCEPTING_CONNECTIONS:
                    startAccept();
                    break;
                default:
                    break;
            }
        }

        private void startAccept() {
            if (Dbg.v()) {
                Dbg.v("Starting to listen for connections!");
            }

            int attempts = 0;
            int maxAttempts = 10;

            // Gives up after ten attempts in a row without an accepted socket. Each accepted
            // socket resets the count, so listening can go on indefinitely.
            while (!mIsShuttingDown && attempts < maxAttempts) {

                attempts++;

                synchronized (mSyncObject) {

                    if (!mIsAcceptingConnections) {
                        break;
                    }

                    boolean bluetoothEnabled = mBtAdapter.isEnabled();
                    if (!bluetoothEnabled) {
                        if (Dbg.v()) {
                            Dbg.v("BT disabled, waiting...");
                        }

                        try {
                            // wait releases the lock while it waits. Each one-second wait uses up
                            // an attempt, so about ten seconds with Bluetooth disabled ends the
                            // loop.
                            mSyncObject.wait(1000);
                        } catch (InterruptedException e) {
                            Analytics.getInstance().sendCaughtException(e);
                        }
                        continue;
                    }
                }

                // The server socket is created only when none exists, and is reused across
                // attempts until a connection is accepted.
                if (mServerSocket == null) {

                    /*
                     * | localServerSocket | is used to minimize the time the
                     * | synchronized (mSyncObject) | needs to be locked.
                     */
                    BluetoothServerSocket localServerSocket = null;

                    try {
                        localServerSocket = mBtAdapter.listenUsingInsecureRfcommWithServiceRecord(
                                COSTANZA_SERVER,
                                COSTANZA_SERVER_UUID);
                    } catch (IOException e) {
                        Analytics.getInstance().sendCaughtException(e);
                        if (Dbg.e()) {
                            Dbg.e("BTCM adapter listening IOException.", e);
                        }

                        // When the listen call fails, the server socket stays null and this
                        // attempt ends after a 500 ms pause.
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e2) {
                            Analytics.getInstance().sendCaughtException(e2);
                        }
                    }

                    synchronized (mSyncObject) {
                        if (localServerSocket != null) {
                            mServerSocket = localServerSocket;
                        }
                    }
                }

                try {
                    BluetoothServerSocket serverSocket;
                    synchronized (mSyncObject) {
                        serverSocket = mServerSocket;
                    }
                    if (serverSocket != null) {
                        // Blocks until a peer connects or the server socket is closed. Closing it
                        // throws an IOException, which is caught below.
                        final BluetoothSocket socket = serverSocket.accept();
                        if (socket != null) {
                            attempts = 0;

                            String newAddress = socket.getRemoteDevice().getAddress();
                            boolean acceptConnection = true;

                            // This amounts to: connected, and the stored address is null or
                            // differs from the new one. Example: connected to AA, an incoming AA
                            // replaces the socket in onConnect, while an incoming CC is closed.
                            if (isConnected() &&
                                    (!isConnected() || mBtAddress == null ||
                                            !newAddress.equalsIgnoreCase(mBtAddress))) {

                                if (Dbg.v()) {
                                    Dbg.v("startAccept: Already connected to device " + mBtAddress +
                                            ". Ignoring connection request from " + newAddress + "!");
                                }
                                acceptConnection = false;
                            }

                            if (acceptConnection) {
                                onConnect(socket);
                                // Once a connection is accepted the server socket is closed and
                                // cleared, and the next iteration opens a new one.
                                serverSocket.close();
                                synchronized (mSyncObject) {
                                    mServerSocket = null;
                                }
                            } else {
                                socket.close();
                            }
                        } else {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                Analytics.getInstance().sendCaughtException(e);
                            }
                        }
                    }
                } catch (IOException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    if (Dbg.e()) {
                        Dbg.e("BTCM server socket connection IOException.", e);
                    }
                }
            }

            // Reached only when all attempts are used up, not after a break or a shutdown.
            // Clearing the flag lets a later startAcceptingConnections queue a new loop.
            if (attempts >= maxAttempts) {
                stopAcceptingConnections();

                if (Dbg.v()) {
                    Dbg.v("Stopped accepting connections, attempts: " + attempts);
                }
            }
        }
    }
}
