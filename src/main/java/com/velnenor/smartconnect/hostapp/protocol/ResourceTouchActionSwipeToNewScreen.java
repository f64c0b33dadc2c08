/*
 * Describes a touch action that swipes between screens. It holds integer codes for swipe
 * direction, screen alignment, element press handling and the transition animation, along with the
 * screen ids, start index, list ids and default item cid that go with them. Each field is a plain
 * value behind a getter and setter, and no range is checked, so any int can be stored even if it
 * matches none of the constants below. Callers fill the object through the setters and read it
 * back through the getters, while toString reports only the class name, start index, keep-current
 * flag and screens.
 */
package com.velnenor.smartconnect.hostapp.protocol;

public class ResourceTouchActionSwipeToNewScreen extends ResourceTouchAction {
    /**
     * Swipe types 0–6 move the whole screen and 7–13 use an overlay. Both groups run in the same
     * order: left, right, down, up, horizontal, vertical, then the undirected form. An overlay
     * code is therefore the matching whole-screen code plus 7, e.g. LEFT is 0 and
     * OVERLAY_FROM_LEFT is 7. SHAZAM (14) stands alone, and the chosen code is kept in
     * mSwipeScreenType.
     */
    public final static int SWIPE_SCREEN_TYPE_WHOLE_SCREEN_LEFT = 0;
    public final static int SWIPE_SCREEN_TYPE_WHOLE_SCREEN_RIGHT = 1;
    public final static int SWIPE_SCREEN_TYPE_WHOLE_SCREEN_DOWN = 2;
    public final static int SWIPE_SCREEN_TYPE_WHOLE_SCREEN_UP = 3;
    public final static int SWIPE_SCREEN_TYPE_WHOLE_SCREEN_HORIZONTAL = 4;
    public final static int SWIPE_SCREEN_TYPE_WHOLE_SCREEN_VERTICAL = 5;
    public final static int SWIPE_SCREEN_TYPE_WHOLE_SCREEN = 6;
    public final static int SWIPE_SCREEN_TYPE_OVERLAY_FROM_LEFT = 7;
    public final static int SWIPE_SCREEN_TYPE_OVERLAY_FROM_RIGHT = 8;
    public final static int SWIPE_SCREEN_TYPE_OVERLAY_FROM_DOWN = 9;
    public final static int SWIPE_SCREEN_TYPE_OVERLAY_FROM_UP = 10;
    public final static int SWIPE_SCREEN_TYPE_OVERLAY_FROM_HORIZONTAL = 11;
    public final static int SWIPE_SCREEN_TYPE_OVERLAY_FROM_VERTICAL = 12;
    public final static int SWIPE_SCREEN_TYPE_OVERLAY = 13;
    public final static int SWIPE_SCREEN_TYPE_SHAZAM = 14;
    public final static int MAX_SCREEN_LISTS = 2;
    /**
     * Alignment codes 0–2 are kept in mScreenAlignType.
     */
    public final static int SCREEN_ALIGN_TYPE_TOP = 0;
    public final static int SCREEN_ALIGN_TYPE_CENTER = 1;
    public final static int SCREEN_ALIGN_TYPE_BOTTOM = 2;

    /**
     * Press type codes are kept in mScreenElementPressType: 0 means active and 1 inactive.
     */
    public final static int SCREEN_ELEMENT_PRESS_TYPE_ACTIVE = 0;
    public final static int SCREEN_ELEMENT_PRESS_TYPE_INACTIVE = 1;

    /**
     * Transition Types
     */
    public final static int TRANSITION_TYPE_FOLLOW_FINGER = 0;
    /**
     * The timed codes come in two runs of fifteen with the same steps in the same order: 1–15 have
     * FF in the name and 16–30 do not. A code in the second run is the first-run code plus 15,
     * e.g. TIMED_FF_30_FRAMES is 2 and TIMED_30_FRAMES is 17. In each run the first seven step by
     * frame count and the last eight by pixels per frame.
     */
    public final static int TRANSITION_TYPE_TIMED_FF_60_FRAMES = 1;
    public final static int TRANSITION_TYPE_TIMED_FF_30_FRAMES = 2;
    public final static int TRANSITION_TYPE_TIMED_FF_20_FRAMES = 3;
    public final static int TRANSITION_TYPE_TIMED_FF_15_FRAMES = 4;
    public final static int TRANSITION_TYPE_TIMED_FF_10_FRAMES = 5;
    public final static int TRANSITION_TYPE_TIMED_FF_5_FRAMES = 6;
    public final static int TRANSITION_TYPE_TIMED_FF_2_FRAMES = 7;
    public final static int TRANSITION_TYPE_TIMED_FF_1_PIXEL_PER_FRAME = 8;
    public final static int TRANSITION_TYPE_TIMED_FF_2_PIXEL_PER_FRAME = 9;
    public final static int TRANSITION_TYPE_TIMED_FF_3_PIXEL_PER_FRAME = 10;
    public final static int TRANSITION_TYPE_TIMED_FF_5_PIXEL_PER_FRAME = 11;
    public final static int TRANSITION_TYPE_TIMED_FF_10_PIXEL_PER_FRAME = 12;
    public final static int TRANSITION_TYPE_TIMED_FF_20_PIXEL_PER_FRAME = 13;
    public final static int TRANSITION_TYPE_TIMED_FF_50_PIXEL_PER_FRAME = 14;
    public final static int TRANSITION_TYPE_TIMED_FF_100_PIXEL_PER_FRAME = 15;

    public final static int TRANSITION_TYPE_TIMED_60_FRAMES = 16;
    public final static int TRANSITION_TYPE_TIMED_30_FRAMES = 17;
    public final static int TRANSITION_TYPE_TIMED_20_FRAMES = 18;
    public final static int TRANSITION_TYPE_TIMED_15_FRAMES = 19;
    public final static int TRANSITION_TYPE_TIMED_10_FRAMES = 20;
    public final static int TRANSITION_TYPE_TIMED_5_FRAMES = 21;
    public final static int TRANSITION_TYPE_TIMED_2_FRAMES = 22;
    public final static int TRANSITION_TYPE_TIMED_1_PIXEL_PER_FRAME = 23;
    public final static int TRANSITION_TYPE_TIMED_2_PIXEL_PER_FRAME = 24;
    public final static int TRANSITION_TYPE_TIMED_3_PIXEL_PER_FRAME = 25;
    public final static int TRANSITION_TYPE_TIMED_5_PIXEL_PER_FRAME = 26;
    public final static int TRANSITION_TYPE_TIMED_10_PIXEL_PER_FRAME = 27;
    public final static int TRANSITION_TYPE_TIMED_20_PIXEL_PER_FRAME = 28;
    public final static int TRANSITION_TYPE_TIMED_50_PIXEL_PER_FRAME = 29;
    public final static int TRANSITION_TYPE_TIMED_100_PIXEL_PER_FRAME = 30;

    /**
     * 0 means confirmation is required. A new object's int field defaults to 0, so it asks for
     * confirmation until setTransitionConfirmation is called with another value.
     */
    public final static int TRANSITION_CONFIRMATION_REQUIRED = 0;
    public final static int TRANSITION_CONFIRMATION_NOT_REQUIRED = 1;

    /**
     * Nothing in this class compares the start index with the length of mScreens.
     */
    private int mStartIndex;
    private int mScreenAlignType;
    private int mScreenElementPressType;
    private boolean mDetectScreenElementShortPress;
    private boolean mDetectScreenElementLongPress;
    private boolean mDetectScreenElementMultiPress;
    private boolean mScreenElementBlockingPress;
    /**
     * Both colors start at 0, the same value Java gives an uninitialised int field.
     */
    private int mScreenElementShortPressColor = 0;
    private int mScreenElementLongPressColor = 0;
    /**
     * The screen ids are stored and returned as the same array reference. Changes to the array
     * passed to setScreens, or to the one getScreens returns, show up in this object.
     */
    private int[] mScreens;
    private boolean mKeepCurrentIndex;

    private int mSwipeScreenType;
    private int mTransitionType;
    private int mTransitionConfirmation;

    /**
     * Both list ids are independent ints, and no relation between mListId and mParentListId is
     * enforced here.
     */
    private int mListId;
    private int mParentListId;

    private int mDefaultItemCid;

    public int getStartIndex() {
        return mStartIndex;
    }

    public void setStartIndex(int startIndex) {
        this.mStartIndex = startIndex;
    }

    public int getScreenAlignType() {
        return mScreenAlignType;
    }

    public void setScreenAlignType(int screenAlignType) {
        this.mScreenAlignType = screenAlignType;
    }

    public int getScreenElementPressType() {
        return mScreenElementPressType;
    }

    public void setScreenElementPressType(int screenElementPressType) {
        this.mScreenElementPressType = screenElementPressType;
    }

    public boolean isDetectScreenElementShortPress() {
        return mDetectScreenElementShortPress;
    }

    public void setDetectScreenElementShortPress(boolean detectShortPress) {
        this.mDetectScreenElementShortPress = detectShortPress;
    }

    public boolean isDetectScreenElementLongPress() {
        return mDetectScreenElementLongPress;
    }

    public void setDetectScreenElementLongPress(boolean detectLongPress) {
        this.mDetectScreenElementLongPress = detectLongPress;
    }

    public boolean isDetectScreenElementMultiPress() {
        return mDetectScreenElementMultiPress;
    }

    public void setDetectScreenElementMultiPress(boolean detectMultiPress) {
        this.mDetectScreenElementMultiPress = detectMultiPress;
    }

    /**
     * This setter is named setScreenElementBlockingPress, but its getter is isBlockingPress
     * further down; both use mScreenElementBlockingPress.
     */
    public void setScreenElementBlockingPress(boolean blockingPress) {
        this.mScreenElementBlockingPress = blockingPress;
    }

    public int getScreenElementShortPressColor() {
        return mScreenElementShortPressColor;
    }

    public void setScreenElementShortPressColor(int screenElementShortPressColor) {
        this.mScreenElementShortPressColor = screenElementShortPressColor;
    }

    public int getScreenElementLongPressColor() {
        return mScreenElementLongPressColor;
    }

    public void setScreenElementLongPressColor(int screenElementLongPressColor) {
        this.mScreenElementLongPressColor = screenElementLongPressColor;
    }

    public boolean isBlockingPress() {
        return mScreenElementBlockingPress;
    }

    public int[] getScreens() {
        return mScreens;
    }

    public void setScreens(int[] screens) {
        this.mScreens = screens;
    }

    public int getSwipeScreenType() {
        return mSwipeScreenType;
    }

    public void setSwipeScreenType(int swipeScreenType) {
        this.mSwipeScreenType = swipeScreenType;
    }

    public int getTransitionType() {
        return mTransitionType;
    }

    public void setTransitionType(int transitionType) {
        this.mTransitionType = transitionType;
    }

    public int getTransitionConfirmation() {
        return mTransitionConfirmation;
    }

    public void setTransitionConfirmation(int transitionConfirmation) {
        this.mTransitionConfirmation = transitionConfirmation;
    }

    public int getListId() {
        return mListId;
    }

    public void setListId(int listId) {
        this.mListId = listId;
    }

    public int getParentListId() {
        return mParentListId;
    }

    public void setParentListId(int parentListId) {
        this.mParentListId = parentListId;
    }

    @Override
    public String toString() {
        // Only three fields appear in the output. The screens array is formatted through
        // StringUtil.toHexString and %b prints true or false for the keep-current flag, while the
        // other settings are left out.
        return String.format("%s [startIndex=%d keepCurrentIndex=%b screens=%s]",
                getClass().getSimpleName(), mStartIndex, mKeepCurrentIndex,
                StringUtil.toHexString(mScreens));
    }

    /**
     * The cid is stored in mDefaultItemCid, and getDefaultItem reads it back.
     */
    public void setDefaultItem(int defaultCid) {
        this.mDefaultItemCid = defaultCid;
    }

    public int getDefaultItem() {
        return mDefaultItemCid;
    }

    public void setKeepCurrentIndex(boolean keepCurrentIndex) {
        this.mKeepCurrentIndex = keepCurrentIndex;
    }

    /**
     * This boolean getter is named with get, unlike the is-prefixed boolean getters elsewhere in
     * this class.
     */
    public boolean getKeepCurrentIndex() {
        return mKeepCurrentIndex;
    }
}
