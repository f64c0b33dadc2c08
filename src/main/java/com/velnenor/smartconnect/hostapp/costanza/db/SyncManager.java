package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.connection.ThreadPauser;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.RequestDeleteResource;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends messages to the accessory and keeps the matching ContentProvider operations until the
 * accessory acks that message id. Only then are they applied.
 */
public abstract class SyncManager {

    /**
     * Marks a missing cid. deleteResource does nothing for this value.
     */
    protected static final int NO_DB_ID = -1;

    protected boolean mIsResourceReuseEnabled = true;

    protected final CostanzaMessageSender mCostanzaMessageSender;
    protected final Context mContext;
    protected final ContentResolver mContentResolver;
    protected final int mCostanzaHeight;
    protected final int mCostanzaWidth;

    /**
     * Keyed by message id and read on the ack thread while subclasses write to it. An entry leaves
     * only after its batch was applied without an exception.
     */
    protected final ConcurrentHashMap<Integer, ArrayList<ContentProviderOperation>> mPendingOperations =
            new ConcurrentHashMap<Integer, ArrayList<ContentProviderOperation>>();
    /**
     * Copy-on-write lets ackMessage iterate while an info removes itself from inside idAcked.
     */
    CopyOnWriteArrayList<SyncListenerInfo> mSyncListeners =
            new CopyOnWriteArrayList<SyncListenerInfo>();

    private final MessageIdProvider mMsgIdProvider;
    private final CidProvider mCidProvider;

    private final HandlerThread mAckHandlerThread;
    private final Handler mAckHandler;

    public interface SyncListener {
        public void onSynced();

        public void onProgress(int totalTransactionCount, int currentTransaction);
    }

    public interface ResetListener {
        void onReset();
    }

    /**
     * Creates a new SyncManager.
     * 
     * @param context An Android Context.
     * @param messageSender An instance where messages can be sent.
     * @param cidProvider The provider of collision ids.
     * @param msgIdProvider The provider of unique message ids.
     */
    public SyncManager(final Context context, final CostanzaMessageSender messageSender,
            CidProvider cidProvider, MessageIdProvider msgIdProvider) {

        mContext = context;
        mContentResolver = context.getContentResolver();

        mCostanzaHeight = mContext.getResources()
                .getDimensionPixelOffset(R.dimen.costanza_height);

        mCostanzaWidth = mContext.getResources()
                .getDimensionPixelOffset(R.dimen.costanza_width);

        // Acks run on this single thread in the order they are posted, so batches for successive
        // acks are applied one at a time.
        mAckHandlerThread =
                new HandlerThread(getClass().getSimpleName() + "AckThread");

        // Slightly below normal priority
        mAckHandlerThread.setPriority(Thread.NORM_PRIORITY - 1);
        mAckHandlerThread.start();
        mAckHandler = new Handler(mAckHandlerThread.getLooper());

        mCostanzaMessageSender = messageSender;
        mCidProvider = cidProvider;
        mMsgIdProvider = msgIdProvider;

    }

    /**
     * Gets a new collision id.
     * 
     * @return A collision id as an int.
     */
    protected int getNewCid() {
        return mCidProvider.getNewCid();
    }

    /**
     * Gets a new message id.
     * 
     * @return The new message id.
     */
    protected int getNewMessageId() {
        return mMsgIdProvider.getNewMessageId();
    }

    /**
     * SyncListenerInfo does not override equals, so this check compares by reference. Adding the
     * same instance twice is ignored.
     */
    protected void addSyncListenerInfo(SyncListenerInfo list) {
        if (!mSyncListeners.contains(list)) {
            mSyncListeners.add(list);
        }
    }

    /**
     * Removes a sync listener.
     * 
     * @param listener The sync listener to remove as represented by a SyncListener object.
     */
    public void removeSyncListener(SyncListener listener) {
        // Matches by listener reference. If several infos wrap the same listener, only the last
        // one found is removed.
        if (listener != null) {
            SyncListenerInfo syncListenerInfo = null;
            for (SyncListenerInfo info : mSyncListeners) {
                if (info.mListener == listener) {
                    syncListenerInfo = info;
                }
            }
            if (syncListenerInfo != null) {
                mSyncListeners.remove(syncListenerInfo);
            }
        }
    }

    public void ackMessage(final int messageId) {
        // Runs on the ack thread, so the caller is not blocked by applyBatch.
        mAckHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<ContentProviderOperation> ops = mPendingOperations.get(messageId);
                    if (ops != null && ops.size() > 0) {
                        if (Dbg.v()) {
                            Dbg.v("Handling ACK for message id: %d", messageId);
                        }
                        // If this throws RemoteException or OperationApplicationException, the
                        // entry stays in the map. In that case listeners are not told about this
                        // id.
                        mContentResolver.applyBatch("com.velnenor.smartconnect.smartwatch2.db", ops);

                        // The entry is dropped on the subclass's thread. Until that runs, a
                        // repeated ack for the same id applies the batch again.
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                mPendingOperations.remove(messageId);
                            }
                        });
                    }

                    // Listeners are notified for every ack, including ids that had no pending
                    // operations.
                    for (SyncListenerInfo list : mSyncListeners) {
                        if (list.isListeningTo(messageId)) {
                            if (Dbg.v()) {
                                Dbg.v("Found a listener for message id: %d!", messageId);
                            }
                            list.idAcked(messageId);
                        }
                    }

                } catch (RemoteException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    Dbg.e("", e);
                } catch (OperationApplicationException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    Dbg.e("", e);
                }
            }
        });
    }

    /**
     * The subclass chooses the thread. Entry removal after an ack and pause both run there.
     */
    protected abstract void postRunnable(Runnable runnable);

    /**
     * Copies the varargs into a new list. Any list already stored for messageId is replaced.
     */
    protected void addOperation(int messageId, ContentProviderOperation... operations) {
        ArrayList<ContentProviderOperation> operationsList =
                new ArrayList<ContentProviderOperation>();
        for (ContentProviderOperation operation : operations) {
            operationsList.add(operation);
        }

        mPendingOperations.put(messageId, operationsList);
    }

    protected void addOperations(int messageId, ArrayList<ContentProviderOperation> operations) {
        // The list is stored as given, so later changes by the caller are what gets applied at ack
        // time.
        mPendingOperations.put(messageId, operations);
    }

    protected void sendMessages(CostanzaMessage... messages) {
        mCostanzaMessageSender.send(messages);
    }

    protected void sendPrioritized(CostanzaMessage... messages) {
        mCostanzaMessageSender.sendPrioritized(messages);
    }

    /**
     * Called when reset-procedure has started. Should stop publishing messages
     * and free up any resources.
     */
    public void reset() {
        // basically do nothing for now,
        // one option would be to save the pending operations and check
        // the recognitionString in reset if all operations are completed.
        // If not, do extra cleanup of broken/incomplete rows etc.
        if (Dbg.d()) {
            Dbg.d("Resetting SyncManager!");
        }
    }

    /**
     * Deletes a resource from the accessory.
     * 
     * @param cidToDelete The collision id of the resource to be deleted.
     */
    protected void deleteResource(int cidToDelete) {
        if (cidToDelete != SyncManager.NO_DB_ID) {
            int messageId = getNewMessageId();
            RequestDeleteResource message = new RequestDeleteResource(messageId);
            message.setCidToDelete(cidToDelete);
            message.setCidType(getCidType(cidToDelete));

            // TODO Proper handle cid deletion.
            
        } else {
            if (Dbg.d()) {
                Dbg.d("Skipped deleting resource with missing CID");
            }
        }
    }

    private int getCidType(int cidToDelete) {
        return 0;
    }

    /**
     * Checks if the connection is ready for synchronization.
     * 
     * @return Whether or not the connection is ready, as represented by a boolean value.
     */
    protected boolean isConnectionReadyForSynchronization() {
        return mCostanzaMessageSender.isReady();
    }

    /**
     * Enables resource reuse.
     */
    protected void enableResourceReuse() {
        mIsResourceReuseEnabled = true;
    }

    /**
     * Disables resource reuse.
     */
    protected void disableResourceReuse() {
        mIsResourceReuseEnabled = false;
    }

    /**
     * Pauses the thread this manager posts its work on.
     * 
     * @param pauser The pauser that blocks the thread.
     */
    public void pause(final ThreadPauser pauser) {
        // Queued behind work already posted to the subclass's thread, so that work runs before
        // pauser.pause blocks the thread.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    pauser.pause(SyncManager.this);
                } catch (InterruptedException e) {
                    // An interrupt is logged and the runnable returns, which lets the thread carry
                    // on. The interrupt status is not restored.
                    Dbg.e(e);
                }
            }
        });
    }

    /**
     * Holds the message ids a listener still waits for. Once every id is acked and
     * setAllMessagesAdded was called, it calls onSynced once and removes itself.
     */
    protected class SyncListenerInfo {
        private final ArrayList<Integer> mIds;
        private final SyncListener mListener;
        private boolean mAllMessagesAdded;
        private int mTotalSyncIds;

        /**
         * Creates a new sync listener.
         * 
         * @param listener the sync listener represented by a SyncListener object.
         */
        public SyncListenerInfo(SyncListener listener) {
            mListener = listener;
            mIds = new ArrayList<Integer>();
            mAllMessagesAdded = false;
        }

        /**
         * Adds an id to be listened to.
         * 
         * @param id The id to be listened to, represented by an Integer object.
         */
        public synchronized void addId(Integer id) {
            // Ids added after setAllMessagesAdded are ignored, and a duplicate id is kept only
            // once.
            if (mAllMessagesAdded) {
                if (Dbg.e()) {
                    Dbg.e("Error! Trying to add more messages to listen to"
                            + " after having called SyncListenerInfo.setAllMessagesAdded()!");
                }
            } else if (!mIds.contains(id)) {
                mIds.add(id);
            }
        }

        public synchronized void setAllMessagesAdded() {
            mAllMessagesAdded = true;

            // If already acked, sync complete.
            if (mIds.size() == 0) {
                mListener.onSynced();
                mSyncListeners.remove(this);
            }
        }

        public synchronized void idAcked(Integer id) {
            // This is remove(Object), not remove(int): for an id of 3 it removes the value 3, not
            // the element at index 3.
            mIds.remove(id);

            // The total comes from setRequiredMessagesCount. For example, with a total of 5 and 2
            // ids left, this reports onProgress(5, 3).
            mListener.onProgress(mTotalSyncIds, mTotalSyncIds - mIds.size());

            // Callbacks run on the ack thread while this info's lock is held.
            if (mIds.size() == 0 && mAllMessagesAdded) {
                mListener.onSynced();
                mSyncListeners.remove(this);
            }
        }

        public synchronized boolean isListeningTo(Integer messageId) {
            return mIds.contains(messageId);
        }

        /**
         * @return the requiredMessagesCount
         */
        public int getRequiredMessagesCount() {
            return mTotalSyncIds;
        }

        /**
         * @param requiredMessagesCount the requiredMessagesCount to set
         */
        public void setRequiredMessagesCount(int requiredMessagesCount) {
            mTotalSyncIds = requiredMessagesCount;
        }
    }

}
