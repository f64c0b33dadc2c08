/*
 * Response message of type TYPE_CONTROL_RSP carrying an action and a value, with CTRL_RESP_CODE_OK
 * defined as 0.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class ResponseCtrl extends CostanzaMessage {
    public final static int CTRL_RESP_CODE_OK = 0;

    /**
     * No setters are declared, so inside this class these fields keep their default 0.
     */
    private int mAction;
    private int mValue;

    public ResponseCtrl(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_CONTROL_RSP;
    }

    public int getAction() {
        return mAction;
    }

    public int getValue() {
        return mValue;
    }

}
