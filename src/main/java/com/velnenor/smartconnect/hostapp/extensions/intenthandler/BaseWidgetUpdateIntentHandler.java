package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Context;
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
import com.velnenor.smartconnect.hostapp.extensions.control.WidgetLayoutIntentData;
import com.velnenor.smartconnect.hostapp.layout.ExtensionLayoutInflater;

/**
 * Base class for handling intents for widget update.
 */
public abstract class BaseWidgetUpdateIntentHandler extends BaseWidgetIntentHandler {

    /** The rendering manager to be used to render widget on the smart watch. */
    private final RenderingManager mRenderingManager;

    /** The resource provider cache. */
    private final ResourceProviderCache mResProviderCache;

    /** The context this object executes in */
    private final Context mContext;

    /**
     * Constructor.
     * 
     * @param renderingManager
     *            The manager of rendering on the smart watch.
     * @param widgetProvider
     *            The provider of widgets.
     * @param extensionManager
     *            The manager of extensions.
     * @param resProviderCache
     *            The resource provider cache.
     * @param context
     *            The context this object executes in, non-null.
     */
    public BaseWidgetUpdateIntentHandler(final RenderingManager renderingManager,
            final WidgetProvider widgetProvider, final ExtensionManager extensionManager,
            final ResourceProviderCache resProviderCache, final Context context) {
        super(widgetProvider, extensionManager);
        mRenderingManager = renderingManager;
        mResProviderCache = resProviderCache;
        mContext = context;
    }

    @Override
    protected void handleWidgetIntent(final Extension ext, final Widget w,
            final ExtensionIntentInfo intentInfo) {
        final WidgetLayoutIntentData layoutData = new WidgetLayoutIntentData(ext.getPackageName(),
                intentInfo.mBundle);
        final ExtensionLayoutInflater inflater =
                new ExtensionLayoutInflater(ext.getBasePackageName(), mContext, w.getWidth(), w
                        .getHeight());

        final WidgetControl[] controls = w.getControls();
        if (controls != null) {
            for (final WidgetControl ctrl : controls) {
                final View view = ctrl.getView();
                final View updatedView = inflater
                        .updateLayoutData(view, layoutData.getExtraBundle());
                if (updatedView == null) {
                    if (Dbg.e()) {
                        Dbg.e("Skipped the update, the referenced view was not found.");
                    }
                    continue;
                }
                if (updatedView.isDirty()) {
                    inflater.layout(updatedView.getRootView());
                    ctrl.refreshView(updatedView);
                }
            }

            final CostanzaResourceProvider resProvider = w.getResourceProvider(mResProviderCache);
            w.renderOnAccessory(mRenderingManager, resProvider);
        } else {
            Dbg.e("Skipped the update, missing layout.");
        }
    }

}
