package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Intent;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationKey;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Receives key indication events from Smart Grab and sends control intents to the
 * currently active extension.
 */
public class KeyIndicationMessageListener implements CommunicationManager.CostanzaMessageListener {

    /**
     * Value returned by translateKeyCodeForIntent if the key code incoming from
     * Smart Grab could not be translated into a key code used by the AEF intent.
     */
    private static final int KEYCODE_UNKNOWN = -1;
    private final ControlExtensionStack mControlExtensionStack;
    private final CostanzaMessageSender mCostanzaMsgSender;
    private final ControlMessageFactory mControlMsgFactory;
    private final AhaIntentSender mIntentSender;

    /**
     * Creates a KeyIndicationMessageListener with the provided managers.
     *
     * @param controlExtensionStack The holder of the currently active extension.
     * @param intentSender          The sender used for sending control intents.
     * @param msgSender             The sender of extension control messages.
     * @param ctrlMsgFactory        The creator of control mesages.
     */
    public KeyIndicationMessageListener(ControlExtensionStack controlExtensionStack,
            AhaIntentSender intentSender, CostanzaMessageSender msgSender,
            ControlMessageFactory ctrlMsgFactory) {
        mControlExtensionStack = controlExtensionStack;
        mCostanzaMsgSender = msgSender;
        mControlMsgFactory = ctrlMsgFactory;
        mIntentSender = intentSender;
    }

    /**
     * onMessage casts every message to IndicationKey, so this type must only ever be registered
     * for key indications.
     */
    @Override
    public int getMessageTypeToListenFor() {
        // Message type of key indications.
        return Types.TYPE_KEY_IND;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // A message of another type here would throw ClassCastException.
        IndicationKey keyIndication = (IndicationKey) msg;
        if (Dbg.v()) {
            Dbg.v("Key event received: action=%d, code=0x%08x.",
                    keyIndication.getAction(), keyIndication.getCode());
        }
        // Only the extension on top of the stack receives keys.
        RunningControlExtension extension = mControlExtensionStack.getTop();
        if (extension == null) {
            Dbg.d("Ignored key indication, no running extension in host app.");
        } else if (keyIndication.getAction() == IndicationKey.ACTION_RELEASE
                && keyIndication.getCode() == IndicationKey.KEY_CODE_BACK
                && !extension.supportsBackKey()) {
            // Extensions without back key support are stopped instead of receiving the key.
            mCostanzaMsgSender
                    .sendPrioritized(mControlMsgFactory.createStopMsg(extension.getCid()));
        } else {
            // Smart Grab code 0 becomes 7 and code 1 becomes 8; other codes are dropped. A code-0
            // key with action 1 gets here only when the extension supports the back key.
            int intentKeyCode = translateKeyCodeForIntent(keyIndication.getCode());
            if (intentKeyCode != KEYCODE_UNKNOWN) {
                sendControlKeyEventIntent(extension, intentKeyCode, keyIndication.getAction());
                if (Dbg.d()) {
                    Dbg.d("Sent key to extension: action=%d, keycode=%d",
                            keyIndication.getAction(), intentKeyCode);
                }
            } else {
                if (Dbg.d()) {
                    Dbg.d("Ignored key indication, bad key code: %d", keyIndication.getCode());
                }
            }
        }
    }

    /**
     * Sends a control intent to the provided extension.
     *
     * @param ctrlExtension The running extension to send the event to.
     * @param buttonId      The key code sent in the intent.
     * @param eventType     Values from the AefEventListener.
     */
    public void sendControlKeyEventIntent(RunningControlExtension ctrlExtension,
            int buttonId, int eventType) {
        // The timestamp is the host time when the intent is built, not the time the key was
        // pressed on the accessory.
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.KEY_EVENT");
        intent.putExtra("event_type", eventType);
        intent.putExtra("timestamp", System.currentTimeMillis());
        intent.putExtra("key_code", buttonId);
        ctrlExtension.sendIntent(mIntentSender, intent);
    }

    /**
     * Translates the key code from Smart Grab into a key code that is understood from applications
     * running on the host app.
     *
     * @param accessoryKeyCode The key code received from Smart Grab.
     * @return The key code for AEF.
     */
    private int translateKeyCodeForIntent(int accessoryKeyCode) {
        // KEYCODE_UNKNOWN (-1) tells the caller not to send an intent.
        int keyCode;
        switch (accessoryKeyCode) {
            case IndicationKey.KEY_CODE_BACK:
                keyCode = 7;
                break;
            case IndicationKey.KEY_CODE_MENU:
                keyCode = 8;
                break;
            default:
                keyCode = KEYCODE_UNKNOWN;
        }
        return keyCode;
    }
}
