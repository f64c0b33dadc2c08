/*
 * Forwards a LIST_MOVE intent, as LayoutIntentData built by BaseListLayoutDataHandler, to the top
 * running control extension's layout processor, which handles the list position move. The intent
 * is ignored when the sender is not on top or the stack is paused.
 */
package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.LayoutIntentData;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtension;

/**
 * Handles {@code com.sonyericsson.extras.aef.control.LIST_MOVE}
 */
public class ListMoveHandler extends BaseListLayoutDataHandler {

    /**
     * Constructor.
     * 
     * @param ctrlExtStack
     *            The control extension stack to get control extensions.
     */
    public ListMoveHandler(final ControlExtensionStack ctrlExtStack) {
        super(ctrlExtStack);
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.LIST_MOVE";
    }

    @Override
    public void handleLayoutIntent(LayoutIntentData layoutIntentData) {
        RunningControlExtension ctrlExt =
                getControlExtensionIfTop(layoutIntentData.getPackageName());
        // A null result means the move was dropped; only a debug log records it, and this handler
        // sends no reply.
        if (ctrlExt != null) {
            ctrlExt.getLayoutProcessor().processListPositionMove(layoutIntentData);
        }
    }

}
