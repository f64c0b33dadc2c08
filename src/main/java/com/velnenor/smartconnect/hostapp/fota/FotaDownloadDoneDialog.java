package com.velnenor.smartconnect.hostapp.fota;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * A dialog that informs the user that the firmware is downloaded and is now installed on the
 * accessory.
 */
public class FotaDownloadDoneDialog extends DialogFragment {

    /**
     * Builds a dialog with a title, a fixed message layout and a single OK button that only closes
     * the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fota_dialog_title);
        builder.setPositiveButton(R.string.fota_ok_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        View view = getActivity().getLayoutInflater().inflate(R.layout.fota_download_done, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Dbg.v("FotaDownloadDoneDialog.onDismiss()");
        super.onDismiss(dialog);
    }
}
