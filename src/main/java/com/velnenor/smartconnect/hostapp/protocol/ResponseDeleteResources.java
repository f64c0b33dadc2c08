/*
 * Response message of type TYPE_DELETE_RESOURCES_RSP holding a first and last cid range and a raw
 * status int. getStatus turns that int into a DeleteStatus on each call.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class ResponseDeleteResources extends CostanzaMessage {

    public enum DeleteStatus {
        FAILURE,
        SUCCESS;
    }

    private int mCidRangeFirst;
    private int mCidRangeLast;
    private int mStatus;

    private static final int RES_REQ_ACTION_DELETE_RESOURCES_FAILED = 0;
    private static final int RES_REQ_ACTION_DELETE_RESOURCES_SUCCESS = 1;

    public ResponseDeleteResources(int messageId) {
        super(messageId);
        this.type = Types.TYPE_DELETE_RESOURCES_RSP;
    }

    public int getCidRangeFirst() {
        return this.mCidRangeFirst;
    }

    public void setCidRangeFirst(int firstCid) {
        this.mCidRangeFirst = firstCid;
    }

    public int getCidRangeLast() {
        return this.mCidRangeLast;
    }

    public void setCidRangeLast(int lastCid) {
        this.mCidRangeLast = lastCid;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * Maps the raw int to a DeleteStatus. 0 gives FAILURE, while 1 or any other value, such as 7
     * or -1, falls through the shared default case to SUCCESS.
     */
    private DeleteStatus parseStatus(int status) {
        DeleteStatus deleteStatus;
        switch (status) {
            case RES_REQ_ACTION_DELETE_RESOURCES_FAILED:
                deleteStatus = DeleteStatus.FAILURE;
                break;
            case RES_REQ_ACTION_DELETE_RESOURCES_SUCCESS:
            default:
                deleteStatus = DeleteStatus.SUCCESS;
                break;
        }

        return deleteStatus;
    }

    /**
     * The raw int is kept exactly as set and defaults to 0. A status that was never set therefore
     * reads as FAILURE.
     */
    public DeleteStatus getStatus() {
        return parseStatus(mStatus);
    }
}
