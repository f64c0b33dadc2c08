/*
 * Creates vibration start and stop request handlers that share one message-ID provider, message
 * sender and control extension stack. The three collaborators are supplied once to the constructor
 * and passed unchanged to every handler, and each create call returns a new handler instance.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.VibrationRequestHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.VibrationStopRequestHandler;

/**
 * A factory for vibration handlers.
 */
public class VibrationHandlerFactory {
    private final MessageIdProvider mMsgIdProvider;
    private final CostanzaMessageSender mMsgSender;
    private final ControlExtensionStack mControlExtensionStack;

    public VibrationHandlerFactory(MessageIdProvider msgIdProvider, CostanzaMessageSender msgSender,
            ControlExtensionStack controlExtensionStack) {
        mMsgIdProvider = msgIdProvider;
        mMsgSender = msgSender;
        mControlExtensionStack = controlExtensionStack;
    }

    /** Creates a new VibrationRequestHandler. */
    public VibrationRequestHandler createVibrationRequestHandler() {
        // The factory keeps no reference to the handlers it builds, so a caller that needs a
        // handler again must hold on to the returned object.
        return new VibrationRequestHandler(mMsgIdProvider, mMsgSender, mControlExtensionStack);
    }

    /** Creates a new VibrationStopRequestHandler. */
    public VibrationStopRequestHandler createVibrationStopRequestHandler() {
        return new VibrationStopRequestHandler(mMsgIdProvider, mMsgSender, mControlExtensionStack);
    }

}
