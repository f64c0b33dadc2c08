/*
 * Registers two notification extensions with one source each and four unread events, then plays
 * the accessory's side: read, all-read and action indications are addressed by the cids the app
 * stored for the events in its sync database. Results are checked in the notification provider's
 * event rows or in the broadcasts the app sent. setUp waits until every event has a sync row with
 * readStatus 0, so each test starts with all four events known to the app and unread. Each test
 * also sends one indication with the cid 12345 first, alongside valid ones, and the checks on the
 * other events follow it.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.protocol.IndicationNotification;
import com.velnenor.smartconnect.hostapp.protocol.IndicationNotificationAllRead;
import com.velnenor.smartconnect.hostapp.protocol.IndicationNotificationRead;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class NotificationIndicationTest {

    /**
     * The notification provider's event table, where the extensions' events and their read status
     * live, unlike SyncData.Event.
     */
    private static final Uri EVENTS = Notification.Event.URI;

    /**
     * Action of the broadcast the app sends to an extension when a notification action is chosen.
     */
    private static final String VIEW_EVENT_DETAIL =
            "com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL";

    private ExtensionApps mApps;

    private Accessory mAcc;

    /**
     * Source ids from the provider insert; the event fields below hold event ids, and their cids
     * are looked up through cid() when needed.
     */
    private long mInbox;

    private long mChats;

    private long mMail1;

    private long mMail2;

    private long mMail3;

    private long mChat1;

    /** Two notification extensions with unread events synced to the accessory. */
    @Before
    public void setUp() {
        mApps = new ExtensionApps();
        mAcc = mApps.accessory;
        mApps.extension("com.example.mail", "Mail", "alarm_icon", 1, 0);
        mApps.extension("com.example.chat", "Chat", "calculator_icon", 1, 0);
        // Each layer is settled before the next is inserted: sources name their extension by
        // package, events their source by id.
        mApps.settle();
        mInbox = mApps.source("com.example.mail", "Inbox", 0xff0000ff);
        mChats = mApps.source("com.example.chat", "Chats", 0xff00ff00);
        mApps.settle();
        // ExtensionApps stores every value as a string, so readStatus 0 goes in as "0".
        mMail1 = mApps.event(mInbox, "title", "One", "readStatus", 0);
        mMail2 = mApps.event(mInbox, "title", "Two", "readStatus", 0);
        mMail3 = mApps.event(mInbox, "title", "Three", "readStatus", 0);
        mChat1 = mApps.event(mChats, "title", "Hi", "readStatus", 0);
        mApps.settle();
        // Every event must have its sync row, and so its cid, before the tests address it.
        for (long event : new long[] {mMail1, mMail2, mMail3, mChat1}) {
            mApps.awaitColumn(SyncData.Event.URI, "event_id", event, "readStatus", "0");
        }
    }

    /**
     * The accessory's read indication marks its event read in the notification provider,
     * its all-read indication every unread event of that extension only. A read indication for an
     * unknown notification is ignored. The sync database's read status address updates an event.
     */
    @Test
    public void readIndicationsFromTheAccessoryMarkEventsRead() throws Exception {
        // Sent first, so the later checks on Mail's other events would show any effect it had.
        mAcc.send(read(12345));
        mAcc.send(read(cid(mMail1)));
        // awaitColumn compares strings, so the read status is expected as "1".
        mApps.awaitColumn(EVENTS, "_id", mMail1, "readStatus", "1");
        mApps.awaitColumn(EVENTS, "_id", mMail2, "readStatus", "0");

        // All-read names the extension, by the cid of its ResourceExtension, not a source or
        // event.
        int mailCid = mApps.extensionNamed("Mail").getCid();
        mAcc.send(mAcc.message(IndicationNotificationAllRead.class, "mExtensionCid", mailCid));
        mApps.awaitColumn(EVENTS, "_id", mMail2, "readStatus", "1");
        mApps.awaitColumn(EVENTS, "_id", mMail3, "readStatus", "1");
        // Chat's event stays unread, so all-read reaches only the named extension's events.
        mApps.awaitColumn(EVENTS, "_id", mChat1, "readStatus", "0");

        // Written through READ_STATUS_URI with a selection on event_id; update returns the number
        // of rows changed, expected 1 for Chat's event.
        ContentValues read = new ContentValues();
        read.put("readStatus", 1);
        assertEquals(1, mApps.app.getContentResolver().update(SyncData.Event.READ_STATUS_URI, read,
                "event_id=?", new String[] {Long.toString(mChat1)}));
    }

    /**
     * An action chosen on a notification on the accessory reaches the extension of its
     * source as VIEW_EVENT_DETAIL with the event, source and action. One for an unknown
     * notification is ignored.
     */
    @Test
    public void notificationActionsReachTheSourcesExtension() throws Exception {
        mAcc.send(action(12345, 0));
        mAcc.send(action(cid(mMail2), 0));
        // The action index is zero-based: index 2 on Chat's event arrives as "action_3", index 0
        // on Mail's as "action_1".
        mAcc.send(action(cid(mChat1), 2));

        // Polls the broadcasts until two VIEW_EVENT_DETAIL intents are seen; exactly two at that
        // point means the unknown cid added none.
        List<Intent> intents = Accessory.waitFor(() -> {
            List<Intent> found = new ArrayList<Intent>();
            // Copied at once: the app broadcasts from its own threads
            for (Intent intent : new ArrayList<Intent>(shadowOf(mApps.app).getBroadcastIntents())) {
                if (VIEW_EVENT_DETAIL.equals(intent.getAction())) {
                    found.add(intent);
                }
            }
            return found.size() >= 2 ? found : null;
        }, "two VIEW_EVENT_DETAIL intents");
        assertEquals(2, intents.size());
        // The broadcasts are expected in the order the indications were sent.
        assertDetail(intents.get(0), "com.example.mail", mMail2, mInbox, "action_1");
        assertDetail(intents.get(1), "com.example.chat", mChat1, mChats, "action_3");
    }

    /**
     * The extension key is checked against packageName + ".key", as ExtensionApps.extension
     * registered it; -1 defaults make a missing extra fail.
     */
    private static void assertDetail(Intent intent, String packageName, long event, long source,
            String action) {
        assertEquals(packageName, intent.getPackage());
        assertEquals(packageName + ".key", intent.getStringExtra("extension_key"));
        assertEquals(event, intent.getIntExtra("event_id", -1));
        assertEquals(source, intent.getIntExtra("source_id", -1));
        assertEquals(action, intent.getStringExtra("action"));
    }

    /**
     * Waits for the event's sync row and reads its cid as an int.
     */
    private int cid(long event) {
        return mApps.column(SyncData.Event.URI, "event_id", event, "cid");
    }

    private IndicationNotificationRead read(int cid) {
        IndicationNotificationRead read = mAcc.message(IndicationNotificationRead.class);
        read.setNotificationCid(cid);
        read.setRead(true);
        return read;
    }

    /**
     * The value carries the notification's cid, the action its zero-based index.
     */
    private IndicationNotification action(int cid, int action) {
        IndicationNotification indication = mAcc.message(IndicationNotification.class);
        indication.setValue(cid);
        indication.setAction(action);
        return indication;
    }
}
