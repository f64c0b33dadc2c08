package com.velnenor.smartconnect.hostapp.extensions.control;

import android.os.Handler;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionByCidProvider;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationCtrl;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * A message listener for ControlIndication messages.
 * Controls start, stop and move of extensions in
 * the control extension stack.
 */
public class ControlIndicationMessageListener implements CommunicationManager.CostanzaMessageListener {

    /**
     * Handles control indications from the accessory by driving the extension stack.
     */
    private final ControlExtensionStack mControlExtensionStack;
    private final ExtensionByCidProvider mExtensionProvider;
    private final CostanzaMessageSender mMsgSender;
    private final ControlMessageFactory mCtrlMsgFactory;
    private final Handler mHandler;

    /**
     * Creates a ControlIndicationMessageListener.
     * @param controlExtensionStack The control extension stack to manage.
     * @param extensionProvider An extension provider to resolve the CID.
     * @param intentSender An intent sender.
     * @param costanzaMsgSender A costanza message sender.
     * @param ctrlMsgFactory A control message factory.
     * @param handler A handler to run requests in.
     */
    public ControlIndicationMessageListener(ControlExtensionStack controlExtensionStack,
            ExtensionByCidProvider extensionProvider,
            AhaIntentSender intentSender,
            CostanzaMessageSender costanzaMsgSender,
            ControlMessageFactory ctrlMsgFactory,
            Handler handler) {
        mControlExtensionStack = controlExtensionStack;
        mExtensionProvider = extensionProvider;
        mMsgSender = costanzaMsgSender;
        mCtrlMsgFactory = ctrlMsgFactory;
        mHandler = handler;
    }

    @Override
    public int getMessageTypeToListenFor() {
        // Message type ID this listener registers for. Incoming messages of that type are cast to
        // IndicationCtrl.
        return Types.TYPE_CONTROL_IND;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        final IndicationCtrl ctrlIndication = (IndicationCtrl) msg;
        final Extension extension = mExtensionProvider.getExtensionByCid(ctrlIndication.getCid());

        if (Dbg.v()) {
            Dbg.v("Got CTRL_INDICATION with action=%d for cid=0x%08x belonging to %s.",
                    ctrlIndication.getAction(), ctrlIndication.getCid(), extension);
        }
        // Action 0 for an unknown CID gets a stop reply. Every other action for an unknown CID is
        // dropped.
        if (extension == null) {
            if (Dbg.d()) {
                Dbg.d("Didn't find extension by CID: %s.", ctrlIndication.getCid());
            }
            switch (ctrlIndication.getAction()) {
                case IndicationCtrl.ACTION_START:
                    // Start requested for an unknown extension, tell the accessory to stop it.
                    mMsgSender.sendPrioritized(mCtrlMsgFactory
                            .createStopMsg(ctrlIndication.getCid()));
                    if(Dbg.d()){
                        Dbg.d("Sent stop.");
                    }
                    break;

                default:
                    break;
            }
        } else {
            // Stack changes run on the handler's thread in posting order, not on the thread that
            // delivered the message.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    final Extension ext = extension;
                    switch (ctrlIndication.getAction()) {
                        // Actions: 0 start, 1 resume, 2 pause, 3 stop, 4 and 5 power save on and
                        // off. Other values are ignored.
                        case IndicationCtrl.ACTION_START:
                            mControlExtensionStack.start(ext);
                            break;
                        case IndicationCtrl.ACTION_RESUME:
                            mControlExtensionStack.resume(ext);
                            break;
                        case IndicationCtrl.ACTION_PAUSE:
                            mControlExtensionStack.pause(ext);
                            break;
                        case IndicationCtrl.ACTION_STOP:
                            mControlExtensionStack.stop(ext);
                            break;
                        case IndicationCtrl.ACTION_POWER_SAVE_ON:
                            sendActivePowerSaveIntent(ext, true);
                            break;
                        case IndicationCtrl.ACTION_POWER_SAVE_OFF:
                            sendActivePowerSaveIntent(ext, false);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Sends a intent to alter the active power save mode status.
     * @param extension The extension to send to.
     * @param isActivePowerSaveModeOn A flag describing the current status.
     */
    @SuppressWarnings(value = {"deprecation"})
    private void sendActivePowerSaveIntent(Extension extension, boolean isActivePowerSaveModeOn) {
        // The change reaches only the extension currently on top. Otherwise it is dropped.
        if (mControlExtensionStack.isExtensionOnTop(extension)) {
            // getTop() is used because it returns the running instance that owns the extension's
            // intent sender.
            RunningControlExtension ctrlExt = mControlExtensionStack.getTop();
            ExtensionIntentSender extIntentSender = ctrlExt.getIntentSender();
            extIntentSender.sendPowerSaveModeChangedIntent(isActivePowerSaveModeOn);
        }
    }

}
