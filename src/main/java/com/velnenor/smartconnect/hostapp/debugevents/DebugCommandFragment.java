/*
 * Shows a dialog where a typed debug command is sent to the connected device and remembered in a
 * short newest-first list kept in shared preferences. onCreateDialog inflates the layout, fills
 * the history list from getRecent and routes two paths into doPositiveClick. Tapping a history row
 * sends that string directly. Pressing OK trims the typed text, records it with addRecent and then
 * sends it. doPositiveClick hands the bytes to the application's DebugEventManager on a new thread
 * and dismisses the dialog.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.ArrayList;

public class DebugCommandFragment extends DialogFragment {

    private static final String DIALOG_TITLE = "title";

    /**
     * Each history entry is stored under RECENT_ plus its slot index, with slot 0 the newest;
     * RECENT_NUM holds the capacity.
     */
    private static final String prefs_recent = "RECENT_";
    private static final String prefs_num_recent = "RECENT_NUM";
    private static final int NUM_RECENT_DEFAULT = 5;

    /**
     * Evaluates to the package name plus "_preferences", giving
     * "com.velnenor.smartconnect.hostapp.debugevents_preferences".
     */
    public static final String PREFS_NAME = DebugCommandFragment.class.getPackage().getName()
                                            + "_preferences";

    private EditText command;
    private ListView history;

    /**
     * The title resource id goes into the arguments bundle because the framework keeps arguments
     * when it recreates the fragment, unlike constructor parameters.
     */
    static DebugCommandFragment newInstance(int resTitle) {
        DebugCommandFragment frag = new DebugCommandFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TITLE, resTitle);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This assumes the fragment was built through newInstance; without arguments getArguments
        // returns null and this line throws.
        int title = getArguments().getInt(DIALOG_TITLE);
        View layout = getActivity().getLayoutInflater().inflate(
                R.layout.debug_command_fragment, null);
        command = (EditText)layout.findViewById(R.id.debug_command);
        history = (ListView)layout.findViewById(R.id.debug_command_history);
        // The history is read once, when the dialog is built; a command added with OK is not shown
        // because the dialog closes right away.
        populateHistory();

        history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are the strings from the adapter set in populateHistory. A tapped entry
                // skips addRecent, so the slot order stays unchanged.
                String cmd = (String)history.getItemAtPosition(position);
                // instead of populating the EditText with the selected string
                // send the command right away
                doPositiveClick(cmd);
            }
        });

        return new AlertDialog
                .Builder(getActivity())
                .setIcon(R.drawable.command).setTitle(title).setView(layout)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (command != null) {
                                    // Trimming means whitespace-only input is neither recorded nor
                                    // sent.
                                    String cmd = command.getText().toString().trim();
                                    if (cmd.length() > 0) {
                                        addRecent(cmd);
                                        doPositiveClick(cmd);
                                    }
                                }

                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // AlertDialog dismisses itself on any button click, so cancel needs no
                            // work here.
                            public void onClick(DialogInterface dialog, int whichButton) { }
                        }).create();
    }

    private void populateHistory() {
        ArrayList<String> recent_commands = getRecent();
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, recent_commands);
        history.setAdapter(adapter);
    }

    public void doPositiveClick(final String cmd) {
        // A null or empty command skips the send but still dismisses the dialog.
        if (cmd != null && cmd.length() > 0) {
            // Sent on a background thread; the manager also logs the command
            final DebugEventManager debugEventManager = getDebugEventManager();
            Thread t = new Thread() {
                @Override
                public void run() {
                    // getBytes encodes with the platform default charset.
                    debugEventManager.sendDebugCommand(cmd.getBytes());
                }
            };
            t.start();

        }
        // Dismissal does not wait for the send thread to finish.
        dismiss();
    }

    /**
     * The cast requires the application object to be a CostanzaHostApplication; otherwise it
     * throws ClassCastException.
     */
    private DebugEventManager getDebugEventManager() {
        CostanzaHostApplication hostApp =
                (CostanzaHostApplication)getActivity().getApplicationContext();

        return hostApp.getDebugEventManager();
    }

    public synchronized ArrayList<String> getRecent() {
        SharedPreferences preferences = getActivity().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // addRecent only reads RECENT_NUM, so the default of 5 slots applies unless the key was
        // stored some other way.
        int numRecent = preferences.getInt(prefs_num_recent, NUM_RECENT_DEFAULT);
        ArrayList<String> recentCommands = new ArrayList<String>(numRecent);

        // Empty slots are skipped, so the list can be shorter than numRecent and is empty on first
        // use.
        for (int i = 0; i < numRecent; i++) {
            String name = preferences.getString(prefs_recent + i, null);
            if (name != null) recentCommands.add(name);
        }
        return recentCommands;
    }

    /**
     * Synchronized on this fragment so two calls cannot interleave their slot shifts. Example with
     * 5 slots holding a, b, c, d, e and new command x: the shift copies d to 4, c to 3, b to 2 and
     * a to 1, then x goes to slot 0, giving x, a, b, c, d with e dropped.
     */
    synchronized void addRecent(String newCmd) {
        SharedPreferences preferences = getActivity().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int numRecent = preferences.getInt(prefs_num_recent, NUM_RECENT_DEFAULT);

        // A capacity of zero or less stores nothing.
        if (null == newCmd || numRecent <= 0) return;

        String cmd = preferences.getString(prefs_recent + 0, null);
        // Repeating the newest command leaves the list untouched.
        if( cmd != null && newCmd.contentEquals(cmd) )
            return;

        int n_entry = numRecent - 2;
        int n_to_entry = numRecent - 1;

        cmd = preferences.getString(prefs_recent + n_to_entry, null);
        // If the slot above the last one is empty, the shift writes nothing into the last slot, so
        // a matching copy there would remain; it is cleared first.
        if (cmd != null && newCmd.contentEquals(cmd)) {
            cmd = null;
            preferences.edit().putString(prefs_recent + n_to_entry, null).apply();
        }

        // shift entries one step down, dropping an older duplicate of the new command
        while (n_entry >= 0) {
            cmd = preferences.getString(prefs_recent + n_entry, null);
            // When the source slot holds the new command, the target slot is cleared instead of
            // written, so the older copy does not move down.
            if (cmd != null && newCmd.contentEquals(cmd)) {
                cmd = null;
                preferences.edit().putString(prefs_recent + n_to_entry, null).apply();
            }
            if (cmd != null)
                preferences.edit().putString(prefs_recent + n_to_entry, cmd).apply();
            n_entry--;
            n_to_entry--;
        }

        n_entry = numRecent - 2;
        while (n_entry < 0) {
            preferences.edit().putString(prefs_recent + (n_entry + 1), cmd).apply();
            n_entry--;
        }
        // The new command is written last, after the shift has moved the previous slot 0 into slot
        // 1.
        preferences.edit().putString(prefs_recent + 0, newCmd).apply();
    }

}
