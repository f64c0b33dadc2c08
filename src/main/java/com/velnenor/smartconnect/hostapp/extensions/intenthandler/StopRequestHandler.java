package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionByPkgProvider;

/**
 * Handles the stopRequest intent from control extensions.
 *
 */
public class StopRequestHandler extends BaseControlRequestHandler {

    /**
     * Constructs the StopRequestHandler.
     * @param msgSender The message sender used to send costanza messages.
     * @param ctrlMsgFactory Used to create costanza messages.
     * @param extensionProvider Used to retrieve extension instances.
     */
    public StopRequestHandler(CostanzaMessageSender msgSender,
            ControlMessageFactory ctrlMsgFactory, ExtensionByPkgProvider extensionProvider) {
        super(msgSender, ctrlMsgFactory, extensionProvider);
    }

    @Override
    protected void handleControlIntent(Extension extension, ExtensionIntentInfo intentInfo) {
        // There is no control stack check here, unlike start. Any extension the base class
        // resolves gets a stop message sent for its own control id.
        int cid = extension.getCid();
        sendStopMsg(cid);
    }

    private void sendStopMsg(int controlId) {
        // This is prioritized, matching start requests.
        getMsgSender().sendPrioritized(getMsgFactory().createStopMsg(controlId));
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.STOP_REQUEST";
    }
}
