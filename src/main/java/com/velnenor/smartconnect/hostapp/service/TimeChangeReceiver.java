package com.velnenor.smartconnect.hostapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.smartconnect.hostapp.Dbg;

/**
 * This receiver handles intents from the Android OS regarding the user changing time or time
 * zone, and sends the new time and time zone to the accessory.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    private final Context mContext;
    private final TimeAndLocaleSender mTimeSender;

    /**
     * Registers the receiver in code. It stays registered until {@link #unregister()}.
     */
    public TimeChangeReceiver(Context context, TimeAndLocaleSender timeAndLocaleSender) {
        mContext = context;
        mTimeSender = timeAndLocaleSender;

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mContext.registerReceiver(this, filter);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Dbg.d()) {
            Dbg.d("Time or time zone changed: " + intent.getAction()
                    + ". Sending time to accessory.");
        }
        mTimeSender.sendTimeAndTimeZone();
    }

}
