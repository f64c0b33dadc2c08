/*
 * Request to delete one resource, identified by its cid and a cid type chosen from the _CID
 * constants declared here, tagged TYPE_DELETE_RESOURCE_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestDeleteResource extends CostanzaMessage {

    public static final int DISPLAY_CID = 0;
    public static final int CONTROL_CID = 1;
    public static final int NOTIFICATION_CID = 2;
    public static final int TEXT_CID = 3;
    public static final int APP_DEF_CID = 4;
    public static final int BINARY_CID = 5;
    public static final int FOTA_CID = 6;
    public static final int ANALYTICS_CID = 7;
    public static final int APPLICATION_PROPERTIES_CID = 8;

    /**
     * Both fields start at 0 until set, and 0 equals DISPLAY_CID, so a caller that skips
     * setCidType sends the display type.
     */
    private int mCidToDelete;
    private int mCidType;

    /**
     * Only the message id and type are set here; the cid and its type must come from the setters
     * afterward.
     */
    public RequestDeleteResource(int messageId) {
        super(messageId);
        type = Types.TYPE_DELETE_RESOURCE_REQ;
    }

    public int getCidToDelete() {
        return mCidToDelete;
    }

    public void setCidToDelete(int cidToDelete) {
        this.mCidToDelete = cidToDelete;
    }

    public int getCidType() {
        return mCidType;
    }

    public void setCidType(int cidType) {
        this.mCidType = cidType;
    }
}
