package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Properties of a touch area: the touch action type and the tap action it
 * reacts to.
 */
public class ResourceTouchAction {

    /** Key that identifies the drawing. */
    private int mKey;
    /** cid (key) of the resource that drawing was activated by. */
    private int mTouchCidActivated;
    /** Type of specific touch action. */
    private int mTouchAction;

    /** Will not react for tap actions. */
    public static final int TAP_ACTION_NO_TAP = 0;
    /** Will react for a single tap. */
    public static final int TAP_ACTION_SINGLE_TAP = 1;
    /** Will react for a double tap. */
    public static final int TAP_ACTION_DOUBLE_TAP = 2;

    /** Regular touch action type: inform application online. */
    public static final int TOUCH_ACTION_INFORM_APPLICATION_ONLINE = 0;
    /** Regular touch action type: inform application offline. */
    public static final int TOUCH_ACTION_INFORM_APPLICATION_OFFLINE = 1;
    /** Regular touch action type: swipe inform application online. */
    public static final int TOUCH_ACTION_SWIPE_INFORM_APPLICATION_ONLINE = 2;
    /** Regular touch action type: swipe inform application offline. */
    public static final int TOUCH_ACTION_SWIPE_INFORM_APPLICATION_OFFLINE = 3;
    /** Regular touch action type: swipe to new screen. */
    public static final int TOUCH_ACTION_SWIPE_TO_NEW_SCREEN = 4;
    /** Regular touch action type: swipe. */
    public static final int TOUCH_ACTION_SWIPE = 5;
    /** Regular touch action type: menu. */
    public static final int TOUCH_ACTION_MENU = 6;
    /** Regular touch action type: no touch action. */
    public static final int TOUCH_ACTION_NO_TOUCH = 7;

    /** Touch action type: inform application online extended. */
    public static final int TOUCH_ACTION_INFORM_APPLICATION_EXTENDED = 8;
    /** Touch action type: swipe to new screen extended. */
    public static final int TOUCH_ACTION_SWIPE_TO_NEW_SCREEN_EXTENDED = 9;
    /** Touch action type: swipe extended. */
    public static final int TOUCH_ACTION_SWIPE_EXTENDED = 10;
    /** Touch action type: swipe inform application online extended. */
    public static final int TOUCH_ACTION_SWIPE_INFORM_APPLICATION_ONLINE_EXTENDED = 11;
    /** Touch action type: swipe inform application offline extended. */
    public static final int TOUCH_ACTION_SWIPE_INFORM_APPLICATION_OFFLINE_EXTENDED = 12;

    /**
     * Tap action.
     */
    private int mTapAction = TAP_ACTION_NO_TAP;

    /**
     * @return Key that identifies the drawing.
     */
    public int getKey() {
        // Defaults to 0 when never set.
        return mKey;
    }

    /**
     * @param key The key that identifies the drawing.
     */
    public void setKey(final int key) {
        this.mKey = key;
    }

    /**
     * @return the cid for the resource that is currently activated.
     */
    public int getTouchCidActivated() {
        // Defaults to 0 when never set.
        return mTouchCidActivated;
    }

    /**
     * @param touchCidActivated The cid for the resource that is currently activated.
     */
    public void setTouchCidActivated(final int touchCidActivated) {
        this.mTouchCidActivated = touchCidActivated;
    }

    /**
     * @return the touchAction
     */
    public int getTouchAction() {
        // Defaults to 0, which is TOUCH_ACTION_INFORM_APPLICATION_ONLINE. Among the subclasses
        // here, only ResourceTouchActionMenu sets its own value, in its constructor.
        return mTouchAction;
    }

    /**
     * @param touchAction the touchAction to set
     */
    public void setTouchAction(final int touchAction) {
        // Any int is accepted. 0 to 7 are the regular types and 8 to 12 the extended ones.
        this.mTouchAction = touchAction;
    }

    /**
     * @return the tapAction.
     */
    public int getTapAction() {
        // TAP_ACTION_NO_TAP (0) until set.
        return mTapAction;
    }

    /**
     * @param tapAction The tap action to be set.
     */
    public void setTapAction(final int tapAction) {
        // Stored without checking it against the three TAP_ACTION constants.
        this.mTapAction = tapAction;
    }

}
