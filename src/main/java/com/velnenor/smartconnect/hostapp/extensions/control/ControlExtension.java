/*
 * Extension that remembers the screen translation its display data is drawn for, starting as
 * UNKNOWN until DisplayDataSynchronizer detects it from incoming display data and stores it
 * through the setter.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;

public class ControlExtension extends Extension {

    private LayoutData.DeviceScreenTranslation		mTargetScreen;

    public ControlExtension(Extension parentExtension) {
        super(parentExtension);
        mTargetScreen = LayoutData.DeviceScreenTranslation.UNKNOWN;
    }

    public LayoutData.DeviceScreenTranslation	getTargetScreen() {
        return mTargetScreen;
    }

    public void	setTargetScreen(LayoutData.DeviceScreenTranslation value) {
        mTargetScreen = value;
    }
}
