/*
 * Asks the user whether to update the accessory firmware and shows the embedded firmware version
 * in the message. Both the version text and the update action come from the application-wide
 * FotaController. The update button starts performFota. There is no cancel button, and dismissal
 * only logs.
 */
package com.velnenor.smartconnect.hostapp.fota;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Informs the user that new firmware is available, and if she wants to update.
 */
public class FotaQuestionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fota_dialog_title);
        builder.setPositiveButton(R.string.fota_update, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The controller is looked up when the button is tapped, so the fragment must
                // still be attached at that point.
                getFotaController().performFota();
            }
        });
        View view = getActivity().getLayoutInflater().inflate(R.layout.fota_recommended, null);
        TextView textView = (TextView)view.findViewById(R.id.fotaAccessoryVersion);
        Resources res = getResources();
        String fwVersion = getFotaController().getEmbeddedFirmwareVersion();
        // The resource string is a format pattern, and the version string fills its placeholder.
        String accessoryVersionText = String.format(res.getString(R.string.fota_recommendation_fw_version), fwVersion);
        textView.setText(accessoryVersionText);
        builder.setView(view);

        return builder.create();
    }

    protected FotaController getFotaController() {
        // Relies on the application object being a CostanzaHostApplication, or the cast throws.
        CostanzaHostApplication hostApp = (CostanzaHostApplication)getActivity().getApplicationContext();
        return hostApp.getFotaController();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Dbg.v("FotaQuestionDialog.onDismiss()");
        super.onDismiss(dialog);
    }
}
