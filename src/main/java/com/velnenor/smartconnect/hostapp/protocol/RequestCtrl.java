/*
 * Control request carrying one ACTION_ constant and a target cid, tagged TYPE_CONTROL_REQ through
 * the type field inherited from CostanzaMessage.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestCtrl extends CostanzaMessage {

    public static final int ACTION_START = 0;

    public static final int ACTION_STOP = 1;

    public static final int ACTION_SCREEN_STATE_OFF = 2;
    public static final int ACTION_SCREEN_STATE_DIM = 3;
    public static final int ACTION_SCREEN_STATE_ON = 4;
    public static final int ACTION_SCREEN_STATE_AUTO = 5;
    public static final int ACTION_RENDER = 6;
    public static final int ACTION_SET_STATUS_BAR_PAGE = 7;

    public static final int ACTION_CONFIRM_TRANSITION = 8;

    /**
     * Both fields are final and set only by the constructor, so a built request cannot change; a
     * different action or cid needs a new message.
     */
    private final int mAction;
    private final int mCid;

    public RequestCtrl(int newMessageId, int action, int cid) {
        super(newMessageId);
        mAction = action;
        type = Types.TYPE_CONTROL_REQ;
        mCid = cid;
    }

    public int getAction() {
        return mAction;
    }

    public int getCid() {
        return mCid;
    }

}
