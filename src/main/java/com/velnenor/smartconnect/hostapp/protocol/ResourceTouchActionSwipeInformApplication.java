package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Properties for a touch area that will animate the screen on swipe.
 * <p/>
 * The touch area can be defined together with a visual element (e.g. a drawCall)
 * and will keep track of all touch forms inside the area as well as their positions.
 * <p/>
 * The application can respond to the different swipe behaviors differently by
 * providing different bitmaps for each swipe shape.
 * <p/>
 * In the cases where the swipe touch areas is placed top of a widget it will notify
 * the phone application of these swipe. With the following options:
 * - Swipe informing application
 * - Swipe informing jump to screen
 *
 */
public class ResourceTouchActionSwipeInformApplication extends ResourceTouchAction {

    /**
     * Application swipe behavior, mirrored between left and right
     * (or top and bottom if swipe vertical).
     */
    public static final int SWIPE_APPLICATION_TYPE_HORIZONTAL = 0;

    /**
     * Application swipe behavior, mirrored between top and bottom
     * (or left and right if swipe vertical).
     */
    public static final int SWIPE_APPLICATION_TYPE_VERTICAL = 1;

    /**
     * Application swipe behavior, mirrored between left and right and
     * top and bottom (or left and right and also top and bottom if swipe vertical).
     */
    public static final int SWIPE_APPLICATION_TYPE_4_WAY = 2;

    /**
     * Application swipe behavior, mirrored in all four diagonal directions.
     */
    public static final int SWIPE_APPLICATION_TYPE_8_WAY = 3;

    /** How the application should behave, to avoid to many swipe actions. */
    private int mSwipeApplicationType;

    /**
     * @return the swipeApplicationType
     */
    public int getSwipeApplicationType() {
        // 0 until set, which is SWIPE_APPLICATION_TYPE_HORIZONTAL. For vertical swipes, that same
        // value is documented to mirror top and bottom instead.
        return mSwipeApplicationType;
    }

    /**
     * @param swipeApplicationType the swipeApplicationType to set
     */
    public void setSwipeApplicationType(final int swipeApplicationType) {
        // Any int is stored, though only 0 to 3 are defined types. Like ResourceTouchActionSwipe,
        // this class leaves the touch action at 0 until setTouchAction is called.
        this.mSwipeApplicationType = swipeApplicationType;
    }

}
