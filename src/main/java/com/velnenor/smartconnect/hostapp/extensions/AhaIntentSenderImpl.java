package com.velnenor.smartconnect.hostapp.extensions;

import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.util.WakeLockManager;

/**
 * Specifies a sender of intents.
 */
public class AhaIntentSenderImpl implements AhaIntentSender {

    private final Context mContext;

    public AhaIntentSenderImpl(Context context) {
        mContext = context;
    }

    /**
     * The wake lock is taken before and released after send(), so delivery runs with the CPU held
     * awake.
     */
    @Override
    public void sendIntent(Intent intent) {
        // Keep the CPU awake while the intent is being sent.
        WakeLockManager.getInstance(mContext).acquire(WakeLockManager.PowerUser.OUTGOING_INTENT);

        // Inject a package name to the intent
        intent.putExtra("aha_package_name", mContext.getPackageName());

        // Deliver the intent also to packages that have not been started yet.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // setFlags above replaces any flags the caller set, and the aha_package_name extra
        // overwrites one already put by Extension.sendIntent.
        send(intent);
        WakeLockManager.getInstance(mContext).release(WakeLockManager.PowerUser.OUTGOING_INTENT);
    }

    protected void send(Intent intent) {
        mContext.sendBroadcast(intent);
        if (Dbg.d()) {
            Dbg.d("Sent intent through broadcast queue, %s, to %s.", intent.getAction(),
                    intent.getPackage());
        }
    }
}
