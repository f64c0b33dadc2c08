/*
 * Handles sorting-app indications by action code. Enable, disable and A–Z or custom sort changes
 * go to the SmartWatchAppStateListener. Snake unlock and the custom-sort launch code act on
 * MyAppsStorage directly, and the latter also opens the My Apps screen. Both fields refer to the
 * same storage object in two roles.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.preferences.myapps.MyAppsActivity;
import com.velnenor.smartconnect.hostapp.preferences.myapps.MyAppsStorage;
import com.velnenor.smartconnect.hostapp.preferences.myapps.SmartWatchAppStateListener;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationSortingApps;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Class listening after indication messages of different actions on My Apps
 */
public class MyAppsIndicationListener implements CommunicationManager.CostanzaMessageListener {

    private final MyAppsStorage mMyAppsStorage;
    private final SmartWatchAppStateListener mSmartWatchAppStateListener;
    private Context mContext;

    public MyAppsIndicationListener(Context context, MyAppsStorage myAppsStorage) {
        mContext = context;
        mMyAppsStorage = myAppsStorage;
        // The constructor stores the storage object as the state listener, so it must implement
        // SmartWatchAppStateListener.
        mSmartWatchAppStateListener = myAppsStorage;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_SORTINGAPP_IND;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // A message of any other class would make this cast throw ClassCastException.
        IndicationSortingApps indication = (IndicationSortingApps)msg;
        switch (indication.getAction()) {
            case IndicationSortingApps.APPSORTING_IND_CODE_APP_DISABLED:
                // The app is identified by getAppCid(). false marks it disabled here, and the next
                // case passes true to mark it enabled.
                mSmartWatchAppStateListener.onAppStateChange(indication.getAppCid(), false);
                break;
            case IndicationSortingApps.APPSORTING_IND_CODE_APP_ENABLED:
                mSmartWatchAppStateListener.onAppStateChange(indication.getAppCid(), true);
                break;
            case IndicationSortingApps.APPSORTING_IND_CODE_AZ_SORT:
                mSmartWatchAppStateListener.onAppSortChange(SmartWatchAppStateListener.SortMode.ALPHABETIC);
                break;
            case IndicationSortingApps.APPSORTING_IND_CODE_CUSTOM_SORT:
                mSmartWatchAppStateListener.onAppSortChange(SmartWatchAppStateListener.SortMode.CUSTOM);
                break;
            case IndicationSortingApps.APPSORTING_IND_CODE_SNAKE_UNLOCKED:
                mMyAppsStorage.addSnakeNativeApp();
                break;
            case IndicationSortingApps.APPSORTING_IND_CODE_LUNCH_AHA_SORT:
                // The storage is custom-sorted first, and then the My Apps screen is started.
                mMyAppsStorage.doCustomSort();
                Intent i = new Intent(mContext.getApplicationContext(), MyAppsActivity.class);
                // mContext need not be an Activity, and starting an activity from a non-Activity
                // context without FLAG_ACTIVITY_NEW_TASK throws.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                break;
            // Unrecognised action codes are ignored.
            default:
                break;
        }
    }
}
