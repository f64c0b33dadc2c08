/*
 * Manages the link to one connected accessory by queueing outgoing messages into four queues,
 * reading length-prefixed frames, and dispatching received messages to listeners registered per
 * message type. Sends are drained on a sender HandlerThread, and only the FOTA-progress and FOTA
 * queues go out before READY. Reads happen on a fresh reader thread for each connection, and each
 * decoded message is passed to a receiver HandlerThread. On connect, a factory-reset info request
 * goes out, and its response either resets, asks a new device to reset, or starts the handshake
 * (version request, then time and locale). The version response sets the connection state by
 * comparing protocol and firmware versions. Matching versions lead to one notification-list
 * request per extension, and READY is set when the last response arrives. State changes notify
 * CommunicationListeners, and READY first resends resources still held by ResourceSendTracker.
 */
package com.velnenor.smartconnect.hostapp.connection;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.connection.SendQueue.Category;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.FactoryResetter;
import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.fota.FotaController;
import com.velnenor.smartconnect.hostapp.notification.Event;
import com.velnenor.smartconnect.hostapp.notification.EventManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.IndicationBatteryLevel;
import com.velnenor.smartconnect.hostapp.protocol.IndicationNotificationRead;
import com.velnenor.smartconnect.hostapp.protocol.Proto;
import com.velnenor.smartconnect.hostapp.protocol.RequestExtension;
import com.velnenor.smartconnect.hostapp.protocol.RequestFactoryReset;
import com.velnenor.smartconnect.hostapp.protocol.RequestForceCrash;
import com.velnenor.smartconnect.hostapp.protocol.RequestNotificationList;
import com.velnenor.smartconnect.hostapp.protocol.RequestVersion;
import com.velnenor.smartconnect.hostapp.protocol.ResponseExtension;
import com.velnenor.smartconnect.hostapp.protocol.ResponseFactoryReset;
import com.velnenor.smartconnect.hostapp.protocol.ResponseFota;
import com.velnenor.smartconnect.hostapp.protocol.ResponseNotificationList;
import com.velnenor.smartconnect.hostapp.protocol.ResponseVersion;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;
import com.velnenor.smartconnect.hostapp.service.HostAppService;
import com.velnenor.smartconnect.hostapp.service.TimeAndLocaleSender;
import com.velnenor.smartconnect.hostapp.util.WakeLockManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CommunicationManager handles communication with a connected SmartConnect accessory.
 * A connected SmartConnect accessory is sometimes called costanza device.
 *
 * Threads: Messages passed to send(-) are put in a queue and a Handler.sendMessage() to the
 * sender thread is performed; messages passed to receive(-) are handed to the receiver thread
 * with a Handler.sendMessage().
 */
public class CommunicationManager extends Proto implements ConnectionListener, CostanzaMessageSender {
    public static final String INTENT_ACTION_APP_MANAGER_RESULT =
            "com.velnenor.smartconnect.smartwatch2.action.service.INTENT_ACTION_APP_MANAGER_RESULT";

    /**
     * Size of mOutBuffer, 131072 bytes. write(SendQueue) only adds a message while the remaining
     * space is strictly larger than its packed length, so one batch stays below this size.
     */
    private static final int OUTPUT_BUFFER_SIZE = 1024 * 128;
    /**
     * Width of the little-endian length prefix that read() parses. It is also the smallest frame
     * length read() accepts, since the length counts the prefix itself.
     */
    private static final int SIZE_LENGTH = 4;
    private static final int APPROX_MAX_MESSAGE_SIZE = 1024;

    /**
     * SharedPreferences key for the remote address of the device that last answered a
     * factory-reset request. FactoryResetListener compares against it to detect a device it has
     * not seen before.
     */
    private static final String SYNCED_DEVICE_ADDRESS_KEY = "synced_device";

    /**
     * Handler what-codes. The sender handler acts only on SEND_COSTANZA_MESSAGE and the receiver
     * handler only on RECEIVE_COSTANZA_MESSAGE; any other code just takes and releases the wake
     * lock.
     */
    private static final int SEND_COSTANZA_MESSAGE = 0;
    private static final int RECEIVE_COSTANZA_MESSAGE = 1;

    /**
     * Interface implemented by listeners to got notified about a new costanza message.
     */
    public interface CostanzaMessageListener {

        /**
         * Returns the message type this listener should be notified about.
         */
        int getMessageTypeToListenFor();

        /**
         * Called if a message of a type returned from getMessageTypeToListenFor() was received.
         */
        void onMessage(CostanzaMessage cmsg);
    }

    /**
     * Receives FOTA responses and battery-level indications forwarded by the default listeners.
     * Its methods run on the receiver thread.
     */
    public interface FotaResponseListener {
        public void onFotaResponse(ResponseFota response);

        public void onFotaBatteryLevelIndication(IndicationBatteryLevel indication);
    }

    /**
     * Interface listening for various communication events.
     */
    public interface CommunicationListener {
        /**
         * Called while the state is moving to CONNECTED, before the factory-reset and version
         * exchange has run.
         */
        void onConnect();

        /**
         * Called after the version check has been successfully performed.
         */
        void onReady();

        /**
         * Called only when the state leaves a connected state, so repeated disconnect callbacks
         * notify once.
         */
        void onDisconnect();

        /**
         * Called when the accessory reports a lower protocol version or an older firmware than
         * this side.
         */
        void onOldFirmwareAccessoryConnected();

        /**
         * Called when the accessory reports a higher protocol version or a newer firmware, and not
         * an older one by either measure.
         */
        void onNewFirmwareAccessoryConnected();
    }

    /**
     * Flow: DISCONNECTED becomes CONNECTED in onConnected. The version response then picks one of
     * the two firmware-mismatch states, or leads to READY once the notification lists are in.
     * isConnected accepts every state except DISCONNECTED, while isReady accepts only READY.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTED,
        READY,
        CONNECTED_TO_OLDER_FIRMWARE,
        CONNECTED_TO_NEWER_FIRMWARE,
    }

    /**
     * Its application context must be a CostanzaHostApplication, because the manager getters cast
     * it. It is also used for preferences, the content resolver and the wake-lock manager.
     */
    private final Context ctxt;

    /**
     * Each handler is built on its own thread's looper, so send work and listener callbacks never
     * run on the caller's thread or on the reader thread.
     */
    private final HandlerThread mMessageSenderHandlerThread;
    private final SendMessageHandler mSendMessageHandler;
    private final HandlerThread mMessageReceiverHandlerThread;
    private final ReceiveMessageHandler mReceiveMessageHandler;

    /**
     * Embedded firmware version given to the constructor. FotaController.compareFirmware compares
     * it with the accessory's version on every version response.
     */
    private final String mOurFirmwareVersion;
    /**
     * Compared with mTheirProtoVersion: if greater, the accessory counts as older; if smaller, as
     * newer.
     */
    private final int mOurProtoVersion = 1048679;
    /**
     * Overwritten by every version response; it holds 1 until the first response arrives.
     */
    private int mTheirProtoVersion = 1;
    /**
     * Set from the version response. getAccessoryFirmwareVersion returns it only while isConnected
     * is true.
     */
    private String mTheirFirmwareVersion;

    /**
     * Maps a message type to the listeners for it. registerMessageListener fills it, and
     * notifyListeners reads it on the receiver thread. Lists are created on first registration and
     * may hold the same listener twice.
     */
    private final Hashtable<Integer, List<CostanzaMessageListener>> mCostanzaMessageListeners =
            new Hashtable<Integer, List<CostanzaMessageListener>>();
    private final FotaResponseListener mFotaResponseListener;

    /**
     * Written only in setConnectionState and read through getConnectionState, both under this
     * object's lock.
     */
    private ConnectionState mState = ConnectionState.DISCONNECTED;
    /**
     * Notification-list responses still awaited. requestNotificationList sets it to the extension
     * count, and each response decrements it; reaching exactly 0 sets READY.
     */
    private int mRemainingListMessages;

    /**
     * Loaded from preferences in the constructor and replaced on every factory-reset response, so
     * a device already seen is not asked to reset again.
     */
    private String mSyncedDeviceAddress;

    private final TimeAndLocaleSender mTimeAndLocaleSender;
    private final MessageIdProvider mMsgIdProvider;

    /**
     * Receives each CostanzaResource after write(SendQueue) removes it from its queue. It resends
     * tracked entries on READY, takes acks and nacks by message id, and is cleared on a factory
     * reset.
     */
    private final ResourceSendTracker mResourceTracker;

    private final FactoryResetter mFactoryResetter;

    /**
     * onConnected, the reader, read() and both write methods use this without a null check, so it
     * must be set through setConnectionManager before a connection is reported.
     */
    private ConnectionManager mConnectionManager;
    /**
     * Stream the reader thread reads from. It is fetched again from the connection manager after
     * every failed read, so a reconnected link is picked up.
     */
    private InputStream mInputStream;
    /**
     * The newest reader thread. Older readers compare themselves with it and exit, so only one
     * loop keeps using mReadBuf and mReadOffset.
     */
    private volatile Thread mReaderThread;

    /**
     * Batch buffer reused by write(SendQueue) on the sender thread. Packed frames are copied in
     * back to back and written with a single OutputStream.write.
     */
    byte[] mOutBuffer = new byte[OUTPUT_BUFFER_SIZE];
    /**
     * The sender drains these in a fixed order: fotaProgressQ, then fotaQ, then prioQ, then
     * normalQ. The last two are written only while READY.
     */
    private final SendQueue normalQ = new SendQueue(Category.NORMAL);
    private final SendQueue prioQ = new SendQueue(Category.PRIORITIZED);
    private final SendQueue fotaQ = new SendQueue(Category.FOTA);
    private final SendQueue fotaProgressQ = new SendQueue(Category.FOTA_PROGRESS);
    /**
     * Copy-on-write list, so the notify methods can iterate while listeners are added or removed.
     */
    private final CopyOnWriteArrayList<CommunicationListener> mCommunicationListeners =
            new CopyOnWriteArrayList<CommunicationListener>();
    /**
     * The top entry picks the queue for send calls without a category: HIGHEST maps to fotaQ, HIGH
     * to prioQ, and anything else or an empty stack to normalQ.
     */
    private final Stack<SendPriority> mSendPriority = new Stack<SendPriority>();

    /**
     * Holds one incoming frame, so read() rejects any frame longer than 1024 bytes. It also serves
     * as the lock the reader thread takes around read().
     */
    private final byte[] mReadBuf = new byte[1024];
    /**
     * Bytes of the current frame already in mReadBuf. It is guarded by mReadBuf and carried across
     * read() calls so a partly read frame can be resumed.
     */
    int mReadOffset = 0;


    /**
     * Creates the communication manager and starts its sender and receiver threads.
     *
     * @param ctxt
     *            The context
     */
    public CommunicationManager(Context ctxt, String embeddedfirmwareVersion,
            FotaResponseListener fotaResponseListener,
            MessageIdProvider msgIdProvider,
            FactoryResetter factoryResetter) {
        this.ctxt = ctxt;
        // Priority 5 is Thread.NORM_PRIORITY. start() must come before getLooper, which waits
        // until the thread has prepared its looper.
        mMessageSenderHandlerThread = new HandlerThread(
                "MessageSender");
        mMessageSenderHandlerThread.setPriority(5);
        mMessageSenderHandlerThread.start();
        mSendMessageHandler = new SendMessageHandler(
                mMessageSenderHandlerThread.getLooper());
        mMessageReceiverHandlerThread = new HandlerThread(
                "MessageReceiver");
        mMessageReceiverHandlerThread.setPriority(5);
        mMessageReceiverHandlerThread.start();
        mReceiveMessageHandler = new ReceiveMessageHandler(
                mMessageReceiverHandlerThread.getLooper());
        mOurFirmwareVersion = embeddedfirmwareVersion;
        mFotaResponseListener = fotaResponseListener;

        // The stored address survives restarts, so FactoryResetListener can tell a returning
        // device from a new one.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
        mSyncedDeviceAddress = sp.getString(SYNCED_DEVICE_ADDRESS_KEY, null);

        mMsgIdProvider = msgIdProvider;
        // TimeAndLocaleSender sends through this object and takes its message ids from the same
        // provider.
        mTimeAndLocaleSender = new TimeAndLocaleSender(msgIdProvider, this);
        mFactoryResetter = factoryResetter;
        // The tracker gets this object so it can send resources again.
        mResourceTracker = new ResourceSendTracker(this);
    }

    /**
     * Does nothing when no connection manager is set or when it reports no active connection.
     */
    public void closeConnections() {
        if (mConnectionManager != null && mConnectionManager.isConnected()) {
            mConnectionManager.closeActiveConnection();
        }
    }

    /**
     * Passing the current manager again returns early, so it is not re-registered or restarted. A
     * previous manager is closed, stops accepting and is unregistered before the new one is
     * attached, so callbacks reach this object from only one manager at a time.
     */
    public synchronized void setConnectionManager(ConnectionManager connectionManager) {
        if (mConnectionManager == connectionManager) {
            if (Dbg.d()) {
                Dbg.d("ConnectionManager.setConnectionManager(), same manager supplied. Ignoring.");
            }
            return;
        }

        if (mConnectionManager != null) {
            mConnectionManager.closeActiveConnection();
            mConnectionManager.stopAcceptingConnections();
            mConnectionManager.removeConnectionListener(this);
            if (Dbg.d()) {
                Dbg.d("ConnectionManager.setConnectionManager(), ConnectionManager overriden!");
            }
        } else {
            if (Dbg.d()) {
                Dbg.d("ConnectionManager.setConnectionManager() first set!");
            }
        }

        mConnectionManager = connectionManager;
        mConnectionManager.addConnectionListener(this);
        mConnectionManager.startAcceptingConnections();
    }

    public ConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    /**
     * Returns null while DISCONNECTED, even if a version was read on an earlier connection.
     */
    public synchronized String getAccessoryFirmwareVersion() {
        return isConnected() ? mTheirFirmwareVersion : null;
    }

    public synchronized ConnectionState getConnectionState() {
        return mState;
    }

    /**
     * Listeners are notified before mState is assigned, so code running inside a callback on this
     * thread still sees the previous state from getConnectionState. The lock is held during the
     * callbacks, so other threads calling getConnectionState wait until all listeners have
     * returned.
     */
    private synchronized void setConnectionState(ConnectionState state) {
        switch (state) {
            case CONNECTED:
                notifyOnConnect();
                break;
            case CONNECTED_TO_NEWER_FIRMWARE:
                notifyNewFirmwareAccessoryConnected();
                break;
            case CONNECTED_TO_OLDER_FIRMWARE:
                notifyOldFirmwareAccessoryConnected();
                break;
            case READY:
                notifyOnReady();
                break;
            case DISCONNECTED:
                notifyOnDisconnect();
                break;
            default:
                if (Dbg.e()) {
                    Dbg.e("setConnectionState() isn't checking state: " + state);
                }
                return;
        }
        mState = state;
    }

    /**
     * Does nothing when no connection manager is set. The new state arrives later through
     * onConnected.
     */
    public void connect(String address) {
        if (mConnectionManager != null) {
            mConnectionManager.connect(address);
        }
    }

    /**
     * Convenience method.
     */
    public boolean isConnected() {
        ConnectionState state = getConnectionState();
        switch (state) {
            case CONNECTED:
            case CONNECTED_TO_NEWER_FIRMWARE:
            case CONNECTED_TO_OLDER_FIRMWARE:
            case READY:
                return true;
            case DISCONNECTED:
                return false;
            default:
                if (Dbg.e()) {
                    Dbg.e("isConnected() isn't checking all states!");
                }
                return false;
        }
    }

    @Override
    public boolean isReady() {
        ConnectionState state = getConnectionState();
        switch (state) {
            case READY:
                return true;
            case CONNECTED:
            case CONNECTED_TO_NEWER_FIRMWARE:
            case CONNECTED_TO_OLDER_FIRMWARE:
            case DISCONNECTED:
                return false;
            default:
                if (Dbg.e()) {
                    Dbg.e("isReady() isn't checking all states!");
                }
                return false;
        }
    }

    /**
     * A listener already in the list is not added again, so each listener is notified once per
     * event.
     */
    public synchronized void addCommunicationListener(CommunicationListener listener) {
        if (!mCommunicationListeners.contains(listener)) {
            mCommunicationListeners.add(listener);
        }
    }

    public synchronized void removeCommunicationListener(CommunicationListener listener) {
        if (mCommunicationListeners != null) {
            mCommunicationListeners.remove(listener);
        }
    }

    private synchronized void notifyOnConnect() {
        for (CommunicationListener listener : mCommunicationListeners) {
            listener.onConnect();
        }
    }

    private synchronized void notifyOldFirmwareAccessoryConnected() {
        for (CommunicationListener listener : mCommunicationListeners) {
            listener.onOldFirmwareAccessoryConnected();
        }
    }

    private synchronized void notifyNewFirmwareAccessoryConnected() {
        for (CommunicationListener listener : mCommunicationListeners) {
            listener.onNewFirmwareAccessoryConnected();
        }
    }

    /**
     * Tracked resources are queued again before any listener hears onReady, so listeners that send
     * at that point get their messages behind the resent ones in each queue.
     */
    private synchronized void notifyOnReady() {
        // Resend the messages that are still tracked
        mResourceTracker.resendTrackedMessages();

        for (CommunicationListener listener : mCommunicationListeners) {
            listener.onReady();
        }
    }

    private synchronized void notifyOnDisconnect() {
        for (CommunicationListener listener : mCommunicationListeners) {
            listener.onDisconnect();
        }
    }

    /**
     * Messages still carrying -1 get a fresh id, and ids already set are kept. The sender is
     * posted only while connected. Messages queued while disconnected wait in their queue until a
     * later post, such as the one from onConnected.
     */
    private void send(Iterable<CostanzaMessage> messages, ConcurrentLinkedQueue<CostanzaMessage> queue) {
        for (CostanzaMessage message : messages) {
            // -1 means that no message id has been assigned yet
            if (message.getMessageId() == -1) {
                message.setMessageId(mMsgIdProvider.getNewMessageId());
            }
            queue.add(message);
        }

        if (isConnected()) {
            mSendMessageHandler.sendMessage(Message
                    .obtain(mSendMessageHandler, SEND_COSTANZA_MESSAGE));
        }
    }

    /**
     * Send an array of messages
     *
     * @param messages
     *            The messages to send
     */
    private void send(ConcurrentLinkedQueue<CostanzaMessage> queue, CostanzaMessage... messages) {
        // A null or empty array enqueues nothing and does not wake the sender.
        if ((messages != null) && (messages.length > 0)) {
            send(Arrays.asList(messages), queue);
        }
    }

    @Override
    public void send(Category category, CostanzaMessage... messages) {
        send(getQueue(category), messages);
    }

    /**
     * NORMAL and any other category map to normalQ. FOTA, FOTA_PROGRESS and PRIORITIZED each map
     * to their own queue.
     */
    private synchronized ConcurrentLinkedQueue<CostanzaMessage> getQueue(Category category) {
        ConcurrentLinkedQueue<CostanzaMessage> queue;
        switch (category) {
            case FOTA:
                queue = fotaQ;
                break;
            case FOTA_PROGRESS:
                queue = fotaProgressQ;
                break;
            case PRIORITIZED:
                queue = prioQ;
                break;
            case NORMAL:
            default:
                queue = normalQ;
                break;
        }
        return queue;
    }

    @Override
    public void send(Iterable<CostanzaMessage> messages) {
        send(messages, getCurrentQueue());
    }

    @Override
    public void send(CostanzaMessage... messages) {
        send(getCurrentQueue(), messages);
    }

    private ConcurrentLinkedQueue<CostanzaMessage> getCurrentQueue() {
        // With an empty stack the normal queue is used. Otherwise the pushed value is only read
        // here, never popped.
        SendPriority prio = mSendPriority.isEmpty() ? SendPriority.NORMAL : mSendPriority.peek();
        ConcurrentLinkedQueue<CostanzaMessage> queue;
        switch (prio) {
            case HIGHEST:
                queue = fotaQ;
                break;
            case HIGH:
                queue = prioQ;
                break;
            case NORMAL:
            default:
                queue = normalQ;
                break;
        }
        return queue;
    }

    /**
     * Send an Iterable collection of messages
     *
     * @param messages
     *            The messages to send
     */
    @Override
    public void sendPrioritized(Iterable<CostanzaMessage> messages) {
        send(messages, prioQ);
    }

    /**
     * Send an array of messages
     *
     * @param messages
     *            The messages to send
     */
    @Override
    public void sendPrioritized(CostanzaMessage... messages) {
        send(prioQ, messages);
    }

    /**
     * Send an Iterable collection of messages
     *
     * @param messages
     *            The messages to send
     */
    public void sendFotaMessages(Iterable<CostanzaMessage> messages) {
        send(messages, fotaQ);
    }

    /**
     * Send an array of messages
     *
     * @param messages
     *            The messages to send
     */
    @Override
    public void sendFotaMessages(CostanzaMessage... messages) {
        send(fotaQ, messages);
    }

    @Override
    public void sendFotaProgress(CostanzaMessage message) {
        if (message !=  null) {
            send(fotaProgressQ, message);
        }
    }

    /**
     * ACTION_EXECUTE asks the accessory to perform the reset. It goes on fotaQ so it is written
     * even when the state is not READY.
     */
    public void sendFactoryResetMessage() {
        if (Dbg.d()) {
            Dbg.d("Executing factory reset");
        }
        RequestFactoryReset resetMsg = new RequestFactoryReset(mMsgIdProvider.getNewMessageId());
        resetMsg.setAction(RequestFactoryReset.ACTION_EXECUTE);
        sendFotaMessages(resetMsg);
    }

    /**
     * Uses the current priority queue, so with an empty priority stack it waits in normalQ until
     * READY.
     */
    public void sendForceCrashMessage() {
        if (Dbg.d()) {
            Dbg.d("Executing force crash");
        }
        RequestForceCrash forceCrashMsg = new RequestForceCrash(mMsgIdProvider.getNewMessageId());
        send(forceCrashMsg);
    }

    /**
     * Called when a costanza message was received.
     */
    public void receive(CostanzaMessage message) {
        mReceiveMessageHandler.sendMessage(Message
                .obtain(mReceiveMessageHandler, RECEIVE_COSTANZA_MESSAGE, message));
    }

    /**
     * Each of these getters looks up the manager on the application object each time it is called
     * rather than caching it.
     */
    private EventManager getEventManager(Context ctxt) {
        CostanzaHostApplication hostApp = (CostanzaHostApplication)ctxt.getApplicationContext();
        return hostApp.getEventManager();
    }

    private ExtensionManager getExtensionManager(Context ctxt) {
        CostanzaHostApplication hostApp = (CostanzaHostApplication)ctxt.getApplicationContext();
        return hostApp.getExtensionManager();
    }

    private FotaController getFotaController(Context ctxt) {
        CostanzaHostApplication hostApp = (CostanzaHostApplication)ctxt.getApplicationContext();
        return hostApp.getFotaController();
    }

    /**
     * The version request goes on fotaQ so it is written before READY. The reply is handled by
     * ResponseVersionListener, which decides the next state.
     */
    private void performHandshake() {
        sendFotaMessages(new RequestVersion(mMsgIdProvider.getNewMessageId()));

        mTimeAndLocaleSender.sendTimeAndTimeZone();
        mTimeAndLocaleSender.sendLocale();
    }

    /**
     * Sets the counter to the number of notification-capable extensions and sends one request per
     * extension on fotaQ. With 3 extensions, 3 requests go out and READY follows the third
     * response; with none, READY is set at once.
     */
    private void requestNotificationList() {
        // Request notifications from all extensions with notification support
        ExtensionManager extensionManager = getExtensionManager(ctxt);
        ArrayList<Extension> notificationExtensions = extensionManager
                .getNotificationExtensions();
        mRemainingListMessages = notificationExtensions.size();
        // if there are no extensions with notification support, indicate that we are ready
        if (mRemainingListMessages == 0) {
            setConnectionState(ConnectionState.READY);
        } else {
            for (Extension extension : notificationExtensions) {
                RequestNotificationList msg = new RequestNotificationList(
                    mMsgIdProvider.getNewMessageId());
                msg.setExtensionCid(extension.getCid());
                sendFotaMessages(msg);
            }
        }
    }

    /**
     * Called when a new connection is established.
     */
    @Override
    public void onConnected() {
        // Setting CONNECTED first makes isConnected true, so the reset-info request queued next
        // posts a send. The explicit post below also flushes messages queued while disconnected.
        setConnectionState(ConnectionState.CONNECTED);

        // Send factory reset request
        RequestFactoryReset msg = new RequestFactoryReset(mMsgIdProvider.getNewMessageId());
        // ACTION_INFO only asks for status. The response drives FactoryResetListener, which starts
        // the handshake or asks a new device to reset.
        msg.setAction(RequestFactoryReset.ACTION_INFO);
        sendFotaMessages(msg);

        // Send to accessory
        if (mConnectionManager.isConnected()) {
            mSendMessageHandler.sendMessage(Message
                    .obtain(mSendMessageHandler, SEND_COSTANZA_MESSAGE));
        }

        // Read from accessory
        if (Dbg.d()) {
            Dbg.d("CommunicationManager - onConnected - start receiving messages...");
        }
        // Each connection starts a new reader, and the previous one exits once it sees it is no
        // longer mReaderThread.
        startReader();
    }

    /**
     * Reads frames on a new thread, one thread per onConnected, and hands each frame to the
     * receiver handler. The thread ends after 10 consecutive failed reads, 100 ms apart, or when
     * the input stream is null; a successful read resets the count. It also ends once a newer
     * reader has started: only the newest reads, holding mReadBuf, so readers never share the
     * buffer and offset.
     */
    private void startReader() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int readEx = 0;
                // The offset is reset under the buffer lock, so a frame left half read by an
                // earlier connection is discarded before this reader starts.
                synchronized (mReadBuf) {
                    mReadOffset = 0;
                    mInputStream = mConnectionManager.getInputStream();
                }
                while (mInputStream != null && readEx < 10) {
                    try {
                        CostanzaMessage msg;
                        synchronized (mReadBuf) {
                            // Checked while holding the lock, so a superseded reader leaves before
                            // it can touch the shared buffer or offset.
                            if (Thread.currentThread() != mReaderThread) {
                                break;
                            }
                            msg = read();
                        }
                        // read() returns null on any failure. Throwing here sends that case
                        // through the same sleep-and-retry path as an IOException.
                        if (msg == null) {
                            throw new IOException();
                        }
                        receive(msg);
                        // Only consecutive failures count: one successful frame sets the counter
                        // back to zero.
                        readEx = 0;
                    } catch (IOException e) {
                        if (Dbg.e()) {
                            Dbg.e("Communications manager got IOException during read in onConnected.", e);
                        }
                        try {
                            // 100 ms between attempts, so ten failures in a row end the reader
                            // after about one second.
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            if (Dbg.e()) {
                                Dbg.e(ie);
                            }
                        }
                        if (Thread.currentThread() != mReaderThread) {
                            break;
                        }
                        // A null stream here ends the loop at the next check, leaving the reader
                        // to wait for a new onConnected.
                        mInputStream = mConnectionManager.getInputStream();
                        readEx++;
                    }

                }
                if (Dbg.d()) {
                    Dbg.d("CommunicationManager reader exiting to wait for reconnect.");
                }
            }
        };

        Thread readThread = new Thread(r);
        // Assigned before start(), so the new thread already sees itself as current and older
        // readers see the mismatch.
        mReaderThread = readThread;
        readThread.start();
    }

    /**
     * Called when the connection is disconnected.
     */
    @Override
    public void onDisconnected() {
        // The transition and onDisconnect happen only when the state was connected, so repeated
        // disconnect callbacks notify listeners once.
        if (Dbg.d()) {
            Dbg.d("CommunicationManager - onDisconnected!");
        }
        if (isConnected()) {
            setConnectionState(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * Reads one length-prefixed frame into mReadBuf and unpacks it. The first SIZE_LENGTH bytes
     * hold a little-endian length that counts the header too, so a frame with 12 payload bytes
     * carries 16. mReadOffset survives between calls, so after an IOException the next call
     * resumes the same frame instead of misreading payload as a length; only a bad length or
     * a new reader sets it back to 0. Returns null on any failure.
     */
    @Override
    protected CostanzaMessage read() {
        // The outer loop repeats when unpack returns null, so an undecodable frame is skipped and
        // the next frame is read.
        CostanzaMessage cmsg = null;

        while (cmsg == null) {
            // Remaining prefix bytes: with mReadOffset at 1 after an interrupted read, 3 more are
            // requested.
            int sizeBytes = SIZE_LENGTH - mReadOffset;
            try {
                while (mReadOffset < SIZE_LENGTH) {
                    int readBytes = mInputStream.read(mReadBuf, mReadOffset, sizeBytes);
                    // A negative count means end of stream. A zero count just loops again.
                    if (readBytes < 0) {
                        throw new IOException("End of stream reached.");
                    }
                    if (readBytes > 0) {
                        sizeBytes -= readBytes;
                        mReadOffset += readBytes;
                    }
                }

                // Decodes the prefix. For example, bytes 0x10 0x00 0x00 0x00 give 16.
                int reslen = bytesToInt(mReadBuf, SIZE_LENGTH);
                // Lengths below the 4-byte prefix or above the 1024-byte buffer cannot be framed,
                // so the stream position is lost.
                if (reslen < SIZE_LENGTH || reslen > mReadBuf.length) {
                    throw new IndexOutOfBoundsException("Invalid message length: " + reslen);
                }
                // Counts from the current offset, so a resumed frame continues where it stopped.
                // With reslen 16 and offset 10, 6 bytes remain.
                int bytesLeft = reslen - mReadOffset;
                while (bytesLeft > 0) {
                    int readBytes = mInputStream.read(mReadBuf, mReadOffset, bytesLeft);
                    if (readBytes < 0) {
                        throw new IOException("End of stream reached.");
                    }
                    if (readBytes > 0) {
                        mReadOffset += readBytes;
                        bytesLeft -= readBytes;
                    }
                }
                // Cleared only once a whole frame is in the buffer. An IOException above leaves it
                // in place so the next call resumes.
                mReadOffset = 0;
            } catch (IOException e) {
                if (Dbg.e()) {
                    Dbg.e("Communications manager got an IOException during buffer read and will return null.", e);
                }
                return null;
            } catch (IndexOutOfBoundsException e) {
                if (Dbg.e()) {
                    Dbg.e("Communications manager got an IndexOutOfBoundsException during buffer "
                                + "read. We can not recover from this, reconnecting! ", e);
                }
                // Resets the offset and asks the connection manager to reconnect, because the rest
                // of the stream cannot be split back into frames.
                mReadOffset = 0;
                mConnectionManager.reconnect();
                return null;
            }

            cmsg = unpack(mReadBuf);
        }

        return cmsg;
    }

    /**
     * Little-endian: byte i is shifted by 8 times i after being made unsigned, so byte -1 counts
     * as 255. Size 4 covers a full int.
     */
    private int bytesToInt(byte[] buf, int size) {
        int result = 0;
        for (int i = 0; i < size; i++) {
            result += (buf[i] < 0 ? buf[i] + 256 : buf[i]) << (i * 8);
        }
        return result;
    }

    @Override
    protected void write(CostanzaMessage message) throws IOException {
        // We won't use this method...
    }

    /**
     * The first pass packs messages from the head without removing them and stops at the first one
     * that does not fit. The second pass polls the same count and hands each CostanzaResource to
     * the tracker. A single write then sends the batch. With 100 bytes free and messages of 40, 50
     * and 30 bytes, the first two are packed and the third waits for the next pass.
     */
    private void write(SendQueue queue) throws IOException {
        OutputStream out = mConnectionManager.getOutputStream();
        // Throwing here makes SendMessageHandler count a retry rather than fail silently.
        if (out == null) {
            throw new IOException("Output stream is null.");
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(mOutBuffer);
        int receivers = 0;
        for (CostanzaMessage message : queue) {
            byte[][] parts = message.getPacked(this);
            // A message that packs to null counts as handled, so the polling pass removes it
            // without writing any bytes.
            if (parts == null) {
                receivers++;
                continue;
            }
            int length = 0;
            for (int i = 0; i < parts.length; i++) {
                length += parts[i].length;
            }
            if (byteBuffer.remaining() <= length) {
                // stop when the next message doesn't fit in the buffer
                break;
            }
            int partNumber = 0;
            for (byte[] part : parts) {
                byteBuffer.put(part);
                if (Dbg.v()) {
                    Dbg.v("Wrote %s part %d/%d (%d bytes) to buffer from %s.",
                            message, (partNumber + 1), parts.length, part.length, queue.category());
                }
                partNumber++;
            }
            receivers++;
        }

        // Polling the counted number of entries takes the same messages that were packed, because
        // the packed ones sit at the head of the queue. A null poll means the queue was emptied in
        // the meantime.
        for( int i = 0; i< receivers; i++) {
            CostanzaMessage message = queue.poll();
            if ( message == null ) {
                break;
            }
            if (message instanceof CostanzaResource) {
                mResourceTracker.track((CostanzaResource)message, queue.category());
            }
        }

        // Only the filled part of mOutBuffer is written, as position() is the number of bytes put.
        out.write(mOutBuffer, 0, byteBuffer.position());
        if (Dbg.v()) {
            Dbg.v("Wrote %d msgs (total %d bytes) from %s to output stream.",
                    receivers, byteBuffer.position(), queue.category());
        }
    }

    @Override
    protected void write(byte[] messagePart) throws IOException {
        OutputStream out = mConnectionManager.getOutputStream();
        if (out == null) {
            throw new IOException("Output stream is null.");
        }
        out.write(messagePart);
    }

    /**
     * Calls every listener registered for the type, in registration order, on the receiver thread.
     * Types with no list are only logged.
     */
    private void notifyListeners(CostanzaMessage cmsg) {
        if (Dbg.v()) {
            Dbg.v("Received msg: %s.", cmsg);
        }
        List<CostanzaMessageListener> listeners = getListeners(cmsg.getType());
        if (listeners != null) {
            for (CostanzaMessageListener listener : listeners) {
                listener.onMessage(cmsg);
            }
        } else {
            if (Dbg.w()) {
                Dbg.w("No listener registered for received message, type: %d", cmsg.getType());
            }
        }
    }

    /**
     * Register a listener instance for the specified message type.
     *
     * @param listener
     *            The message listener to register
     */
    public void registerMessageListener(CostanzaMessageListener listener) {
        int msgType = listener.getMessageTypeToListenFor();
        List<CostanzaMessageListener> listeners = getListeners(msgType);
        if (listeners == null) {
            listeners = new LinkedList<CostanzaMessageListener>();
            mCostanzaMessageListeners.put(msgType, listeners);
        }
        listeners.add(listener);
    }

    private List<CostanzaMessageListener> getListeners(int msgType) {
        return mCostanzaMessageListeners.get(msgType);
    }

    /**
     * Registers one listener for each of eight message types. Calling this more than once adds
     * duplicates, so every message would then be handled repeatedly.
     */
    public void registerDefaultMessageListeners() {
        class ResponseVersionListener implements CostanzaMessageListener {

            @Override
            public int getMessageTypeToListenFor() {
                return Types.TYPE_VERSION_RSP;
            }

            @Override
            public void onMessage(CostanzaMessage msg) {
                ResponseVersion protoVersionMsg = (ResponseVersion)msg;
                // Both versions are stored before the comparison, so getAccessoryFirmwareVersion
                // reports the reply even when it leads to a mismatch state.
                mTheirProtoVersion = protoVersionMsg.getProtocolVersion();
                mTheirFirmwareVersion = protoVersionMsg.getFirmwareVersion();

                /**
                 * The accessory responds with its protocol version. If the
                 * protocol version used between the two is the same, then
                 * everything's fine. If they're different either the accessory
                 * or this SmartConnect server must be updated.
                 */
                if (mOurProtoVersion > mTheirProtoVersion
                        || FotaController.compareFirmware(mOurFirmwareVersion, mTheirFirmwareVersion) > 0) {
                    if (Dbg.d()) {
                        Dbg.d("Communications manager: Accessory is using old protocol or firmware!"
                                + "(HostApp: proto="
                                + mOurProtoVersion
                                + ", fw="
                                + mOurFirmwareVersion
                                + ". Accessory: proto="
                                + mTheirProtoVersion
                                + ", fw="
                                + mTheirFirmwareVersion + ".)");
                    }
                    setConnectionState(ConnectionState.CONNECTED_TO_OLDER_FIRMWARE);
                } else if (mOurProtoVersion < mTheirProtoVersion
                        || FotaController.compareFirmware(mOurFirmwareVersion, mTheirFirmwareVersion) < 0) {
                    if (Dbg.d()) {
                        Dbg.d("Communications manager: Accessory is using newer protocol or firmware!"
                                + "(HostApp: proto="
                                + mOurProtoVersion
                                + ", fw="
                                + mOurFirmwareVersion
                                + ". Accessory: proto="
                                + mTheirProtoVersion
                                + ", fw="
                                + mTheirFirmwareVersion + ".)");
                    }
                    setConnectionState(ConnectionState.CONNECTED_TO_NEWER_FIRMWARE);
                } else {
                    if (Dbg.d()) {
                        Dbg.d("Communications manager: Accessory using matching protocol and firmware!"
                                + "(HostApp: proto="
                                + mOurProtoVersion
                                + ", fw="
                                + mOurFirmwareVersion
                                + ". Accessory: proto="
                                + mTheirProtoVersion
                                + ", fw=" + mTheirFirmwareVersion + ".)");
                    }

                    if (Dbg.d()) {
                        Dbg.d("Checking shared prefs for reset");
                    }
                    // A pending reset flag is cleared before the reset request goes out, so it
                    // fires once. Without the flag the notification lists are requested, which
                    // leads to READY.
                    boolean reset = getResetFlag();
                    if (reset) {
                            if (Dbg.d()) {
                                Dbg.d("Forced factory reset from prefs");
                            }
                        clearResetFlag();
                        sendFactoryResetMessage();
                    } else {
                        requestNotificationList();
                    }
                }
            }
        }

        registerMessageListener(new ResponseVersionListener());

        class ResponseFotaListener implements CostanzaMessageListener {

            @Override
            public int getMessageTypeToListenFor() {
                return Types.TYPE_FOTA_RSP;
            }

            @Override
            public void onMessage(CostanzaMessage msg) {
                // Runs on the receiver thread and forwards the response to mFotaResponseListener
                // unchanged.
                ResponseFota fotaResponse = (ResponseFota)msg;
                if (Dbg.d()) {
                    Dbg.d("Communications manager: Got ResponseFota action: " +
                                    fotaResponse.getAction() + ", value: " + fotaResponse.getValue());
                }
                mFotaResponseListener.onFotaResponse(fotaResponse);
            }
        }

        registerMessageListener(new ResponseFotaListener());

        class IndicationFotaBatteryLevelListener implements CostanzaMessageListener {

            @Override
            public int getMessageTypeToListenFor() {
                return Types.TYPE_BATTERY_LEVEL_IND;
            }

            @Override
            public void onMessage(CostanzaMessage msg) {
                // Forwarded unchanged to mFotaResponseListener, on the receiver thread.
                IndicationBatteryLevel indication = (IndicationBatteryLevel)msg;
                if (Dbg.d()) {
                    Dbg.d("Communications manager: Got IndicationFotaBatteryLevelListener percentage: "
                            + indication.getPercentage());
                }
                mFotaResponseListener.onFotaBatteryLevelIndication(indication);
            }
        }

        registerMessageListener(new IndicationFotaBatteryLevelListener());

        class CostanzaResourceListener implements CostanzaMessageListener {

            @Override
            public int getMessageTypeToListenFor() {
                return Types.TYPE_RESOURCE;
            }

            @Override
            public void onMessage(CostanzaMessage msg) {
                // The resource is only logged; this listener changes no state.
                int cid = ((CostanzaResource)msg).getCid();
                if (Dbg.d()) {
                    Dbg.d("Communications manager: got a message with CID = " + cid);
                }
            }
        }

        registerMessageListener(new CostanzaResourceListener());

        class CostanzaExtensionResponseListener implements CostanzaMessageListener {

            @Override
            public int getMessageTypeToListenFor() {
                return Types.TYPE_EXTENSION_RSP;
            }

            @Override
            public void onMessage(CostanzaMessage msg) {
                ResponseExtension extensionResponse = (ResponseExtension)msg;
                if (Dbg.d()) {
                    Dbg.w("Communications manager: Got ResponseExtension action: " +
                    extensionResponse.getAction() + ", value: " + extensionResponse.getValue() +
                    ", extension: " + extensionResponse.getExtensionCid());
                }

                // Only install responses change data: the extension row with the matching cid gets
                // isInstalled set. Other actions are only logged.
                if (extensionResponse.getAction() == RequestExtension.ACTION_INSTALL) {
                    // update isInstalled state of extension
                    ContentValues values = new ContentValues();
                    values.put("isInstalled", true);
                    int added = ctxt.getContentResolver().update(
                            SyncData.Extension.URI, values, "cid=?", new String[] {
                                Integer.toString(extensionResponse.getExtensionCid())
                            }
                    );
                    if (Dbg.d()) {
                        Dbg.w("ResponseExtension added: " + added);
                    }
                }
            }
        }

        registerMessageListener(new CostanzaExtensionResponseListener());

        class FactoryResetListener implements CostanzaMessageListener {

            @Override
            public int getMessageTypeToListenFor() {
                return Types.TYPE_FACTORY_RESET_RSP;
            }

            @Override
            public void onMessage(CostanzaMessage msg) {
                ResponseFactoryReset rspFactoryReset = (ResponseFactoryReset)msg;
                if (Dbg.v()) {
                    Dbg.v("Got ResponseFactoryReset status: " + rspFactoryReset.getStatus());
                }

                // The previous address is read before it is overwritten below, so the new-device
                // check compares against the stored value.
                String oldAddress = mSyncedDeviceAddress;
                String newAddress = mConnectionManager.getRemoteAddress();
                if (Dbg.d()) {
                    Dbg.d("Connected to address: %s, last known address: %s",
                            newAddress, oldAddress);
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
                SharedPreferences.Editor edit = sp.edit();
                // Saved whatever the status. apply() persists in the background while the field is
                // updated at once.
                edit.putString(SYNCED_DEVICE_ADDRESS_KEY, newAddress);
                edit.apply();
                mSyncedDeviceAddress = newAddress;

                // On a completed reset, FOTA is aborted, queues and tracker are cleared, and the
                // resetter runs. Execution then falls through to the handshake.
                if (rspFactoryReset.getStatus() == ResponseFactoryReset.STATUS_RESET) {
                    FotaController fotaController = getFotaController(ctxt);
                    fotaController.abort();
                    if (isReady()) {
                        HostAppService.setSyncStarted(true);
                    }
                    clearSendQueuesAndTracking();
                    mFactoryResetter.performReset();
                } else if (newAddress != null && !TextUtils.equals(newAddress, oldAddress)) {
                    if (Dbg.d()) {
                        Dbg.d("This is a new device, will ask it to factory reset before continuing");
                    }
                    sendFactoryResetMessage();
                    clearResetFlag();
                    return;
                }

                performHandshake();
            }

            /**
             * Empties all four send queues and the tracker, so nothing queued or tracked before
             * the reset is written or resent afterwards.
             */
            private void clearSendQueuesAndTracking() {
                normalQ.clear();
                prioQ.clear();
                fotaProgressQ.clear();
                fotaQ.clear();
                mResourceTracker.clear();
            }
        }

        registerMessageListener(new FactoryResetListener());

        class ResponseNotificationListListener implements CostanzaMessageListener {

            @Override
            public int getMessageTypeToListenFor() {
                return Types.TYPE_NOTIFICATION_LIST_RESP;
            }

            @Override
            public void onMessage(CostanzaMessage msg) {
                ResponseNotificationList notificationListMsg = (ResponseNotificationList)msg;
                int extensionCid = notificationListMsg.getExtensionCid();
                IndicationNotificationRead[] notificationList =
                        notificationListMsg.getNotificationList();
                if (Dbg.v()) {
                    Dbg.v("Handling ResponseNotificationList, extension cid: 0x%08x, "
                            + "notification count: %d", extensionCid, notificationList.length);
                }

                ArrayList<ContentProviderOperation> operations =
                        new ArrayList<ContentProviderOperation>();
                // Only entries the accessory reports as read are checked. An entry whose local
                // event is already read, or whose event cannot be found, adds no update.
                for (int i = 0; i < notificationList.length; i++) {
                    IndicationNotificationRead notification = notificationList[i];

                    // only check unread->read status
                    if (notification.isRead()) {
                        int eventCid = notification.getNotificationCid();
                        Event event = getEventManager(ctxt).getEventFromCid(eventCid);

                        if (event == null) {
                            if (Dbg.w()) {
                                Dbg.w("ResponseNotificationListListener: Could not find event with "
                                        + "cid: 0x%08x", eventCid);
                            }
                        } else {
                            // check that read status was changed
                            if (notification.isRead() == event.isRead()) {
                                if (Dbg.v()) {
                                    Dbg.v("Event with cid: 0x%08x, read status not changed, not "
                                            + "updating in SmartConnect", eventCid);
                                }
                            } else {
                                if (Dbg.v()) {
                                    Dbg.v("Setting read status for event with cid: 0x%08x to true",
                                            event.getCid());
                                }
                                // Marks the local event as read, then queues a provider update for
                                // the matching notification row.
                                getEventManager(ctxt).setEventRead(event, true);

                                ContentProviderOperation.Builder operation =
                                        ContentProviderOperation
                                                .newUpdate(Notification.Event.URI);
                                operation.withSelection("_id=?", new String[] {
                                        Long.toString(event.getSmartConnectEventId())
                                });
                                operation.withValue("readStatus",
                                        true);
                                operations.add(operation.build());
                            }
                        }
                    }
                }
                // Provider updates are applied as one batch. Failures are reported and logged, and
                // the response still counts toward READY.
                if (operations.size() > 0) {
                    try {
                        ctxt.getContentResolver().applyBatch(
                                "com.sonyericsson.extras.liveware.aef.notification", operations);
                    } catch (RemoteException e) {
                        Analytics.getInstance().sendCaughtException(e);
                        if (Dbg.e()) {
                            Dbg.e(e);
                        }
                    } catch (OperationApplicationException e) {
                        Analytics.getInstance().sendCaughtException(e);
                        if (Dbg.e()) {
                            Dbg.e(e);
                        }
                    }
                }

                // Pre-decrement: with 2 requests, the first response leaves 1 and the second
                // reaches 0 and sets READY. Extra responses drive it below zero and do not set
                // READY.
                if (--mRemainingListMessages == 0) {
                    setConnectionState(ConnectionState.READY);
                }
            }
        }

        registerMessageListener(new ResponseNotificationListListener());
    }

    /**
     * Handler for sending costanza messages in its own thread.
     */
    private class SendMessageHandler extends Handler {
        /**
         * Failed writes allowed per handled message. Successful writes do not reset the count.
         */
        final int MAX_RETRIES = 5; // Max retry of sending due to IOException

        /**
         * Both handlers share the manager instance, each using its own PowerUser tag.
         */
        WakeLockManager mWakeLockManager = WakeLockManager.getInstance(ctxt);

        SendMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int retryCounter = 0;
            mWakeLockManager.acquire(WakeLockManager.PowerUser.OUTGOING_MESSAGE);

            if (msg.what == SEND_COSTANZA_MESSAGE) {
                // Keep writing until the queues are empty or writing failed too often
                while (retryCounter < MAX_RETRIES) {
                    try {
                        if (!fotaProgressQ.isEmpty()) {
                            write(fotaProgressQ); //send progress messages
                        } else if (!fotaQ.isEmpty()) {
                            write(fotaQ); //send FOTA messages
                        } else if (!isReady()) { //Other queues cannot be sent if not ready!
                            break;
                        } else if (!prioQ.isEmpty()) {
                            write(prioQ); //send prioritized
                        } else if (!normalQ.isEmpty()) {
                            write(normalQ); //send normal
                        } else {
                            break;
                        }
                    } catch (IOException e) {
                        retryCounter = retry(retryCounter, e);
                    }
                }
            }
            mWakeLockManager.release(WakeLockManager.PowerUser.OUTGOING_MESSAGE);
        }

        /**
         * Sleeps 200 ms while under the limit and ignores interruption, then returns the count
         * plus one. Five failures therefore cost about one second before the loop gives up.
         */
        private int retry(int retryCounter, IOException e) {
            if (retryCounter < MAX_RETRIES) {
                if (Dbg.e()) {
                    Dbg.e("Communications manager got IOException during message write. Retrying.", e);
                }
                try {
                    // Wait a short while before retry
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                }
            } else {
                if (Dbg.e()) {
                    Dbg.e("Communications manager got IOException during message write. "
                        + "Waiting for accessory to reconnect.", e);
                }
            }
            retryCounter++;
            return retryCounter;
        }
    }

    /**
     * Handler for receiving costanza messages in its own thread.
     */
    private class ReceiveMessageHandler extends Handler {
        private final WakeLockManager mWakeLockManager = WakeLockManager.getInstance(ctxt);

        ReceiveMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The wake lock is held while listeners run, so message handling completes without the
            // device sleeping in between.
            mWakeLockManager.poke();
            mWakeLockManager.acquire(WakeLockManager.PowerUser.INCOMING_MESSAGE);

            if (msg.what == RECEIVE_COSTANZA_MESSAGE) {
                CostanzaMessage cmsg = (CostanzaMessage)msg.obj;
                notifyListeners(cmsg);
            }

            mWakeLockManager.release(WakeLockManager.PowerUser.INCOMING_MESSAGE);
        }
    }

    /**
     * Read by ResponseVersionListener after a version match to decide between forcing a reset and
     * requesting notification lists.
     */
    public boolean getResetFlag() {
        return mFactoryResetter.getResetFlag();
    }

    /**
     * Passes the acknowledged message id to the resource tracker. onMessageNack below does the
     * same for rejected ids.
     */
    public void onMessageAck(int id) {
        mResourceTracker.onAck(id);
    }

    public void onMessageNack(int id) {
        mResourceTracker.onNack(id);
    }

    /**
     * Cleared just before a forced reset is sent and after a new device is asked to reset, so a
     * stored request does not fire again.
     */
    private void clearResetFlag() {
        mFactoryResetter.clearResetFlag();
    }
}
