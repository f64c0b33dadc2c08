/*
 * Response message of type TYPE_WALLPAPER_RSP with an action, a RESP_CODE result and an int array
 * of values. It adds these three fields to the inherited toString output and can read a timestamp
 * from the values.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

import java.util.Arrays;

public class ResponseWallpaper extends CostanzaMessage {

    public final static int RESP_CODE_OK = 0;
    public final static int RESP_CODE_UNKNOWN_ACTION = 1;
    public final static int RESP_CODE_WRONG_REF_CID = 2;
    public final static int RESP_CODE_WRONG_DIMENSIONS = 3;
    public final static int RESP_CODE_TOO_MANY = 4;
    public final static int RESP_CODE_ALREADY_EXIST = 5;
    public final static int RESP_CODE_OTHER_PROBLEM = 6;

    private int mAction;
    private int mResult;
    private int[] mValues;

    public ResponseWallpaper(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_WALLPAPER_RSP;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        mAction = action;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public int[] getValues() {
        return mValues;
    }

    public void setValues(int[] values) {
        mValues = values;
    }

    @Override
    protected void toString(final StringBuilder sb) {
        super.toString(sb);
        // Arrays.toString prints "null" for an unset array, so this output can be built before
        // setValues is called.
        appendProperty(sb, "action", mAction);
        appendProperty(sb, "result", mResult);
        appendProperty(sb, "values", Arrays.toString(mValues));
    }

    /**
     * Returns values[1] only when the action is 3 and the array has at least two entries. For
     * example, action 3 with {8, 1200} gives 1200, while any other action or a one-entry array
     * gives 0. Because && short-circuits, the array is read only after the action test passes, so
     * values must be set whenever the action is 3.
     */
    public int getTimestamp() {

        if (mAction == 3 && mValues.length > 1) {
            return mValues[1];
        }

        return 0;
    }
}
