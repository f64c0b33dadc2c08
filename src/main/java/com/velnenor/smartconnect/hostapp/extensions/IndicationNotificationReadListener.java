/*
 * Applies a read or unread status change that arrives as a notification indication. onMessage
 * finds the event by its notification CID. If the requested status differs from the current one,
 * it updates the event through the EventManager and writes readStatus to the provider row with
 * that event's id. Missing events and unchanged statuses are only logged.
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
import com.velnenor.smartconnect.hostapp.protocol.IndicationNotificationRead;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Listens for IndicationNotificationRead messages and triggers the update of the read
 * status in the database.
 */
public class IndicationNotificationReadListener
        implements CommunicationManager.CostanzaMessageListener {

    private final EventManager mEventManager;
    private final Context mContext;

    /**
     * Creates an instance of this class.
     * 
     * @param context the context.
     * @param eventManager the event manager.
     */
    public IndicationNotificationReadListener(final Context context,
            final EventManager eventManager) {
        mContext = context;
        mEventManager = eventManager;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_NOTIFICATION_READ_IND;
    }

    @Override
    public void onMessage(final CostanzaMessage msg) {
        IndicationNotificationRead readMessage = (IndicationNotificationRead) msg;
        // The CID is kept for the warning log, and the lookup below reads the same getter again.
        int eventCid = readMessage.getNotificationCid();
        boolean isRead = readMessage.isRead();

        Event event = mEventManager.getEventFromCid(readMessage.getNotificationCid());

        if (event == null) {
            if (Dbg.w()) {
                Dbg.w("Could not find event by CID: 0x%08x. Ignoring IndicationNotificationRead",
                        eventCid);
            }
        }
        else if (isRead == event.isRead()) {
            if (Dbg.v()) {
                Dbg.v("Event read status not changed. Ignoring IndicationNotificationRead");
            }
        }
        else {
            long eventId = event.getSmartConnectEventId();
            if (Dbg.v()) {
                Dbg.v("Setting read status for event with cid: 0x%08x to %b",
                        event.getCid(), isRead);
            }
            // The EventManager is updated before the provider, so both end up holding the new
            // value.
            mEventManager.setEventRead(event, isRead);
            ContentValues values = new ContentValues();
            values.put("readStatus", isRead);
            String where = "_id=?";
            String[] selectionArgs = new String[] { Long.toString(eventId) };
            ContentResolver contentResolver = mContext
                    .getContentResolver();
            // Only the row whose _id equals the event's SmartConnect event id is updated, and
            // readStatus is set to the requested value, which may be false.
            contentResolver.update(Notification.Event.URI, values, where, selectionArgs);

        }
    }

}
