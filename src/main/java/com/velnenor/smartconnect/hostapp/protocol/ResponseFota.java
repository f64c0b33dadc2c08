/*
 * Response message of type TYPE_FOTA_RSP carrying an action and a value as plain settable ints.
 * Neither is checked, and both are 0 until set.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class ResponseFota extends CostanzaMessage {

    private int mAction;
    private int mValue;

    public ResponseFota(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_FOTA_RSP;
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
