/*
 * Response message of type TYPE_EXTENSION_RSP holding an action, a value and the cid of the
 * extension it concerns. Each is a plain settable int that defaults to 0.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class ResponseExtension extends CostanzaMessage {

    private int mAction;
    private int mValue;
    private int mExtensionCid;
    
    public ResponseExtension(int newMessageId) {
        super(newMessageId);
        this.type = Types.TYPE_EXTENSION_RSP;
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

    public int getExtensionCid() {
        return mExtensionCid;
    }

    /**
     * The parameter has the same name as the field, so this. is needed to assign the field rather
     * than the parameter.
     */
    public void setExtensionCid(int mExtensionCid) {
        this.mExtensionCid = mExtensionCid;
    }

}
