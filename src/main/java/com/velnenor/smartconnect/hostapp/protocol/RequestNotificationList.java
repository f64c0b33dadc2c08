/*
 * Request for a notification list scoped by an extension cid, which stays 0 until setExtensionCid
 * is called, tagged TYPE_NOTIFICATION_LIST_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestNotificationList extends CostanzaMessage {

    private int mExtensionCid;

    public RequestNotificationList(int messageId) {
        super(messageId);
        type = Types.TYPE_NOTIFICATION_LIST_REQ;
    }

    public int getExtensionCid() {
        return mExtensionCid;
    }

    public void setExtensionCid(int extensionCid) {
        this.mExtensionCid = extensionCid;
    }

}
