/*
 * Handles the indication that all of an extension's notifications were read. onMessage takes the
 * extension CID from the message and asks the ExtensionManager for the matching extension, passing
 * an inner listener. That listener's onDone marks each unread event of the extension as read, both
 * on the Event object and in the notification provider's event table. Events that are already read
 * are left untouched.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.notification.Event;
import com.velnenor.smartconnect.hostapp.notification.EventManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationNotificationAllRead;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

import java.util.List;

/**
 * Listens for IndicationNotificationAllRead messages and marks all events of the extension
 * as read.
 */
public class IndicationNotificationAllReadListener
        implements CommunicationManager.CostanzaMessageListener {

    private final ExtensionManager mExtensionManager;
    private final EventManager mEventManager;
    private final Context mContext;

    /**
     * Creates an instance of this class.
     * 
     * @param context the context.
     * @param extensionManager the extension manager.
     * @param eventManager the event manager.
     */
    public IndicationNotificationAllReadListener(final Context context,
            final ExtensionManager extensionManager,
            final EventManager eventManager) {
        mContext = context;
        mExtensionManager = extensionManager;
        mEventManager = eventManager;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_NOTIFICATION_ALL_READ_IND;
    }

    @Override
    public void onMessage(final CostanzaMessage msg) {
        IndicationNotificationAllRead allReadMessage = (IndicationNotificationAllRead) msg;
        // The CID names the extension, not a single event, so every event of that extension is in
        // scope.
        int extensionCid = allReadMessage.getExtensionCid();

        // The result does not come back here: the lookup hands the CID and the found extension, or
        // null, to MyExtensionListener.onDone.
        mExtensionManager.getExtensionByCid(extensionCid, new MyExtensionListener());
    }

    private class MyExtensionListener implements ExtensionListener {

        @Override
        public void onDone(final int extensionCid, final Extension extension) {

            // If no extension matches the CID, only a warning is logged and no event or provider
            // row changes.
            if (extension == null) {
                if (Dbg.w()) {
                    Dbg.w("Could not find extension by CID: 0x%08x. "
                            + "Ignoring IndicationNotificationAllReadListener", extensionCid);
                }
            }
            else {
                // Events are matched by the extension's local id, not by the CID that arrived in
                // the message.
                List<Event> events = mEventManager.getEventsFromExtensionId(extension.getId());

                ContentResolver contentResolver = mContext.getContentResolver();
                for (Event event : events) {
                    // Events already read are skipped, so the provider is only written for events
                    // whose status actually flips.
                    if (event.isRead()) {
                        if (Dbg.v()) {
                            Dbg.v("Event read status already set. "
                                    + "Ignoring IndicationNotificationAllReadListener");
                        }
                    } else {
                        if (Dbg.v()) {
                            Dbg.v("Setting read status for event with cid: 0x%08x to true",
                                    event.getCid());
                        }
                        // The in-memory flag is set first, then the provider row is updated to
                        // match.
                        event.setRead(true);
                        ContentValues values = new ContentValues();
                        values.put("readStatus", true);
                        // The row is chosen by its _id, using the event's SmartConnect event id as
                        // the only selection argument.
                        contentResolver.update(
                                Notification.Event.URI,
                                values,
                                "_id=?",
                                new String[] { Long.toString(event.getSmartConnectEventId()) });
                    }
                }
            }
        }
    }

}
