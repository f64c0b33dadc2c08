/*
 * Forwards each non-null incoming intent to CostanzaService through the inherited launchService,
 * with ExtensionsListActivity named as the settings component. A control-intent wake lock is held
 * while the intent is handed over. Intents with the launch action get a SERVICE_COMMAND extra of
 * REGISTER first.
 */
package com.velnenor.smartconnect.hostapp.costanza.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.hostapp.service.EventReceiver;
import com.velnenor.smartconnect.hostapp.util.WakeLockManager;

/** Receives events from Smart Connect and dispatches them to {@link CostanzaService}.
 *
 * This class extends {@link EventReceiver}.
 *
 */
public class CostanzaEventReceiver extends EventReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored entirely, so no wake lock is taken for it.
        if (intent != null) {
            // The lock is acquired before tagging and forwarding and released only after
            // launchService returns.
            WakeLockManager.getInstance(context).acquire(WakeLockManager.PowerUser.CONTROL_INTENT);
            Dbg.d("Received intent: " + intent.getAction());
            String action = intent.getAction();
            // A null action skips the tagging, but the intent is still forwarded.
            if (action != null && action.contentEquals("com.sonyericsson.extras.launch")) {
                intent.putExtra("SERVICE_COMMAND", "REGISTER");
            }
            ComponentName settingsActivity = new ComponentName(context, ExtensionsListActivity.class);
            ComponentName hostAppService = new ComponentName(context, CostanzaService.class);
            launchService(context, intent, hostAppService, settingsActivity);
            WakeLockManager.getInstance(context).release(WakeLockManager.PowerUser.CONTROL_INTENT);
        }
    }
}
