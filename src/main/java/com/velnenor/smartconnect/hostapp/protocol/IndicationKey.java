package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * INDICATION_KEY MESSAGE: When keys on the accessory device are pushed the accessory device
 * sends this message to Costanza Service.
 */
public class IndicationKey extends CostanzaMessage {

    /**
     * Actions and key codes are separate numbering spaces. 0 means press in one and back in the
     * other, so compare each field only with its own constants.
     */
    public static final int ACTION_PRESS = 0;
    public static final int ACTION_RELEASE = 1;
    public static final int ACTION_REPEAT = 2;

    public static final int KEY_CODE_BACK = 0;
    public static final int KEY_CODE_MENU = 1;

    private int mAction;
    private int mCode;
    private long mTimestamp;

    /**
     * Creates a new IndicationKey object.
     *
     * @param newMessageId Used to identify the message
     */
    public IndicationKey(int newMessageId) {
        super(newMessageId);
        // Type code 114.
        type = Types.TYPE_KEY_IND;
    }

    /**
     * Get the action part of the INDICATION_KEY MESSAGE. It indicates what action was taken with
     * the key.
     *
     * @return The action part of the INDICATION_KEY MESSAGE
     */
    public int getAction() {
        return mAction;
    }

    /**
     * Get the key code for the indication key event.
     *
     * @return The key code for the indication key event.
     */
    public int getCode() {
        return mCode;
    }

    /**
     * Get the timestamp of the indication event.
     *
     * @return The timestamp.
     */
    public long getTimestamp() {
        return mTimestamp;
    }
}
