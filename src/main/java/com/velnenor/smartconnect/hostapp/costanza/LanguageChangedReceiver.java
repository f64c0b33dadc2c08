/*
 * On every broadcast it receives, it sends the current locale through TimeAndLocaleSender and then
 * refreshes the native watch faces and the synced app list. The intent's contents are never read,
 * so any intent delivered here triggers the same three steps.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.MyAppsSyncManager;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.service.TimeAndLocaleSender;

import java.util.Locale;

/**
 * This receiver handles intents from the Android OS regarding users changing language.
 */
public class LanguageChangedReceiver extends BroadcastReceiver {

    private final TimeAndLocaleSender mLocaleSender;
    private final WatchFaceStorage mWatchFaceStorage;
    private final MyAppsSyncManager mAppsSyncManager;

    /**
     * There is no no-argument constructor, so the system cannot instantiate this receiver from a
     * manifest entry. It has to be created in code with its dependencies and registered at
     * runtime.
     */
    public LanguageChangedReceiver(TimeAndLocaleSender timeAndLocaleSender,
            WatchFaceStorage watchFaceStorage,
            MyAppsSyncManager appsSyncManager) {
        mLocaleSender = timeAndLocaleSender;
        mWatchFaceStorage = watchFaceStorage;
        mAppsSyncManager = appsSyncManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Send locale
        if (Dbg.d()) {
            Dbg.d("User changed language. Sending setting to accessory: "
                    + Locale.getDefault());
        }

        mLocaleSender.sendLocale();
        mWatchFaceStorage.refreshNativeWatchFaces();
        mAppsSyncManager.refreshApps();

    }

}
