package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation dialog with a message and OK / Cancel buttons. The answer goes to the hosting
 * activity, which must implement {@link BasicDialogListener}.
 */
public class BasicDialogFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    /**
     * Implemented by the activities that show this dialog.
     */
    public interface BasicDialogListener {
        void doPositiveClick();

        void doNegativeClick();
    }

    /**
     * The message is kept in the arguments so it survives recreation of the fragment.
     */
    public static BasicDialogFragment newInstance(String message) {
        BasicDialogFragment frag = new BasicDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(MESSAGE);

        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((BasicDialogListener) getActivity()).doPositiveClick();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((BasicDialogListener) getActivity()).doNegativeClick();
                            }
                        }).create();
    }
}
