/*
 * Watch-face request carrying an action, an int array of values and a timestamp; its type is
 * TYPE_CLOCK_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestWatchFace extends CostanzaMessage {

    public static final int ACTION_INSTALL = 0x00;
    public static final int ACTION_UNINSTALL = 0x01;
    public static final int ACTION_SET = 0x02;
    public static final int ACTION_GET_SELECTED = 0x03;
    public static final int ACTION_GET_ALL = 0x04;
    public static final int ACTION_GET_CURRENT_SELECTED = 0x05;
    public static final int ACTION_INSTALL_TEMPORARY = 0x06;
    public static final int ACTION_UNINSTALL_TEMPORARY = 0x07;
    public static final int ACTION_SET_TEMPORARY_WATCHFACE = 0x08;

    private int mAction;
    private int[] mValues;
    private int mTimestamp;

    public RequestWatchFace(int newMessageId) {
        super(newMessageId);
        // Starts with three zero values, so getValues returns a length-3 array until setValue or
        // setValues replaces it.
        mValues = new int[3];
        type = Types.TYPE_CLOCK_REQ;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        this.mAction = action;
    }

    public int[] getValues() {
        return mValues;
    }

    /**
     * Stores the caller's array by reference and accepts any length, including null.
     */
    public void setValues(int[] value) {
        mValues = value;
    }

    /**
     * Replaces the whole array with a new length-1 array, dropping earlier entries; after the
     * constructor, setValue(7) turns {0,0,0} into {7}.
     */
    public void setValue(int value) {
        mValues = new int[1];
        mValues[0] = value;
    }

    public int getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(int timestamp) {
        this.mTimestamp = timestamp;
    }
}
