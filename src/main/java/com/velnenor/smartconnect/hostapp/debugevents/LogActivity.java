/*
 * Hosts the debug log screen. Its layout comes from log_fragment, and the one menu item it handles
 * opens DebugCommandFragment as a dialog titled with the send-command string.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.velnenor.smartconnect.smartwatch2.R;

public class LogActivity extends Activity {

    /**
     * LogDbHelper also uses this tag for its upgrade warning.
     */
    static final String TAG = LogActivity.class.getSimpleName();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.log_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.action_send_debug_command:
                showDialog();
                isHandled = true;
                break;
            default:
                break;
        }
        // Returning false for other items lets the framework handle them.
        return isHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_fragment);

    }

    void showDialog() {

        DialogFragment newFragment =
                DebugCommandFragment.newInstance(
                        R.string.dbg_send_debug_command);
        // The tag lets the fragment manager find this dialog later.
        newFragment.show(getFragmentManager(), "debug_command_dialog");
    }
}
