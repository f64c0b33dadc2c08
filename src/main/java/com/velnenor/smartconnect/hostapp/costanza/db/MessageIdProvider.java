package com.velnenor.smartconnect.hostapp.costanza.db;

public interface MessageIdProvider {

    /**
     * Returned when no message id is available.
     */
    public static final int NO_ID = -1;

    /**
     * Get next available message id.
     * The message id is used to differentiate between messages sent to accessory
     * and response messages coming from the accessory and gives the client a possibility
     * to detect which request is related to which response.
     * @return message id or -1 in case there are no more available id.
     */
    int getNewMessageId();
}
