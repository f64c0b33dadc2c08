/*
 * Declares the constants shared by the content provider and its callers: one authority with a base
 * content URI, a UriMatcher code per table, and, for each of the four tables (events, extensions,
 * notification sources, FOTA blocks), a column-name interface plus an interface holding its MIME
 * suffix, table name, path and content URI. SyncDataProvider matches incoming URIs against these
 * paths, maps each match to a table name, and builds MIME types by appending each MIME_TYPE to
 * DIR_TYPE_BASE.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contains all the necessary table, column and method definitions that are
 * needed for entities in the database.
 */
public interface SyncData {

    /**
     * The provider's UriMatcher entries are keyed by this authority, so a URI with any other
     * authority matches nothing.
     */
    public static final String AUTHORITY = "com.velnenor.smartconnect.smartwatch2.db";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Prefix for directory MIME types; joined with Event.MIME_TYPE it forms
     * vnd.android.cursor.dir/aef-event.
     */
    public static final String DIR_TYPE_BASE = "vnd.android.cursor.dir/";

    /**
     * These are the codes returned by the provider's UriMatcher. Each must differ from the others
     * and from UriMatcher.NO_MATCH (-1), so that every registered path maps to exactly one table.
     */
    public static final int EVENTS_MATCH = 100;
    public static final int EXTENSIONS_MATCH = 106;
    public static final int NOTIFICATION_SOURCE_MATCH = 107;
    public static final int FOTA_BLOCK_MATCH = 108;

    /**
     * Adds a cid column name to BaseColumns' _ID and _COUNT. EventColumns and FotaBlockColumns
     * inherit it, while ExtensionColumns and NotificationSourceColumns declare their own CID with
     * the same value.
     */
    interface CostanzaBaseColumns extends BaseColumns {
        public static final String CID = "cid";
    }

    /**
     * The columns that are required by an event insert into the content provider.
     */
    interface EventColumns extends CostanzaBaseColumns {
        public static final String EVENT_ID = "event_id";
        public static final String EXTENSION_ID = "extension_id";
        public static final String EXTENSION_CID = "extension_cid";
        public static final String TITLE = "title";
        public static final String MESSAGE = "message";
        public static final String IMAGE_URI = "imageUri";
        public static final String TIME_STAMP = "timeStamp";
        public static final String PERSONAL = "personal";
        public static final String EVENT_READ_STATUS = "readStatus";
        public static final String FRIEND_KEY = "friend_key";
        public static final String DISPLAY_NAME = "display_name";
        public static final String PROFILE_IMAGE_URI = "profile_image_uri";
        public static final String SOURCE_ID = "sourceId";
        public static final String PUBLISHED_TIME = "publishedTime";

        public static final String CONTACTS_REFERENCE = "contacts_reference";
        public static final String GEO_DATA = "geoData";
    }

    /**
     * Event constants; URI is BASE_URI plus /event.
     */
    interface Event {

        /**
         * Suffix appended to DIR_TYPE_BASE in getType; Event.URI and READ_STATUS_URI both report
         * this type.
         */
        public static final String MIME_TYPE = "aef-event";

        /** The table name to be addressed. */
        public static final String TABLE_NAME = "event";

        /** The URI path. */
        public static final String EVENTS_PATH = "event";

        /**
         * Not under the event path: READ_STATUS_URI is BASE_URI plus /read_status. The provider
         * still maps it to the same match code as events, so every operation on it acts on the
         * event table.
         */
        public static final String EVENT_READ_STATUS_PATH = "read_status";

        /**
         * The content uri to this provider.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, EVENTS_PATH);

        /**
         * The content uri for calling an specific update of read status for an event.
         */
        public static final Uri READ_STATUS_URI = Uri.withAppendedPath(BASE_URI, EVENT_READ_STATUS_PATH);

    }
    /**
     * The columns that are required by an extensions insert into the content provider.
     */
    interface ExtensionColumns extends BaseColumns {
        /**
         * Same column name as CostanzaBaseColumns.CID, declared here because this interface
         * extends BaseColumns directly.
         */
        public static final String CID = "cid";
        public static final String EXTENSION_ID = "extensionId";
        public static final String PACKAGE_NAME = "packageName";
        public static final String NAME = "name";
        public static final String CONFIGURATION_TEXT = "configurationText";
        public static final String HOST_APP_ICON_URI = "iconLargeUri";
        public static final String EXTENSION_ICON_URI = "extensionIconUri";
        public static final String EXTENSION_48PX_ICON_URI = "extension48PxIconUri";
        public static final String EXTENSION_ICON_URI_BLACK_WHITE = "extensionIconUriBlackWhite";
        public static final String CONFIGURATION_ACTIVITY = "configurationActivity";
        public static final String IS_INSTALLED = "isInstalled";
        public static final String LAUNCH_MODE = "launchMode";
        public static final String HOST_APPLICATION_PACKAGE = "hostAppPackageName";

        public static final String LOW_POWER_SUPPORT = "lowPowerSupport";
        public static final String NOTIFICATION_API_VERSION = "notificationApiVersion";
        public static final String SENSOR_API_VERSION = "sensorApiVersion";
        public static final String WIDGET_API_VERSION = "widgetApiVersion";
        public static final String CONTROL_API_VERSION = "controlApiVersion";
        public static final String CONTROL_BACK_INTERCEPT = "controlBackIntercept";
        /**  String which uniquely identifies the extension */
        public static final String EXTENSION_KEY = "extension_key";
        public static final String API_REGISTRATION_ID = "apiRegistrationId";

        /**
         * Plain int codes, 0 and 1, that must stay distinct from each other.
         */
        public interface LaunchMode {
            public static final int CONTROL = 0;

            public static final int NOTIFICATION = 1;
        }

    }

    interface Extension {

        public static final String MIME_TYPE = "aef-extension";


        /** The table name to be addressed. */
        public static final String TABLE_NAME = "extension";

        /** The URI path. */
        public static final String EXTENSIONS_PATH = "extension";

        /**
         * BASE_URI plus /extension; getType reports it as vnd.android.cursor.dir/aef-extension.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, EXTENSIONS_PATH);


    }

    /**
     * The columns of a notification source.
     */
    interface NotificationSourceColumns extends BaseColumns {
        public static final String SOURCE_ID = "source_id";
        /**
         * Like ExtensionColumns, this interface extends BaseColumns directly and repeats the cid
         * column name.
         */
        public static final String CID = "cid";
        public static final String PACKAGE_NAME = "packageName";
        public static final String NAME = "name";
        public static final String UPDATE_TIME = "updateTime";
        public static final String TEXT_TO_SPEECH = "textToSpeech";
        public static final String ENABLED = "enabled";
        public static final String ICON_URI_BLACK_WHITE = "iconUriBlackWhite";
        public static final String ICON_URI_1 = "iconUri1";
        public static final String ICON_URI_2 = "iconUri2";
        public static final String COLOR = "color";
        public static final String ACTION_1 = "action_1";
        public static final String ACTION_ICON_1= "action_icon_1";
        public static final String ACTION_2 = "action_2";
        public static final String ACTION_ICON_2 = "action_icon_2";
        public static final String ACTION_3 = "action_3";
        public static final String ACTION_ICON_3 = "action_icon_3";
        public static final String EXTENSION_SPECIFIC_ID = "extension_specific_id";
    }

    interface NotificationSource {

        public static final String MIME_TYPE = "aef-notificationsource";
        /** The table name to be addressed. */
        public static final String TABLE_NAME = "notification_source";

        /** The URI path. */
        public static final String NOTIFICATION_SOURCES_PATH = "notificationsource";

        /**
         * BASE_URI plus /notificationsource, a path spelled differently from the table name
         * notification_source; the provider maps one to the other.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, NOTIFICATION_SOURCES_PATH);

    }

    /**
     * Inherits _id and cid from CostanzaBaseColumns and adds the file ID and block number columns.
     */
    interface FotaBlockColumns extends CostanzaBaseColumns {
        public static final String FILE_ID = "fileId";
        public static final String BLOCK_NBR = "blockNbr";
    }

    interface FotaBlock {

        public static final String MIME_TYPE = "aef-fotablock";
        /** The table name to be addressed. */
        public static final String TABLE_NAME = "fotablock";

        /** The URI path. */
        public static final String FOTABLOCK_PATH = "fotablock";

        /**
         * BASE_URI plus /fotablock, which the provider matches to FOTA_BLOCK_MATCH.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, FOTABLOCK_PATH);
    }

}
