package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * INDICATION_NOTIFICATION: This MESSAGE is sent from the accessory to the host when a user
 * has selected any of the actions provided as part of the notification
 */
public class IndicationNotification extends CostanzaMessage {

    /**
     * Zero-based codes for the notification actions numbered 1 to 3: action 1 is 0 and action 3 is
     * 2.
     */
    public static final int NOTIF_IND_ACTION_NOTIFICATION_ACTION_1 = 0;
    public static final int NOTIF_IND_ACTION_NOTIFICATION_ACTION_2 = 1;
    public static final int NOTIF_IND_ACTION_NOTIFICATION_ACTION_3 = 2;

    private int mAction;
    /**
     * The meaning of the value is not fixed by this class. It is carried alongside the action
     * code.
     */
    private int mValue;

    /**
     * Creates a new IndicationNotification object.
     *
     * @param messageId
     *            Used to identify the message
     */
    public IndicationNotification(int messageId) {
        super(messageId);
        // Type code 112.
        type = Types.TYPE_NOTIFICATION_IND;
    }

    /**
     * Get the action code part of the INDICATION_NOTIFICATION MESSAGE. This code represent
     * action 1-3 which are the actions that were set when requesting a notification.
     *
     * @return The action code of the INDICATION_NOTIFICATION MESSAGE.
     */
    public int getAction() {
        return mAction;
    }

    /**
     * Set the action code of the INDICATION_NOTIFICATION MESSAGE.
     *
     * @param action
     *            The action for the received notification.
     */
    public void setAction(int action) {
        mAction = action;
    }

    /**
     * Get the value part of the INDICATION_NOTIFICATION MESSAGE.
     *
     * @return The value part of the INDICATION_NOTIFICATION MESSAGE.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * Set the value of the INDICATION_NOTIFICATION MESSAGE.
     *
     * @param value
     *            The value.
     */
    public void setValue(int value) {
        mValue = value;
    }

}
