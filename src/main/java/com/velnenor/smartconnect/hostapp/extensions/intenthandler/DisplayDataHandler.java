/*
 * Turns a DISPLAY_DATA intent into a DisplayData object and hands it, together with the extension,
 * to the display data processor of the top running control extension. The data uri, the raw data
 * bytes and the x and y offsets are read by extractRelevantIntentInfo while configureIntentInfo
 * runs, before handleIntent is called.
 */
package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Intent;

import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.DisplayData;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtension;

/**
 * Handles {@code com.sonyericsson.extras.aef.control.DISPLAY_DATA}
 */
public class DisplayDataHandler extends BaseControlExtensionIntentHandler {

    /**
     * Constructor.
     * 
     * @param ctrlExtStack
     *            The control extension stack to get control extensions.
     */
    public DisplayDataHandler(final ControlExtensionStack ctrlExtStack) {
        super(ctrlExtStack);
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.DISPLAY_DATA";
    }

    @Override
    public void handleIntent(final ExtensionIntentInfo intentInfo) {
        // Built from the fields filled in by extractRelevantIntentInfo; the intent is still
        // ignored below if the sender is not on top or the stack is paused.
        final DisplayData displayData = new DisplayData(intentInfo.mPackageName,
                intentInfo.mDataUri, intentInfo.mData, intentInfo.mXOffsetPos,
                intentInfo.mYOffsetPos);

        RunningControlExtension ctrlExt = getControlExtensionIfTop(intentInfo.mPackageName);
        if (ctrlExt != null) {
            ctrlExt.getDisplayDataProcessor().processDisplayData(displayData, ctrlExt);
        }
    }

    @Override
    public void extractRelevantIntentInfo(final Intent intent, final ExtensionIntentInfo obj) {
        obj.mDataUri = intent.getStringExtra("data_uri");
        obj.mData = intent.getByteArrayExtra("data");
        // Integer.MIN_VALUE is the default when the extra is absent, so a missing offset can be
        // told apart from an explicit 0.
        obj.mXOffsetPos = intent.getIntExtra("x_offset", Integer.MIN_VALUE);
        obj.mYOffsetPos = intent.getIntExtra("y_offset", Integer.MIN_VALUE);
    }
}
