/*
 * Builds the extension intent handlers for start, stop and screen-state requests. Each call
 * returns a new instance wired to the dependencies the factory holds: a message sender, a
 * control-message factory and an extension-by-package provider. Only the start handler also
 * receives the control extension stack.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionByPkgProvider;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.ExtensionIntentHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.SetScreenStateHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.StartRequestHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.StopRequestHandler;

public class IntentHandlerFactory {

    private final CostanzaMessageSender mMsgSender;
    private final ControlMessageFactory mCtrlMsgFactory;
    private final ExtensionByPkgProvider mExtensionProvider;
    private final ControlExtensionStack mCtrlExtStack;

    public IntentHandlerFactory(CostanzaMessageSender msgSender,
            ControlMessageFactory ctrlMsgFactory,
            ExtensionByPkgProvider extensionProvider,
            ControlExtensionStack ctrlExtStack) {
        mMsgSender = msgSender;
        mCtrlMsgFactory = ctrlMsgFactory;
        mExtensionProvider = extensionProvider;
        mCtrlExtStack = ctrlExtStack;
    }

    /**
     * Each call builds a new handler and nothing is cached. Every handler made by this factory
     * shares the same dependency objects passed to the constructor.
     */
    public ExtensionIntentHandler createStartRequestHandler() {
        return new StartRequestHandler(mMsgSender, mCtrlMsgFactory,
                mExtensionProvider, mCtrlExtStack);
    }

    public ExtensionIntentHandler createStopRequestHandler() {
        return new StopRequestHandler(mMsgSender, mCtrlMsgFactory,
                mExtensionProvider);
    }

    public ExtensionIntentHandler createSetScreenStateHandler() {
        return new SetScreenStateHandler(mMsgSender, mCtrlMsgFactory, mExtensionProvider);
    }

}
