package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Context;

import com.velnenor.smartconnect.hostapp.costanza.ResourceProviderCache;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.WidgetControl;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.extensions.control.WidgetLayoutIntentData;
import com.velnenor.smartconnect.hostapp.layout.ExtensionLayoutInflater;

/**
 * Handles updating the layouts of a widget.
 *
 */
public class WidgetProcessLayoutIntentHandler extends BaseWidgetIntentHandler {

    private final RenderingManager mRenderingManager;
    private final ResourceProviderCache mResProviderCache;

    private final Context mContext;

    /**
     * Creates a new WidgetProcessLayoutIntentHandler.
     * @param renderingManager Used to render a new layout on an accessory.
     * @param widgetProvider To locate the current widget elements
     * @param extensionManager Used to retrieve the extension that is sending the intent.
     * @param resProviderCache Used to get the resource provider of the widget.
     * @param context Used to inflate the views
     *
     */
    public WidgetProcessLayoutIntentHandler(RenderingManager renderingManager,
            WidgetProvider widgetProvider, ExtensionManager extensionManager,
            ResourceProviderCache resProviderCache, Context context) {
        super(widgetProvider, extensionManager);

        mRenderingManager = renderingManager;
        mResProviderCache = resProviderCache;
        mContext = context;
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.widget.PROCESS_LAYOUT";
    }

    @Override
    protected void handleWidgetIntent(Extension ext, Widget w,
            ExtensionIntentInfo intentInfo) {
        // The layout data is keyed by the package name, while the inflater below uses the base
        // package.
        WidgetLayoutIntentData layoutIntentData
                = new WidgetLayoutIntentData(ext.getPackageName(), intentInfo.mBundle);

        // Inflate the views
        ExtensionLayoutInflater inflater =
                new ExtensionLayoutInflater(ext.getBasePackageName(), mContext, w.getWidth(),
                        w.getHeight());


        // Parse the input resource
        int defaultLayout = layoutIntentData.getXmlLayoutId();
        // The low power and offline layout ids are read from keys 2 and 4. The factory treats -1
        // as not defined and falls back to the default layout.
        int lowPowerLayout = layoutIntentData.getXmlLayoutId(2);
        int offlineLayout = layoutIntentData.getXmlLayoutId(4);

        // The content resource provider for rendering at this stage is needed by the control
        CostanzaResourceProvider resProvider = w.getResourceProvider(mResProviderCache);

        // Unlike the image handler, this inflates the extension's own layouts, with its extra
        // layout data for every state.
        WidgetControlFactory factory = new WidgetControlFactory(mContext, resProvider, inflater, ext, w);


        // Load the widget layouts
        WidgetControl[] controls = factory.createControlsFromLayouts(
            defaultLayout,
            lowPowerLayout,
            offlineLayout,
            layoutIntentData.getExtraLayoutData());

        // This replaces all of the widget's controls and renders at once, with the same resource
        // provider the controls were built with.
        w.setControls(controls);
        w.renderOnAccessory(mRenderingManager, resProvider);
    }
}
