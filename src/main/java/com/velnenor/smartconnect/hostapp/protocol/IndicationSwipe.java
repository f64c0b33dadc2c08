package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 *
 * INDICATION_SWIPE MESSAGE: This indication is sent when a swipe has been performed on the screen
 * of a SmartConnect device.
 *
 */
public class IndicationSwipe extends CostanzaMessage {

    /**
     * Direction codes 0..3 for mDirection. They are unrelated to the swipe action code 9 in
     * IndicationCtrl.
     */
    public static final int SWIPE_IND_DIRECTION_UP = 0;
    public static final int SWIPE_IND_DIRECTION_DOWN = 1;
    public static final int SWIPE_IND_DIRECTION_LEFT = 2;
    public static final int SWIPE_IND_DIRECTION_RIGHT = 3;

    private int mDirection;
    private int mX;
    private int mY;
    /**
     * A key code reported with the swipe, separate from the direction.
     */
    private int mKey;

    /**
     * Creates a new IndicationSwipe object.
     *
     * @param newMessageId Used to identify the message.
     */
    public IndicationSwipe(int newMessageId) {
        super(newMessageId);
        // Type code 116.
        type = Types.TYPE_SWIPE_IND;
    }

    /**
     * Get the swipe direction of the swipe. The swipe direction can be either up, down, left or
     * right.
     *
     * @return The swipe direction of the swipe.
     */
    public int getDirection() {
        return mDirection;
    }

    /**
     * Get the current x coordinate of the swipe event.
     *
     * @return X.
     */
    public int getX() {
        return mX;
    }

    /**
     * Get the current y coordinate of the swipe event.
     *
     * @return Y.
     */
    public int getY() {
        return mY;
    }


    /**
     * Get the key code of the swipe event.
     *
     * @return Key code for the swipe event
     */
    public int getKey() {
        return mKey;
    }
}
