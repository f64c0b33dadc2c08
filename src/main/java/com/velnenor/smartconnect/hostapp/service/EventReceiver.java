package com.velnenor.smartconnect.hostapp.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * This class handles any generic broadcasts from {@link Context}. It should
 * redirect any intent it receives to the Smart Connect.
 * 
 */
public abstract class EventReceiver extends BroadcastReceiver {
    /**
     * {@link #onReceive(Context, Intent)} should redirect any intent with this
     * action to the Smart Connect.
     */
    public static final String LAUNCH_INTENT = "com.sonyericsson.extras.launch";

    /**
     * {@link #onReceive(Context, Intent)} should redirect any intent with this
     * action to the settings activity.
     */
    public static final String LAUNCH_SETTINGS_INTENT = "com.sonyericsson.extras.settings";

    /**
     * Redirects the intent to appropriate receiver depending on the action. Can be called either by implementing
     * abstract broadcast receiver, or manually starting the service.
     * 
     * @param context The app context.
     * @param intent the incoming intent.
     * @param service the component name for the service to redirect the intent
     *            to.
     * @param settings the component name for the settings activity to redirect
     *            the intent to, if the intent is from the settings menu on the
     *            accessory.
     */
    protected void launchService(Context context, Intent intent, ComponentName service, ComponentName settings) {
        // Only the exact settings action opens the settings activity; every other action,
        // including the launch action, goes to the service.
        if (intent.getAction().contentEquals(LAUNCH_SETTINGS_INTENT)) {
            Intent settingsIntent = new Intent();
            settingsIntent.setComponent(settings);
            // Required because the context here need not be an Activity, and Android only starts
            // an activity from another context as a new task.
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
        } else {
            // A copy keeps the incoming action and extras for the service and makes it explicit
            // without changing the caller's intent.
            Intent staticIntent = new Intent(intent);
            staticIntent.setComponent(service);
            context.startService(staticIntent);
        }
    }


}
