/*
 * Extension request pairing an install, uninstall or update action with an integer value, tagged
 * TYPE_EXTENSION_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestExtension extends CostanzaMessage {

    public static final int ACTION_INSTALL = 0;
    public static final int ACTION_UNINSTALL = 1;
    public static final int ACTION_UPDATE = 2;

    /**
     * Both fields default to 0, which is ACTION_INSTALL, until the setters run after construction.
     */
    private int mAction;
    private int mValue;

    public RequestExtension(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_EXTENSION_REQ;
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
