/*
 * App-sorting request carrying one of four actions and an optional array of app cids, tagged
 * TYPE_SORTINGAPP_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestSortingApps extends CostanzaMessage {

    public static final int APPSORTING_REQ_ACTION_CUSTOM_SORT = 0x00;
    public static final int APPSORTING_REQ_ACTION_AZ_SORT = 0x01;
    public static final int APPSORTING_REQ_ACTION_GET_DISABLED_APPS = 0x02;
    public static final int APPSORTING_REQ_ACTION_GET_SNAKE_STATUS = 0x03;

    private int mAction;
    /**
     * Null until setAppsCids is called.
     */
    private int[] mAppsCids;

    public RequestSortingApps(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_SORTINGAPP_REQ;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        this.mAction = action;
    }

    public int[] getAppsCids() {
        return mAppsCids;
    }

    /**
     * Stored by reference, not copied, so getAppsCids returns that same array.
     */
    public void setAppsCids(int[] appsCids) {
        this.mAppsCids = appsCids;
    }
}
