package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.LayoutIntentData;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtension;

/**
 * Handles the send text intent from extensions.
 */
public class SendTextHandler extends BaseControlExtensionIntentHandler {

    /**
     * Creates a new SendTextHandler.
     * @param ctrlExtStack Used to validate if the extension is allowed to send messages.
     */
    public SendTextHandler(ControlExtensionStack ctrlExtStack) {
        super(ctrlExtStack);
    }

    @Override
    public void handleIntent(ExtensionIntentInfo intentInfo) {
        // Only the extension on top of the control stack may change the accessory display. A
        // request from any other package yields null and is dropped without a reply.
        RunningControlExtension ctrlExt
                = getControlExtensionIfTop(intentInfo.mPackageName);
        if (ctrlExt != null) {
            LayoutIntentData layoutIntentData
                    = new LayoutIntentData(intentInfo.mPackageName,
                                           intentInfo.mBundle);
            // Text updates use the same layout processor path as image updates, keyed by the
            // sending package.
            ctrlExt.getLayoutProcessor().processImageOrTextUpdate(layoutIntentData);
        }
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.SEND_TEXT";
    }
}
