package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Intent;

import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionByPkgProvider;

/**
 * Handles the set screen state intent from Control extensions.
 *
 */
public class SetScreenStateHandler extends BaseControlRequestHandler {

    /**
     * Constructs the set screen state handler.
     * @param msgSender The message sender used to send costanza messages.
     * @param ctrlMsgFactory Used to create costanza messages.
     * @param extensionProvider Used to retrieve extension instances.
     */
    public SetScreenStateHandler(CostanzaMessageSender msgSender,
            ControlMessageFactory ctrlMsgFactory, ExtensionByPkgProvider extensionProvider) {
        super(msgSender, ctrlMsgFactory, extensionProvider);
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.SET_SCREEN_STATE";
    }

    @Override
    protected void extractRelevantIntentInfo(Intent i, ExtensionIntentInfo info) {
        // A missing "screen_state" extra reads as 0, and that value is forwarded to the accessory
        // unchecked.
        info.mScreenState = i.getIntExtra("screen_state", 0);
    }

    @Override
    protected void handleControlIntent(Extension extension, ExtensionIntentInfo info) {
        // The accessory message is addressed by the extension's control id, not by its package
        // name.
        sendScreenStateMsg(extension.getCid(), info.mScreenState);
    }

    private void sendScreenStateMsg(int controlId, int screenState) {
        // This goes on the prioritized send path, the same one used for start and stop messages.
        getMsgSender().sendPrioritized(
                getMsgFactory().createScreenStateMsg(controlId, screenState));
    }
}
