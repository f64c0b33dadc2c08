package com.velnenor.smartconnect.hostapp.preferences.menu;

/**
 * Data model for the selection in the spinner choice menu in marked mode.
 * @see MarkModeCallback
 */
public class SelectionData {
    /** The upcoming position to be marked */
    private int mEnabledPosition;
    /** THe label to display on the spinner */
    private String mLabel;

    /**
     * Constructor setting up the initial position to be marked and
     * the label to be displayed on the spinner.
     *
     * @param initialEnabledPosition int
     * @param initialLabel String
     */
    public SelectionData(final int initialEnabledPosition, String initialLabel) {
        // The position is not range checked. MarkModeCallbackImpl sets it to
        // MarkModeCallback.MARK_ALL_POSITION whenever it builds the spinner.
        this.mEnabledPosition = initialEnabledPosition;
        this.mLabel = initialLabel;
    }

    /**
     * Access the next position to be marked.
     * @return int
     */
    public int getEnabledPosition() {
        return mEnabledPosition;
    }

    /**
     * Set the position to be marked next time
     * getEnabledPosition is invoked.
     *
     * @param pos int
     */
    public void setEnabledPosition(final int pos) {
        this.mEnabledPosition = pos;
    }

    /**
     * Set the current label displayed on the screen.
     *
     * @param spinnerLabel String
     */
    public void setSpinnerLabel(String spinnerLabel) {
        // Any value, including null, is stored as given.
        mLabel = spinnerLabel;
    }

    /**
     * Access the current label of the spinner.
     * @return String
     */
    public String getSpinnerLabel() {
        return mLabel;
    }
}
