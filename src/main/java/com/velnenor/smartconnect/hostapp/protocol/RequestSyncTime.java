package com.velnenor.smartconnect.hostapp.protocol;

public class RequestSyncTime extends CostanzaMessage {
    /**
     * This request carries no fields of its own beyond the message id.
     */
    public RequestSyncTime(int newMessageId) {
        super(newMessageId);
        type = 130;
    }
}
