/*
 * Notification request built complete in one constructor call from an action and an integer value,
 * tagged TYPE_NOTIFICATION_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestNotification extends CostanzaMessage {

    /**
     * The only action constant declared here.
     */
    public static final int ACTION_NOTIFICATION_ADDED = 0x00;

    private int mAction;
    private int mValue;

    public RequestNotification(int messageId, int action, int value) {
        super(messageId);
        type = Types.TYPE_NOTIFICATION_REQ;
        // Goes through the public setters, so a subclass overriding setAction or setValue would
        // run its override during construction.
        setAction(action);
        setValue(value);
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
