package com.velnenor.smartconnect.hostapp.protocol;

public class RequestNotificationList extends CostanzaMessage {

    /**
     * Defaults to 0 until setExtensionCid() is called.
     */
    private int mExtensionCid;

    public RequestNotificationList(int messageId) {
        super(messageId);
        type = 135;
    }

    public int getExtensionCid() {
        return mExtensionCid;
    }

    public void setExtensionCid(int extensionCid) {
        this.mExtensionCid = extensionCid;
    }

}
