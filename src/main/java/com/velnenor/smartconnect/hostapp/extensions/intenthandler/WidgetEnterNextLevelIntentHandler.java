package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;

/**
 * Handles the enter new level intent of a widget by requesting a start of its extension.
 *
 */
public class WidgetEnterNextLevelIntentHandler extends BaseWidgetIntentHandler {

    /**
     * Used only to gate the start request, as in StartRequestHandler.
     */
    private final ControlExtensionStack mControlExtStack;
    private final CostanzaMessageSender mMsgSender;
    private final ControlMessageFactory mCtrlMsgFactory;

    /**
     * Creates a new WidgetEnterNextLevelIntentHandler.
     * @param widgetProvider Used to retrieve the widget sending the intent.
     * @param extensionManager Used to retrieve the extension that is sending the intent.
     * @param ctrlExtStack Used to check if the extension is allowed to send a start request.
     * @param ctrlMsgFactory Used to create a start message.
     * @param msgSender Used to send the start message.
     *
     */
    public WidgetEnterNextLevelIntentHandler(WidgetProvider widgetProvider,
            ExtensionManager extensionManager, ControlExtensionStack ctrlExtStack,
            ControlMessageFactory ctrlMsgFactory, CostanzaMessageSender msgSender) {
        super(widgetProvider, extensionManager);
        mControlExtStack = ctrlExtStack;
        mMsgSender = msgSender;
        mCtrlMsgFactory = ctrlMsgFactory;
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.widget.ENTER_NEW_LEVEL";
    }

    @Override
    protected void handleWidgetIntent(Extension ext, Widget w,
            ExtensionIntentInfo intentInfo) {

        // Entering the next level means asking the accessory to start the widget's extension. The
        // stack may refuse, and then nothing is sent or reported.
        if (mControlExtStack.isStartAllowed(ext)) {
            sendStartMsg(ext.getCid());
        }
    }

    private void sendStartMsg(int controlId) {
        // This is prioritized and addressed by control id, the same as a start sent by
        // StartRequestHandler.
        mMsgSender.sendPrioritized(mCtrlMsgFactory.createStartMsg(controlId));
    }
}
