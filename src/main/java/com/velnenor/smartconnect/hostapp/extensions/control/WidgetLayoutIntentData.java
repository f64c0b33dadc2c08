package com.velnenor.smartconnect.hostapp.extensions.control;

import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.util.UIUtils;

/**
 * Utility class to enable easy access to the widget ui.
 */
public class WidgetLayoutIntentData extends LayoutIntentData {

    private Bundle mLowPowerLayoutBundle;

    private Bundle mOfflineLayoutBundle;

    /**
     * Create a new WidgetLayoutIntentData.
     *
     * @param extensionPackage the package name of the extension
     * @param b the layout bundle
     */
    public WidgetLayoutIntentData(String extensionPackage, Bundle b) {
        super(extensionPackage, b);

        // With no "additional_layouts" array, both extra layouts stay null.
        Bundle[] additionalLayouts = UIUtils.getBundleArray(mLayoutData.getParcelableArray("additional_layouts"));
        if (additionalLayouts != null) {
            // If several bundles share a mode, the last one wins. Mode 1, which is also used when
            // display_mode is missing, and any other value are ignored.
            for (Bundle bundle : additionalLayouts) {
                // Display modes: 1 = normal, 2 = low power, 4 = offline
                int displayMode = bundle.getInt("display_mode", 1);
                if (displayMode == 4) {
                    mOfflineLayoutBundle = bundle;
                } else if (displayMode == 2) {
                    mLowPowerLayoutBundle = bundle;
                }
            }
        }
    }

    @Override
    public int getXmlLayoutId() {
        // Mode 1 selects the main layout bundle.
        return getXmlLayoutId(1);
    }

    /**
     * Get xml layout id.
     * @param layoutMode the wanted uilayout mode
     * @return the xml layout id to use
     */
    public int getXmlLayoutId(final int layoutMode) {
        int layout;
        // Unknown modes fall back to the main layout. A requested low power or offline layout that
        // is absent gives -1, not the main layout.
        switch (layoutMode) {
            case 2:
                layout = getXmlLayoutId(mLowPowerLayoutBundle);
                break;
            case 4:
                layout = getXmlLayoutId(mOfflineLayoutBundle);
                break;
            default:
                layout = getXmlLayoutId(mLayoutData);
                break;
        }
        return layout;
    }

    private int getXmlLayoutId(Bundle data) {
        if (data != null) {
            // -1 means no layout id, whether the key or the whole bundle is missing.
            return data.getInt("data_xml_layout", -1);
        }
        return -1;
    }

    public boolean hasLowPowerLayout() {
        return mLowPowerLayoutBundle != null;
    }

    public boolean hasOfflineLayout() {
        return mOfflineLayoutBundle != null;
    }
}
