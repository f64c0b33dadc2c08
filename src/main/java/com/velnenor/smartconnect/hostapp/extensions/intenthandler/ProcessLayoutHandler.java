/*
 * Applies a new layout from a PROCESS_LAYOUT intent to the top running control extension. The
 * layout bundle and package name are wrapped in LayoutIntentData. The extension's display data
 * processor is reset first, and then the layout processor handles the layout with the extension
 * passed along. Intents from an extension that is not on top, or sent while the stack is paused,
 * are dropped.
 */
package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.LayoutIntentData;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtension;

/**
 * Handles {@code com.sonyericsson.extras.aef.control.PROCESS_LAYOUT}
 */
public class ProcessLayoutHandler extends BaseControlExtensionIntentHandler {

    /**
     * Constructor.
     * 
     * @param ctrlExtStack
     *            The control extension stack to get control extensions.
     */
    public ProcessLayoutHandler(final ControlExtensionStack ctrlExtStack) {
        super(ctrlExtStack);
    }

    @Override
    public void handleIntent(final ExtensionIntentInfo intentInfo) {
        final RunningControlExtension ctrlExt = getControlExtensionIfTop(intentInfo.mPackageName);
        if (ctrlExt != null) {
            final LayoutIntentData layoutIntentData = new LayoutIntentData(intentInfo.mPackageName,
                    intentInfo.mBundle);
            // Remove any cached display data.
            ctrlExt.getDisplayDataProcessor().reset();

            // Runs after the reset, so the layout is processed without display data cached from
            // earlier requests.
            ctrlExt.getLayoutProcessor().processLayout(layoutIntentData, ctrlExt);
        }
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.PROCESS_LAYOUT";
    }

}
