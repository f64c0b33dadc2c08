/*
 * Feeds debug log rows from a database cursor into a list. Instead of SimpleCursorAdapter's
 * column-to-view binding, getView moves the cursor to the requested row and rebuilds a LogMessage
 * with LogDbHelper.getLogMessage. The message then fills the row view, and recycled row views are
 * reused.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.velnenor.smartconnect.smartwatch2.R;

public class LogAdapter extends SimpleCursorAdapter {

    private static final String[] FROM = {LogDbHelper.COL_MESSAGE, LogDbHelper.COL_TIME,
            LogDbHelper.COL_TYPE, LogDbHelper.COL_DUMPFILENAME};
    private static final int[] TO = {0, 0, 0, 0};

    public LogAdapter(Context ctx) {
        // The adapter starts with no cursor; 0x02 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER,
        // so the adapter observes content changes on the cursor it is given.
        super(ctx, R.layout.log_row, null, FROM, TO, 0x02);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.log_row, null, false);
        }

        Cursor c = getCursor();
        // A cursor must have been supplied before rows are drawn; otherwise getCursor returns null
        // here.
        c.moveToPosition(position);
        LogMessage m = LogDbHelper.getLogMessage(c);
        m.populateView(v);

        return v;
    }

}
