/*
 * Builds an alert dialog with a title, a view inflated from a layout and one positive button that
 * opens the market listing for the running application's own package. onDismiss only adds verbose
 * logging before the normal fragment dismissal.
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
import com.velnenor.smartconnect.hostapp.util.MarketUtils;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Dialog informing the user that the host app needs to be updated.
 */
public class AppUpdateNeededDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fota_dialog_title);
        builder.setPositiveButton(R.string.fota_update, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The package name is read from the application object, so the listing shown is
                // always this app's own. getHostApp requires that object to be a
                // CostanzaHostApplication.
                String hostAppPackageName = getHostApp().getApplicationInfo().packageName;
                MarketUtils.showInMarket(getActivity(), hostAppPackageName);
            }
        });

        View view = getActivity().getLayoutInflater().inflate(R.layout.app_update_needed, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The check keeps the log message from being built unless verbose output is enabled.
        if(Dbg.v()) {
            Dbg.v("AppUpdateNeededDialog.onDismiss()");
        }
        super.onDismiss(dialog);
    }

    private CostanzaHostApplication getHostApp() {
        return (CostanzaHostApplication)getActivity().getApplicationContext();
    }
}
