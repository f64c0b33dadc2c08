/*
 * Sends widget start and stop requests to the extensions that own the widgets. startWidget and
 * stopWidget handle single widgets and are called by WidgetIndicationListener on watch
 * indications. As a connection listener, the class also reacts to a disconnect by stopping every
 * non-native widget on each selected watch face. Each request resolves the widget's extension by
 * package name and sends it an intent through an ExtensionIntentSender; a stop also clears the
 * widget's controls.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import android.content.Context;
import android.os.Handler;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionServiceTunnelManager;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionIntentSender;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles widget start/stop.
 */
public class WidgetStartStopManager implements CommunicationManager.CommunicationListener {

    private final WatchFaceStorage mWatchFaceStorage;
    private final ExtensionManager mExtensionManager;
    private final AhaIntentSender mAhaIntentSender;
    private final ResourceProviderCache mResProviderCache;
    private final Context mContext;
    private final RenderingManager mRenderingManager;
    private final Handler mUiHandler;

    public WidgetStartStopManager(
            WatchFaceStorage watchFaceStorage,
            ExtensionManager extensionManager,
            AhaIntentSender ahaIntentSender,
            Handler uiHandler,
            ExtensionServiceTunnelManager tunnelManager,
            ResourceProviderCache resProviderCache,
            Context context,
            RenderingManager renderingManager) {
        mWatchFaceStorage = watchFaceStorage;
        mExtensionManager = extensionManager;
        mAhaIntentSender = ahaIntentSender;
        mResProviderCache = resProviderCache;
        mContext = context;
        mRenderingManager = renderingManager;
        mUiHandler = uiHandler;
    }

    /**
     * Only the disconnect callback does work. Connect, firmware-mismatch and ready events leave
     * widgets untouched, so this class does not restart widgets when the link returns.
     */
    @Override
    public void onConnect() {
    }

    @Override
    public void onOldFirmwareAccessoryConnected() {
    }

    @Override
    public void onNewFirmwareAccessoryConnected() {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onDisconnect() {
        stopSelectedWidgets();
    }

    // stops all widgets on all selected watch faces
    private void stopSelectedWidgets() {
        // A null entry in this array is tolerated, because startStopWidgets ignores a null face.
        WatchFace[] selectedWatchFaces = mWatchFaceStorage.getSelectedWatchFaces();
        for (WatchFace wf : selectedWatchFaces) {
            stopWidgets(wf);
        }
    }

    private void stopWidgets(WatchFace wf) {
        startStopWidgets(wf, false);
    }
    
    /**
     * synchronized serialises whole-face passes on this manager, so two passes do not interleave.
     * The public startWidget and stopWidget go straight to startStopWidget and do not take this
     * lock.
     */
    private synchronized void startStopWidgets(WatchFace wf, boolean start) {
        if (wf != null) {
            // Create a copy in order make sure the widget list does not change
            // while iterating over it
            List<WatchFace.WidgetPosition> widgetPositions = new ArrayList<WatchFace.WidgetPosition>(wf
                    .getWidgetsPositions());
            for (WatchFace.WidgetPosition wp : widgetPositions) {
                Widget w = wp.getWidget();
                // A position with no widget assigned is skipped.
                if (w == null) {
                    continue;
                }

                /*
                 * Don't start or stop native widgets as they're not running
                 * externally
                 */
                if (w.isNative()) {
                    continue;
                }

                startStopWidget(w, start);
            }
        }
    }
    

    /** Starts a widget */
    public void startWidget(Widget w) {
        startStopWidget(w, true);
    }

    /** Stops a widget */
    public void stopWidget(Widget w) {
        startStopWidget(w, false);
    }

    private void startStopWidget(Widget w, boolean start) {
        Extension ext = mExtensionManager.getExtension(w.getPackageName());
        // If no extension matches the package name, the request is dropped with only a debug log,
        // and on a stop the widget's controls are not cleared either.
        if (ext == null) {
            if (Dbg.d()) {
                Dbg.d("Failed to find matching extension, %s.", w.getPackageName());
            }
            return;
        }

        if (Dbg.d()) {
            Dbg.d("%s %s.", start ? "Starting" : "Stopping", w.getName());
        }

        // A new sender is built for each request, bound to the resolved extension. The widget's
        // tag and key identify the widget to that extension.
        ExtensionIntentSender intentSender = new ExtensionIntentSender(mAhaIntentSender, ext);
        if (start) {
            intentSender.sendWidgetStartRequest(w.getTag(), w.getKey());
        } else {
            intentSender.sendWidgetStopRequest(w.getTag(), w.getKey());
            // Controls are cleared only after the stop request has been sent, so a stopped widget
            // keeps no controls.
            w.setControls(null);
        }
    }

}
