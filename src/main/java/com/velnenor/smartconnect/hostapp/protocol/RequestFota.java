/*
 * FOTA request pairing an action (start, progress, complete or reset) with a result value (ok,
 * error or low battery), tagged TYPE_FOTA_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestFota extends CostanzaMessage {

    // -- Action Values:
    public static final int ACTION_START = 0;
    /**
     * Action and value constants overlap numerically, so the field decides the meaning: 1 is
     * ACTION_PROGRESS in mAction but VALUE_ERROR in mValue.
     */
    public static final int ACTION_PROGRESS = 1;
    public static final int ACTION_COMPLETE = 2;
    public static final int ACTION_RESET = 3;

    // -- Value Values:
    public static final int VALUE_OK = 0;
    public static final int VALUE_ERROR = 1;
    public static final int VALUE_BATTERY_LEVEL_LOW = 2;

    /**
     * Both fields default to 0, which is ACTION_START and VALUE_OK, until the setters are called.
     */
    private int mAction;
    private int mValue;

    public RequestFota(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_FOTA_REQ;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        this.mAction = action;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        this.mValue = value;
    }
}
