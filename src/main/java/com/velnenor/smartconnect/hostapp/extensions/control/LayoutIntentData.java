package com.velnenor.smartconnect.hostapp.extensions.control;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Holds data extracted from a layout intent.
 */
public class LayoutIntentData {

    /** A constant defining an invalid layout ID. */
    public static final int INVALID_LAYOUT_ID = -1;
    private final String mPackageName;
    /**
     * May be null. getExtraLayoutData returns null in that case, but getXmlLayoutId reads it
     * without a check.
     */
    protected final Bundle mLayoutData;

    /**
     * Creates a LayoutIntentData.
     *
     * @param packageName     The originator of this layout intent.
     * @param extraLayoutData The layout specific data for the intent, the bundle.
     */
    public LayoutIntentData(String packageName, Bundle extraLayoutData) {
        mPackageName = packageName;
        mLayoutData = extraLayoutData;
    }

    /**
     * Gets the package name of application that created the layout intent data.
     *
     * @return The package name.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Gets the id of the layout XML file associated with this layout intent.
     */
    public int getXmlLayoutId() {
        // Gives INVALID_LAYOUT_ID (-1) when the bundle has no "data_xml_layout" entry.
        return mLayoutData.getInt("data_xml_layout",
                INVALID_LAYOUT_ID);
    }

    /**
     * Gets the extra layout data defined for this layout item.
     * These are custom strings to which extensions want to refer when rendering the item.
     */
    public Parcelable[] getExtraLayoutData() {
        // A null bundle and a missing "layout_data" key both give null.
        return mLayoutData != null ? mLayoutData
                .getParcelableArray("layout_data") : null;
    }

    /**
     * Gets the extra data contained by the intent.
     *
     * @return A bundle containing extra data.
     */
    public Bundle getExtraBundle() {
        return mLayoutData;
    }
}
