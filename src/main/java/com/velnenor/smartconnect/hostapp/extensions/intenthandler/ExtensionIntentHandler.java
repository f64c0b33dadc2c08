package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Intent;

/**
 * Interface for handling {@link ExtensionIntentInfo}.
 */
public interface ExtensionIntentHandler {

    /**
     * Configures the intent info object before it is handled.
     * 
     * @param intent
     *            The intent to package, non-null.
     * @param intentInfo
     *            The intent parameters container where the information should be packaged, non-null.
     */
    void configureIntentInfo(Intent intent, ExtensionIntentInfo intentInfo);

    /**
     * Gets the intent action to handle.
     * 
     * @return The intent action this handler is for, non-null.
     */
    String getIntentActionToHandle();

    /**
     * Handles an intent.
     * 
     * @param intentInfo
     *            Contains all the intent parameters packaged.
     */
    void handleIntent(ExtensionIntentInfo intentInfo);
}
