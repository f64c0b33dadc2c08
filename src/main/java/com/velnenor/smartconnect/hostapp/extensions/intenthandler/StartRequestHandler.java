package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionByPkgProvider;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;

/**
 * Handles the start request intent from control extensions.
 *
 */
public class StartRequestHandler extends BaseControlRequestHandler {

    /**
     * Only used to decide whether a start request may go out. The message itself is built from the
     * base class's sender and factory.
     */
    private final ControlExtensionStack mControlExtStack;

    /**
     * Creates a new StartRequestHandler.
     * @param msgSender The message sender used to send costanza messages.
     * @param ctrlMsgFactory Used to create costanza messages.
     * @param extensionProvider Used to retrieve extension instances.
     * @param ctrlExtStack Used to check if the extension is allowed to start.
     */
    public StartRequestHandler(CostanzaMessageSender msgSender,
            ControlMessageFactory ctrlMsgFactory, ExtensionByPkgProvider extensionProvider,
            ControlExtensionStack ctrlExtStack) {
        super(msgSender, ctrlMsgFactory, extensionProvider);
        mControlExtStack = ctrlExtStack;
    }

    @Override
    protected void handleControlIntent(Extension extension,
            ExtensionIntentInfo intentInfo) {
        int cid = extension.getCid();
        // A start message is sent only when the stack allows it. A refused request is dropped
        // silently, with no reply to the extension.
        if (mControlExtStack.isStartAllowed(extension)) {
            sendStartMsg(cid);
        }
    }

    private void sendStartMsg(int controlId) {
        // This is prioritized, so it goes on the same path as stop and screen state messages.
        getMsgSender().sendPrioritized(getMsgFactory().createStartMsg(controlId));
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.START_REQUEST";
    }
}
