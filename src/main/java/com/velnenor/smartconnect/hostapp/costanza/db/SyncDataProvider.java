/*
 * Serves the four tables declared in SyncData. A static UriMatcher turns a URI path into a match
 * code, and each operation switches on that code to pick the table name before calling
 * SQLiteDatabase. delete, insert and update each run in their own transaction, catch SQLException
 * (which covers SQLiteException), log it, report it through Analytics and return a count or null
 * instead of throwing. query does not catch, so an unknown URI reaches its caller. bulkInsert
 * wraps repeated insert calls in an outer transaction so the batch commits as a unit.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;

/**
 * A {@link ContentProvider} for the data that is sent to the remote end.
 */
public class SyncDataProvider extends ContentProvider {

    private static UriMatcher sUriMatcher;
    private SQLiteOpenHelper mOpenHelper;

    static {
        // NO_MATCH makes match return -1 for any unregistered path, and every switch sends that to
        // its default branch.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher.addURI(SyncData.AUTHORITY, SyncData.Event.EVENTS_PATH, SyncData.EVENTS_MATCH);
        // read_status is registered with the events code, so it resolves to the event table and
        // the event MIME type.
        sUriMatcher.addURI(SyncData.AUTHORITY, SyncData.Event.EVENT_READ_STATUS_PATH, SyncData.EVENTS_MATCH);
        sUriMatcher.addURI(SyncData.AUTHORITY, SyncData.Extension.EXTENSIONS_PATH, SyncData.EXTENSIONS_MATCH);
        sUriMatcher.addURI(SyncData.AUTHORITY, SyncData.NotificationSource.NOTIFICATION_SOURCES_PATH,
                SyncData.NOTIFICATION_SOURCE_MATCH);
        sUriMatcher.addURI(SyncData.AUTHORITY, SyncData.FotaBlock.FOTABLOCK_PATH, SyncData.FOTA_BLOCK_MATCH);
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; SQLiteOpenHelper opens the database lazily on the first
        // getWritableDatabase call. Returning true reports the provider as loaded.
        mOpenHelper = new SyncDatabaseHelper(getContext());
        return true;
    }

    /**
     * Every operation, including query, uses the writable database from this one helper.
     */
    private SQLiteDatabase getWritableDatabase() {
        return mOpenHelper.getWritableDatabase();
    }

    @Override
    public String getType(Uri uri) {
        // Stays null for an unmatched URI, and getType then returns null.
        String type = null;
        int match = sUriMatcher.match(uri);
        switch (match) {
        case SyncData.EVENTS_MATCH:
            type = SyncData.DIR_TYPE_BASE + SyncData.Event.MIME_TYPE;
            break;
        case SyncData.EXTENSIONS_MATCH:
            type = SyncData.DIR_TYPE_BASE + SyncData.Extension.MIME_TYPE;
            break;
        case SyncData.NOTIFICATION_SOURCE_MATCH:
            type = SyncData.DIR_TYPE_BASE + SyncData.NotificationSource.MIME_TYPE;
            break;

        case SyncData.FOTA_BLOCK_MATCH:
            type = SyncData.DIR_TYPE_BASE + SyncData.FotaBlock.MIME_TYPE;
            break;
        default:
            break;
        }
        return type;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The transaction is committed only after setTransactionSuccessful, so an exception
            // from the delete leaves it to be rolled back in the finally block.
            db.beginTransaction();

            switch (sUriMatcher.match(uri)) {
            case SyncData.EVENTS_MATCH:
                deleted = db.delete(SyncData.Event.TABLE_NAME, selection, selectionArgs);
                break;
            case SyncData.EXTENSIONS_MATCH:
                deleted = db.delete(SyncData.Extension.TABLE_NAME, selection, selectionArgs);
                break;
            case SyncData.NOTIFICATION_SOURCE_MATCH:
                deleted = db.delete(SyncData.NotificationSource.TABLE_NAME, selection, selectionArgs);
                break;
            case SyncData.FOTA_BLOCK_MATCH:
                deleted = db.delete(SyncData.FotaBlock.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                // Thrown inside the try, so an unknown URI is caught below, logged, and the method
                // returns 0.
                throw new SQLException("Invalid uri for this content provider.");
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Dbg.e("Error during SyncDataProvider delete.", e);
            Analytics.getInstance().sendCaughtException(e);
        } finally {
            // db stays null if opening the database threw, and then no transaction was started
            // that would need ending.
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (SQLiteException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    Dbg.e("Error during endTransaction().", e);
                }
            }
        }

        Dbg.v("Deleted " + deleted + " records from " + uri.toString());

        return deleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri _uri = null;
        // Null or empty values return null at once, without opening the database.
        if (values == null || values.size() == 0) {
            return _uri;
        }
        SQLiteDatabase db = null;
        // SQLiteDatabase.insert also returns -1 on failure. An unknown URI, a caught exception and
        // a failed insert therefore all lead to a null result.
        long rowId = -1;
        try {
            db = getWritableDatabase();
            db.beginTransaction();

            switch (sUriMatcher.match(uri)) {
            case SyncData.EVENTS_MATCH:
                rowId = db.insert(SyncData.Event.TABLE_NAME, null, values);
                break;
            case SyncData.EXTENSIONS_MATCH:
                rowId = db.insert(SyncData.Extension.TABLE_NAME, null, values);
                break;
            case SyncData.NOTIFICATION_SOURCE_MATCH:
                rowId = db.insert(SyncData.NotificationSource.TABLE_NAME, null, values);
                break;
            case SyncData.FOTA_BLOCK_MATCH:

                rowId = db.insert(SyncData.FotaBlock.TABLE_NAME, null, values);

                break;
            default:
                throw new SQLException("Invalid uri for this content provider.");
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Dbg.e("Error during insert in SyncDataProvider", e);
            Analytics.getInstance().sendCaughtException(e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (SQLiteException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    Dbg.e("Error during endTransaction().", e);
                }
            }
        }

        // On success the row ID is appended to the request URI, e.g. row 42 inserted through
        // Event.URI returns Event.URI plus /42.
        if (rowId != -1) {
            _uri = Uri.withAppendedPath(uri, String.valueOf(rowId));
        }

        return _uri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        // The insert calls below fetch the same database object from the helper and begin their
        // own transactions, which nest inside this one. This outer transaction decides whether
        // anything is committed.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int insertedCount = 0;
        switch (sUriMatcher.match(uri)) {
            case SyncData.EVENTS_MATCH:
            case SyncData.EXTENSIONS_MATCH:
            case SyncData.NOTIFICATION_SOURCE_MATCH:
            case SyncData.FOTA_BLOCK_MATCH:
                // All rows are committed together, or none if any insert fails
                for (insertedCount = 0;
                    insertedCount < values.length &&
                    insert(uri, values[insertedCount]) != null;
                    insertedCount++);
                // The loop stops at the first insert that returns null, so insertedCount equals
                // values.length only if every row went in. For 5 rows where the third fails, the
                // loop stops at 2 and the batch is rolled back.
                if (insertedCount == values.length) {
                    db.setTransactionSuccessful();
                } else {
                    // A partial batch reports 0 rows because nothing from it was committed.
                    insertedCount = 0;
                }
                db.endTransaction();
                break;
            // An unknown URI ends the still-empty transaction and reports an SQLException without
            // throwing, so the method returns 0.
            default:
                db.endTransaction();
                SQLException e = new SQLException("Invalid uri for this content provider.");
                Dbg.e("Error during bulk insert in SyncDataProvider", e);
                Analytics.getInstance().sendCaughtException(e);
            break;
        }

        Dbg.v("SyncProvider bulkInsert returning " + insertedCount);
        return insertedCount;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        // Empty values return -1, which differs from the 0 returned when no row matched or an
        // error was caught.
        if (values == null || values.size() == 0) {
            // Incorrect usage of update, no change on empty set of values...
            return -1;
        }
        int rowsChanged = 0;
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            db.beginTransaction();

            switch (sUriMatcher.match(uri)) {
            case SyncData.EVENTS_MATCH:
                rowsChanged = db.update(SyncData.Event.TABLE_NAME, values, selection, selectionArgs);
                break;
            case SyncData.EXTENSIONS_MATCH:
                rowsChanged = db.update(SyncData.Extension.TABLE_NAME, values, selection, selectionArgs);
                break;
            case SyncData.NOTIFICATION_SOURCE_MATCH:
                rowsChanged = db.update(SyncData.NotificationSource.TABLE_NAME, values, selection, selectionArgs);
                break;
            case SyncData.FOTA_BLOCK_MATCH:
                rowsChanged = db.update(SyncData.FotaBlock.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new SQLException("Invalid uri for this content provider.");
            }

            // Reached only when the table update did not throw; otherwise rowsChanged keeps 0 and
            // the finally block rolls back.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Dbg.e("Error during update in SyncDataProvider", e);
            Analytics.getInstance().sendCaughtException(e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (SQLiteException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    Dbg.e("Error during endTransaction().", e);
                }
            }
        }

        Dbg.v("Updated " + rowsChanged + " records from " + uri.toString());

        return rowsChanged;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        // There is no transaction or try block here, so an unknown URI throws SQLException to the
        // caller. The returned cursor is the caller's to close.
        SQLiteDatabase db = getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case SyncData.EVENTS_MATCH:
                cursor = db.query(SyncData.Event.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SyncData.EXTENSIONS_MATCH:
                cursor = db.query(SyncData.Extension.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SyncData.NOTIFICATION_SOURCE_MATCH:
                cursor = db.query(SyncData.NotificationSource.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SyncData.FOTA_BLOCK_MATCH:
                cursor = db.query(SyncData.FotaBlock.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new SQLException("Invalid uri for this content provider.");
        }
        return cursor;
    }
}
