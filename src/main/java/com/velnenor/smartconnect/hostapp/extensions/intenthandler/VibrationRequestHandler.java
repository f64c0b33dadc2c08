package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Intent;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.protocol.RequestVibration;

/**
 * Handles the vibration request intent from control extensions.
 */
public class VibrationRequestHandler extends BaseControlExtensionIntentHandler {

    private final CostanzaMessageSender mMsgSender;
    private final MessageIdProvider mMsgIdProvider;

    /**
     * Creates a new VibrationRequestHandler.
     * @param msgIdProvider Used to tag the costanza message with an id.
     * @param msgSender The message sender used to send costanza messages.
     * @param controlExtensionStack Used to verify that the extension is allowed to vibrate the
     *            accessory
     */
    public VibrationRequestHandler(MessageIdProvider msgIdProvider, CostanzaMessageSender msgSender,
            ControlExtensionStack controlExtensionStack) {
        super(controlExtensionStack);
        mMsgIdProvider = msgIdProvider;
        mMsgSender = msgSender;
    }

    @Override
    protected void extractRelevantIntentInfo(Intent i, ExtensionIntentInfo info) {
        // Missing extras read as 0. Durations and repeats pass to the accessory without range
        // checks.
        info.mOnDuration = i.getIntExtra("on_duration", 0);
        info.mOffDuration = i.getIntExtra("off_duration", 0);
        info.mRepeats = i.getIntExtra("repeats", 0);
    }

    @Override
    public void handleIntent(ExtensionIntentInfo intentInfo) {
        // Only the extension on top of the control stack may vibrate the accessory. Others are
        // logged at debug level and ignored.
        Extension extension = getControlExtensionIfTop(intentInfo.mPackageName);
        if (extension != null) {
            // This uses the normal send, not the prioritized one. Every request gets a fresh
            // message id from the provider.
            mMsgSender.send(new RequestVibration(mMsgIdProvider.getNewMessageId(),
                    intentInfo.mOnDuration, intentInfo.mOffDuration,
                    intentInfo.mRepeats));
        } else {
            // The guard keeps the log string from being built when debug logging is off.
            if (Dbg.d()) {
                Dbg.d("Ignoring vibration intent from extension "
                        + intentInfo.mPackageName
                        + ", extension not on top of ControlExtensionStack!");
            }
        }
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.VIBRATE";
    }
}
