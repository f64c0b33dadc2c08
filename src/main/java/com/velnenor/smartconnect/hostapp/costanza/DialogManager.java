/*
 * Keeps at most one firmware-related DialogFragment on screen for a host activity, tracked by an
 * integer id and the fragment instance. Dialogs are chosen from two sources: the startup state
 * read in onCreate(), and callbacks from FotaController and CommunicationManager, whose listeners
 * are added in onResume() and removed in onPause(). Callbacks switch to the UI thread with
 * runOnUiThread before calling displayDialog(). displayDialog() dismisses the current dialog and
 * shows the new one under a fixed tag. The id is saved in onSaveInstanceState() so that the
 * fragment can be found again by that tag after recreation.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.fota.AppUpdateNeededDialog;
import com.velnenor.smartconnect.hostapp.fota.FotaController;
import com.velnenor.smartconnect.hostapp.fota.FotaDownloadDoneDialog;
import com.velnenor.smartconnect.hostapp.fota.FotaFailedDialog;
import com.velnenor.smartconnect.hostapp.fota.FotaInterruptedDialog;
import com.velnenor.smartconnect.hostapp.fota.FotaProgressDialog;
import com.velnenor.smartconnect.hostapp.fota.FotaQuestionDialog;

/**
 * Manages different dialogs in different situations. Call onCreate(), onResume(), onPause() and
 * onSaveInstanceState() to enable functionality.
 */
public class DialogManager {

    /**
     * Bundle key under which mCurrentDialogId survives activity recreation.
     */
    private static final String KEY_DIALOG_ID = "dialogId";

    /**
     * Sentinel id meaning no dialog. It is also the fallback when the Bundle lacks the key.
     */
    private static final int DIALOG_NONE = -1;
    private static final int DIALOG_FOTA_QUESTION = 1;
    private static final int DIALOG_FOTA_PROGRESS = 2;
    private static final int DIALOG_FOTA_INTERRUPTED = 3;
    private static final int DIALOG_FOTA_DOWNLOAD_DONE = 4;
    private static final int DIALOG_FOTA_FAILED = 5;
    private static final int DIALOG_APP_UPDATE_NEEDED = 6;
    /**
     * Id of the dialog last shown, or DIALOG_NONE. The disconnect callback reads it to decide
     * whether the interrupted dialog applies.
     */
    private int mCurrentDialogId;
    /**
     * Fragment instance for mCurrentDialogId. displayDialog() dismisses it only when it is
     * non-null.
     */
    private DialogFragment mCurrentDialog;

    private final Activity mActivity;
    /**
     * The listeners are kept in fields so that onPause() removes the same instances that
     * onResume() added.
     */
    ProgressDialogFotaListener mProgressDialogFotaListener;
    CommunicationListener mCommunicationListener;

    public DialogManager(Activity activity) {
        mCurrentDialogId = DIALOG_NONE;
        mActivity = activity;
    }

    /**
     * With saved state, the dialog id is restored and mCurrentDialog is looked up by its tag.
     * Without it, the dialog is picked from the current state. A running download wins over a firmware
     * mismatch, and if neither applies nothing is shown.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Dbg.v("StartupActivity.onCreate() got a Bundle!");
            // If the key is missing, the id falls back to DIALOG_NONE.
            mCurrentDialogId = savedInstanceState.getInt(KEY_DIALOG_ID, DIALOG_NONE);
            // The fragment manager re-creates shown fragments itself, so the existing instance is
            // fetched by the tag it was shown under instead of being built again.
            mCurrentDialog = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag(
                    getDialogTag(mCurrentDialogId));
        } else {
            Dbg.v("StartupActivity.onCreate() did not get a Bundle!");
            CommunicationManager comManager = getCommunicationManager();
            if (getFotaController().isDownloading()) {
                displayDialog(DIALOG_FOTA_PROGRESS);
            } else if (comManager.getConnectionState()
                    == CommunicationManager.ConnectionState.CONNECTED_TO_OLDER_FIRMWARE) {
                displayDialog(DIALOG_FOTA_QUESTION);
            } else if (comManager.getConnectionState()
                    == CommunicationManager.ConnectionState.CONNECTED_TO_NEWER_FIRMWARE) {
                displayDialog(DIALOG_APP_UPDATE_NEEDED);
            }
        }
    }

    public void onResume() {
        // Fresh listener instances are made on every resume, because the previous ones were
        // removed in onPause().
        mProgressDialogFotaListener = new ProgressDialogFotaListener();
        getFotaController().addFotaListener(mProgressDialogFotaListener);
        mCommunicationListener = new CommunicationListener();
        getCommunicationManager().addCommunicationListener(mCommunicationListener);
    }

    public void onPause() {
        getFotaController().removeFotaListener(mProgressDialogFotaListener);
        getCommunicationManager().removeCommunicationListener(mCommunicationListener);
    }

    /**
     * Only the id is stored here. The fragment itself comes back through the fragment manager.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_DIALOG_ID, mCurrentDialogId);
    }

    public void onDestroy() {
    }

    /**
     * Replaces the visible dialog: it dismisses the current one if there is one, records the new
     * id and shows a new fragment. The tag used for each id must equal getDialogTag() for that id,
     * or onCreate() cannot find the fragment after recreation. Listener callbacks reach this
     * method through runOnUiThread.
     */
    private void displayDialog(int dialog) {
        // Both conditions are checked because, after restoration, the id can be set while the tag
        // lookup found no fragment.
        if (mCurrentDialog != null && mCurrentDialogId != DIALOG_NONE) {
            Dbg.v("StartupActivity.displayDialog dismissing dialog " + mCurrentDialogId);
            mCurrentDialog.dismiss();
        }
        // isDialogEnabled() returns true for every id, so this branch always runs.
        if (isDialogEnabled(dialog)) {
            mCurrentDialogId = dialog;
            switch(dialog) {
                // Requesting DIALOG_NONE dismisses the current dialog (above) and shows nothing.
                case DIALOG_NONE: {
                    mCurrentDialog = null;
                    break;
                }
                case DIALOG_FOTA_QUESTION: {
                    mCurrentDialog = new FotaQuestionDialog();
                    mCurrentDialog.show(mActivity.getFragmentManager(),
                            "FotaQuestionDialogFragment");
                    break;
                }
                case DIALOG_FOTA_PROGRESS: {
                    mCurrentDialog = new FotaProgressDialog();
                    mCurrentDialog.show(mActivity.getFragmentManager(),
                            "FotaProgressDialogFragment");
                    break;
                }
                case DIALOG_FOTA_INTERRUPTED: {
                    mCurrentDialog = new FotaInterruptedDialog();
                    mCurrentDialog.show(mActivity.getFragmentManager(),
                            "FotaInterruptedDialogFragment");
                    break;
                }
                case DIALOG_FOTA_DOWNLOAD_DONE: {
                    mCurrentDialog = new FotaDownloadDoneDialog();
                    mCurrentDialog.show(mActivity.getFragmentManager(),
                            "FotaDownloadDoneDialogFragment");
                    break;
                }
                case DIALOG_FOTA_FAILED: {
                    mCurrentDialog = new FotaFailedDialog();
                    mCurrentDialog.show(mActivity.getFragmentManager(),
                            "FotaFailedDialogFragment");
                    break;
                }
                case DIALOG_APP_UPDATE_NEEDED: {
                    mCurrentDialog = new AppUpdateNeededDialog();
                    mCurrentDialog.show(mActivity.getFragmentManager(),
                            "AppUpdateNeededDialogFragment");
                    break;
                }
                // An unknown id ends with no dialog recorded, even though the previous dialog has
                // already been dismissed.
                default: {
                    if (Dbg.e()) {
                        Dbg.e("StartupActivity.displayDialog() called with unknown dialog!");
                    }
                    mCurrentDialogId = DIALOG_NONE;
                    mCurrentDialog = null;
                    break;
                }
            }
        }
    }

    private boolean isDialogEnabled(int dialogId) {
        return true;
    }

    /**
     * Maps each id to the tag used in displayDialog(). DIALOG_NONE and unknown ids give null.
     */
    private static String getDialogTag(int dialog) {
        switch (dialog) {
            case DIALOG_FOTA_QUESTION:
                return "FotaQuestionDialogFragment";
            case DIALOG_FOTA_PROGRESS:
                return "FotaProgressDialogFragment";
            case DIALOG_FOTA_INTERRUPTED:
                return "FotaInterruptedDialogFragment";
            case DIALOG_FOTA_DOWNLOAD_DONE:
                return "FotaDownloadDoneDialogFragment";
            case DIALOG_FOTA_FAILED:
                return "FotaFailedDialogFragment";
            case DIALOG_APP_UPDATE_NEEDED:
                return "AppUpdateNeededDialogFragment";
            default:
                return null;
        }
    }

    private CommunicationManager getCommunicationManager() {
        return getHostApp().getCommunicationManager();
    }

    private CostanzaHostApplication getHostApp() {
        // The cast requires the application object to be a CostanzaHostApplication, otherwise it
        // throws ClassCastException.
        return (CostanzaHostApplication) mActivity.getApplicationContext();
    }

    private FotaController getFotaController() {
        return getHostApp().getFotaController();
    }

    /**
     * Turns FOTA download events into dialogs and posts each one to the UI thread. Progress
     * updates and flash start are ignored.
     */
    class ProgressDialogFotaListener implements FotaController.FotaListener {

        @Override
        public void onDownloadStarted() {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    displayDialog(DIALOG_FOTA_PROGRESS);
                }
            });
        }

        @Override
        public void onDownloadProgress(int promille) {
            //not used
        }

        @Override
        public void onDownloadDone() {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    displayDialog(DIALOG_FOTA_DOWNLOAD_DONE);

                }
            });
        }

        @Override
        public void onFlashStarted() {
        }

        @Override
        public void onFailed() {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    displayDialog(DIALOG_FOTA_FAILED);
                }
            });
        }
    }

    /**
     * Turns connection events into dialogs. Only old-firmware, new-firmware and disconnect events
     * act; connect and ready do nothing.
     */
    class CommunicationListener implements CommunicationManager.CommunicationListener {

        @Override
        public void onConnect() {
            //do nothing
        }

        @Override
        public void onOldFirmwareAccessoryConnected() {
            // The version check runs on the callback's own thread, and only the dialog change is
            // posted to the UI thread.
            String accessoryVersion = getCommunicationManager().getAccessoryFirmwareVersion();
            String embeddedVersion = getFotaController().getEmbeddedFirmwareVersion();
            // When the versions rule out FOTA, only a debug log is written and no dialog appears.
            if (!FotaController.isFotaPossible(accessoryVersion, embeddedVersion)) {
                if (Dbg.d()) {
                    Dbg.d("Fota can't be performed! Different hardware!");
                }
            } else {
                if (Dbg.v()) {
                    Dbg.d("Fota can be performed! Matching hardware!");

                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the runnable runs, so an ongoing download keeps its
                        // progress dialog instead of having it replaced by the question.
                        if (!getFotaController().isDownloading()) {
                            displayDialog(DIALOG_FOTA_QUESTION);
                        }
                    }
                });
            }
        }

        @Override
        public void onNewFirmwareAccessoryConnected() {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Unlike the old-firmware case, this dialog is shown without any version
                    // check.
                    displayDialog(DIALOG_APP_UPDATE_NEEDED);
                }
            });
        }

        @Override
        public void onReady() {
        }

        /**
         * Shows the interrupted dialog only if the progress dialog is up. Otherwise the current
         * dialog is left as it is.
         */
        @Override
        public void onDisconnect() {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The FotaController, told of the disconnect before this listener, has
                    // already aborted the download: the progress dialog tells it was running.
                    if (mCurrentDialogId == DIALOG_FOTA_PROGRESS) {
                        displayDialog(DIALOG_FOTA_INTERRUPTED);
                    }
                }
            });
        }

    }
}
