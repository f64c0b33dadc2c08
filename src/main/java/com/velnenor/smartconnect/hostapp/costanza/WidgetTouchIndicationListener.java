/*
 * Forwards touch events on watch widgets to the extension that owns each widget. As in the widget
 * indication listener, each indication is resolved to an extension by CID and to a widget by
 * package name and tag. The press kind is then remembered, and release or long-press events are
 * passed to the widget's onTouch together with an ExtensionIntentSender for that extension.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionIntentSender;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationWidgetTouch;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Listens to indications from the watch when the user starts or stops touches the watch.
 */
public class WidgetTouchIndicationListener implements CommunicationManager.CostanzaMessageListener {

    private final WidgetProvider mWidgetProvider;
    private final AhaIntentSender mAhaIntentSender;
    private final ExtensionManager mExtensionManager;
    /**
     * Holds the last press or long press seen. It is one field shared by all widgets, and it holds
     * Java's default of 0 until a press arrives.
     */
    private int mLastPressAction;

    public WidgetTouchIndicationListener(
            WidgetProvider provider,
            AhaIntentSender ahaIntentSender,
            ExtensionManager extManager) {
        mWidgetProvider = provider;
        mAhaIntentSender = ahaIntentSender;
        mExtensionManager = extManager;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_WIDGET_TOUCH_IND;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        IndicationWidgetTouch widgetIndication = (IndicationWidgetTouch) msg;
        Extension ext = mExtensionManager.getExtensionByCid(widgetIndication.getExtensionCid());
        if (ext == null) {
            if (Dbg.d()) {
                Dbg.d("Failed to find matching extension, 0x%08x.",
                        widgetIndication.getExtensionCid());
            }
            return;
        }
        final Widget w = mWidgetProvider.getWidget(ext.getPackageName(), widgetIndication.getTag());
        if (w == null) {
            if (Dbg.d()) {
                Dbg.d("Failed to find matching widget to start, 0x%08x.",
                        widgetIndication.getExtensionCid());
            }
            return;
        }

        int action = widgetIndication.getAction();
        // Actions 0 and 1 are remembered as the last press action
        if (action == IndicationWidgetTouch.ACTION_PRESS
                || action == IndicationWidgetTouch.ACTION_LONG_PRESS) {
            mLastPressAction = widgetIndication.getAction();
        }
        // Actions 1 and 2 are forwarded to the widget
        if (action == IndicationWidgetTouch.ACTION_RELEASE
                || action == IndicationWidgetTouch.ACTION_LONG_PRESS) {
            ExtensionIntentSender intentSender = new ExtensionIntentSender(mAhaIntentSender, ext);
            // For example, a press followed by a release stores the press action and forwards 0 on
            // the release. A long press stores the long-press action and forwards 1 at once, and
            // the release after it forwards 1 again, because the stored value is still the long
            // press. The coordinates and key are passed straight from the indication.
            w.onTouch(intentSender, mLastPressAction != IndicationWidgetTouch.ACTION_PRESS ? 1 : 0,
                    widgetIndication.getX(), widgetIndication.getY(), widgetIndication.getKey());
        }

    }

}
