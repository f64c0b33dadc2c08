package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Context;

import com.velnenor.smartconnect.hostapp.costanza.ResourceProviderCache;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;

/**
 * Handler for "com.sonyericsson.extras.aef.widget.SEND_IMAGE" intent.
 */
public class WidgetSendImageIntentHandler extends BaseWidgetUpdateIntentHandler {

    /**
     * Create a new send image intent handler.
     *
     * @param renderingManager Renderer to use to regenerate updated content of
     *            the view.
     * @param widgetProvider Widget provider that should be updated with new
     *            image if provided extra underlying view identifiers are found
     *            within the view.
     * @param extensionManager Manager to use to notify the smart watch of the
     *            new data.
     * @param resProviderCache ResProviderCache
     * @param context Context to send to the inflater service.
     */
    public WidgetSendImageIntentHandler(final RenderingManager renderingManager,
            WidgetProvider widgetProvider,
            ExtensionManager extensionManager,
            ResourceProviderCache resProviderCache,
            Context context) {
        // All dependencies go straight to the base class. This handler keeps no state of its own,
        // and all update work is inherited.
        super(renderingManager, widgetProvider, extensionManager, resProviderCache, context);
    }

    @Override
    public String getIntentActionToHandle() {
        // Returning this action is the only thing that separates this handler from the send text
        // handler. Everything else comes from BaseWidgetUpdateIntentHandler.
        return "com.sonyericsson.extras.aef.widget.SEND_IMAGE";
    }
}
