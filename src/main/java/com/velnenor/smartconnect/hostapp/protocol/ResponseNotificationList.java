/*
 * Response message of type TYPE_NOTIFICATION_LIST_RESP pairing an extension cid with an array of
 * IndicationNotificationRead entries.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class ResponseNotificationList extends CostanzaMessage {

    private int mExtensionCid;
    /**
     * The array is kept by reference and is null until setNotificationList is called. Its length
     * is the only count of entries.
     */
    private IndicationNotificationRead[] mNotificationList;
    
    public ResponseNotificationList(int messageId) {
        super(messageId);
        this.type = Types.TYPE_NOTIFICATION_LIST_RESP;
    }

    public int getExtensionCid() {
        return mExtensionCid;
    }

    public void setExtensionCid(int extensionCid) {
        this.mExtensionCid = extensionCid;
    }

    public IndicationNotificationRead[] getNotificationList() {
        return mNotificationList;
    }

    public void setNotificationList(IndicationNotificationRead[] notificationList) {
        this.mNotificationList = notificationList;
    }
}
