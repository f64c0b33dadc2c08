/*
 * Turns widget indications from the watch into widget start or stop calls. The message's extension
 * CID is resolved to an extension through ExtensionManager, and that extension's package name plus
 * the message tag is resolved to a widget through WidgetProvider. The widget is then handed to
 * WidgetStartStopManager. When either lookup fails the message is dropped, with a log line only
 * when debug logging is on.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationWidget;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Handles indication messages from accessory, such as widget selection events.
 */
public class WidgetIndicationListener implements CommunicationManager.CostanzaMessageListener {

    private final WidgetProvider mWidgetProvider;
    private final ExtensionManager mExtensionManager;
    private final WidgetStartStopManager mStartStopManager;

    public WidgetIndicationListener(
            WidgetProvider provider,
            ExtensionManager extManager,
            WidgetStartStopManager startStopManager) {
        mWidgetProvider = provider;
        mExtensionManager = extManager;
        mStartStopManager = startStopManager;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_WIDGET_IND;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        IndicationWidget widgetIndication = (IndicationWidget) msg;
        Extension ext = mExtensionManager.getExtensionByCid(widgetIndication.getExtensionCid());
        if (ext == null) {
            if (Dbg.d()) {
                // The CID is logged as eight hex digits, so a CID of 42 appears as 0x0000002a.
                Dbg.d("Failed to find matching extension, 0x%08x.",
                        widgetIndication.getExtensionCid());
            }
            return;
        }
        // A widget is identified by its extension's package name together with the tag from the
        // message, so the same tag under two extensions names two different widgets.
        Widget w = mWidgetProvider.getWidget(ext.getPackageName(), widgetIndication.getTag());
        if (w == null) {
            if (Dbg.d()) {
                Dbg.d("Failed to find matching widget to start, extCid=0x%08x, tag=%d.",
                        widgetIndication.getExtensionCid(), widgetIndication.getTag());
            }
            return;
        }
        // Action 0 starts the widget, any other action stops it
        if (widgetIndication.getAction() == IndicationWidget.ACTION_START) {
            mStartStopManager.startWidget(w);
        } else {
            mStartStopManager.stopWidget(w);
        }
    }

}
