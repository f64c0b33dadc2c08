package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 *
 * INDICATION_TOUCH MESSAGE: This indication is sent when interaction with the touch screen on an
 * accessory device that has touch functionality.
 *
 */
public class IndicationTouch extends CostanzaMessage {

    /**
     * Action codes 0..5. The first three match IndicationWidgetTouch but not IndicationCtrl, where
     * press is 6.
     */
    public static final int ACTION_PRESS = 0;
    public static final int ACTION_LONG_PRESS = 1;
    public static final int ACTION_RELEASE = 2;
    public static final int ACTION_ALIGN_INDEX = 3;
    public static final int ACTION_MULTI_PRESS = 4;
    public static final int ACTION_MENU_PRESS = 5;

    private int mAction;
    /**
     * The timestamp unit is not fixed by this class.
     */
    private long mTimestamp;
    private int mX;
    private int mY;
    private int mKey;

    /**
     * Creates a new IndicationTouch object.
     *
     * @param newMessageId Used to identify the message
     */
    public IndicationTouch(int newMessageId) {
        super(newMessageId);
        // Type code 115.
        type = Types.TYPE_TOUCH_IND;
    }

    /**
     * Get the action type of the touch event, one of the ACTION_ constants.
     *
     * @return The action type of the touch event.
     */
    public int getAction() {
        return mAction;
    }

    /**
     * Get the timestamp of the touch action.
     *
     * @return The timestamp of the touch action.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Get the current x coordinate of the touch event.
     *
     * @return X.
     */
    public int getX() {
        return mX;
    }

    /**
     * Get the current y coordinate of the touch event.
     *
     * @return Y.
     */
    public int getY() {
        return mY;
    }

    /**
     * Get the key code of the touch event.
     *
     * @return Key code for the touch event
     */
    public int getKey() {
        return mKey;
    }
}
