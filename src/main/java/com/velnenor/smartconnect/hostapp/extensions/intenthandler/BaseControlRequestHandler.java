package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionByPkgProvider;

/**
 * Base class for control intent handlers sending request messages down to the accessory.
 */
public abstract class BaseControlRequestHandler extends BaseExtensionIntentHandler {

    private final CostanzaMessageSender mMsgSender;
    private final ControlMessageFactory mMsgFactory;

    /** Provider of extensions by package name. */
    private final ExtensionByPkgProvider mExtensionProvider;

    /**
     * Constructor.
     * 
     * @param msgSender
     *            The message sender to send any outgoing messages.
     * @param ctrlMsgFactory
     *            Factory that produces outgoing messages related to control extensions.
     * @param extensionProvider
     *            The provider of extensions by package name
     */
    protected BaseControlRequestHandler(final CostanzaMessageSender msgSender,
            final ControlMessageFactory ctrlMsgFactory,
            final ExtensionByPkgProvider extensionProvider) {
        mMsgSender = msgSender;
        mMsgFactory = ctrlMsgFactory;
        mExtensionProvider = extensionProvider;
    }

    /**
     * Gets the message sender for sending outgoing messages.
     * 
     * @return CostanzaMessageSender The message sender.
     */
    protected CostanzaMessageSender getMsgSender() {
        return mMsgSender;
    }

    /**
     * @return the ControlMessageFactory
     */
    protected ControlMessageFactory getMsgFactory() {
        return mMsgFactory;
    }

    @Override
    public void handleIntent(final ExtensionIntentInfo intentInfo) {
        
        final Extension extension = mExtensionProvider.getCtrlExtension(intentInfo.mPackageName);
        if (extension != null) {
            handleControlIntent(extension, intentInfo);
        } else if (Dbg.d()) {
            Dbg.d("Didn't find matching extension, %s, while handling control intent %s.",
                    intentInfo.mPackageName, intentInfo.mIntentAction);
        }
    }

    /**
     * Subclass hook for handling control intent.
     * 
     * @param ext
     *            The control extension that requested the intent, non-null.
     * @param intentInfo
     *            Contains all the intent's parameters, non-null.
     */
    protected abstract void handleControlIntent(Extension ext, ExtensionIntentInfo intentInfo);

}
