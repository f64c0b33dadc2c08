package com.velnenor.smartconnect.hostapp.connection;

import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A send queue with a specific category.
 */
public class SendQueue extends ConcurrentLinkedQueue<CostanzaMessage> {

    private static final long serialVersionUID = -3164375606713612666L;

    private final Category mCategory;

    /**
     * Returns the category.
     * 
     * @return Category.
     */
    public Category category() {
        return mCategory;
    }

    public SendQueue(Category category) {
        mCategory = category;
    }

    /**
     * Categories for sending queues.
     */
    public enum Category {
        /**
         * A category for FOTA messages.
         */
        FOTA,

        /**
         * A category for FOTA-Progress messages.
         */
        FOTA_PROGRESS,

        /**
         * A category for prioritized messages.
         */
        PRIORITIZED,

        /**
         * A category for normal messages.
         */
        NORMAL
    }
}
