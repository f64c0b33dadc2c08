package com.velnenor.smartconnect.hostapp.extensions.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * The container of the {@link TimeView}s of one clock in an extension layout, made for the
 * com.sonyericsson.extras.liveware.aef.widget.TimeLayout tag. Its box, the alignment of its items
 * and its time offset are sent as one clock resource. The items are laid out in a row, aligned by
 * the gravity as on the accessory.
 * <p>
 * Attributes, looked up by name in the package of the layout: gravity (flags with the values of
 * {@link Gravity}) and timeOffset (an integer).
 */
public class TimeLayout extends LinearLayout {

    /**
     * Attribute names, resolved to ids of the layout's package by {@link StyleHelper}.
     */
    private enum StyledAttributes {
        gravity, timeOffset
    }

    private final int mGravity;
    private final int mTimeOffset;

    public TimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        int[] styledAttrs = StyleHelper.getStyledAttributes(context, StyledAttributes.values());
        TypedArray a = context.obtainStyledAttributes(attrs, styledAttrs);
        mGravity = a.getInt(TimeView.getIndex(context, styledAttrs, StyledAttributes.gravity),
                Gravity.NO_GRAVITY);
        mTimeOffset = a.getInt(
                TimeView.getIndex(context, styledAttrs, StyledAttributes.timeOffset), 0);
        a.recycle();

        setGravity(mGravity);
    }

    /**
     * @return the alignment of the items in the clock box, as {@link Gravity} flags
     */
    @Override
    public int getGravity() {
        return mGravity;
    }

    /**
     * @return the offset the accessory adds to its time for this clock
     */
    public int getTimeOffset() {
        return mTimeOffset;
    }
}
