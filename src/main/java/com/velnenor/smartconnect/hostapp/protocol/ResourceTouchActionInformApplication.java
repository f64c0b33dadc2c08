package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Properties for a touch area that will inform the phone application on touch events.
 */
public class ResourceTouchActionInformApplication extends ResourceTouchAction {

    /** Notifies phone of short press (touch down) with this color for the key. */
    private int mShortPressColor = 0;
    /** Color to use after long press timed out, long press activated. */
    private int mLongPressColor = 0;
    /** Identifier for resource to send if short press is detected. */
    private int mShortPressCid = -1;
    /** Identifier for resource to send if long press is detected. */
    private int mLongPressCid = -1;
    /** Flag for detecting short press feature. */
    private boolean mDetectShortPress;
    /** Flag for detecting long press feature. */
    private boolean mDetectLongPress;

    /**
     * @return Notifies phone of short press (touch down) with this color for
     * the key.
     */
    public int getmShortPressColor() {
        // 0 until set, the same default as the long press color.
        return mShortPressColor;
    }

    /**
     * @param shortPressColor Notifies phone of short press (touch down) with
     * this color for the key.
     */
    public void setShortPressColor(final int shortPressColor) {
        this.mShortPressColor = shortPressColor;
    }

    /**
     * @return Color to use after long press timed out, long press activated.
     */
    public int getLongPressColor() {
        return mLongPressColor;
    }

    /**
     * @param longPressColor Color to use after long press timed out, long press
     * activated.
     */
    public void setLongPressColor(final int longPressColor) {
        this.mLongPressColor = longPressColor;
    }

    /**
     * @return Identifier for resource to send if short press is detected.
     */
    public int getShortPressCid() {
        // -1 until set, which matches ResourceNotification.NO_CID.
        return mShortPressCid;
    }

    /**
     * @param shortPressCid Identifier for resource to send if short press is
     * detected.
     */
    public void setShortPressCid(final int shortPressCid) {
        // Stored unchecked, and independent of the short press detection flag.
        this.mShortPressCid = shortPressCid;
    }

    /**
     * @return Identifier for resource to send if long press is detected.
     */
    public int getLongPressCid() {
        // -1 until set, the same as the short press cid.
        return mLongPressCid;
    }

    /**
     * @param longPressCid Identifier for resource to send if long press is
     * detected.
     */
    public void setLongPressCid(final int longPressCid) {
        this.mLongPressCid = longPressCid;
    }

    /**
     * Final check, is short press feature on.
     * @return is short press on (true) or of (false)
     */
    public boolean isDetectShortPress() {
        // False until set. It is independent of whether a short press cid or color has been given.
        return mDetectShortPress;
    }

    /**
     * Enabled or disables short press detection.
     * @param detectShortPress short press on (true) or of (false)
     */
    public void setDetectShortPress(final boolean detectShortPress) {
        this.mDetectShortPress = detectShortPress;
    }

    /**
     * Final check, is long press feature on.
     * @return is long press on (true) or of (false)
     */
    public boolean isDetectLongPress() {
        // False until set. The long press color and cid are stored whether or not this flag is on.
        return mDetectLongPress;
    }

    /**
     * Enabled or disables long press detection.
     * @param detectLongPress long press on (true) or of (false)
     */
    public void setDetectLongPress(final boolean detectLongPress) {
        this.mDetectLongPress = detectLongPress;
    }

}
