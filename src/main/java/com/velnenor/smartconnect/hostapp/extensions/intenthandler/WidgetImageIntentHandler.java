package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.ResourceProviderCache;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.WidgetControl;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.layout.ExtensionLayoutInflater;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Handles updating the image of a widget.
 *
 */
public class WidgetImageIntentHandler extends BaseWidgetIntentHandler {

    private final RenderingManager mRenderingManager;
    private final ResourceProviderCache mResProviderCache;

    private final Context mContext;

    /**
     * Creates a new WidgetImageIntentHandler.
     * @param renderingManager Used to render a new layout on an accessory.
     * @param widgetProvider To locate the current widget elements
     * @param extensionManager Used to retrieve the extension that is sending the intent.
     * @param resProviderCache Used to get the resource provider of the widget.
     * @param context Used to inflate the views
     *
     */
    public WidgetImageIntentHandler(RenderingManager renderingManager,
            WidgetProvider widgetProvider, ExtensionManager extensionManager,
            ResourceProviderCache resProviderCache, Context context) {
        super(widgetProvider, extensionManager);

        mRenderingManager = renderingManager;
        mResProviderCache = resProviderCache;
        mContext = context;
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.widget.IMAGE_UPDATE";
    }

    @Override
    protected void extractRelevantWidgetInfo(Intent i, ExtensionIntentInfo info) {
        info.mData = i.getByteArrayExtra("widget_image_data");
        info.mDataUri = i.getStringExtra("widget_image_uri");
    }

    @Override
    protected void handleWidgetIntent(Extension ext, Widget w,
            ExtensionIntentInfo intentInfo) {

        // Inflate the views
        ExtensionLayoutInflater inflater =
                new ExtensionLayoutInflater(mContext.getPackageName(), mContext, w.getWidth(),
                        w.getHeight());

        // The content resource provider for rendering at this stage is needed by the control
        CostanzaResourceProvider resProvider = w.getResourceProvider(mResProviderCache);

        // The host's own widget_image template is used, so this factory's inflater is built for
        // the host package. With -1 for both optional layouts, all five states use that template.
        WidgetControlFactory factory = new WidgetControlFactory(mContext, resProvider, inflater, ext, w);


        // Load the widget layouts (no lowpower or offline support)
        WidgetControl[] controls = factory.createControlsFromLayouts(R.layout.widget_image, -1, -1, null);

        if (controls == null) {
            Dbg.e("Skipped the update, missing layout.");
        } else {
            // The controls must be in place before rendering, because the loop below and
            // renderOnAccessory work on them.
            w.setControls(controls);

            // This second inflater is built for the extension's base package, unlike the one that
            // inflated the host template. It fills in the extension's image.
            ExtensionLayoutInflater extInflater =
                    new ExtensionLayoutInflater(ext.getBasePackageName(), mContext, w.getWidth(),
                            w.getHeight());

            // Update the layouts
            Bundle b = new Bundle();
            // The update targets the image view inside the host template by its id.
            b.putInt("layout_reference", R.id.widget_image_id);
            // Byte data takes precedence when both are given. The uri is stored only when no bytes
            // came, and it may itself be null.
            if (intentInfo.mData != null) {
                b.putByteArray("widget_image_data", intentInfo.mData);
            } else {
                b.putString("widget_image_uri", intentInfo.mDataUri);
            }

            // The same bundle is applied to every state's control, so all states show the same
            // image.
            for (WidgetControl ctrl : controls) {
                View widgetView = ctrl.getView();
                View updatedView = extInflater.updateLayoutData(widgetView, b);

                // Prepare the layouts for rendering
                extInflater.layout(widgetView);
                // The original view is laid out before the control switches to the updated view.
                ctrl.refreshView(updatedView);
            }

            // Render the widget
            w.renderOnAccessory(mRenderingManager, resProvider);
        }
    }
}
