/*
 * Describes one clock item as plain protocol values. Its type and its group alignments are held as
 * enum ordinals in int fields, so the order in which the enums are declared is the encoded value.
 * setAlignment turns an Android Gravity bit set into one horizontal and one vertical ordinal
 * through the two extract helpers, while the group box, item count, spacing, cid and time offset
 * are stored exactly as given. Every int field starts at 0, which is the ordinal of
 * eCLOCK_ITEM_NONE and of Invalid, so an item nobody configured reads back as those.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import android.view.Gravity;

public class ResourceClockItem {

    /**
     * getType and setType convert through ordinal(), so inserting or reordering constants changes
     * the number stored for every constant after the change.
     */
    public static enum ClockItemTypes {
        eCLOCK_ITEM_NONE,
        // A group based on a number of vector layers
        eCLOCK_ITEM_GROUP_POLYGONS,
        // A number of resource images in a grid.
        eCLOCK_ITEM_GROUP_IMAGES,
        eCLOCK_ITEM_GROUP_TEXT,
        eCLOCK_ITEM_TIME_HOURS,
        eCLOCK_ITEM_TIME_HOURS_TENS,
        eCLOCK_ITEM_TIME_HOURS_TENS_OPTIONAL,
        eCLOCK_ITEM_TIME_HOURS_ONES,
        eCLOCK_ITEM_TIME_HOURS_PINK,
        eCLOCK_ITEM_TIME_MINUTES,
        eCLOCK_ITEM_TIME_MINUTES_TENS,
        eCLOCK_ITEM_TIME_MINUTES_ONES,
        eCLOCK_ITEM_TIME_SECONDS,
        eCLOCK_ITEM_TIME_SECONDS_TENS,
        eCLOCK_ITEM_TIME_SECONDS_ONES,
        // A.M. or P.M. string images
        eCLOCK_ITEM_TIME_AMPM,
        eCLOCK_ITEM_SPACING,
        eCLOCK_ITEM_DATE,
        eCLOCK_ITEM_DATE_YEAR,
        eCLOCK_ITEM_DATE_YEAR_THOUSANDS,
        eCLOCK_ITEM_DATE_YEAR_HUNDREDS,
        eCLOCK_ITEM_DATE_YEAR_TENS,
        eCLOCK_ITEM_DATE_YEAR_ONES,
        eCLOCK_ITEM_DATE_YEAR_SHORT,
        eCLOCK_ITEM_DATE_MONTH,
        eCLOCK_ITEM_DATE_MONTH_TENS,
        eCLOCK_ITEM_DATE_MONTH_ONES,
        eCLOCK_ITEM_DATE_MONTH_DATE_LONG,
        eCLOCK_ITEM_DATE_MONTH_SHORT,
        eCLOCK_ITEM_DATE_DAY,
        eCLOCK_ITEM_DATE_DAY_TENS,
        eCLOCK_ITEM_DATE_DAY_ONES,
        // English UK "1st" logic 1-st 2-nd 3-rd 4-th.
        eCLOCK_ITEM_DATE_DAY_SUFFIXED,
        eCLOCK_ITEM_DATE_YEARDAY,
        eCLOCK_ITEM_DATE_YEARDAY_HUNDREDS,
        eCLOCK_ITEM_DATE_YEARDAY_TENS,
        eCLOCK_ITEM_DATE_YEARDAY_ONES,
        eCLOCK_ITEM_DATE_WEEKDAY,
        eCLOCK_ITEM_DATE_SHORT_WEEKDAY,
        eCLOCK_ITEM_DATE_DAY_OF_WEEK,
        eCLOCK_ITEM_DATETIME_FULL,
        eCLOCK_ITEM_TIME_H_M_S,
        eCLOCK_ITEM_TIME_H_M,
        eCLOCK_ITEM_BATTERY_LEVEL,
        eCLOCK_ITEM_BATTERY_LEVEL_HUNDREDS,
        eCLOCK_ITEM_BATTERY_LEVEL_TENS,
        eCLOCK_ITEM_BATTERY_LEVEL_ONES,
        eCLOCK_ITEM_BATTERY_CHARGING,
        eCLOCK_ITEM_TIME_HOURS_PARTIAL,
    }

    /**
     * The extract helpers never return Invalid; it appears only as the zero default before
     * setAlignment runs.
     */
    public static enum HorizontalAlignment {
        Invalid,
        Left,
        Center,
        Right,
    }

    /**
     * As with the horizontal enum, Invalid (ordinal 0) is only the unset default, and Top, Center
     * and Bottom are the values setAlignment can produce.
     */
    public static enum VerticalAlignment {
        Invalid,
        Top,
        Center,
        Bottom,
    }

    private int mCid;
    private int mType;
    private int mGroupAlignmentHorizontal;
    private int mGroupAlignmentVertical;
    private int mGroupBoxLeft;
    private int mGroupBoxTop;
    private int mGroupBoxRight;
    private int mGroupBoxBottom;
    private int mGroupItemCount;
    private int mSpacing;
    private int mGroupTimeOffset;

    /**
     * Indexes values() with the stored int, so a number passed to setType(int) outside 0 to
     * values().length - 1 makes this throw ArrayIndexOutOfBoundsException.
     */
    public ClockItemTypes getType() {
        return ClockItemTypes.values()[mType];
    }

    /**
     * Sets the horizontal and vertical alignment of clock items in this group, extracted from an Android gravity
     * value.
     */
    public void setAlignment(int gravity) {
        mGroupAlignmentHorizontal = extractHorizontalAlignment(gravity);
        mGroupAlignmentVertical = extractVerticalAlignment(gravity);
    }

    /**
     * Exracts the horizontal value of Gravity if any.
     * 
     * @param gravity
     * @return {@link HorizontalAlignment#Center} if <code>Gravity.CENTER_HORIZONTAL</code> is set.
     *         {@link HorizontalAlignment#Right} if <code>Gravity.RIGHT</code> is set.
     *         {@link HorizontalAlignment#Left} otherwise.
     */
    private int extractHorizontalAlignment(int gravity) {
        // Masking drops the vertical bits, so for Gravity.BOTTOM | Gravity.RIGHT only RIGHT
        // reaches the switch and the result is Right.
        int horizontalDirection = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (horizontalDirection) {
            case Gravity.CENTER_HORIZONTAL:
                return HorizontalAlignment.Center.ordinal();

            case Gravity.RIGHT:
                return HorizontalAlignment.Right.ordinal();

            // Left and default.
            default:
                // Covers LEFT, a gravity with no horizontal bits, and FILL_HORIZONTAL, whose
                // masked value matches neither case.
                return HorizontalAlignment.Left.ordinal();
        }
    }

    private int extractVerticalAlignment(int gravity) {
        // Gravity.CENTER carries both CENTER_HORIZONTAL and CENTER_VERTICAL, so
        // setAlignment(Gravity.CENTER) stores Center for both axes.
        int verticalDirection = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        switch (verticalDirection) {
            case Gravity.CENTER_VERTICAL:
                return VerticalAlignment.Center.ordinal();

            case Gravity.BOTTOM:
                return VerticalAlignment.Bottom.ordinal();

            // Top and default.
            default:
                // TOP and a gravity with no vertical bits both land here, so
                // setAlignment(Gravity.RIGHT) yields Right and Top.
                return VerticalAlignment.Top.ordinal();
        }
    }

    /**
     * Set the type of this clock item. This method will map the values to the protocol interface.
     * 
     * @see ClockItemTypes
     */
    public void setType(ClockItemTypes type) {
        mType = type.ordinal();
    }

    /**
     * Set the type of this clock item.
     * 
     * @see ClockItemTypes
     */
    public void setType(int type) {
        // Stores the number unchecked; an out-of-range value only surfaces when getType reads it.
        mType = type;
    }

    public int getCid() {
        return mCid;
    }

    public void setCid(int cid) {
        this.mCid = cid;
    }

    public int getGroupBoxLeft() {
        return mGroupBoxLeft;
    }

    public void setGroupBoxLeft(int groupBoxLeft) {
        this.mGroupBoxLeft = groupBoxLeft;
    }

    public int getGroupBoxTop() {
        return mGroupBoxTop;
    }

    public void setGroupBoxTop(int groupBoxTop) {
        this.mGroupBoxTop = groupBoxTop;
    }

    public int getGroupBoxRight() {
        return mGroupBoxRight;
    }

    public void setGroupBoxRight(int groupBoxRight) {
        this.mGroupBoxRight = groupBoxRight;
    }

    public int getGroupBoxBottom() {
        return mGroupBoxBottom;
    }

    public void setGroupBoxBottom(int groupBoxBottom) {
        this.mGroupBoxBottom = groupBoxBottom;
    }

    public int getGroupItemCount() {
        return mGroupItemCount;
    }

    public void setGroupItemCount(int groupItemCount) {
        this.mGroupItemCount = groupItemCount;
    }

    public int getSpacing() {
        return mSpacing;
    }

    public void setSpacing(int spacing) {
        this.mSpacing = spacing;
    }

    /**
     * Stored as given with no range check, like the box and spacing setters.
     */
    public void setTimeOffset(int timeOffset) {
        mGroupTimeOffset = timeOffset;
    }

}
