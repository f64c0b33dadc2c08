/*
 * Compares the installed version code with the last one the user acknowledged, stored under
 * "Version" in private "WhatsNew" preferences. When they differ, it can post an ongoing
 * notification that opens the extensions list, and show a modal what's-new dialog. Pressing OK
 * saves the current version and cancels that notification, so both stop appearing on later runs.
 * Dismissing the dialog with back finishes the hosting activity without saving, so the dialog
 * returns next time.
 */
package com.velnenor.smartconnect.hostapp.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.velnenor.smartconnect.smartwatch2.R;

public class WhatsNew {
    private final SharedPreferences mWhatNewPreferences;
    private final Context mContext;

    private final static String KEY = "Version";

    /**
     * Read once at construction and 0 when nothing was saved yet, so a first run differs from any
     * nonzero version code.
     */
    private final int mLastVersion;
    /**
     * Stays 0 if the package lookup fails, which with no saved value matches and suppresses both
     * the dialog and the notification.
     */
    private int mCurentVersion;
    private final NotificationManager mNotificationManager;
    /**
     * Id shared by notify and cancel, so OK removes the notification posted by
     * createUpdateNotification.
     */
    public final static int NOTIFICATION_UPDATE = 5;

    public WhatsNew(Context context) {
        mContext = context;
        mWhatNewPreferences =
                context.getSharedPreferences("WhatsNew", Context.MODE_PRIVATE);
        mLastVersion = mWhatNewPreferences.getInt(KEY, 0);
        try {
            PackageInfo packageInfo =
                    mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            mCurentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mNotificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    void showWhatsNewDialog() {
        // mContext must be an Activity, because the dialog needs one to show and the cancel
        // listener casts it.
        if (mLastVersion != mCurentVersion) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View dialog = inflater.inflate(R.layout.whats_new_dialog, null);

            builder.setTitle(mContext.getString(R.string.whats_new_header));
            builder.setView(dialog);
            builder.setNeutralButton(mContext.getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            savePreferences(KEY, mCurentVersion);
                            mNotificationManager.cancel(NOTIFICATION_UPDATE);
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ((Activity)mContext).finish();
                }
            });

            AlertDialog createdDialog = builder.create();
            // Touches outside the dialog do not dismiss it; only OK or back closes it.
            createdDialog.setCanceledOnTouchOutside(false);
            createdDialog.show();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreferences(String key, int value) {
        SharedPreferences.Editor editor = mWhatNewPreferences.edit();
        editor.putInt(key, value);
        // commit writes synchronously, here on the UI thread that handles the button click.
        editor.commit();
    }

    public void createUpdateNotification()
    {
        if(mLastVersion != mCurentVersion)
        {
            Intent intent = new Intent(mContext, ExtensionsListActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

            Notification notification = new NotificationCompat.Builder(mContext)
                    .setContentTitle(mContext.getString(R.string.connected_notification_title))
                    .setContentText(mContext.getString(R.string.update_notification_content))
                    .setSmallIcon(R.drawable.smartwatch_stat_icn)

                    .setContentIntent(pIntent)
                    .build();
            // FLAG_ONGOING_EVENT keeps the notification from being swiped away; it stays until OK
            // in the dialog cancels it.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotificationManager.notify(NOTIFICATION_UPDATE, notification);
        }

    }
}
