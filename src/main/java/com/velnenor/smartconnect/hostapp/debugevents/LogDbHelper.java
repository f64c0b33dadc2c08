/*
 * Owns the SQLite database of debug log entries: one table with message text, time in
 * milliseconds, a numeric type and an optional dump file name. getLogMessage rebuilds a LogMessage
 * from the current cursor row, looking columns up by name. onCreate creates the table, and
 * onUpgrade drops and recreates it on any version change.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.format.Time;
import android.util.Log;

public class LogDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "debugevent_data";
    /**
     * Raising this number makes onUpgrade run on existing installs, which deletes every stored
     * entry.
     */
    private static final int DB_VERSION = 12;

    public static final String TABLE_DEBUGEVENTS = "debugevents";
    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_MESSAGE = "message";
    public static final String COL_TIME = "time";
    public static final String COL_TYPE = "type";
    public static final String COL_DUMPFILENAME = "dumpname";
    static final String[] PROJECTION_ALL_COLS = {COL_ID, COL_MESSAGE, COL_TIME, COL_TYPE,
            COL_DUMPFILENAME};

    /**
     * The cursor must be positioned on a row and include the four data columns, as
     * PROJECTION_ALL_COLS does.
     */
    public static LogMessage getLogMessage(Cursor c) {
        String message = c.getString(c.getColumnIndex(COL_MESSAGE));
        // The stored integer is mapped back to its enum value through getTypeForId.
        LogMessage.Type type = LogMessage.Type.getTypeForId(c.getInt(c.getColumnIndex(COL_TYPE)));
        Time time = new Time();
        // Time.set with a long takes milliseconds since the epoch, matching the int8 column.
        time.set(c.getLong(c.getColumnIndex(COL_TIME)));
        String dumpName = c.getString(c.getColumnIndex(COL_DUMPFILENAME));

        return new LogMessage(message, type, time, dumpName);
    }

    /**
     * Evaluated once, when the class loads.
     */
    public static final String DUMP_DIRECTORY = Environment.getExternalStorageDirectory()
                                                + "/dumps/";

    private static final String DB_SCHEMA =
            "create table " +
            TABLE_DEBUGEVENTS +
            " (" +
            COL_ID + " integer primary key autoincrement, " +
            COL_MESSAGE + " text not null, " +
            COL_TIME + " int8 not null, " +
            COL_TYPE + " int not null, " +
            COL_DUMPFILENAME + " text" +
            ");";

    private static final String CREATE_TABLE_DEBUGEVENTS = DB_SCHEMA;

    public LogDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_DEBUGEVENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LogActivity.TAG, "Upgrading database. Existing contents will be lost. ["
                               + oldVersion + "]->[" + newVersion + "]");
        // Dropping the table before onCreate avoids a "table already exists" failure.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEBUGEVENTS);
        onCreate(db);
    }

}
