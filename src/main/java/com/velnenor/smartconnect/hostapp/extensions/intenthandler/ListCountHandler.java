/*
 * Forwards a LIST_COUNT intent to the layout processor of the top running control extension.
 * BaseListLayoutDataHandler has already wrapped the intent's package name and bundle into
 * LayoutIntentData. Intents from an extension that is not on top, or sent while the stack is
 * paused, are dropped.
 */
package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.LayoutIntentData;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtension;

/**
 * Handles {@code com.sonyericsson.extras.aef.control.LIST_COUNT}
 */
public class ListCountHandler extends BaseListLayoutDataHandler {

    /**
     * Constructor.
     * 
     * @param ctrlExtStack
     *            The control extension stack to get control extensions.
     */
    public ListCountHandler(final ControlExtensionStack ctrlExtStack) {
        super(ctrlExtStack);
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.LIST_COUNT";
    }

    @Override
    public void handleLayoutIntent(LayoutIntentData layoutIntentData) {
        RunningControlExtension ctrlExt =
                getControlExtensionIfTop(layoutIntentData.getPackageName());
        if (ctrlExt != null) {
            // Unlike the list item and list move updates, the count update also receives the
            // running extension itself.
            ctrlExt.getLayoutProcessor().processUpdatedListCount(layoutIntentData, ctrlExt);
        }
    }
}
