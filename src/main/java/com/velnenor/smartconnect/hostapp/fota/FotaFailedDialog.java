/*
 * Offers to retry a failed firmware update: the dialog shows the fota_failed layout with a cancel
 * button that dismisses it and an OK button that starts a new attempt on the application's shared
 * FotaController.
 */
package com.velnenor.smartconnect.hostapp.fota;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.smartwatch2.R;

public class FotaFailedDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fota_dialog_title);
        builder.setNegativeButton(R.string.fota_cancel_button,
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                        dismiss();
                    }
                });
        builder.setPositiveButton(R.string.fota_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // performFota returns silently if an update is already running or no sync manager
                // is set, so pressing OK may send nothing.
                getFotaController().performFota();
            }
        });
        View v = getActivity().getLayoutInflater().inflate(R.layout.fota_failed, null);
        builder.setView(v);
        return builder.create();
    }

    /**
     * Protected so a subclass can supply another controller; this one casts the application
     * context to CostanzaHostApplication, which must be the app's class, and needs the fragment
     * attached to an activity.
     */
    protected FotaController getFotaController() {
        CostanzaHostApplication hostApp = (CostanzaHostApplication) getActivity().getApplicationContext();
        return hostApp.getFotaController();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        Dbg.v("FotaFailedDialog.onDismiss()");
        super.onDismiss(dialog);
    }
}
