/*
 * Checks that notification events an extension inserts into the Notification provider reach the
 * simulated accessory as ResourceNotification messages and are mirrored in SyncData.Event. The
 * ExtensionApps helper registers the extension and its sources, writes events, settles the app's
 * work and looks up what the accessory received. The private helpers resolve a notification's
 * fields, which hold cids, to the resources with those cids. The test checks the first sync, then
 * clears the received log so the update and delete checks see only later messages.
 */
package com.velnenor.smartconnect.hostapp.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApps;
import com.velnenor.smartconnect.hostapp.protocol.RequestDeleteResources;
import com.velnenor.smartconnect.hostapp.protocol.RequestNotification;
import com.velnenor.smartconnect.hostapp.protocol.ResourceCompressedImage;
import com.velnenor.smartconnect.hostapp.protocol.ResourceNotification;
import com.velnenor.smartconnect.hostapp.protocol.ResourceNotificationDataMap;
import com.velnenor.smartconnect.hostapp.protocol.ResourcePositionShifter;
import com.velnenor.smartconnect.hostapp.protocol.ResourceString;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EventSyncTest {

    /**
     * Event table the app keeps in sync; its cid column links an event to its notification
     * resource and is null when none is stored.
     */
    private static final Uri EVENTS = SyncData.Event.URI;

    private static final int MESSAGE = ResourceNotification.NOTIFICATION_KEY_MESSAGE;

    /**
     * Events an extension inserts reach the accessory as notifications with their texts,
     * contact photo and image, the new unread one is shown (RequestNotification), the ACK stores
     * them; an update is sent again, a delete removes its resources. An event of a disabled
     * source is left out.
     */
    @Test
    public void eventsAreShownUpdatedAndDeletedOnTheAccessory() throws Exception {
        ExtensionApps apps = new ExtensionApps();
        apps.extension("com.example.mail", "Mail", "alarm_icon", 1, 0);
        apps.settle();
        long inbox = apps.source("com.example.mail", "Inbox", 0xff0000ff);
        long muted = apps.source("com.example.mail", "Muted", 0xff0000ff);
        // Disables the source through the extension's provider. The wait two lines down makes sure
        // the app copied enabled=0 into its own table before any event goes in.
        apps.update(Notification.Source.URI, muted, "enabled", 0);
        apps.settle();
        apps.awaitColumn(SyncData.NotificationSource.URI, "source_id", muted, "enabled", "0");

        long lunch = apps.event(inbox, "title", "Lunch?", "message", "Meet at noon",
                "display_name", "Ann", "readStatus", 0, "profile_image_uri", apps.icon + "checked",
                "imageUri", apps.icon + "analog1_preview");
        long invoice = apps.event(inbox, "title", "Invoice", "message", "Paid", "readStatus", 1);
        long hidden = apps.event(muted, "title", "Hidden", "message", "Not shown", "readStatus", 0);
        apps.settle();

        ResourceNotification shown = notification(apps, "Lunch?");
        assertEquals("Meet at noon", text(apps, shown, MESSAGE));
        assertEquals("Ann", text(apps, shown, ResourceNotification.NOTIFICATION_KEY_DISPLAY_NAME));
        apps.resource(ResourceCompressedImage.class,
                field(shown, ResourceNotification.NOTIFICATION_KEY_CONTACT_ICON));
        // The image field points at a position shifter, which in turn refers to the compressed
        // image.
        apps.resource(ResourceCompressedImage.class, apps.resource(ResourcePositionShifter.class,
                field(shown, ResourceNotification.NOTIFICATION_KEY_IMAGE)).getResource());
        assertFalse(shown.isRead());
        assertTrue(notification(apps, "Invoice").isRead());
        int lunchCid = shown.getCid();
        int invoiceCid = notification(apps, "Invoice").getCid();
        apps.awaitColumn(EVENTS, "event_id", lunch, "cid", Integer.toString(lunchCid));
        apps.awaitColumn(EVENTS, "event_id", invoice, "cid", Integer.toString(invoiceCid));
        // A null cid for the muted source's event shows it was never sent.
        apps.awaitColumn(EVENTS, "event_id", hidden, "cid", null);
        apps.await(RequestNotification.class, 1,
                r -> r.getAction() == 0 && r.getValue() == lunchCid);
        // Exactly one RequestNotification in all: neither the read invoice nor the muted event is
        // shown.
        assertEquals(1, apps.await(RequestNotification.class, 1, r -> true).size());

        // Clearing the log makes the lookups below see only the messages sent after the update and
        // delete.
        apps.accessory.received.clear();
        apps.update(Notification.Event.URI, lunch, "message", "Meet at one");
        apps.delete(Notification.Event.URI, invoice);
        apps.settle();
        // The update keeps the event's cid, so the new resource is looked up by the old cid.
        ResourceNotification updated = apps.resource(ResourceNotification.class, lunchCid);
        assertEquals("Meet at one", text(apps, updated, MESSAGE));
        apps.awaitColumn(EVENTS, "event_id", lunch, "message", "Meet at one");
        apps.await(RequestDeleteResources.class, 1,
                r -> r.getCidRangeFirst() <= invoiceCid && invoiceCid <= r.getCidRangeLast());
        apps.awaitColumn(EVENTS, "event_id", invoice, "cid", null);
    }

    /** The notification whose title resource reads so. */
    private static ResourceNotification notification(ExtensionApps apps, String title) {
        return apps.await(ResourceNotification.class, 1,
                n -> title.equals(text(apps, n, ResourceNotification.NOTIFICATION_KEY_TITLE)))
                .get(0);
    }

    private static String text(ExtensionApps apps, ResourceNotification notification, int key) {
        return apps.resource(ResourceString.class, field(notification, key)).getText();
    }

    /** The cid in the notification's field with that key. */
    private static int field(ResourceNotification notification, int key) {
        for (ResourceNotificationDataMap field : notification.getFields()) {
            // The key is read reflectively from the mKey field.
            if ((int) ReflectionHelpers.getField(field, "mKey") == key) {
                return field.getValue();
            }
        }
        // Thrown as an AssertionError, so a missing field fails the test rather than erroring.
        throw new AssertionError("no field " + key + " in " + notification);
    }
}
