/*
 * Turns a notification indication into a VIEW_EVENT_DETAIL intent for the extension that owns the
 * event. onMessage reads the event CID from the message and looks the event up in the
 * EventManager. It then finds the extension through the event's source id. It builds an intent
 * carrying the extension key, event id, source id and the chosen action, and sends it through the
 * extension using the AhaIntentSender. If either lookup fails, it logs and returns without sending
 * anything.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import android.content.Intent;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.notification.Event;
import com.velnenor.smartconnect.hostapp.notification.EventManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationNotification;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Listens for incoming notifications and handles them appropriately.
 */
public class IndicationNotificationListener
        implements CommunicationManager.CostanzaMessageListener
{
    private final AhaIntentSender mAhaIntentSender;
    private final ExtensionManager mExtensionManager;
    private final EventManager mEventManager;

    /**
     * Creates an instance of this class.
     * 
     * @param ahaIntentSender the {@link AhaIntentSender} that will be used to send intents to
     *                        extensions.
     * @param extensionManager the {@link ExtensionManager} instance.
     * @param eventManager the event manager.
     */
    public IndicationNotificationListener(final AhaIntentSender ahaIntentSender,
                                          final ExtensionManager extensionManager,
                                          final EventManager eventManager)
    {
        super();
        mAhaIntentSender = ahaIntentSender;
        mExtensionManager = extensionManager;
        mEventManager = eventManager;
    }

    @Override
    public int getMessageTypeToListenFor()
    {
        return Types.TYPE_NOTIFICATION_IND;
    }

    @Override
    public void onMessage(final CostanzaMessage msg)
    {
        IndicationNotification indicationNotification = (IndicationNotification) msg;

        // The message value is taken as the event CID.
        int eventId = indicationNotification.getValue();
        Event event = mEventManager.getEventFromCid(eventId);

        if (event == null)
        {
            if (Dbg.d())
            {
                Dbg.d("Didn't find event by CID: %s. Ignoring indicationNotification.", eventId);
            }
            // With no event there is no source id, so the extension cannot be found and handling
            // stops here.
            return;
        }

        // The source id is narrowed to int, both for the extension lookup and for the source_id
        // extra.
        int sourceId = (int) event.getSourceId();
        Extension extension = mExtensionManager.getExtensionFromSource(sourceId);
        if (extension == null)
        {
            if (Dbg.d())
            {
                Dbg.d("Didn't find extension by SourceId: %s. Ignoring indicationNotification.",
                        sourceId);
            }
        }
        else
        {
            if (Dbg.v())
            {
                Dbg.v("Got indicationNotification with action=%d for extension=%s.",
                        indicationNotification.getAction(), extension.getPackageName());
            }
            Intent i = new Intent(
                    "com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL");

            i.putExtra("extension_key", extension.getExtensionKey());

            // The event id extra is sent as an int, so the long SmartConnect event id is narrowed.
            i.putExtra("event_id",
                    (int) event.getSmartConnectEventId());
            i.putExtra("source_id", sourceId);
            // The action index from the message is zero-based and the extra is one-based, so an
            // action value of 0 becomes "action_1" and 2 becomes "action_3".
            i.putExtra("action",
                    "action_" + (indicationNotification.getAction() + 1));

            // Delivery is left to the extension, which is handed the sender to use.
            extension.sendIntent(mAhaIntentSender, i);
        }
    }

}
