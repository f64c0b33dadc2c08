/*
 * Request to delete a range of resource cids given by first and last bounds, tagged
 * TYPE_DELETE_RESOURCES_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestDeleteResources extends CostanzaMessage {

    /**
     * Both bounds default to 0; nothing here checks that the first bound is not after the last.
     */
    private int mCidRangeFirst;
    private int mCidRangeLast;

    public RequestDeleteResources(int messageId) {
        super(messageId);
        type = Types.TYPE_DELETE_RESOURCES_REQ;
    }

    public int getCidRangeFirst() {
        return mCidRangeFirst;
    }

    public void setCidRangeFirst(int cidRangeFirst) {
        this.mCidRangeFirst = cidRangeFirst;
    }

    public int getCidRangeLast() {
        return mCidRangeLast;
    }

    public void setCidRangeLast(int cidRangeLast) {
        this.mCidRangeLast = cidRangeLast;
    }

    /**
     * Makes both bounds equal, e.g. setSingleCid(5) leaves first 5 and last 5.
     */
    public void setSingleCid(int cid) {
        this.mCidRangeLast = cid;
        this.mCidRangeFirst = cid;
    }
}
