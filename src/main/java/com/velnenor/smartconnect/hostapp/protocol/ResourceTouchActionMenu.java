package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Properties for a touch area that will open the menu.
 */
public class ResourceTouchActionMenu extends ResourceTouchAction {

    /** Screen cids of the menu.*/
    private int mScreens[];
    /** Use start visible or not. If not set it is same as 'true'. */
    private boolean mStartVisible = true;
    /** If setUseSlideEffect(true) has been called or not. */
    private boolean mUseSlideEffect;

    /**
     * Constructor that sets the touchAction variable.
     */
    public ResourceTouchActionMenu() {
        // Fixes the touch action type to TOUCH_ACTION_MENU (6). setTouchAction can still overwrite
        // it afterwards.
        setTouchAction(TOUCH_ACTION_MENU);
    }

    /**
     * Gets the screens.
     *
     * @return the screens
     */
    public int[] getScreens() {
        // Returns the stored array itself, or null until setScreens is called.
        return mScreens;
    }

    /**
     * Sets the screens.
     *
     * @param screens
     *            the screens to set
     */
    public void setScreens(final int[] screens) {
        this.mScreens = screens;
    }

    /**
     * Sets if the menu should be visible at app start or not.
     *
     * @param startVisible
     *            Set if the menu should be visible at app start or not.
     */
    public void setStartVisible(final boolean startVisible) {
        this.mStartVisible = startVisible;
    }

    /**
     * @return Get if the menu should be visible at app start or not.
     */
    public boolean getStartVisible() {
        // True unless setStartVisible(false) has been called.
        return this.mStartVisible;
    }

    @Override
    public String toString() {
        // The screen cids are rendered through StringUtil.toHexString.
        return String.format("%s [screens=%s]", getClass().getSimpleName(),
                StringUtil.toHexString(mScreens));
    }

    /**
     * Returns if the setUseSlideEffect(true) has been called or
     * not.
     *
     * @return boolean True if slide effect is used, false otherwise.
     */
    public boolean isSlideEffectUsed() {
        // False until setUseSlideEffect(true) is called.
        return this.mUseSlideEffect;
    }

    /**
     * @param useSlideEffect indicates whether slide animation should be used
     */
    public void setUseSlideEffect(final boolean useSlideEffect) {
        mUseSlideEffect = useSlideEffect;
    }
}
