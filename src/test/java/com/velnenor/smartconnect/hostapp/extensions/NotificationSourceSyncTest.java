/*
 * Registers two notification extensions and waits for their install requests and cids, then
 * inserts notification sources and checks the sync database's source rows and the
 * ResourceExtension the app resends with its sources' colour. After clearing what the accessory
 * received, it renames and recolours one source and deletes another, checking the sync rows and
 * the resent extension again. A source whose package belongs to no registered extension must get
 * no cid.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.protocol.RequestExtension;
import com.velnenor.smartconnect.hostapp.protocol.ResourceExtension;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class NotificationSourceSyncTest {

    /**
     * Sync database table of sources, keyed by the provider's source id.
     */
    private static final Uri SOURCES = SyncData.NotificationSource.URI;

    /**
     * Full-alpha colours; awaitColumn compares them through Integer.toString, so GREEN,
     * 0xff00ff00, reads as "-16711936".
     */
    private static final int BLUE = 0xff0000ff;

    private static final int GREEN = 0xff00ff00;

    private static final int RED = 0xffff0000;

    /**
     * The sources of synced notification extensions are stored in the sync data and their
     * extension is sent again with the sources' colour; a renamed and recoloured source updates
     * both, a removed one leaves the sync data. A source of no known extension is left out.
     */
    @Test
    public void notificationSourcesAreSyncedToTheAccessoryAndTheSyncData() throws Exception {
        ExtensionApps apps = new ExtensionApps();
        apps.extension("com.example.mail", "Mail", "alarm_icon", 1, 0);
        apps.extension("com.example.chat", "Chat", "calculator_icon", 1, 0);
        apps.settle();
        apps.await(RequestExtension.class, 2, r -> r.getAction() == 0);
        int mailCid = apps.extensionNamed("Mail").getCid();
        int chatCid = apps.extensionNamed("Chat").getCid();

        long inbox = apps.source("com.example.mail", "Inbox", BLUE);
        long work = apps.source("com.example.mail", "Work", BLUE);
        long chats = apps.source("com.example.chat", "Chats", GREEN);
        // A source of an extension the manager does not know
        long stray = apps.source("com.example.unknown", "Stray", RED);
        apps.settle();

        apps.awaitColumn(SOURCES, "source_id", inbox, "name", "Inbox");
        apps.awaitColumn(SOURCES, "source_id", work, "packageName", "com.example.mail");
        apps.awaitColumn(SOURCES, "source_id", chats, "color", Integer.toString(GREEN));
        // Null passes when the stray source has no row or a row without a cid.
        apps.awaitColumn(SOURCES, "source_id", stray, "cid", null);
        // Both Mail sources are blue, so its extension carries BLUE.
        assertEquals(BLUE, resent(apps, mailCid).getColor());
        assertEquals(GREEN, resent(apps, chatCid).getColor());

        // Cleared so resent() sees only the update caused by the changes below.
        apps.accessory.received.clear();
        apps.update(Notification.Source.URI, chats, "name", "Group chats", "color", RED);
        apps.delete(Notification.Source.URI, work);
        apps.settle();
        apps.awaitColumn(SOURCES, "source_id", chats, "name", "Group chats");
        apps.awaitColumn(SOURCES, "source_id", chats, "color", Integer.toString(RED));
        apps.awaitColumn(SOURCES, "source_id", work, "cid", null);
        // The untouched source keeps its row.
        apps.awaitColumn(SOURCES, "source_id", inbox, "name", "Inbox");
        assertEquals(RED, resent(apps, chatCid).getColor());
    }

    /** The extension as last sent again with its update request. */
    private static ResourceExtension resent(ExtensionApps apps, int extensionCid) {
        apps.await(RequestExtension.class, 1,
                r -> r.getAction() == 2 && r.getValue() == extensionCid);
        ResourceExtension last = null;
        for (ResourceExtension ext : apps.await(ResourceExtension.class, 1,
                r -> r.getCid() == extensionCid)) {
            last = ext;
        }
        return last;
    }
}
