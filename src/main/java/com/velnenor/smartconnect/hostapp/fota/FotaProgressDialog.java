/*
 * Shows firmware download progress in a dialog and closes it when the download ends. When the
 * dialog is built, it looks up the application-wide FotaController, stores it and registers itself
 * as a listener. Progress and done callbacks are posted to the activity's UI thread with
 * runOnUiThread, because view changes must happen there. On dismissal it unregisters from the
 * stored controller, so each build is paired with one removal. The start, flash and failure
 * callbacks do nothing, and the lifecycle overrides only log.
 */
package com.velnenor.smartconnect.hostapp.fota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * A dialog that shows the progress of a firmware download.
 */
public class FotaProgressDialog extends DialogFragment implements FotaController.FotaListener {

    /**
     * Inflated fota_progress layout; progress updates look up the bar inside it, and it is cleared
     * once the download is done.
     */
    private View mView;

    /**
     * The controller this dialog is registered with as a listener.
     */
    private FotaController mFotaController;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fota_dialog_title);
        mView = getActivity().getLayoutInflater().inflate(R.layout.fota_progress, null);
        builder.setView(mView);
        mFotaController = getFotaController();
        // From here on the controller calls back into this fragment until onDismiss removes it.
        mFotaController.addFotaListener(this);
        return builder.create();
    }

    protected FotaController getFotaController() {
        // Relies on the application object being a CostanzaHostApplication, or the cast throws; it
        // also needs an attached activity.
        CostanzaHostApplication hostApp = (CostanzaHostApplication)getActivity().getApplicationContext();
        return hostApp.getFotaController();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        Log.d("Costanza", "FotaProgressDialog.onStart()");
        super.onStart();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        Log.d("Costanza", "FotaProgressDialog.onResume()");
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        Log.d("Costanza", "FotaProgressDialog.onPause()");
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("Costanza", "FotaProgressDialog.onDetach()!");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("Costanza", "FotaProgressDialog dismissed!");
        super.onDismiss(dialog);

        // The listener is removed from the controller it was registered with, so this also works
        // when the fragment is no longer attached to an activity.
        if (mFotaController != null) {
            mFotaController.removeFotaListener(this);
            // Clearing the field stops a second dismissal from trying to remove the listener
            // again.
            mFotaController = null;
        }
    }

    @Override
    public void onDownloadStarted() {
    }

    @Override
    public void onDownloadProgress(final int promille) {
        // getActivity() is null after the fragment detaches, and the update is then dropped
        // instead of failing.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The value goes straight to setProgress, so 250 promille sets the bar to 250
                    // on its own scale.
                    ProgressBar progressBar = (ProgressBar)mView.findViewById(R.id.downloadProgressBar);
                    if (progressBar != null) {
                        progressBar.setProgress(promille);
                    }
                }
            });
        }
    }

    @Override
    public void onDownloadDone() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mView = null;
                    // dismissAllowingStateLoss still works after the activity has saved its state,
                    // where plain dismiss() would throw.
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    @Override
    public void onFlashStarted() {
    }

    @Override
    public void onFailed() {
    }
}
