/*
 * Runs firmware-over-the-air updates of a connected watch as a state machine driven by connection
 * events, FOTA responses and battery indications. An update sends a start request, downloads three
 * raw firmware resources through a FotaSyncManager, sends firmware info and a complete request,
 * then asks the watch to reset so it can flash. On any error the controller aborts, resets FOTA
 * data in the sync manager and retries automatically up to three times per connection. Listeners
 * are told about download start, progress, completion, flash start and failure. Static helpers
 * read, compare and check firmware version strings.
 */
package com.velnenor.smartconnect.hostapp.fota;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.db.FotaSyncManager;
import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncManager;
import com.velnenor.smartconnect.hostapp.protocol.IndicationBatteryLevel;
import com.velnenor.smartconnect.hostapp.protocol.RequestFota;
import com.velnenor.smartconnect.hostapp.protocol.ResponseFota;
import com.velnenor.smartconnect.smartwatch2.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Has to be given a FotaSyncManager through setSyncManager before it can do anything; until then
 * connection events are not received and performFota only logs an error.
 */
public class FotaController implements CommunicationManager.FotaResponseListener,
        CommunicationManager.CommunicationListener {

    /**
     * Callbacks are delivered in registration order while the controller's lock is held, because
     * every notify method is synchronized.
     */
    public interface FotaListener {
        /**
         * Called when the firmware download starts.
         */
        void onDownloadStarted();

        /**
         * Called while the firmware is downloading.
         *
         * @param promille
         *            completed part of download in promille.
         */
        void onDownloadProgress(int promille);

        /**
         * Called when the firmware download is done.
         */
        void onDownloadDone();

        /**
         * Called when we are done transfering firmware and the watch has accepted the reset
         * that starts the firmware upgrade flash.
         */
        void onFlashStarted();

        /**
         * Called if the firmware upgrade fails.
         */
        void onFailed();
    }

    /**
     * Accepted as an error value next to RequestFota.VALUE_ERROR by the start, complete and reset
     * response handlers.
     */
    private static final int LEGACY_FOTA_RESPONSE_ERROR_VALUE = -1;

    /**
     * Time to wait for the start response from the watch before forcing the download.
     */
    private static final long FORCE_START_FOTA_DELAY = 10000;

    /**
     * Counted per connection: onConnect sets the attempt count back to zero, so each new
     * connection gets three automatic tries.
     */
    private static final int MAX_AUTOMATIC_FOTA_ATTEMPTS = 3;

    private final Context mContext;

    /**
     * Copy-on-write, so notify loops walk a snapshot and a listener may remove itself inside a
     * callback without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<FotaListener> mFotaListeners;

    /**
     * Read once in the constructor from the bundled firmware image; null if the context was null
     * or reading failed.
     */
    private final String mFirmwareVersion;

    /**
     * Guarded by the controller's monitor through getState and setState; every response handler
     * checks it first, so replies that arrive in the wrong phase are dropped.
     */
    private FotaState mState = FotaState.IDLE;

    /**
     * Alternative firmware flag given to the last debugPerformFota() call.
     */
    private boolean mDebugUseAlternativeFirmware;

    /**
     * Incremented only by performAutomaticFota; manual performFota calls do not count.
     */
    private int mFotaAttempts;

    private FotaSyncManager mSyncManager;

    /**
     * Makes the controller register as a communication listener only once, even if setSyncManager
     * is called again.
     */
    private boolean mCommunicationListeningRegistered = false;

    /**
     * Non-null only from downloadFotaFiles until abort, which detaches it from the sync manager.
     */
    private SyncManager.SyncListener mFileDownloadListener;

    private final MessageIdProvider mMsgIdProvider;

    public FotaController(final Context context, final MessageIdProvider msgIdProvider) {
        mContext = context;
        // Needs mContext to open the raw resource; a null context yields a null version instead of
        // an exception.
        mFirmwareVersion = readEmbeddedFirmwareVersion(context);
        mFotaListeners = new CopyOnWriteArrayList<FotaListener>();
        mMsgIdProvider = msgIdProvider;
    }

    public synchronized void tearDown() {
        // TERMINATED is none of the states the response handlers wait for, so later start,
        // complete or reset replies and a pending forced-start timer do nothing.
        setState(FotaState.TERMINATED);
        mFotaListeners.clear();
    }

    /**
     * Set sync manager to be used by the controller.
     *
     * @param manager the FotaSyncManager
     */
    public void setSyncManager(final FotaSyncManager manager) {
        // Assigned before the state replay below, because the replay can call performFota, which
        // returns early while no sync manager is set.
        mSyncManager = manager;
        if (!mCommunicationListeningRegistered) {
            CommunicationManager comMgr = getCommunicationManager(mContext);
            comMgr.addCommunicationListener(this);
            mCommunicationListeningRegistered = true;
            // Replays the current connection state so a controller set up after the watch
            // connected reacts at once; for example, if an older-firmware watch is already
            // attached, automatic FOTA starts here.
            switch (comMgr.getConnectionState()) {
                case CONNECTED:
                    onConnect();
                    break;
                case CONNECTED_TO_NEWER_FIRMWARE:
                    onNewFirmwareAccessoryConnected();
                    break;
                case CONNECTED_TO_OLDER_FIRMWARE:
                    onOldFirmwareAccessoryConnected();
                    break;
                case DISCONNECTED:
                    onDisconnect();
                    break;
                case READY:
                    onReady();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onConnect() {
        // A fresh connection restarts the automatic-retry budget.
        mFotaAttempts = 0;
    }

    @Override
    public void onOldFirmwareAccessoryConnected() {
        // On release builds this always starts an automatic attempt; a debuggable build can switch
        // it off through a debug preference.
        if (isAutoFotaEnabled()) {
            performAutomaticFota();
        } else {
            if (Dbg.d()) {
                Dbg.d("Old firmware and automatic FOTA is disabled!");
            }
        }
    }

    @Override
    public void onNewFirmwareAccessoryConnected() {
        // NOP
    }

    @Override
    public void onReady() {
        // Not interesting for FotaController
    }

    @Override
    public void onDisconnect() {
        if (Dbg.d()) {
            Dbg.d("Disconnected while in fota, abort and retry later");
        }
        // Only the DOWNLOADING and waiting-for-start or waiting-for-complete states count; a
        // controller waiting on battery level or a reset reply keeps its state across the
        // disconnect.
        if (isDownloading()) {
            abort();
            // Drops queued FOTA messages so the next attempt starts clean instead of replaying
            // stale requests.
            mSyncManager.clearFotaFromPendingOperations();
        }
    }

    /**
     * Adds a fota listener.
     *
     * @param listener the listener to add.
     */
    public synchronized void addFotaListener(final FotaListener listener) {
        mFotaListeners.add(listener);
    }

    /**
     * Removes a fota listener.
     *
     * @param listener the listener to remove.
     */
    public synchronized void removeFotaListener(final FotaListener listener) {
        mFotaListeners.remove(listener);
    }

    private synchronized void notifyFotaDownloadStarted() {
        for (FotaListener listener : mFotaListeners) {
            listener.onDownloadStarted();
        }
    }

    private synchronized void notifyFotaDownloadProgress(final int promille) {
        for (FotaListener listener : mFotaListeners) {
            listener.onDownloadProgress(promille);
        }
    }

    private synchronized void notifyFotaDownloadDone() {
        for (FotaListener listener : mFotaListeners) {
            listener.onDownloadDone();
        }
    }

    private synchronized void notifyFotaFlashStarted() {
        for (FotaListener listener : mFotaListeners) {
            listener.onFlashStarted();
        }
    }

    private synchronized void notifyFotaFailed() {
        for (FotaListener listener : mFotaListeners) {
            listener.onFailed();
        }
    }

    private synchronized FotaState getState() {
        return mState;
    }

    private synchronized void setState(final FotaState newState) {
        mState = newState;
    }

    /**
     * Determine whether an update is ongoing.
     *
     * @return true if an update is ongoing, false otherwise.
     */
    public synchronized boolean isDownloading() {
        // WAITING_FOR_START_BATTERY_LEVEL and the reset states return false, so performFota may
        // start a new attempt from those states.
        switch (getState()) {
            case DOWNLOADING:
            case WAITING_FOR_START_RESPONSE:
            case WAITING_FOR_COMPLETE_RESPONSE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Abort fota.
     */
    public synchronized void abort() {
        // Detaches the download listener so progress and completion of the cancelled transfer no
        // longer reach this controller.
        if (mSyncManager != null && mFileDownloadListener != null) {
            mSyncManager.removeSyncListener(mFileDownloadListener);
            mFileDownloadListener = null;
        }
        setState(FotaState.IDLE);
    }

    /**
     * Tries to perform fota, but gives up after a few tries.
     *
     */
    private boolean performAutomaticFota() {
        // Example: counts 0, 1 and 2 each start an attempt and go up by one; at 3 nothing is sent
        // and false is returned.
        if (mFotaAttempts < MAX_AUTOMATIC_FOTA_ATTEMPTS) {
            mFotaAttempts++;
            performFota();
            return true;
        }
        return false;
    }

    /**
     * Tries to perform fota by sending a start request to the watch.
     */
    public void performFota() {
        debugPerformFota(false);
    }

    /**
     * Tries to perform fota by sending a start request to the watch.
     *
     * @param useAlternativeFirmware Alternative firmware flag. This is only used for debug.
     */
    public void debugPerformFota(final boolean useAlternativeFirmware) {
        // Both guards return quietly apart from logging, so a caller cannot tell whether a request
        // was sent.
        if (mSyncManager == null) {
            if (Dbg.e()) {
                Dbg.e("performFota(): FotaController.setSyncManager() not called!");
            }
            return;
        }
        if (isDownloading()) {
            if (Dbg.d()) {
                Dbg.d("Peform fota: Ignored, we were already downloading");
            }
            return;
        }
        // Kept so the forced-start timer and the battery-indication path, which run later,
        // download with the same flag.
        mDebugUseAlternativeFirmware = useAlternativeFirmware;
        // Set before sending, so a quick start reply finds the controller already in the state
        // onFotaStartResponse checks for.
        setState(FotaState.WAITING_FOR_START_RESPONSE);
        RequestFota msg = new RequestFota(mMsgIdProvider.getNewMessageId());
        msg.setAction(RequestFota.ACTION_START);
        msg.setValue(0);
        if (Dbg.v()) {
            Dbg.v("Sending fota action start using message id " + msg.getMessageId());
        }
        mSyncManager.sendFotaMessages(msg);
        // Arms the fallback timer for watches that never answer the start request.
        forceFotaDownloadDelayed();
    }

    /**
     * Force download and update to start delayed if the watch still has not answered the
     * start request.
     */
    private void forceFotaDownloadDelayed() {
        Dbg.d("Force fota delayed called");
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, and the runnable later runs on that thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-checked when the timer fires: if the watch replied, the attempt was aborted
                // or the controller was torn down, the timer does nothing.
                if (getState() == FotaState.WAITING_FOR_START_RESPONSE) {
                    Dbg.d("Still not downloading, force fota");
                    downloadFotaFiles(mDebugUseAlternativeFirmware);
                } else if (Dbg.d()) {
                    Dbg.d("Fota controller was :" + getState() + ", and not WAITING_FOR_START_RESPONSE. Force fota won't do anything");
                }
            }
        }, FORCE_START_FOTA_DELAY);
    }

    @Override
    public void onFotaResponse(final ResponseFota response) {
        // Actions other than start, complete and reset are only logged.
        switch (response.getAction()) {
            case RequestFota.ACTION_START:
                onFotaStartResponse(response);
                break;
            case RequestFota.ACTION_COMPLETE:
                onFotaCompleteResponse(response);
                break;
            case RequestFota.ACTION_RESET:
                onFotaResetResponse(response);
                break;
            default:
                if (Dbg.w()) {
                    Dbg.w("Unhandled FOTA response: " + response.getValue());
                }
                break;
        }
    }

    private void onFotaStartResponse(final ResponseFota response) {
        // Replies to a start request are only acted on while one is outstanding, so a late reply
        // after the forced download began is ignored.
        if (getState() != FotaState.WAITING_FOR_START_RESPONSE) {
            if (Dbg.d()) {
                Dbg.d("onFotaStartResponse: We just got a ResponseFota but we are not waiting for Start response, ignoring message from accessory");
            }
            return;
        }
        switch (response.getValue()) {
            case LEGACY_FOTA_RESPONSE_ERROR_VALUE:
            case RequestFota.VALUE_ERROR:
                if (Dbg.e()) {
                    Dbg.e("FOTA start failed! Retrying from scratch next time!");
                }
                // Aborts first so the state is IDLE when the reset callback retries; otherwise
                // isDownloading would make the retry a no-op.
                abort();
                mSyncManager.resetFota(new SyncManager.ResetListener() {
                    @Override
                    public void onReset() {
                        if (Dbg.d()) {
                            Dbg.d("Fota reset done, continuing auto fota");
                        }
                        // If automatic FOTA is enabled but the three attempts are used up, this
                        // only logs and listeners get no onFailed call.
                        if (isAutoFotaEnabled()) {
                            if (!performAutomaticFota()) {
                                if (Dbg.e()) {
                                    Dbg.e("FOTA attempts failed! Giving up!");
                                }
                            }
                        } else {
                            notifyFotaFailed();
                        }
                    }
                });
                break;
            case RequestFota.VALUE_OK:
                downloadFotaFiles(mDebugUseAlternativeFirmware);
                break;
            case RequestFota.VALUE_BATTERY_LEVEL_LOW:
                if (Dbg.d()) {
                    Dbg.d("onFotaStartResponse: We just got a ResponseFota, battery low, will wait for battery update from watch.");
                }
                // Stays here until onFotaBatteryLevelIndication sees a qualifying level; nothing
                // is sent meanwhile.
                setState(FotaState.WAITING_FOR_START_BATTERY_LEVEL);
                break;
            default:
                if (Dbg.w()) {
                    Dbg.w("Unhandled FOTA Start response: " + response.getValue());
                }
                break;
        }
    }

    private void onFotaCompleteResponse(final ResponseFota response) {
        // Replies outside the waiting-for-complete phase are dropped without logging.
        if (getState() != FotaState.WAITING_FOR_COMPLETE_RESPONSE) {
            return;
        }
        switch (response.getValue()) {
            case LEGACY_FOTA_RESPONSE_ERROR_VALUE:
            case RequestFota.VALUE_ERROR:
                if (Dbg.e()) {
                    Dbg.e("FOTA transfer failed! Retrying from scratch next time!");
                }
                abort();
                mSyncManager.resetFota(new SyncManager.ResetListener() {
                    @Override
                    public void onReset() {
                        if (Dbg.d()) {
                            Dbg.d("Fota reset done, continuing auto fota");
                        }
                        if (isAutoFotaEnabled()) {
                            if (!performAutomaticFota()) {
                                if (Dbg.e()) {
                                    Dbg.e("All FOTA attempts failed! Giving up!");
                                }
                            }
                        } else {
                            notifyFotaFailed();
                        }
                    }
                });
                break;
            case RequestFota.VALUE_OK:
                // Moves to WAITING_FOR_RESET_RESPONSE before listeners hear the download is done.
                requestReset();
                notifyFotaDownloadDone();
                break;
            // Treated the same as VALUE_OK: the transfer is taken as done and a reset is
            // requested.
            case RequestFota.VALUE_BATTERY_LEVEL_LOW:
                if (Dbg.w()) {
                    Dbg.w("Unexpected VALUE_BATTERY_LEVEL_LOW FOTA Complete response!");
                }
                requestReset();
                notifyFotaDownloadDone();
                break;
            default:
                if (Dbg.w()) {
                    Dbg.w("Unhandled FOTA Complete response: " + response.getValue());
                }
                break;
        }
    }

    private void onFotaResetResponse(final ResponseFota response) {
        if (Dbg.v()) {
            Dbg.v("onFotaResetResponse(). value: " + response.getValue());
        }
        // The reset branches mirror the start handler: errors abort and retry from scratch,
        // battery low waits for an indication, and OK ends the update.
        if (getState() != FotaState.WAITING_FOR_RESET_RESPONSE) {
            return;
        }
        switch (response.getValue()) {
            case LEGACY_FOTA_RESPONSE_ERROR_VALUE:
            case RequestFota.VALUE_ERROR:
                if (Dbg.e()) {
                    Dbg.e("FOTA reset failed! Retrying from scratch next time!");
                }
                abort();
                mSyncManager.resetFota(new SyncManager.ResetListener() {
                    @Override
                    public void onReset() {
                        if (isAutoFotaEnabled()) {
                            if (!performAutomaticFota()) {
                                if (Dbg.e()) {
                                    Dbg.e("FOTA attempts failed! Giving up!");
                                }
                            }
                        } else {
                            notifyFotaFailed();
                        }
                    }
                });
                break;
            case RequestFota.VALUE_OK:
                // Back to IDLE, since the flash now runs on the watch and no further replies are
                // expected.
                setState(FotaState.IDLE);
                notifyFotaFlashStarted();
                break;
            case RequestFota.VALUE_BATTERY_LEVEL_LOW:
                if (Dbg.v()) {
                    Dbg.v("Reset waiting for battery OK indication.");
                }
                setState(FotaState.WAITING_FOR_RESET_BATTERY_LEVEL);
                break;
            default:
                if (Dbg.w()) {
                    Dbg.w("Unhandled FOTA Reset response: " + response.getValue());
                }
                break;
        }
    }

    /**
     * Release builds always allow automatic FOTA; debuggable builds allow it unless the
     * DISABLE_AUTOMATIC_FOTA flag in the private DebugPreferences file is true, and a missing key
     * counts as false.
     */
    private boolean isAutoFotaEnabled() {
        final int application = mContext.getApplicationInfo().flags;
        boolean isDebugable;
        isDebugable = (0 != (application & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebugable) {
            SharedPreferences prefs = mContext.getSharedPreferences("DebugPreferences", Context.MODE_PRIVATE);
            return !prefs.getBoolean("DISABLE_AUTOMATIC_FOTA", false);
        }
        // Always allowed for non-debug release
        return true;
    }

    @Override
    public void onFotaBatteryLevelIndication(final IndicationBatteryLevel level) {
        // Indications only matter in the two battery-wait states; in any other state they are
        // logged and ignored.
        switch (getState()) {
            case WAITING_FOR_START_BATTERY_LEVEL:
                if (Dbg.v()) {
                    Dbg.v("Got start battery level: " + level.getPercentage());
                }
                // Only an exact percentage of 0 resumes the download; any other value leaves the
                // state unchanged until a later indication.
                if (level.getPercentage() == 0) {
                    downloadFotaFiles(mDebugUseAlternativeFirmware);
                }
                break;
            case WAITING_FOR_RESET_BATTERY_LEVEL:
                if (Dbg.v()) {
                    Dbg.v("Got reset battery level: " + level.getPercentage());
                }
                // Same rule for the reset phase: a reading of 0 resends the reset request, which
                // moves the state back to WAITING_FOR_RESET_RESPONSE.
                if (level.getPercentage() == 0) {
                    requestReset();
                }
                break;
            default:
                if (Dbg.w()) {
                    Dbg.w("Unexpected battery level indication in state: " + getState());
                }
        }
    }

    private synchronized void downloadFotaFiles(final boolean useAlternativeFirmware) {
        // Set before the sync starts so isDownloading and onDisconnect already treat the transfer
        // as running.
        setState(FotaState.DOWNLOADING);
        // A new listener for each transfer; the reference is what abort later removes.
        mFileDownloadListener = new FileDownloadListener();
        // The bl, asw and fat raw resources are passed by id and transferred by the sync manager;
        // completion and progress come back through the listener.
        mSyncManager.syncFotaFiles(
                R.raw.bl,
                R.raw.asw,
                R.raw.fat,
                mFileDownloadListener);
        notifyFotaDownloadStarted();
    }

    private void requestReset() {
        RequestFota msg = new RequestFota(mMsgIdProvider.getNewMessageId());
        msg.setAction(RequestFota.ACTION_RESET);
        // Carries the sync manager's firmware-info id, the same value the complete request sends.
        msg.setValue(mSyncManager.getFotaFirmwareInfoCid());
        // The state changes before sending so a fast reset reply passes the guard in
        // onFotaResetResponse.
        setState(FotaState.WAITING_FOR_RESET_RESPONSE);
        mSyncManager.sendFotaMessages(msg);
    }

    public String getEmbeddedFirmwareVersion() {
        return mFirmwareVersion;
    }

    /**
     * Returns null on a null context or an IOException; the streams are closed in every case.
     */
    private String readEmbeddedFirmwareVersion(final Context context) {
        if (context == null) {
            return null;
        }
        String firmwareVersion = null;

        InputStream in = context.getResources().openRawResource(R.raw.asw);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        int bytesLeftToRead;
        int n;

        // The firmware version string follows a 512 byte header
        bytesLeftToRead = 512;
        // Sized to the 23-byte version field, and reused as the read buffer while skipping the
        // header.
        byte[] buf = new byte[23];
        try {
            // Loops because read may return fewer bytes than asked; it stops after 512 bytes are
            // skipped or at end of stream.
            do {
                // Skip the header
                n = in.read(buf, 0, Math.min(buf.length, bytesLeftToRead));

                if (n != -1) {
                    bytesLeftToRead -= n;
                }
            } while (n != -1 && bytesLeftToRead > 0);

            // Read the firmware version string
            bytesLeftToRead = 23;
            // Gathers reads until at least 23 bytes are collected or the stream ends; each read
            // may return up to the buffer's 23 bytes.
            do {
                n = in.read(buf);
                if (n != -1) {
                    bytesLeftToRead -= n;
                    dout.write(buf, 0, n);
                }
            } while (n != -1 && bytesLeftToRead > 0);
            byte[] swData = bout.toByteArray();

            // Cut the string at the first zero byte
            int len = swData.length;
            // Stops at the first zero byte: setting len to i ends the loop on the next check.
            // Example: bytes for "1.0\0\0" give len 3 and the string "1.0".
            for (int i = 0; i < len; i++) {
                if (swData[i] == '\0') {
                    len = i;
                }
            }
            byte[] fwVersion = new byte[len];
            System.arraycopy(swData, 0, fwVersion, 0, len);

            String fw = new String(fwVersion, Charset.forName("US-ASCII"));
            firmwareVersion = fw;
        } catch (IOException e1) {
            Analytics.getInstance().sendCaughtException(e1);
            if (Dbg.e()) {
                Dbg.e("Failed to read firmware! " + e1);
            }
        } finally {
            if (dout != null) {
                try {
                    dout.close();
                } catch (IOException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    if (Dbg.e()) {
                        Dbg.e("Failed to close output stream! " + e);
                    }
                }
            }
            if (bout != null) {
                try {
                    bout.close();
                } catch (IOException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    if (Dbg.e()) {
                        Dbg.e("Failed to close output stream! " + e);
                    }
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    if (Dbg.e()) {
                        Dbg.e("Failed to close input stream! " + e);
                    }
                }
            }
        }
        return firmwareVersion;
    }

    /**
     * True only when the text before the first dot is exactly "0": "0.5.1" gives true, "10.1" and
     * ".5" give false, and a string with no dot or a null string gives false.
     */
    public boolean isFirmwareR1(final String firmwareVersion) {
        boolean result = false;
        if (firmwareVersion != null) {
            final int index = firmwareVersion.indexOf('.');
            // Requiring index 1 or more rules out an empty major part before a leading dot.
            if (index >= 1) {
                final String major = firmwareVersion.substring(0, index);
                if (0 == major.compareTo("0")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Compares two firmware versions of the form A.B.C.D.E, where the parts in between the dots
     * can also contain upper and lower case letters [a-zA-Z].
     *
     * @param firmwareA the firmware version string to compare with firmware B
     * @param firmwareB the firmware version string to compare with firmware A
     * @return 1 if firmware A is newer than B, 0 if it is the same and -1 if B is newer or
     *         either version is null
     */
    public static int compareFirmware(String firmwareA, String firmwareB) {
        if (firmwareA == null || firmwareB == null) {
            return -1;
        }

        // Treat 1.0.B.0.0 as 1.0.B.0.3
        if (firmwareA.equalsIgnoreCase("1.0.B.0.0")) {
            firmwareA = "1.0.B.0.3";
        }
        if (firmwareB.equalsIgnoreCase("1.0.B.0.0")) {
            firmwareB = "1.0.B.0.3";
        }

        // Remove all hardware specifiers (capital or lower case letters)
        final String hardwarePattern = "[a-zA-Z]+";
        // Letters are removed but the dots stay, so "1.0.B.0.3" becomes "1.0..0.3" and the middle
        // token is empty.
        firmwareA = firmwareA.replaceAll(hardwarePattern, "");
        firmwareB = firmwareB.replaceAll(hardwarePattern, "");

        // Split into individual tokens
        final String numberSplitPattern = "[\\.]";
        // String.split drops trailing empty tokens, so "1.0.A" splits into two tokens, not three.
        String[] numberTokensA = firmwareA.split(numberSplitPattern);
        String[] numberTokensB = firmwareB.split(numberSplitPattern);

        // Token counts are compared first, so a version with more parts is newer whatever the
        // values: "1.0.0" beats "1.2".
        if (numberTokensA.length < numberTokensB.length) {
            return -1;
        } else if (numberTokensA.length > numberTokensB.length) {
            return 1;
        }
        // Same number of tokens, compare each one
        final int nNumbers = numberTokensA.length;
        for (int index = 0; index < nNumbers; ++index) {
            int numA = Integer.MIN_VALUE;
            int numB = Integer.MIN_VALUE;

            boolean hasNumberA = numberTokensA[index] != null
                    && numberTokensA[index].length() > 0;
            boolean hasNumberB = numberTokensB[index] != null
                    && numberTokensB[index].length() > 0;

            // Positions empty on both sides are skipped. Example: "1.0.B.0.3" against "1.0.A.0.2"
            // gives empty tokens at position 2, equal tokens elsewhere until position 4, where 3 >
            // 2 returns 1.
            if (hasNumberA || hasNumberB) {
                if (hasNumberA) {
                    try {
                        numA = Integer.parseInt(numberTokensA[index], 10);
                    } catch (final NumberFormatException e) {
                        // A token that is not a decimal number counts as missing, so a numeric
                        // token on the other side wins.
                        hasNumberA = false;
                    }
                }
                if (hasNumberB) {
                    try {
                        numB = Integer.parseInt(numberTokensB[index], 10);
                    } catch (final NumberFormatException e) {
                        hasNumberB = false;
                    }
                }
                if (hasNumberA && !hasNumberB) {
                    if (Dbg.w()) {
                        Dbg.w("Firmwares use different version format!");
                    }
                    return 1;
                } else if (!hasNumberA && hasNumberB) {
                    if (Dbg.w()) {
                        Dbg.w("Firmwares use different version format!");
                    }
                    return -1;
                } else if (numA < numB) {
                    return -1;
                } else if (numA > numB) {
                    return 1;
                }
            }
        }
        // All tokens equal, versions are equal
        return 0;
    }

    /**
     * Determine whether it is possible to upgrade from oldVersion to newVersion. Upgrades are
     * only allowed between equal hardware specifiers, or from 1.0.A.0.2 to hardware B.
     *
     * @param oldVersion
     *            the old version string
     * @param newVersion
     *            the new version string
     * @return true if an upgrade is deemed to be possible
     */
    public static boolean isFotaPossible(final String oldVersion, final String newVersion) {
        if (oldVersion == null || newVersion == null) {
            return false;
        }

        // Keeps only the letters, so "1.0.A.0.2" gives "A" and "1.0.B.0.3" gives "B"; two versions
        // without letters both give "" and so match.
        final String nonHardwarePattern = "[^a-zA-Z]+";
        String oldHardwareSpecifier = oldVersion.replaceAll(nonHardwarePattern, "");
        String newHardwareSpecifier = newVersion.replaceAll(nonHardwarePattern, "");

        if (oldHardwareSpecifier.equalsIgnoreCase(newHardwareSpecifier)) {
            return true;
        }

        // The one cross-hardware case: exactly "1.0.A.0.2" may move to a version whose letters are
        // just "B".
        if (oldVersion.equalsIgnoreCase("1.0.A.0.2")) {
            return newHardwareSpecifier.equalsIgnoreCase("B");
        }
        return false;
    }

    private CommunicationManager getCommunicationManager(final Context ctxt) {
        // Assumes the application class is CostanzaHostApplication; any other class makes the cast
        // throw ClassCastException.
        CostanzaHostApplication hostApp = (CostanzaHostApplication)ctxt.getApplicationContext();
        return hostApp.getCommunicationManager();
    }

    /**
     * Normal path: IDLE, WAITING_FOR_START_RESPONSE, DOWNLOADING, WAITING_FOR_COMPLETE_RESPONSE,
     * WAITING_FOR_RESET_RESPONSE, then back to IDLE; the two battery states are side paths, and
     * TERMINATED is set only by tearDown.
     */
    private enum FotaState {
        IDLE,
        WAITING_FOR_START_RESPONSE,
        WAITING_FOR_START_BATTERY_LEVEL,
        DOWNLOADING,
        WAITING_FOR_COMPLETE_RESPONSE,
        WAITING_FOR_RESET_RESPONSE,
        WAITING_FOR_RESET_BATTERY_LEVEL,
        TERMINATED,
    }

  /**
   * Registered by downloadFotaFiles and removed by abort; it turns sync callbacks into listener
   * notifications and FOTA messages to the watch.
   */
  private class FileDownloadListener implements SyncManager.SyncListener {

      @Override
      public void onSynced() {
          if (Dbg.v()) {
              Dbg.v("All FOTA files ack:ed!");
          }
          // Runs only after all three files are acknowledged; the complete request waits until the
          // firmware info has synced too.
          mSyncManager.sendFotaFirmwareInfo(
                  new SyncManager.SyncListener() {
                      @Override
                      public void onSynced() {
                          // All data synced
                          setState(FotaState.WAITING_FOR_COMPLETE_RESPONSE);
                          RequestFota msg = new RequestFota(mMsgIdProvider.getNewMessageId());
                          msg.setAction(RequestFota.ACTION_COMPLETE);
                          msg.setValue(mSyncManager.getFotaFirmwareInfoCid());
                          mSyncManager.sendFotaMessages(msg);
                      }
                      // Progress of the firmware info transfer is not reported to listeners.
                      @Override
                      public void onProgress(final int max, final int progress) {

                      }
                  });
      }

      @Override
      public void onProgress(final int max, final int progress) {
          // Converts to promille in float: 250 of 1000 gives 250 and 1 of 3 gives 333; a max of 0
          // gives NaN or infinity, which casts to 0 or Integer.MAX_VALUE.
          final int fotaProgress = (int)((1000f * progress) / max);
          notifyFotaDownloadProgress(fotaProgress);
          RequestFota msg = new RequestFota(mMsgIdProvider.getNewMessageId());
          msg.setAction(RequestFota.ACTION_PROGRESS);
          msg.setValue(fotaProgress);
          if (Dbg.v()) {
              Dbg.v("Sending fota action progress using message id " + msg.getMessageId());
          }
          // The same promille value goes both to local listeners and, as a progress message, to
          // the watch.
          mSyncManager.sendFotaProgressMessage(msg);
      }
  }
}
