/*
 * Represents an inclusive range of list positions, plus one shared empty instance that only equals
 * itself. Windows compare equal by their two bounds, and hashCode throws an AssertionError, so a
 * window cannot be placed in a hash-based collection.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

/**
 * Represents a range of indexes of an adapter list control that is active and visible.
 */
public class ListWindow {

    public static final ListWindow EmptyWindow = new EmptyWindow();
    public int mMinItemPosition;
    public int mMaxItemPosition;

    public ListWindow(int minActiveItemPosition, int maxActiveItemPosition) {
        mMinItemPosition = minActiveItemPosition;
        mMaxItemPosition = maxActiveItemPosition;
    }

    /**
     * Both bounds are inclusive, so a window from 3 to 7 has size 7 - 3 + 1 = 5.
     */
    public int size() {
        return mMaxItemPosition - mMinItemPosition + 1;
    }

    @Override
    public boolean equals(Object o) {
        boolean value = false;

        // An EmptyWindow is only equal to itself.
        if (o == null || (o instanceof EmptyWindow)) {
            value = false;
        } else {
            // A non-ListWindow argument makes the cast throw, and the result stays false.
            try {
                ListWindow other = (ListWindow) o;
                value = other.mMinItemPosition == mMinItemPosition
                        && other.mMaxItemPosition == mMaxItemPosition;
            } catch (ClassCastException e) {
            }
        }

        return value;
    }

    @Override
    public int hashCode() {
        throw new AssertionError("hashCode not implemented for: " + getClass());
    }

    public boolean contains(int position) {
        return position >= mMinItemPosition && position <= mMaxItemPosition;
    }

    private static class EmptyWindow extends ListWindow {

        public EmptyWindow() {
            super(0, 0);
        }

        @Override
        public boolean equals(Object o) {
            // An empty window is only equal to itself.
            return o == this;
        }
    }
}
