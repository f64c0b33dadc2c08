/*
 * Removes a resource's content ids (cids) from the host and then from the connected accessory, one
 * contiguous cid range at a time. deleteResource posts work to the handler. That work clears the
 * cid from the resource cache and reference tracker, recursively queues the cids reported as
 * broken or unreferenced, applies the caller's database batch, then requests the head range of the
 * sorted queue. At most one request is outstanding, guarded by mIsBusyWaiting. onDeleteResponse
 * drops the answered range and sends the next one, or waits and asks again on failure; onReady
 * resends an unanswered request, and reset drops all queued state.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.RemoteException;
import android.util.SparseArray;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.res.CidReferenceTracker;
import com.velnenor.smartconnect.hostapp.protocol.RequestDeleteResources;
import com.velnenor.smartconnect.hostapp.protocol.ResponseDeleteResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * When a resource is deleted, <br />
 * 1. cid entries, broken content references, unreferenced cids are removed from cid reference
 * tracker, resource cache and costanza_content database. <br />
 * 2. the deleted cid and related broken or unreferenced cids are removed from the accessory. <br />
 */
public class ResourceDeleter implements CommunicationManager.CommunicationListener {

    /**
     * Milliseconds to wait before asking again after a failed response; mIsBusyWaiting stays set
     * during the wait, so deletions queued meanwhile send nothing until it ends.
     */
    protected static final long RESEND_DELAY = 300l;

    /**
     * Failed responses tolerated before the range is dropped from the host anyway. The counter is
     * cleared on success, on giving up and in reset.
     */
    protected static final int MAX_RETRY_COUNT = 10;

    /**
     * Priority of a cid asked for directly. Cids found as broken through it are queued one lower
     * per level, e.g. -1 then -2, so they sort ahead of it within the same transaction.
     */
    private static final int NORMAL_DELETE_PRIORITY = 0;

    /**
     * Priority of cids left unreferenced after a deletion; being above the normal priority, they
     * sort after the requested cid of the same transaction.
     */
    private static final int UNREFERENCED_CIDS_DELETE_PRIORITY = 1;

    private final CostanzaMessageSender mMsgSender;

    private final Handler mHandler;

    /** Not used at the moment */
    private final SparseArray<ArrayList<ContentProviderOperation>> mPendingOperations =
            new SparseArray<ArrayList<ContentProviderOperation>>();

    private final Context mContext;

    /**
     * Cids awaiting deletion on the accessory, sorted by transaction number, then priority, then
     * cid; an operation equal to a queued one in all three keys is not added again.
     */
    private final SortedSet<DeleteOperation> mDeleteQueue = new TreeSet<ResourceDeleter.DeleteOperation>();

    /**
     * Set while a delete request is unanswered; sendNextDeleteMsg does nothing while it is set,
     * which keeps at most one request in flight.
     */
    private boolean mIsBusyWaiting;

    /**
     * Consecutive failed responses since the last success or give-up.
     */
    private int mRetryCounter;

    /**
     * Taken and incremented once per accepted deleteResource call; every cid queued by that call,
     * including broken and unreferenced ones, shares the value, so earlier calls sort and are sent
     * first.
     */
    private int mTransactionNumber;

    public ResourceDeleter(Context context, Handler handler, CostanzaMessageSender msgSender) {
        mContext = context;
        mHandler = handler;
        mMsgSender = msgSender;
    }

    /**
     * Handled on the handler, in order with the work deleteResource posts. On SUCCESS the range
     * leaves the queue and the next one is sent. On failure with retries left, the counter rises
     * and after RESEND_DELAY the current head range is requested again; the failed range stays
     * queued. The counter reaches 10 after ten failures, so the eleventh finds 10 < 10 false and
     * the range is removed from the host queue without accessory confirmation.
     */
    public void onDeleteResponse(final int cidRangeFirst, final int cidRangeLast,
            final ResponseDeleteResources.DeleteStatus status) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (status == ResponseDeleteResources.DeleteStatus.SUCCESS) {
                    mIsBusyWaiting = false;
                    mRetryCounter = 0;
                    removeCidFromHost(cidRangeFirst, cidRangeLast);
                } else if (mRetryCounter < MAX_RETRY_COUNT) {
                    mRetryCounter++;
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mIsBusyWaiting = false;
                            sendNextDeleteMsg();
                        }
                    }, RESEND_DELAY);
                } else {
                    mIsBusyWaiting = false;
                    mRetryCounter = 0;
                    removeCidFromHost(cidRangeFirst, cidRangeLast);
                    if (Dbg.d()) {
                        Dbg.d("Aborted deleting resource on accessory, removed it from host.");
                    }
                }
            }
        });
    }

    /**
     * For each cid in the inclusive range removes one matching entry, with a single iterator that
     * continues past the previous match; a range built by sendNextDeleteMsg consists of
     * consecutive queue entries, so they are met in order. Both callers clear mIsBusyWaiting
     * first, so the send below can go out.
     */
    private void removeCidFromHost(final int cidRangeFirst, final int cidRangeLast) {
        Iterator<DeleteOperation> itr = mDeleteQueue.iterator();
        for (int cid = cidRangeFirst; cid <= cidRangeLast; cid++) {
            while (itr.hasNext()) {
                DeleteOperation deleteOperation = itr.next();
                if (deleteOperation.mCid == cid) {
                    itr.remove();
                    break;
                }
            }
        }

        if (Dbg.v()) {
            Dbg.v("Removed cids, 0x%08x-0x%08x, from delete queue.", cidRangeFirst, cidRangeLast);
        }

        if (!mDeleteQueue.isEmpty()) {
            sendNextDeleteMsg();
        }
    }

    /**
     * @param resCache Provides access to the resource cache where content is registered.
     * @param cidRefTracker Needed to be able to query information related to the deleted resource.
     * @param operations CPOs containing delete requests for the m_cidRefTracker, ResourceCache and costanza_content db.
     */
    public void deleteResource(final int cid, final ResourceCache resCache, final CidReferenceTracker cidRefTracker,
            final ArrayList<ContentProviderOperation> operations) {
        // Negative cids are only logged: nothing is queued and the database operations are not
        // applied.
        if (cid < 0) {
            // no valid cid given
            if (Dbg.v()) {
                Dbg.v("Skipped delete request, invalid cid: 0x%08x.", cid);
            }
        } else {
            // Posted so the transaction number, queue and busy flag change on the handler thread,
            // in the order the calls arrive.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    offerResourceDeletion(mTransactionNumber++, cid, resCache, cidRefTracker,
                            NORMAL_DELETE_PRIORITY);
                    // The database batch runs after the cids are queued and before any send; a
                    // failing batch is only logged, so the accessory deletion still goes ahead.
                    performDbOperations(cid, operations);
                    if (!mIsBusyWaiting) {
                        sendNextDeleteMsg();
                    }
                }
            });
        }
    }

    /**
     * Clears the cid from the cache and tracker, then queues it and its dependents under one
     * transaction number. A positive count from the tracker leads to the cids findReferences
     * reports, each handled recursively at priority - 1. If cid 10 yields 12, and 12 yields 15,
     * the queue holds (t,-2,15), (t,-1,12), (t,0,10), and 15 is sent first.
     */
    private void offerResourceDeletion(final int transactionNumber, final int cid,
            final ResourceCache resCache, final CidReferenceTracker cidRefTracker, final int priority) {
        resCache.removeCid(cid);
        int refCount = cidRefTracker.remove(cid);

        // delete broken content references, where referencing cid references cid
        if (refCount > 0) {
            ArrayList<Integer> brokenCids = new ArrayList<Integer>();
            cidRefTracker.findReferences(cid, brokenCids);
            for (int brokenCid : brokenCids) {
                offerResourceDeletion(transactionNumber, brokenCid, resCache, cidRefTracker, priority - 1);
                if (Dbg.v()) {
                    Dbg.v("Queued broken cid 0x%08x for deletion.", brokenCid);
                }
            }
        }

        // delete unreferenced cids
        List<Integer> unreferencedCids = new ArrayList<Integer>();
        // Cids the tracker reports as unreferenced are taken from it and queued at
        // UNREFERENCED_CIDS_DELETE_PRIORITY, recursing so their own broken and unreferenced cids
        // are handled too.
        cidRefTracker.popUnreferencedCids(unreferencedCids);
        for (Integer unreferencedCid : unreferencedCids) {
            offerResourceDeletion(transactionNumber, unreferencedCid, resCache, cidRefTracker, UNREFERENCED_CIDS_DELETE_PRIORITY);
        }

        // Added after its dependents, but its place in the sorted queue depends only on its three
        // keys.
        mDeleteQueue.add(new DeleteOperation(cid, transactionNumber, priority));
    }

    /**
     * Builds the range from the queue head, extending it while the next entry's cid is exactly one
     * higher. Head cids 5, 6, 7, 9 give an inclusive request for 5 to 7, and 9 waits for a later
     * request.
     */
    private void sendNextDeleteMsg() {
        if (!mIsBusyWaiting && !mDeleteQueue.isEmpty()) {
            mIsBusyWaiting = true;
            Iterator<DeleteOperation> itr = mDeleteQueue.iterator();

            DeleteOperation firstOperation = itr.next();
            DeleteOperation lastOperation = firstOperation;

            while (itr.hasNext()) {
                DeleteOperation nextQueuedOperation = itr.next();
                if (lastOperation.mCid + 1 == nextQueuedOperation.mCid) {
                    lastOperation = nextQueuedOperation;
                } else {
                    break;
                }
            }
            RequestDeleteResources deleteMessage = new RequestDeleteResources(-1);
            deleteMessage.setCidRangeFirst(firstOperation.mCid);
            deleteMessage.setCidRangeLast(lastOperation.mCid);
            mMsgSender.send(deleteMessage);
            if (Dbg.v()) {
                Dbg.v("Requested removal of cids, 0x%08x-0x%08x.", firstOperation.mCid, lastOperation.mCid);
            }
        }
    }

    /**
     * Applies the whole list in one applyBatch call against the content provider authority; a null
     * or empty list does nothing. Remote and batch failures are sent to analytics and logged, not
     * thrown.
     */
    private void performDbOperations(final int cid, final ArrayList<ContentProviderOperation> dbOperations) {
        try {
            if (dbOperations != null && dbOperations.size() > 0) {
                if (Dbg.v()) {
                    Dbg.v("Running db operations for 0x%08x.", cid);
                }

                mContext.getContentResolver().applyBatch("com.velnenor.smartconnect.smartwatch2.db", dbOperations);
            }
        } catch (RemoteException e) {
            Analytics.getInstance().sendCaughtException(e);
            Dbg.e("", e);
        } catch (OperationApplicationException e) {
            Analytics.getInstance().sendCaughtException(e);
            Dbg.e("", e);
        }
    }

    /**
     * Drops queued cids and the outstanding-request state without telling the accessory; the
     * transaction number keeps counting. A late success for a cleared range removes nothing, and
     * with an empty queue sends nothing.
     */
    public void reset() {
        mRetryCounter = 0;
        mDeleteQueue.clear();
        mPendingOperations.clear();
        mIsBusyWaiting = false;
    }

    @Override
    public void onConnect() { /* Not used */
    }

    @Override
    public void onOldFirmwareAccessoryConnected() { /* Not used */
    }

    @Override
    public void onNewFirmwareAccessoryConnected() { /* Not used */
    }

    /**
     * A request still unanswered when the connection becomes ready is treated as lost: the flag is
     * cleared and the current head range is requested again.
     */
    @Override
    public void onReady() {
        if (mIsBusyWaiting) {
            // resend the pending request that was left unanswered
            mIsBusyWaiting = false;
            sendNextDeleteMsg();
        }
    }

    @Override
    public void onDisconnect() { /* Not used */
    }

    /**
     * Comparable object used to index a delete operation in a TreeSet. The object ordering is done
     * by transaction number, priority and cid.
     */
    class DeleteOperation implements Comparable<DeleteOperation> {

        private final Integer mCid;

        /**
         * Sort keys in comparison order: transaction number, priority, cid. compareTo returns the
         * first non-zero comparison, so two operations are equal only when all three match.
         */
        private final Integer[] mComparables;

        public DeleteOperation(Integer cid, Integer transactionNumber, Integer priority) {
            this.mCid = cid;
            mComparables = new Integer[]{transactionNumber, priority, mCid};
        }

        @Override
        public int compareTo(DeleteOperation another) {
            for (int i = 0; i < mComparables.length; i++) {
                int compareTo = mComparables[i].compareTo(another.mComparables[i]);
                if (compareTo != 0) {
                    return compareTo;
                }
            }
            return 0;
        }
    }
}
