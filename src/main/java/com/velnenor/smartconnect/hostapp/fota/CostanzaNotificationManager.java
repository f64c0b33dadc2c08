/*
 * Posts, updates and cancels status-bar notifications about the accessory connection and about
 * firmware and app updates. The constructor registers two inner listeners, one with the
 * FotaController taken from the host application and one with the given CommunicationManager, and
 * the events they receive drive the notifications posted here. Both createNotification overloads
 * end in one builder that attaches a launcher intent for a given activity and posts the
 * notification only when asked. The FOTA listener keeps the progress builder and a progressShown
 * flag, and the communication listener reads and clears that flag on disconnect to remove a stale
 * progress bar.
 */
package com.velnenor.smartconnect.hostapp.fota;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Handles notifications when the accessory connects and disconnects, and about
 * firmware and app updates.
 */

public class CostanzaNotificationManager {

    /**
     * Posting under an id that is already shown replaces that notification, so each kind of notice
     * keeps one slot. Connection and disconnection use separate ids, so onReady can cancel the
     * disconnect notice on its own.
     */
    private static final int NOTIFICATION_APP_UPDATE_NEEDED = 3;
    private static final int NOTIFICATION_FOTA = 2;

    public static final int NOTIFICATION_CONNECTION = 1;
    public static final int NOTIFICATION_DISCONNECTION = 4;

    private final NotificationManager mNotificationManager;
    private final Resources mResources;
    private final Context mContext;
    private final Class<?> mFotaActivity;
    private final Class<?> mMainActivity;
    private final NotificationFotaListener mFotaListener;
    private final CommunicationManager.CommunicationListener mCommunicationListener;

    /**
     * Creates a notification manager.
     * @param context The context.
     * @param notificationManager The {@link NotificationManager}.
     * @param resources The resources.
     * @param mainActivityClass The main activity.
     * @param fotaDialogClass The FOTA dialog class.
     * @param communicationManager The CommunicationManager.
     */
    public CostanzaNotificationManager(Context context, NotificationManager notificationManager,
            Resources resources, Class<?> mainActivityClass, Class<?> fotaDialogClass, CommunicationManager communicationManager) {

        mContext = context;

        mResources = resources;
        mNotificationManager = notificationManager;
        mMainActivity = mainActivityClass;
        mFotaActivity = fotaDialogClass;
        mFotaListener = new NotificationFotaListener();
        // Callbacks can arrive as soon as the constructor returns. getFotaController casts the
        // application context, so construction fails with a ClassCastException if that context is
        // not a CostanzaHostApplication.
        getFotaController().addFotaListener(mFotaListener);
        mCommunicationListener = new NotificationCommunicationListener();
        communicationManager.addCommunicationListener(mCommunicationListener);
     }

    /**
     * Returns the {@link CommunicationManager.CommunicationListener}.
     * @return The CommunicationListener.
     */
    public CommunicationManager.CommunicationListener getCommunicationListener() {
        return mCommunicationListener;
    }

    protected FotaController getFotaController() {
        CostanzaHostApplication hostApp = (CostanzaHostApplication) mContext.getApplicationContext();
        return hostApp.getFotaController();
    }

    protected CommunicationManager getCommunicationManager() {
        CostanzaHostApplication hostApp = (CostanzaHostApplication) mContext.getApplicationContext();
        return hostApp.getCommunicationManager();
    }

    private String getConnectionTickerText(Context context, boolean connected) {
        // Picks the connected or disconnected ticker pattern and fills it, through String.format,
        // with the app name from the protocol module's resources.
        return String.format(context.getString(connected ? R.string.connected_ticker_text
                : R.string.disconnected_ticker_text),
                context.getString(com.velnenor.smartconnect.hostapp.protocol.R.string.app_name));
    }

    private NotificationCompat.Builder createNotification(int id, int notificationTitle, int notificationContent,
            int notificationIcon, boolean cancellable, int max, int progress, Class<?> intentClass,
            boolean notify) {
        final String title = mResources.getString(notificationTitle);
        final String content = mResources.getString(notificationContent);

        // Passing an empty ticker means notifications built through this overload never get a
        // ticker.
        NotificationCompat.Builder builder = createNotification(id, title, content, "", notificationIcon,
                cancellable, max, progress, intentClass, notify);
        return builder;
    }

    private NotificationCompat.Builder createNotification(int notificationId,
            String notificationTitle, String notificationContent, String notificationTicker,
            int notificationIcon, boolean cancellable, int max, int progress,
            Class<?> intentClass, boolean notify) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
        .setSmallIcon(notificationIcon)
        .setContentTitle(notificationTitle)
        .setContentText(notificationContent);

        // TextUtils.isEmpty covers both a null and an empty ticker, so either one leaves the
        // ticker unset.
        if (!TextUtils.isEmpty(notificationTicker)) {
            builder.setTicker(notificationTicker);
        }

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(mContext, intentClass);
        // CLEAR_TOP together with SINGLE_TOP makes a tap bring an existing instance of the target
        // activity to the front and hand it the intent, instead of stacking a new instance. The
        // MAIN action and LAUNCHER category match a launch from the home screen.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(intentClass);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT lets a matching existing PendingIntent be
        // refreshed and reused instead of a new one being created.
        PendingIntent resultPendingIntent =
            stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);

        // A non-cancellable notification is made ongoing, so it cannot be swiped away. Passing max
        // 0 and progress 0 shows no progress bar.
        builder.setOngoing(!cancellable);
        builder.setProgress(max, progress, false);

        // With notify false the builder is only returned, and posting it is left to the caller.
        if(notify) {
            mNotificationManager.notify(notificationId, builder.build());
        }
        return builder;
    }

    /**
     * Creates, without showing it, the notification telling the user that the
     * accessory is connected.
     */
    public NotificationCompat.Builder getReadyNotification() {
        // The connection notification is ongoing and has no progress bar. It is built for the
        // connection id but not posted here.
        return createNotification(NOTIFICATION_CONNECTION,
                mContext.getString(R.string.connected_notification_title),
                mContext.getString(R.string.connected_notification_content),
                getConnectionTickerText(mContext, true),
                R.drawable.smartwatch_stat_icn,
                false,
                0, 0,
                mFotaActivity,
                false);
    }

    /**
     * This always returns false, so every branch guarded by it runs.
     */
    private boolean isFotaProgressDialogDisabled() {
        return false;
    }

    private class NotificationFotaListener implements FotaController.FotaListener {

        /**
         * Kept from onDownloadStarted so that onDownloadProgress can update the same notification.
         * While it is still null, progress updates are ignored.
         */
        NotificationCompat.Builder builder;
        /**
         * True while a download progress notification is posted. It is cleared on done, on
         * failure, or on disconnect through the communication listener.
         */
        boolean progressShown;

        @Override
        public void onDownloadStarted() {
            if (!isFotaProgressDialogDisabled()) {
                progressShown = true;
                // Progress is counted in promille, so the bar's maximum is 1000 and it starts
                // empty.
                builder = createNotification(
                        NOTIFICATION_FOTA,
                        R.string.fota_notification_update,
                        R.string.fota_notification_downloading,
                        R.drawable.smartwatch_fota_stat_icn,
                        false,
                        1000, 0,
                        mFotaActivity,
                        true);
            }
        }

        @Override
        public void onDownloadProgress(int promille) {
            if (!isFotaProgressDialogDisabled() && mNotificationManager != null && builder != null) {
                // Reposting under the same id updates the bar in place; for example, promille 250
                // fills a quarter of it.
                builder.setProgress(1000, promille, false);
                mNotificationManager.notify(NOTIFICATION_FOTA, builder.build());
            }
        }

        @Override
        public void onDownloadDone() {
            progressShown = false;
            if (!isFotaProgressDialogDisabled() && mNotificationManager != null) {
                // Cancelling removes the progress notification rather than leaving a full bar
                // behind.
                mNotificationManager.cancel(NOTIFICATION_FOTA);
            }
        }

        @Override
        public void onFlashStarted() {
        }

        @Override
        public void onFailed() {
            progressShown = false;
            // A failure replaces whatever is posted under NOTIFICATION_FOTA with a dismissible
            // notice showing an empty bar of 0 out of 1000.
            builder = createNotification(
                    NOTIFICATION_FOTA,
                    R.string.fota_notification_update,
                    R.string.fota_notification_failed,
                    R.drawable.smartwatch_fota_stat_icn,
                    true,
                    1000, 0,
                    mFotaActivity,
                    true);
        }
    }

    class NotificationCommunicationListener implements CommunicationManager.CommunicationListener {

        @Override
        public void onDisconnect() {
            // The disconnect notice reuses the connected title but has its own id, content, icon
            // and ticker, and it can be dismissed.
            createNotification(NOTIFICATION_DISCONNECTION,
                    mContext.getString(R.string.connected_notification_title),
                    mContext.getString(R.string.disconnected_notification_content),
                    getConnectionTickerText(mContext, false),
                    R.drawable.smartwatch_disconnect_stat_icn,
                    true,
                    0, 0,
                    mFotaActivity,
                    true);
            // The FotaController, told of the disconnect before this listener, has already aborted
            // the download: the progress notification tells it was running.
            if (mFotaListener.progressShown) {
                // Clearing the flag means a later disconnect will not cancel whatever has been
                // posted under the FOTA id since then.
                mFotaListener.progressShown = false;
                mNotificationManager.cancel(NOTIFICATION_FOTA);
            }
        }

        @Override
        public void onConnect() {
        }

        @Override
        public void onOldFirmwareAccessoryConnected() {
            if (!isFotaProgressDialogDisabled()) {
                // This notice shares the FOTA id, so it replaces, and is replaced by, the download
                // progress and failure notices.
                createNotification(NOTIFICATION_FOTA,
                        R.string.fota_notification_update,
                        R.string.fota_notification_update_available,
                        R.drawable.smartwatch_fota_stat_icn,
                        true,
                        0, 0,
                        mFotaActivity,
                        true);
            }
        }

        @Override
        public void onNewFirmwareAccessoryConnected() {
            // Unlike the other notices, this one opens the main activity instead of the FOTA
            // activity.
            createNotification(NOTIFICATION_APP_UPDATE_NEEDED,
                    R.string.fota_notification_update,
                    R.string.notification_app_update_needed,
                    R.drawable.smartwatch_fota_stat_icn,
                    true,
                    0, 0,
                    mMainActivity,
                    true);
        }

        @Override
        public void onReady() {
            // Readiness only removes the disconnect notice; nothing here posts the connection
            // notification.
            mNotificationManager.cancel(NOTIFICATION_DISCONNECTION);
        }
    }
}
