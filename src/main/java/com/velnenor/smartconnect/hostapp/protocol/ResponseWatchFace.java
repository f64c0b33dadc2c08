/*
 * Response message of type TYPE_CLOCK_RSP with an action, a RESP_CODE result and an int array of
 * values. It adds these three fields to the inherited toString output and exposes the array's last
 * entry as a timestamp.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

import java.util.Arrays;

public class ResponseWatchFace extends CostanzaMessage {

    public final static int RESP_CODE_OK = 0;
    public final static int RESP_CODE_UNKNOWN_CID = 1;
    public final static int RESP_CODE_INCONSISTENT_CID = 2;
    public final static int RESP_CODE_WRONG_REF_CID = 3;
    public final static int RESP_CODE_TOO_MANY = 4;
    public final static int RESP_CODE_ALREADY_EXIST = 5;
    public final static int RESP_CODE_OTHER_PROBLEM = 6;

    private int mAction;
    private int mResult;
    private int[] mValues;

    public ResponseWatchFace(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_CLOCK_RSP;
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

    public int[] getValues() {
        return mValues;
    }

    public void setValues(int[] values) {
        this.mValues = values;
    }

    @Override
    protected void toString(final StringBuilder sb) {
        super.toString(sb);
        appendProperty(sb, "action", mAction);
        appendProperty(sb, "result", mResult);
        appendProperty(sb, "values", Arrays.toString(mValues));
    }

    public int getTimestamp() {

        // The action is ignored here: the last entry is returned whenever there are two or more,
        // e.g. {2, 5, 1500} gives 1500 and {1500} gives 0. The length is read on every call, so
        // values must be set first.
        if (mValues.length > 1) {
            return mValues[mValues.length - 1];
        }

        return 0;
    }
}
