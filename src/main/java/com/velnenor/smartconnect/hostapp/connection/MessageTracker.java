/*
 * Keeps messages that still await an acknowledgement, keyed by message id, together with the
 * send-queue category each was tracked under, so the whole set can be sent again through a
 * CostanzaMessageSender. Both sparse arrays are written, removed from and cleared together under
 * the object's lock, so an id present in one is present in the other.
 */
package com.velnenor.smartconnect.hostapp.connection;

import android.util.SparseArray;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;

public class MessageTracker {
    private final SparseArray<SendQueue.Category> mCategoriesByMsgId = new SparseArray<SendQueue.Category>();
    private final SparseArray<CostanzaMessage> mTrackedMessages = new SparseArray<CostanzaMessage>();

    /**
     * Tracking a message whose id is already tracked replaces both the stored message and its
     * category.
     */
    public synchronized void track(CostanzaMessage msg, SendQueue.Category category) {
        mTrackedMessages.put(msg.getMessageId(), msg);
        mCategoriesByMsgId.put(msg.getMessageId(), category);
    }

    private int trackedMessagesCount() {
        return mTrackedMessages.size();
    }

    public synchronized void resendTrackedMessages(CostanzaMessageSender msgSender) {
        if (Dbg.d()) {
            Dbg.d("Resending %d tracked messages expecting ACK.", trackedMessagesCount());
        }
        // SparseArray keeps keys sorted, so messages are resent in ascending id order, and each
        // send runs while this object's lock is held.
        for (int i = 0, count = mTrackedMessages.size(); i < count; i++) {
            CostanzaMessage msg = mTrackedMessages.valueAt(i);
            SendQueue.Category cat = mCategoriesByMsgId.get(msg.getMessageId());
            msgSender.send(cat, msg);
        }
    }

    public synchronized void clear() {
        mTrackedMessages.clear();
        mCategoriesByMsgId.clear();
    }

    public synchronized void remove(int messageId) {
        mTrackedMessages.remove(messageId);
        mCategoriesByMsgId.remove(messageId);
    }
}
