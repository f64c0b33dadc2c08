/*
 * Shows the debug log as a list and lets the user share it as a text file. A CursorLoader reads
 * rows from LogProvider into LogAdapter, and the adapter's observer keeps the newest row selected
 * while auto-scroll is on. Scrolling, row clicks and the refresh item all go through
 * setAutoupdate, which keeps the scroll flag, LogProvider capping and the refresh item's
 * visibility in step. Sharing uses a file URI fixed when the menu is built; the file itself is
 * rewritten from the adapter's current cursor by updateLogFile when a share target is picked. The
 * fragment also attaches one headless TcpServerFragment, found again by tag after the activity is
 * recreated.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ShareActionProvider;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.smartwatch2.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

public class LogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Name of the file under the external storage root; createShareIntent and updateLogFile must
     * use the same name, because the first only points at the file and the second writes it.
     */
    private static final String LOGFILENAME = "logfile.txt";

    /**
     * Only loader this fragment starts; onCreateLoader ignores the id and always builds the same
     * query.
     */
    private static final int DEBUGEVENT_LIST_LOADER = 1;
    private static final String TCP_SERVER_FRAGMENT_TAG = "tcp_server";

    private LogAdapter mAdapter;
    /**
     * True while the list should follow new rows; setAutoupdate also passes each change to
     * LogProvider.setCapped.
     */
    private boolean mIsAutoScroll;
    /**
     * Refresh item from the options menu; it is null until onCreateOptionsMenu runs, which is why
     * setAutoupdate checks it.
     */
    private MenuItem mAutoUpdate;
    private TcpServerFragment tcpServer;

    private ShareActionProvider mShareActionProvider;

    /**
     * Builds a send intent whose stream extra is the log file's URI; it carries no log text, so it
     * can be built once with the menu while the file contents are written later.
     */
    private Intent createShareIntent() {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("application/octet-stream");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Costanza logfile.");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Optional details:\n");
        final File root = Environment.getExternalStorageDirectory();
        final File logfile = new File(root, LOGFILENAME);
        Uri uri = Uri.parse("file://" + logfile);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        return shareIntent;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                    final int visibleItemCount, final int totalItemCount) {
                Log.d(LogActivity.TAG, String.format(Locale.US, "onScroll. First: %d, Visible: %d, Total: %d",
                        firstVisibleItem, visibleItemCount, totalItemCount));
                // Auto-update is on only when the last row is visible, e.g. first 10 + visible 5
                // >= total 15 gives true, while first 5 + visible 5 < 15 gives false.
                setAutoupdate(visibleItemCount + firstVisibleItem >= totalItemCount);
            }

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {

            }
        });

        FragmentManager fm = getFragmentManager();
        // Looks the server up by tag first so a retained instance from an earlier activity is
        // reused instead of adding a second fragment with a second thread on the same port.
        tcpServer = (TcpServerFragment)fm.findFragmentByTag(TCP_SERVER_FRAGMENT_TAG);
        if (tcpServer == null) {
            tcpServer = new TcpServerFragment();
            tcpServer.setTargetFragment(this, 0);
            fm.beginTransaction().add(tcpServer, TCP_SERVER_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        getLoaderManager().initLoader(DEBUGEVENT_LIST_LOADER, null, this);
        mIsAutoScroll = true;

        mAdapter = new LogAdapter(getActivity().getApplicationContext());
        // Runs after every cursor swap; while auto-scroll is on it selects the last row so new
        // entries stay in view.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mIsAutoScroll) {
                    getListView().setSelection(mAdapter.getCount() - 1);
                }
            }
        });

        setListAdapter(mAdapter);

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                LogProvider.CONTENT_URI, LogDbHelper.PROJECTION_ALL_COLS, null, null, null);
        return cursorLoader;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.log_fragment, menu);
        mAutoUpdate = menu.findItem(R.id.action_refresh);

        // Set up the ShareActionProvider
        MenuItem shareItem = menu.findItem(R.id.menu_item_share_action_provider_action_bar);
        // The menu resource must declare a ShareActionProvider on this item, or the cast fails.
        mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        mShareActionProvider.setShareHistoryFileName("share_history.xml");
        Intent shareIntent = createShareIntent();
        mShareActionProvider.setShareIntent(shareIntent);


        ShareActionProvider.OnShareTargetSelectedListener shareListener = new ShareActionProvider.OnShareTargetSelectedListener() {

            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                // Writes the current rows to the log file just before the chosen target receives
                // the intent pointing at it.
                updateLogFile();
                return false;
            }
        };
        mShareActionProvider.setOnShareTargetSelectedListener(shareListener);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Turns auto-scroll off so new rows do not move the list while a detail dialog is open.
        setAutoupdate(false);

        Cursor c = (Cursor) getListView().getItemAtPosition(position);
        LogMessage m = LogDbHelper.getLogMessage(c);
        DialogFragment fragment;

        // Rows of type DUMP open the dump details dialog; every other type opens the plain log
        // details dialog.
        if (m.getType() == LogMessage.Type.DUMP) {
            fragment = DumpDetailsFragment.newInstance(m);
        } else {
            fragment = LogDetailsFragment.newInstance(m);
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        fragment.show(ft, "details");
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

        // Drops the adapter's reference before the loader releases the old cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.action_refresh:
            // The refresh item simply flips auto-scroll; it is visible only while auto-scroll is
            // off.
            setAutoupdate(!mIsAutoScroll);
            break;
        case R.id.action_remove_dumps:
            askAndDeleteDumps();
            // The dialog is asynchronous, so deletion has not happened yet when the item is also
            // passed to the superclass.
            result = super.onOptionsItemSelected(item);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    private void askAndDeleteDumps() {
        new AlertDialog.Builder(getActivity())
        .setTitle(R.string.dbg_remove_dumps)
        .setMessage(R.string.dbg_really_remove_dumps)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // After confirmation, deletes every entry in the dump directory; listFiles returns
                // null if the directory is missing, and the first file that cannot be deleted
                // throws and leaves the rest in place.
                File dumpDir = new File(LogDbHelper.DUMP_DIRECTORY);
                File[] dumps = dumpDir.listFiles();
                if (dumps != null) {
                    for (File dump : dumps) {
                        boolean isDeleted = dump.delete();
                        if (!isDeleted) {
                            throw new RuntimeException("Failed to delete file: " + dump.getAbsolutePath());
                        }
                    }
                }
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        }).show();

    }

    protected void setAutoupdate(final boolean shouldAutoUpdate) {
        // Acts only on a real change, so the many onScroll calls that repeat the same value do not
        // call LogProvider.setCapped again.
        if (mIsAutoScroll != shouldAutoUpdate) {
            mIsAutoScroll = shouldAutoUpdate;
            LogProvider.setCapped(mIsAutoScroll);
            if (mAutoUpdate != null) {
                mAutoUpdate.setVisible(!mIsAutoScroll);
            }
            if (mIsAutoScroll) {
                getListView().setSelection(mAdapter.getCount() - 1);
            }
        }
    }

    protected void updateLogFile() {
        boolean isAutoCached = mIsAutoScroll;
        mIsAutoScroll = false;

        final File root = Environment.getExternalStorageDirectory();
        final File file = new File(root, LOGFILENAME);

        PrintWriter writer = null;
        try {
            // Opening the writer empties an existing file, so a failure below leaves an empty or
            // partial log file.
            writer = new PrintWriter(file, "UTF-8");
            Cursor c = mAdapter.getCursor();
            // Walks the adapter's cursor from its first row; an empty cursor makes moveToFirst
            // false and produces an empty file.
            boolean isMore = c.moveToFirst();
            while (isMore) {
                LogMessage m = LogDbHelper.getLogMessage(c);
                writer.println(m.toString());

                isMore = c.moveToNext();
            }
        } catch (NullPointerException npe) {
            if (Dbg.d()) {
                Dbg.d("Error log file not written: " + npe.getMessage());
            }

        } catch (IOException e) {
            if (Dbg.d()) {
                Dbg.d("Error log file not written: " + e.getMessage());
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        mIsAutoScroll = isAutoCached;
    }

}
