package com.velnenor.smartconnect.hostapp.debugevents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows the time, type and full text of a log message that has no dump file.
 */
public class LogDetailsFragment extends DialogFragment {

    private static final String LOG_MESSAGE = "logMessage";

    public static DialogFragment newInstance(LogMessage m) {
        Bundle args = new Bundle();
        args.putParcelable(LOG_MESSAGE, m);
        DialogFragment frag = new LogDetailsFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on the arguments set in newInstance, so the fragment must be created through it.
        final LogMessage m = getArguments().getParcelable(LOG_MESSAGE);

        return new AlertDialog.Builder(getActivity())
                .setIcon(m.getType().getDrawable(getActivity()))
                .setTitle(m.getTimeAsStringLong())
                .setMessage(m.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

}
