/*
 * Manages the local SQLite file "synchronization.db" at schema version 12, creating the event,
 * extension, notification_source and fotablock tables on first open. Any version change, upward or
 * downward, drops every known table and the trigger, rebuilds the schema through onCreate, and
 * then asks the application to reset. An SQL error during creation is reported to analytics and
 * logged rather than rethrown, so the open itself goes on. The stored Context is used only to
 * reach the application object for that reset.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;

/**
 * Database functions.
 */
class SyncDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The name of the database file.
     */
    private static final String DATABASE_NAME = "synchronization.db";

    /**
     * The version number of the database.
     */
    public static final int DATABASE_VERSION = 12;

    /**
     * These object names appear only in dropAllDatabaseObjects, so objects left by older schemas
     * are removed even though onCreate no longer creates them.
     */
    private static final String RESOURCE_STRING_TABLE_NAME = "resource_string";
    private static final String RESOURCE_MASTER_STRING_TABLE_NAME = "resource_master_string";
    private static final String IMAGE_TABLE_NAME = "image";
    private static final String NEW_CID_TABLE_NAME = "new_cid";
    private static final String CID_COUNT_TRIGGER_NAME = "cid_count_trigger";

    
    /**
     * Kept so requestFactoryReset can reach the application object after the schema has been
     * rebuilt.
     */
    private final Context mContext;

    /**
     * The constructor for the SyncDatabaseHelper class.
     * 
     * @param context The context as represented by an Android Context.
     */
    SyncDatabaseHelper(Context context) {
        // The version passed here is compared with the one stored in the file, and that comparison
        // decides whether onUpgrade or onDowngrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Called when the database file is created.
     * 
     * @param database The database as represented by an SQLiteDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Every statement is CREATE TABLE IF NOT EXISTS, so rerunning this on a file that already
        // has a table keeps that table as it is. If one statement fails, the statements after it
        // are skipped.
        try {
           
            database.execSQL(EVENT_SQL);
            database.execSQL(EXTENSION_SQL);
            database.execSQL(NOTIFICATION_SOURCE_SQL);
            database.execSQL(FOTA_BLOCK_SQL);

            Dbg.d("Database created.");
        } catch (SQLException sqlException) {
            // The exception is consumed here, so the caller of onCreate sees a normal return.
            Analytics.getInstance().sendCaughtException(sqlException);
            Dbg.e("Error creating Synchronization database.", sqlException);
        }
    }

    /**
     * Called if the old database version is lower than the new one.
     * 
     * @param database The database as represented by an SQLiteDatabase.
     * @param oldVersion The old version of the database as specified by the internal version field
     *            Android keeps.
     * @param newVersion The new version of the database as specified by the version field in the
     *            SyncDatabaseHelper class.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No upgrade path, all tables are recreated
        Dbg.d("Database upgrade - drop all tables.");
        // Dropping must come before onCreate because IF NOT EXISTS would otherwise keep each old
        // table with its old columns. For example, going from 11 to 12 leaves empty tables in the
        // new layout, so the reset that follows is needed because all synced rows are gone.
        dropAllDatabaseObjects(database);
        onCreate(database);
        requestFactoryReset();
    }

    /**
     * The SQLiteOpenHelper default throws on a downgrade. Overriding it makes a lower stored
     * version take the same drop, recreate and reset path as an upgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No downgrade path, all tables are recreated
        Dbg.d("Database downgrade - drop all tables.");
        dropAllDatabaseObjects(database);
        onCreate(database);
        requestFactoryReset();
    }

    private void requestFactoryReset() {
        // This requires the application context to be a CostanzaHostApplication, or the cast
        // throws ClassCastException.
        CostanzaHostApplication application = (CostanzaHostApplication)mContext
                .getApplicationContext();
        application.requestReset();
    }

    /**
     * Each statement uses IF EXISTS, so it is a no-op when the object is absent, which lets this
     * run against a schema of any older version.
     */
    private void dropAllDatabaseObjects(SQLiteDatabase database) {
        // The trigger is dropped before the tables.
        database.execSQL("DROP TRIGGER IF EXISTS " + CID_COUNT_TRIGGER_NAME);

        database.execSQL("DROP TABLE IF EXISTS " + NEW_CID_TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS event");
        database.execSQL("DROP TABLE IF EXISTS " + RESOURCE_STRING_TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS " + RESOURCE_MASTER_STRING_TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS extension");
        database.execSQL("DROP TABLE IF EXISTS notification_source");
        database.execSQL("DROP TABLE IF EXISTS fotablock");

    }

    /**
     * event_id and cid must each be unique, readStatus may only be 0 or 1, and a missing timeStamp
     * falls back to CURRENT_TIMESTAMP, which SQLite stores as text of the form YYYY-MM-DD HH:MM:SS
     * whatever the declared type.
     */
    static final String EVENT_SQL =
            "CREATE TABLE IF NOT EXISTS event "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "event_id INTEGER UNIQUE NOT NULL,"
            + "cid INTEGER UNIQUE NOT NULL,"
            + "extension_id INTEGER NOT NULL,"
            + "sourceId INTEGER NOT NULL, "
            + "message TEXT, "
            + "imageUri TEXT, "
            + "publishedTime UNSIGNED BIG INT NOT NULL, "
            + "title TEXT, "
            + "personal SHORT INTEGER NOT NULL, "
            + "geoData TEXT, "
            + "readStatus SHORT INTEGER NOT NULL DEFAULT 0, "
            + "timeStamp UNSIGNED BIG INT DEFAULT CURRENT_TIMESTAMP, "
            + "display_name TEXT, "
            + "profile_image_uri TEXT, "
            + "contacts_reference TEXT, "
            + "friend_key TEXT, "
            + "extension_cid INTEGER,"
            + "CHECK (readStatus IN (0,1)))";

    /**
     * packageName is unique on its own, and the pair (extensionId, hostAppPackageName) is unique
     * too. Because SQLite treats NULLs as distinct in a UNIQUE constraint, two rows with the same
     * extensionId and a null hostAppPackageName do not collide.
     */
    static final String EXTENSION_SQL =
            "CREATE TABLE IF NOT EXISTS extension ("

            // Public data columns
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "cid INTEGER NOT NULL, "
            + "extensionId INTEGER NOT NULL, "
            + "name TEXT NOT NULL, "
            + "configurationActivity TEXT, "
            + "configurationText TEXT, "
            + "iconLargeUri TEXT, "
            + "iconSmallUri TEXT, "
            + "extensionIconUri TEXT, "
            + "extension48PxIconUri TEXT, "
            + "extensionIconUriBlackWhite TEXT, "
            + "extension_key TEXT NOT NULL, "
            + "notificationApiVersion UNSIGNED SHORT INTEGER NOT NULL DEFAULT 0, "

            // Private data columns
            + "packageName TEXT UNIQUE NOT NULL, "
            + "launchMode UNSIGNED SHORT INTEGER NOT NULL DEFAULT 0, "
            + "hostAppPackageName TEXT, "
            + "widgetApiVersion UNSIGNED SHORT INTEGER NOT NULL DEFAULT 0, "
            + "controlApiVersion UNSIGNED SHORT INTEGER NOT NULL DEFAULT 0, "
            + "sensorApiVersion UNSIGNED SHORT INTEGER NOT NULL DEFAULT 0, "
            + "lowPowerSupport UNSIGNED SHORT INTEGER NOT NULL DEFAULT 0, "
            + "controlBackIntercept UNSIGNED SHORT INTEGER NOT NULL DEFAULT 0, "
            + "isInstalled UNSIGNED SHORT INTEGER NOT NULL DEFAULT 0, "
            + "apiRegistrationId INTEGER NOT NULL, "

            + "CONSTRAINT extIdHostAppPkgUnique UNIQUE (" + "extensionId"
            + ", " + "hostAppPackageName" +"))";

    /**
     * Apart from _id there is no uniqueness here, so several rows may share a source_id or cid.
     * The CHECK allows only 0 or 1 for enabled, with 0 as the default.
     */
    static final String NOTIFICATION_SOURCE_SQL =
            "CREATE TABLE IF NOT EXISTS notification_source ("

            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "source_id INTEGER NOT NULL,"
            + "name TEXT NOT NULL, "
            + "iconUri1 TEXT, "
            + "iconUri2 TEXT, "
            + "iconUriBlackWhite TEXT, "
            + "enabled SHORT INTEGER NOT NULL DEFAULT 0, "
            + "action_1 TEXT, "
            + "action_2 TEXT, "
            + "action_3 TEXT, "
            + "action_icon_1 TEXT, "
            + "action_icon_2 TEXT, "
            + "action_icon_3 TEXT, "

            // Holds the time stamp of when the notification source was last updated.
            + "updateTime UNSIGNED BIG INT, "
            // The collision id.
            + "cid INTEGER NOT NULL, "
            + "textToSpeech TEXT, "
            + "color INTEGER, "
            + "extension_specific_id TEXT, "
            + "packageName TEXT NOT NULL, "

            + "CHECK (enabled IN (0,1)))";


    /**
     * Each row is keyed by a unique cid, and blockNbr and fileId must both be set.
     */
    static final String FOTA_BLOCK_SQL =
            "CREATE TABLE IF NOT EXISTS fotablock ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "cid INTEGER UNIQUE NOT NULL,"
            + "blockNbr INTEGER NOT NULL,"
            + "fileId INTEGER NOT NULL)";

}
