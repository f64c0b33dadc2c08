package com.velnenor.smartconnect.hostapp.extensions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.velnenor.smartconnect.hostapp.Dbg;

import java.util.LinkedList;

/**
 * The ExtensionServiceTunnel is used for communicating with extension services via normal intents.
 * It sends the intent over a service connection.
 */
public class ExtensionServiceTunnel implements ServiceConnection {

    /**
     * Milliseconds a binding may stay in CONNECTING before the next sendIntent treats it as timed
     * out and rebinds.
     */
    private static final long CONNECTION_TIMEOUT = 10000;
    /**
     * Number of unsuccessful connection attempts before the tunnel is marked as broken.
     */
    private static final long MAX_UNSUCCESSFUL_CONNECTION_ATTEMPTS = 3;
    /**
     * Intents offered while not connected, sent in FIFO order when onServiceConnected drains the
     * queue.
     */
    private final LinkedList<Intent> mIntentQueue = new LinkedList<Intent>();
    private final ComponentName mServiceComponentName;
    private final Context mContext;
    private final String mExtensionPackageName;
    private final Messenger mMessengerForIntentsReceivedFromExtension;
    private Messenger mMessengerForIntentsSentToExtension;
    private BindState mState = BindState.STOPPED;
    /**
     * Goes up on each entry to CONNECTING and is reset only on CONNECTED, so it counts consecutive
     * bind attempts that never connected. A bindService call that returns false also counts.
     */
    private long mUnsuccessfulConnectionAttempts;
    private long mTimeOfLastStateChange;
    /**
     * Set by sendIntent after too many attempts or by the extension's message 1. Nothing in this
     * class ever clears it.
     */
    private boolean mIsTunnelBroken;

    /**
     * States of the service binding.
     */
    private enum BindState {
        STOPPED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Constructor which creates ExtensionServiceTunnel.
     *
     * @param c Android context.
     * @param intentDelegator the IncomingIntentDelegator which incoming tunneled Intents will be
     *                        delegated to.
     * @param serviceComponentName the componentName of the service to tunnel commands to.
     */
    public ExtensionServiceTunnel(final Context c, final IncomingIntentDelegator intentDelegator,
            final ComponentName serviceComponentName) {
        // save component name
        mExtensionPackageName = serviceComponentName.getPackageName();
        mServiceComponentName = serviceComponentName;

        // create messenger
        mContext = c;
        mMessengerForIntentsReceivedFromExtension =
                new Messenger(new HostAppIntentHandler(intentDelegator));
    }

    /**
     * Every transition is timestamped because sendIntent measures the connection timeout from the
     * last change.
     */
    private synchronized void setState(final BindState state) {
        mTimeOfLastStateChange = System.currentTimeMillis();
        mState = state;
        switch (state) {
            case CONNECTED:
                mUnsuccessfulConnectionAttempts = 0;
                break;
            case CONNECTING:
                mUnsuccessfulConnectionAttempts++;
                break;
            case STOPPED:
                // fall through
            default:
                break;
        }
    }

    /**
     * Returns true only when bindService accepts the binding; the state then stays CONNECTING
     * until onServiceConnected. A null component or a refused bind forces STOPPED.
     */
    private boolean bind() {
        boolean result = false;
        if (mServiceComponentName != null) {
            if (Dbg.d()) {
                Dbg.d("Binding service, %s.", mExtensionPackageName);
            }
            Intent intent = new Intent();
            intent.setPackage(mExtensionPackageName);
            intent.setComponent(mServiceComponentName);
            // BIND_AUTO_CREATE starts the extension service if it is not already running.
            if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                result = true;
                setState(BindState.CONNECTING);
            }
        }

        if (!result) {
            if (Dbg.d()) {
                Dbg.d("Failed binding to %s.", mExtensionPackageName);
            }
            setState(BindState.STOPPED);
            mUnsuccessfulConnectionAttempts++;
        }
        return result;
    }

    /**
     * Should be used to close the tunnel, when the service connection isn't needed any more.
     * Should always be used before the tunnel is finally to be destroyed. 
     */
    public synchronized void close() {
        // Both CONNECTING and CONNECTED mean bindService succeeded, so unbind only in those
        // states.
        if (!isStopped()) {
            mContext.unbindService(this);
            setState(BindState.STOPPED);
        }
        if (Dbg.v()) {
            Dbg.v("Closed tunnel to %s.", mExtensionPackageName);
        }
    }

    public boolean isBroken() {
        return mIsTunnelBroken;
    }

    public boolean isConnecting() {
        return mState == BindState.CONNECTING;
    }

    public boolean isConnected() {
        return mState == BindState.CONNECTED;
    }

    public boolean isStopped() {
        return mState == BindState.STOPPED;
    }

    /**
     * This method is used to send an intent over the bound connection with the extension service.
     * @param intent to be sent.
     * @return true if send was completed (or buffered) properly, otherwise false.
     */
    public synchronized boolean sendIntent(final Intent intent) {
        boolean result = false;
        if (!isConnected()) {
            // The check is strictly greater than, so sending is refused only from the fourth
            // unconnected attempt on. The intent is then dropped and false is returned.
            if (mUnsuccessfulConnectionAttempts > MAX_UNSUCCESSFUL_CONNECTION_ATTEMPTS) {
                mIsTunnelBroken = true;
            } else {
                // The intent is queued even while CONNECTING; onServiceConnected sends it later.
                mIntentQueue.offer(intent);
                if (Dbg.d()) {
                    Dbg.d("Queued intent (%s) for %s, state=%s.",
                            intent.getAction(), mExtensionPackageName, mState.name());
                }

                // A refused bind returns false, but the intent stays in the queue.
                if (isStopped()) {
                    // not connected, start binding
                    result = bind();

                } else if (isConnecting() && (System.currentTimeMillis() - mTimeOfLastStateChange
                        > CONNECTION_TIMEOUT)) {
                    // check for connection timeout
                    if (Dbg.d()) {
                        Dbg.d("Detected tunnel connection timeout for %s.", mExtensionPackageName);
                    }
                    // Example: 10001 ms in CONNECTING exceeds the timeout. Rebinding enters
                    // CONNECTING again and raises the attempt count.
                    close();
                    bind();
                    // Reported as success even if the rebind is refused, because the intent is
                    // already queued.
                    result = true;

                } else {
                    // already connecting
                    result = true;
                }
            }

        } else {
            // When connected, the intent bypasses the queue and goes straight to the extension.
            try {
                // 3: tunneled intent message
                if (sendMessage(3, intent)) {
                    if (Dbg.d()) {
                        Dbg.d("Sent intent (%s) through bound service (%s).",
                                intent.getAction(), mExtensionPackageName);
                    }
                    result = true;
                }
            } catch (final RemoteException e) {
                Dbg.e(e, "Failed sending intent (%s) to bound service (%s).",
                        intent.getAction(), mExtensionPackageName);
            }
        }
        return result;
    }

    /**
    * Sends the queued intents from the host application to the extension
    * (i.e. over the tunnel).
    */
    protected synchronized void sendQueuedIntentsFromHostApp() {
        // isConnected is checked on every pass because a failed send can close and rebind. Any
        // remaining intents then stay queued.
        while (!mIntentQueue.isEmpty() && isConnected()) {
            sendIntent(mIntentQueue.poll());
        }
    }

    private boolean sendBundleMessage(final int what, final Bundle data) throws RemoteException {
        // The bundle travels in the message data, and obj is null.
        final Message msg = Message.obtain(null, what, 0, 0, null);
        msg.setData(data);
        return sendMessage(msg);
    }

    private boolean sendMessage(final int what, final Object obj) throws RemoteException {
        // Across processes, Message.obj must be a framework Parcelable such as Intent.
        final Message msg = Message.obtain(null, what, 0, 0, obj);
        return sendMessage(msg);
    }

    private boolean sendMessage(final Message msg) throws RemoteException {
        boolean result = false;
        // Without the outgoing messenger nothing is sent; the tunnel is reset by close then bind,
        // and false is returned.
        if (mMessengerForIntentsSentToExtension != null) {
            // replyTo lets the extension send messages 1 to 3 back to HostAppIntentHandler.
            msg.replyTo = mMessengerForIntentsReceivedFromExtension;
            mMessengerForIntentsSentToExtension.send(msg);
            result = true;

        } else {
            // unknown state, try closing and open tunnel
            close();
            bind();
            if (Dbg.d()) {
                Dbg.d("Skipped msg to %s, due to missing service connection.",
                        mExtensionPackageName);
            }
        }
        return result;
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        // The messenger is set before the state becomes CONNECTED, so the sends below find it.
        mMessengerForIntentsSentToExtension = new Messenger(service);
        setState(BindState.CONNECTED);
        if (Dbg.d()) {
            Dbg.d("Connected to extension service, %s.", mExtensionPackageName);
        }
        try {
            // The setup message (what 0) is sent before the queue is drained, so the extension
            // learns the host package before any tunneled intent arrives.
            final Bundle b = new Bundle();
            b.putString("aha_package_name", mContext.getPackageName());
            // 0: messenger setup message
            sendBundleMessage(0, b);
        } catch (final RemoteException e) {
            Dbg.e(e, "Failed sending messenger setup.");
        }
        sendQueuedIntentsFromHostApp();
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        if (Dbg.d()) {
            Dbg.d("Disconnected from extension service, %s.", mExtensionPackageName);
        }
        // Cleared so a later sendMessage rebinds instead of sending to a dead binder.
        mMessengerForIntentsSentToExtension = null;

        close();
    }

    /**
     * This class is the Handler that will receive the Intents from the remote Extension.
     */
    private class HostAppIntentHandler extends Handler {
        private final IncomingIntentDelegator mIntentDelegator;

        /**
         * Constructor creating the HostAppIntentHandler.
         * @param intentDelegator the IncomingIntentDelegator which incoming tunneled Intents will
         * be delegated to.
         */
        public HostAppIntentHandler(final IncomingIntentDelegator intentDelegator) {
            mIntentDelegator = intentDelegator;
        }

        @Override
        public void handleMessage(final Message msg) {
            // Message 1 marks the tunnel broken for good. Message 2 only closes it, so the next
            // sendIntent rebinds.
            if (msg.what == 1) {
                // tunnel broken by the extension
                mIsTunnelBroken = true;
                close();

            } else if (msg.what == 2) {
                // tunnel disconnected by the extension
                close();

            } else if (msg.what == 3) {
                final Intent intent = (Intent) msg.obj;
                if (Dbg.v()) {
                    Dbg.v("Received tunneled intent %s from %s.", intent.getAction(),
                            mExtensionPackageName);
                }
                // Runs on the Looper of the thread that constructed this tunnel.
                mIntentDelegator.delegateIntent(intent);

            } else {
                super.handleMessage(msg);
            }
        }
    }

}
