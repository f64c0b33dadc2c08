package com.velnenor.smartconnect.hostapp.extensions;

import android.content.Intent;

/**
 * Interface for sending intents to AHA.
 */
public interface AhaIntentSender {

    /**
     * Sends the specified intent.
     *
     * @param intent The intent to send.
     */
    void sendIntent(Intent intent);

}
