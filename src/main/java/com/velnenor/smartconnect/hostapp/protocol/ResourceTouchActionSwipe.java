package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Properties for a touch area that will animate the screen on swipe.
 * <p/>
 * The touch area can be defined together with a visual element (e.g. a drawCall)
 * and will keep track of all touch forms inside the area as well as their positions.
 * <p/>
 * In the cases where the swipe touch areas is placed top of a widget it will inform
 * the phone application of these swipe (on release). With the following options:
 * - Swipe informing application
 * - Swipe informing jump to screen
 */
public class ResourceTouchActionSwipe extends ResourceTouchAction {

    /**
     * Constant value indicating a horizontal swipe. This is the swipe type used for
     * {@link #setSwipeType(int)}.
     */
    public static final int SWIPE_TYPE_HORIZONTAL = 0;

    /**
     * Constant value indicating a vertical swipe. This is the swipe type used for
     * {@link #setSwipeType(int)}.
     */
    public static final int SWIPE_TYPE_VERTICAL = 1;

    /** Which way the swipes are valid in this area. */
    private int mSwipeType;

    /**
     * @return the swipeType
     */
    public int getSwipeType() {
        // 0 (SWIPE_TYPE_HORIZONTAL) until set.
        return mSwipeType;
    }

    /**
     * @param swipeType the swipeType to set
     */
    public void setSwipeType(final int swipeType) {
        // Not checked against the two SWIPE_TYPE constants. This class sets no touch action, so
        // getTouchAction stays 0 unless setTouchAction is called.
        this.mSwipeType = swipeType;
    }

}
