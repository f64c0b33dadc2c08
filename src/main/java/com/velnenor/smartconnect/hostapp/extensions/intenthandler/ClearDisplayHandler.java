/*
 * Clears the accessory display for a CLEAR_DISPLAY intent, but only when the sending extension is
 * the top running control extension and the stack is not paused; otherwise the intent is dropped
 * without effect.
 */
package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtension;

/**
 * Handles {@code com.sonyericsson.extras.aef.control.CLEAR_DISPLAY}
 */
public class ClearDisplayHandler extends BaseControlExtensionIntentHandler {

    /**
     * Constructor.
     * 
     * @param ctrlExtStack
     *            The control extension stack to get control extensions.
     */
    public ClearDisplayHandler(final ControlExtensionStack ctrlExtStack) {
        super(ctrlExtStack);
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.CLEAR_DISPLAY";
    }

    @Override
    public void handleIntent(final ExtensionIntentInfo intentInfo) {
        // A null result covers both a different extension on top and a paused stack, so nothing is
        // cleared in either case.
        RunningControlExtension ctrlExt = getControlExtensionIfTop(intentInfo.mPackageName);
        if (ctrlExt != null) {
            ctrlExt.getDisplayDataProcessor().clearDisplay();
        }
    }

}
