package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Dialog for renaming a watch face. OK hands the typed name, as it is, to the hosting activity,
 * which must implement {@link EditNameDialogListener}; Cancel only closes the dialog.
 */
public class EditNameDialog extends DialogFragment {

    private static final String NAME = "name";

    private EditText mEditText;

    /**
     * Implemented by the activity that shows this dialog.
     */
    public interface EditNameDialogListener {
        void onFinishEditDialog(String inputText);
    }

    /**
     * The current name is kept in the arguments and fills the text field when the dialog opens.
     */
    public static EditNameDialog newInstance(String name) {
        EditNameDialog frag = new EditNameDialog();
        Bundle args = new Bundle();
        args.putString(NAME, name);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().setTitle(R.string.watch_face_rename);
        View v = inflater.inflate(R.layout.fragment_watchface_rename, container, false);

        // After recreation the EditText restores what was typed over this text.
        mEditText = (EditText) v.findViewById(R.id.et_watch_face_name);
        mEditText.setText(getArguments().getString(NAME));
        mEditText.selectAll();

        v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditNameDialogListener) getActivity())
                        .onFinishEditDialog(mEditText.getText().toString());
                dismiss();
            }
        });
        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }
}
