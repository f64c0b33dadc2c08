package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * INDICATION_CTRL MESSAGE: This MESSAGE controls the communication API.
 */

public class IndicationCtrl extends CostanzaMessage {

    /**
     * Action codes 0..11. Lifecycle, power-save, touch and button events share this one field, so
     * compare only against these constants.
     */
    public static final int ACTION_START = 0;
    public static final int ACTION_RESUME = 1;
    public static final int ACTION_PAUSE = 2;
    public static final int ACTION_STOP = 3;
    public static final int ACTION_POWER_SAVE_ON = 4;
    public static final int ACTION_POWER_SAVE_OFF = 5;
    public static final int ACTION_TOUCH_PRESS = 6;
    public static final int ACTION_TOUCH_LONG_PRESS = 7;
    public static final int ACTION_TOUCH_RELEASE = 8;
    public static final int ACTION_TOUCH_SWIPE = 9;
    public static final int ACTION_BUTTON_BACK = 10;
    public static final int ACTION_BUTTON_OPTIONS = 11;

    private int mAction;
    /**
     * The content identifier the action applies to.
     */
    private int mCid;

    /**
     * Creates a new IndicationCtrl object.
     *
     * @param newMessageId Used to identify the message
     */
    public IndicationCtrl(int newMessageId) {
        super(newMessageId);
        // Type code 108.
        type = Types.TYPE_CONTROL_IND;
    }

    /**
     * Get the communication action which can take the following values: start(0), resume(1),
     * pause(2), stop(3), power-save-on (4), power-save-off (5), touch-press(6),
     * touch-longpress(7), touch-release(8), touch-swipe(9), button-back(10) and
     * button-options(11).
     *
     * @return The action part of the indication message
     */
    public int getAction() {
        return mAction;
    }

    /**
     * Get the content indentifier part of the indication message.
     *
     * @return The cid part of the indication message
     */
    public int getCid() {
        return mCid;
    }
}
