package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.LayoutIntentData;

/**
 * Base class for intent handlers updating a list layout.
 */
public abstract class BaseListLayoutDataHandler extends BaseControlExtensionIntentHandler {
    
    /**
     * Constructor.
     * 
     * @param ctrlExtStack
     *            The control extension stack to get control extensions.
     */
    public BaseListLayoutDataHandler(final ControlExtensionStack ctrlExtStack) {
        super(ctrlExtStack);
    }

    @Override
    public void handleIntent(final ExtensionIntentInfo intentInfo) {
        final LayoutIntentData layoutIntentData = new LayoutIntentData(intentInfo.mPackageName,
                intentInfo.mBundle);
        handleLayoutIntent(layoutIntentData);
    }

    /**
     * Subclass hook for handling layout intent data.
     * 
     * @param layoutIntentData
     *            The data to process, non-null.
     */
    public abstract void handleLayoutIntent(LayoutIntentData layoutIntentData);

}
