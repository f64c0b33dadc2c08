package com.velnenor.smartconnect.hostapp.preferences.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that can be used to open ActionMode for selecting multiple items.
 * To enable this the only thing that needs to be added is override the setSelection methods.
 * The rest of the setup is handled from the surrounding element.
 */
public class SelectionSpinner extends Spinner {

    @Override
    public void setSelection(int position, boolean animate) {
        // The comparison must be made before super.setSelection, because afterwards the position
        // always matches.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // Picking the current item again still reaches the listener, so choosing mark all twice
        // runs it both times. A listener must be set before this path runs, or the call below
        // throws NullPointerException.
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do
            // it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position,
                    getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        // Same rule as the two-argument overload: compare first, then select.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do
            // it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position,
                    getSelectedItemId());
        }
    }

    public SelectionSpinner(final Context context) {
        super(context);
    }

    public SelectionSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionSpinner(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public SelectionSpinner(final Context context, final AttributeSet attrs, final int defStyle,
            final int mode) {
        super(context, attrs, defStyle, mode);
    }

}
