package com.velnenor.smartconnect.hostapp.debugevents;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A {@link ContentProvider} over the log rows of {@link LogDbHelper}. While capped, every insert
 * drops the rows older than the newest {@link #MAX_CAPPED_ROWS}.
 */
public class LogProvider extends ContentProvider {

    public static final String AUTHORITY = "com.velnenor.smartconnect.smartwatch2.debugevents";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + LogDbHelper.TABLE_DEBUGEVENTS);

    private static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.velnenor.debugevent";

    private static final int EVENTS_MATCH = 1;

    /**
     * Rows kept while capped.
     */
    private static final int MAX_CAPPED_ROWS = 1000;

    private static final UriMatcher sUriMatcher;

    /**
     * Capped while the log list scrolls along with new rows. Uncapped while the user reads older
     * rows, so they are not deleted under the list.
     */
    private static volatile boolean sCapped = true;

    private LogDbHelper mDbHelper;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, LogDbHelper.TABLE_DEBUGEVENTS, EVENTS_MATCH);
    }

    public static void insertLogMessage(Context context, LogMessage m) {
        ContentValues values = new ContentValues();
        values.put(LogDbHelper.COL_MESSAGE, m.getMessage());
        values.put(LogDbHelper.COL_TIME, m.getTimeAsMillis());
        values.put(LogDbHelper.COL_TYPE, m.getType().getTypeId());
        values.put(LogDbHelper.COL_DUMPFILENAME, m.getDumpFileName());
        context.getContentResolver().insert(CONTENT_URI, values);
    }

    public static void setCapped(boolean capped) {
        sCapped = capped;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new LogDbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return sUriMatcher.match(uri) == EVENTS_MATCH ? DIR_TYPE : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (sUriMatcher.match(uri) != EVENTS_MATCH) {
            throw new SQLException("Invalid uri for this content provider: " + uri);
        }
        Cursor cursor = mDbHelper.getReadableDatabase().query(LogDbHelper.TABLE_DEBUGEVENTS,
                projection, selection, selectionArgs, null, null, sortOrder);
        // The log list and its loader follow new rows through this uri.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != EVENTS_MATCH) {
            throw new SQLException("Invalid uri for this content provider: " + uri);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowId = db.insert(LogDbHelper.TABLE_DEBUGEVENTS, null, values);
        if (rowId == -1) {
            return null;
        }
        if (sCapped) {
            db.delete(LogDbHelper.TABLE_DEBUGEVENTS, LogDbHelper.COL_ID + " <= ?", new String[] {
                String.valueOf(rowId - MAX_CAPPED_ROWS)
            });
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
