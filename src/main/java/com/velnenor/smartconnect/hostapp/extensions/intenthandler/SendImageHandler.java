/*
 * Passes a SEND_IMAGE intent to the layout processor of the top running control extension as an
 * image or text update. The extras bundle and the sender's package name are wrapped in
 * LayoutIntentData only after getControlExtensionIfTop confirms that the sender is on top and the
 * stack is not paused.
 */
package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.LayoutIntentData;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtension;

/**
 * Handles {@code com.sonyericsson.extras.aef.control.SEND_IMAGE}
 */
public class SendImageHandler extends BaseControlExtensionIntentHandler {

    /**
     * Constructor.
     * 
     * @param ctrlExtStack
     *            The control extension stack to get control extensions.
     */
    public SendImageHandler(final ControlExtensionStack ctrlExtStack) {
        super(ctrlExtStack);
    }

    @Override
    public void handleIntent(final ExtensionIntentInfo intentInfo) {
        RunningControlExtension ctrlExt = getControlExtensionIfTop(intentInfo.mPackageName);
        if (ctrlExt != null) {
            final LayoutIntentData layoutIntentData = new LayoutIntentData(intentInfo.mPackageName,
                    intentInfo.mBundle);
            // Unlike PROCESS_LAYOUT, this handler does not reset the display data processor before
            // the update.
            ctrlExt.getLayoutProcessor().processImageOrTextUpdate(layoutIntentData);
        }
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.SEND_IMAGE";
    }

}
