package com.velnenor.smartconnect.hostapp.protocol;

public class RequestVersion extends CostanzaMessage {
    /**
     * This request carries no fields of its own beyond the message id.
     */
    public RequestVersion(int newMessageId) {
        super(newMessageId);
        this.type = 4;
    }
}
