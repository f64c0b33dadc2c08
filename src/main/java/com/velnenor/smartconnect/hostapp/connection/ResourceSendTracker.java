package com.velnenor.smartconnect.hostapp.connection;

import android.util.SparseArray;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;

/**
 * A class that keeps track of sent resources and re-sends them until they
 * have been ACKed, or aborts them after too many NACKs.
 */
public class ResourceSendTracker {

    private final CostanzaMessageSender mMsgSender;

    private final SparseArray<SendQueue.Category> mPrioritiesByMsgId =
            new SparseArray<SendQueue.Category>();

    private final SparseArray<CostanzaResource> mTrackedResources =
            new SparseArray<CostanzaResource>();

    /**
     * Constructor.
     * 
     * @param msgSender A CostanzaMessageSender.
     */
    public ResourceSendTracker(CostanzaMessageSender msgSender) {
        mMsgSender = msgSender;
    }

    /**
     * Tracks the given resource.
     * 
     * @param message The resource to track.
     * @param category The category of sending queue.
     */
    public synchronized void track(CostanzaResource message, SendQueue.Category category) {
        mTrackedResources.put(message.getMessageId(), message);
        mPrioritiesByMsgId.put(message.getMessageId(), category);
    }

    private int trackedMessagesCount() {
        return mTrackedResources.size();
    }

    /**
     * Resend all tracked resources.
     */
    public synchronized void resendTrackedMessages() {
        if (Dbg.d()) {
            Dbg.d("Resending %d tracked messages expecting ACK.", trackedMessagesCount());
        }

        final int msgCount = mTrackedResources.size();
        for (int i = 0; i < msgCount; i++) {
            CostanzaResource msg = mTrackedResources.valueAt(i);
            SendQueue.Category category = mPrioritiesByMsgId.get(msg.getMessageId());

            /*
             * Resend all tracked resources. A resource is tracked until it has
             * been ACKed.
             */
            mMsgSender.send(category, msg);
        }
    }

    /**
     * Clears the track list.
     */
    public synchronized void clear() {
        mTrackedResources.clear();
        mPrioritiesByMsgId.clear();
    }

    private void remove(int messageId) {
        mTrackedResources.remove(messageId);
        mPrioritiesByMsgId.remove(messageId);
    }

    /**
     * Removes the resource from tracking.
     * 
     * @param messageId The resource message Id to acknowledge.
     */
    public synchronized void onAck(int messageId) {
        CostanzaResource resource = mTrackedResources.get(messageId);
        if (resource != null) {
            remove(messageId);
            resource.onAck();
        }
    }

    /**
     * Resend the NACKed resource and remove the resource from tracking when it
     * has gotten to many NACKs.
     * 
     * @param messageId The resource message Id to NACK.
     */
    public synchronized void onNack(int messageId) {
        CostanzaResource resource = mTrackedResources.get(messageId);
        if (resource != null) {
            resource.onNack();
            if (resource.getNackCount() < 20) {
                SendQueue.Category category = mPrioritiesByMsgId.get(messageId);

                /*
                 * Re-send message that were NACKed.
                 */
                mMsgSender.send(category, resource);
                if (Dbg.d()) {
                    Dbg.d("Resent NACKed resource, 0x%08x.", resource.getCid());
                }
            } else {
                remove(messageId);
                resource.onAbort();
            }
        }
    }
}
