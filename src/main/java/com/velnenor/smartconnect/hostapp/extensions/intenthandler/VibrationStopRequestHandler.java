package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.protocol.RequestVibration;

/**
 * Handles the vibration request stop intent from control extensions.
 */
public class VibrationStopRequestHandler extends BaseControlExtensionIntentHandler {

    private final CostanzaMessageSender mMsgSender;
    private final MessageIdProvider mMsgIdProvider;

    /**
     * Creates a stop vibration result handler.
     * @param msgIdProvider Used to tag the costanza message with an id.
     * @param msgSender The message sender used to send costanza messages.
     * @param controlExtensionStack Used to verify that the extension is allowed to vibrate the
     *            accessory.
     */
    public VibrationStopRequestHandler(MessageIdProvider msgIdProvider,
            CostanzaMessageSender msgSender, ControlExtensionStack controlExtensionStack) {
        super(controlExtensionStack);
        mMsgIdProvider = msgIdProvider;
        mMsgSender = msgSender;
    }

    @Override
    public void handleIntent(ExtensionIntentInfo intentInfo) {
        // The same top-of-stack rule applies as for starting a vibration, so only the current
        // extension can stop it.
        Extension extension = getControlExtensionIfTop(intentInfo.mPackageName);
        if (extension != null) {
            // Stopping is sent as a RequestVibration with on, off and repeats all 0. It shares its
            // message type with VibrationRequestHandler, so a change to that encoding affects both
            // handlers.
            mMsgSender.send(new RequestVibration(mMsgIdProvider.getNewMessageId(), 0, 0, 0));
        } else {
            if (Dbg.d()) {
                Dbg.d("Ignoring stop vibration intent from extension "
                        + intentInfo.mPackageName
                        + ", extension not on top of ControlExtensionStack!");
            }
        }
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.STOP_VIBRATE";
    }
}
