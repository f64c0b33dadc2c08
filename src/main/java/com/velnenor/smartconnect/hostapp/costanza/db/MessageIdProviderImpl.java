package com.velnenor.smartconnect.hostapp.costanza.db;

public class MessageIdProviderImpl implements MessageIdProvider {

    private int mNextMessageId = 0;

    /**
     * Ids run from 0 to 999999999 inclusive. The id after 999999999 is 0, so -1 (NO_ID) is never
     * returned.
     */
    private static final int MESSAGE_ID_MAX_VALUE = 999999999;

    /**
     * Get next available message id. Ids wrap around to 0 after
     * {@link #MESSAGE_ID_MAX_VALUE}.
     * @return message id
     */
    @Override
    public synchronized int getNewMessageId() {
        // Synchronized, so each caller gets a distinct id until the counter wraps.
        int returnId = mNextMessageId;
        mNextMessageId++;
        if (mNextMessageId > MESSAGE_ID_MAX_VALUE) {
            mNextMessageId = 0;
        }

        return returnId;
    }

}
