/*
 * Response message of type TYPE_SORTINGAPP_RSP carrying an action, a result code, a count and an
 * array of app cids.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class ResponseSortingApps extends CostanzaMessage {
    /**
     * These are the codes for mResult. 0 is also the int default, so a result that was never set
     * reads as APPSORTING_RESP_CODE_OK.
     */
    public final static int APPSORTING_RESP_CODE_OK = 0;
    public final static int APPSORTING_RESP_CODE_SNAKE_UNLOCKED = 1;
    public final static int APPSORTING_RESP_CODE_SNAKE_LOCKED = 2;

    private int mAction;
    private int mResult;
    /**
     * mCount and mAppsCids are set separately, and nothing here ties the count to the array
     * length.
     */
    private int mCount;
    private int[] mAppsCids;

    public ResponseSortingApps(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_SORTINGAPP_RSP;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        this.mAction = action;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        this.mResult = result;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public int[] getAppsCids() {
        return mAppsCids;
    }

    public void setAppsCids(int[] appsCids) {
        this.mAppsCids = appsCids;
    }
}
