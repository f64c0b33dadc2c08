package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Message type 126. The status stays 0 until set.
 */
public class ResponseSensorData extends CostanzaMessage {
    private int mStatus;

    public ResponseSensorData(int newMessageId) {
        super(newMessageId);
        type = 126;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

}
