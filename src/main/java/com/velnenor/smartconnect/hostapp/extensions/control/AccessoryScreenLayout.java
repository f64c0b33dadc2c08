package com.velnenor.smartconnect.hostapp.extensions.control;

import android.util.SparseArray;
import android.view.View;

import com.velnenor.smartconnect.hostapp.extensions.LayoutData;

/**
 * Bundles an inflated view with its layout ID and the LayoutData values keyed by view ID. All
 * three are kept as given and returned as the same references.
 */
public class AccessoryScreenLayout {

    private final int mLayoutId;
    private final SparseArray<LayoutData> mLayoutValues;
    private final View mView;

    /**
     * Create a AccessoryLayout for inflated view resource layout id.
     * @param layoutId ID of the view to inflate.
     * @param layoutValues Values to set to this layout.
     * @param view The inflated view.
     */
    public AccessoryScreenLayout(int layoutId, SparseArray<LayoutData> layoutValues, View view) {
        mLayoutId = layoutId;
        mLayoutValues = layoutValues;
        mView = view;
    }

    public int getId() {
        return mLayoutId;
    }

    public View getInflatedView() {
        return mView;
    }

    public SparseArray<LayoutData> getLayoutValues() {
        return mLayoutValues;
    }
}
