package com.velnenor.smartconnect.smartwatch2.apprecommender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.Dbg;

/*
 * Extension receiver
 * ==================
 *
 * The AppRecReceiver does the following
 * 1. Redirects delivered intents to the AppRecExtensionService
 */
public class AppRecReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctxt, final Intent i) {

        // Retargets the received broadcast to the service while keeping its action and extras, so
        // onStartCommand sees the same intent.
        i.setClass(ctxt, AppRecExtensionService.class);

        if (Dbg.d()) {
            Dbg.d("\n\n     ->  AppRecReceiver received an intent. \n"
                    + i.toString());
        } // end if

        ctxt.startService(i);

    } // end method onReceive

} // end class AppRecReceiver
