package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Intent;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;

/**
 * Base class for handling intents associated with a widget extension and a widget.
 */
public abstract class BaseWidgetIntentHandler extends BaseExtensionIntentHandler {

    /** The widget provider to be used to find widgets. */
    private final WidgetProvider mWidgetProvider;

    /** The extension manager to be used to find extensions. */
    protected final ExtensionManager mExtManager;

    /**
     * Constructor.
     * 
     * @param widgetProvider
     *            The provider of widgets.
     * @param extensionManager
     *            The manager of extensions.
     */
    public BaseWidgetIntentHandler(final WidgetProvider widgetProvider,
            final ExtensionManager extensionManager) {
        mWidgetProvider = widgetProvider;
        mExtManager = extensionManager;
    }

    @Override
    protected void extractRelevantIntentInfo(final Intent sourceIntent,
            final ExtensionIntentInfo target) {
        target.mInstanceId = sourceIntent.getIntExtra(
                "instance_id", 0);
        extractRelevantWidgetInfo(sourceIntent, target);
    }

    /**
     * Sub class hook for extracting relevant widget intent info.
     * 
     * @param sourceIntent
     *            The source intent to extract information from, non-null.
     * @param target
     *            The info object containing all the relevant information after extraction, non-null.
     */
    protected void extractRelevantWidgetInfo(final Intent sourceIntent,
            final ExtensionIntentInfo target) {
    }

    @Override
    public void handleIntent(final ExtensionIntentInfo intentInfo) {

        final Extension ext = mExtManager.getExtension(intentInfo.mPackageName);
        if (ext == null) {
            if (Dbg.d()) {
                Dbg.d("Ignored widget intent, failed to find matching widget extension, %s.",
                        intentInfo.mPackageName);
            }
        } else {
            final Widget w = mWidgetProvider.getWidget(ext.getPackageName(), intentInfo.mInstanceId);
            if (w == null) {
                if (Dbg.d()) {
                    Dbg.d("Failed to find matching widget with extCid=0x%08x and tag=%d.", ext
                            .getCid(), intentInfo.mInstanceId);
                }
            } else {
                handleWidgetIntent(ext, w, intentInfo);
            }

        }
    }

    /**
     * Handles a widget intent. The extension and the widget has been located and are provided to
     * the method.
     * 
     * @param ext
     *            The widget extension for which the intent was received.
     * @param w
     *            The widget for which the intent was received.
     * @param intentInfo
     *            Contains all the intent's parameters, non-null.
     */
    protected abstract void handleWidgetIntent(Extension ext, Widget w,
            ExtensionIntentInfo intentInfo);

}
