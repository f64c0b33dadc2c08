package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionByPkgProvider;

/**
 * Used to provide some convience functionality to all extension control-request intent handlers.
 */
public abstract class AbstractControlRequestHandler extends AbstractExtensionIntentHandler {

    private final CostanzaMessageSender mMsgSender;

    private final ControlMessageFactory mMsgFactory;

    private final ExtensionByPkgProvider mExtensionProvider;

    protected AbstractControlRequestHandler(final CostanzaMessageSender msgSender,
            final ControlMessageFactory ctrlMsgFactory,
            final ExtensionByPkgProvider extensionProvider) {
        mMsgSender = msgSender;
        mMsgFactory = ctrlMsgFactory;
        mExtensionProvider = extensionProvider;
    }

    /**
     * Get a message factor to do the work of creating control messages.
     * @return control message factory
     */
    protected ControlMessageFactory getMsgFactory() {
        return mMsgFactory;
    }

    /**
     * Get a message sender to send the created control messages.
     * @return message sender
     */
    protected CostanzaMessageSender getMsgSender() {
        return mMsgSender;
    }

    @Override
    public void handleIntent(final ExtensionIntentInfo intentInfo) {
        // The package name is read from the "aea_package_name" extra in configureIntentInfo. If no
        // control extension is registered for it, the intent is dropped and only a debug line is
        // logged.
        Extension extension = mExtensionProvider.getCtrlExtension(intentInfo.mPackageName);

        if (extension != null) {
            handleControlIntent(extension, intentInfo);
        } else {
            if (Dbg.d()) {
                Dbg.d("Didn't find matching extension, %s, while handling control intent %s.",
                        intentInfo.mPackageName, intentInfo.mIntentAction);
            }
        }
    }

    /**
     * Called only with a non-null extension that matches intentInfo.mPackageName.
     */
    protected abstract void handleControlIntent(Extension extension,
            ExtensionIntentInfo intentInfo);
}
