/*
 * Stand-in for the extension manager app's content providers (the AEF registration and
 * notification providers the host app and extensions read and write): the common part. Each
 * provider keeps its tables in its own SQLite database; a URI's first path segment names the
 * table (see Registration / Notification for the segments), an optional second one a row id.
 * Changes notify the table's URI. Not in the app's manifest: the start and the tests register
 * RegistrationProvider and NotificationProvider with
 * Robolectric.buildContentProvider(Cls.class).create(authority).
 */
package com.sonyericsson.extras.liveware.extensionmanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

abstract class AefProvider extends ContentProvider {

    /**
     * Set by a test to make both providers refuse every call with a SecurityException, as the
     * manager does when the host app is signed with another certificate. Static, so reset it
     * after the test.
     */
    public static volatile boolean sCertificateMismatch;

    private final String mAuthority;

    /** Path segment to table name. */
    private final Map<String, String> mTables;

    private final String mDatabaseName;

    private final String[] mSchema;

    private SQLiteOpenHelper mOpenHelper;

    AefProvider(String authority, Map<String, String> tables, String databaseName, String[] schema) {
        mAuthority = authority;
        mTables = tables;
        mDatabaseName = databaseName;
        mSchema = schema;
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), mDatabaseName, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : mSchema) {
                    db.execSQL(sql);
                }
                onDatabaseCreated(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    void onDatabaseCreated(SQLiteDatabase db) {
    }

    SQLiteDatabase getDatabase() {
        checkAccess();
        return mOpenHelper.getWritableDatabase();
    }

    private static void checkAccess() {
        if (sCertificateMismatch) {
            throw new SecurityException("Permission denial: caller is signed with another certificate");
        }
    }

    private String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? null : mTables.get(uri.getPathSegments().get(0));
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /** A row URI (table/id) selects that row, on top of the given selection. */
    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id=?";
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    /**
     * Tells the observers of the table's URI; change is "added", "updated" or "deleted".
     */
    void notifyChange(String path, String change) {
        getContext().getContentResolver().notifyChange(
                Uri.parse("content://" + mAuthority + "/" + path), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return getDatabase().query(table(uri), projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase().insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri.getPathSegments().get(0), "added");
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = getDatabase().update(table(uri), values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri.getPathSegments().get(0), "updated");
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = getDatabase().delete(table(uri), selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri.getPathSegments().get(0), "deleted");
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
