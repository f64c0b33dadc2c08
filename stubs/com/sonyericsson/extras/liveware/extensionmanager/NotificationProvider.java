/*
 * Stand-in for the extension manager app's notification content provider
 * (content://com.sonyericsson.extras.liveware.aef.notification): the extensions' notification
 * sources and their events, in SQLite. Besides the table URIs, event changes notify the
 * manager's added_event / updated_event / deleted_event URIs; deleting a source deletes its
 * events. Register with
 * Robolectric.buildContentProvider(NotificationProvider.class).create(Notification.AUTHORITY).
 */
package com.sonyericsson.extras.liveware.extensionmanager;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

import java.util.HashMap;
import java.util.Map;

public class NotificationProvider extends AefProvider {

    private static final String SOURCE_PATH = Notification.Source.URI.getLastPathSegment();

    private static final String EVENT_PATH = Notification.Event.URI.getLastPathSegment();

    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    private static final String[] SCHEMA = {
        "CREATE TABLE Source (" + ID + "packageName TEXT, name TEXT, enabled INTEGER DEFAULT 1, "
                + "extension_specific_id TEXT, iconUri1 TEXT, iconUri2 TEXT, "
                + "iconUriBlackWhite TEXT, action_1 TEXT, action_2 TEXT, action_3 TEXT, "
                + "action_icon_1 TEXT, action_icon_2 TEXT, action_icon_3 TEXT, "
                + "textToSpeech TEXT, updateTime INTEGER, color INTEGER)",
        "CREATE TABLE Event (" + ID
                + "sourceId INTEGER REFERENCES Source(_id) ON DELETE CASCADE, title TEXT, "
                + "message TEXT, publishedTime INTEGER, readStatus INTEGER, imageUri TEXT, "
                + "profile_image_uri TEXT, display_name TEXT, contacts_reference TEXT, "
                + "personal INTEGER)",
    };

    private static final Map<String, String> TABLES = new HashMap<String, String>();
    static {
        TABLES.put(SOURCE_PATH, "Source");
        TABLES.put(EVENT_PATH, "Event");
    }

    public NotificationProvider() {
        super(Notification.AUTHORITY, TABLES, "aef_notification.db", SCHEMA);
    }

    @Override
    void notifyChange(String path, String change) {
        super.notifyChange(path, change);
        // A deleted source takes its events with it
        if (path.equals(EVENT_PATH) || (path.equals(SOURCE_PATH) && "deleted".equals(change))) {
            super.notifyChange(change + "_event", change);
        }
    }
}
