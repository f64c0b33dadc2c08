package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Intent;

/**
 * Base class for implementing an extension intent handler, enabling information to be extracted
 * from an intent.
 */
public abstract class BaseExtensionIntentHandler implements ExtensionIntentHandler {

    @Override
    public void configureIntentInfo(final Intent intent, final ExtensionIntentInfo intentInfo) {
        intentInfo.mHandler = this;
        intentInfo.mIntentAction = intent.getAction();
        intentInfo.mPackageName =
                intent.getStringExtra("aea_package_name");
        intentInfo.mBundle = intent.getExtras();
        extractRelevantIntentInfo(intent, intentInfo);
    }

    /**
     * Sub class hook for extracting relevant intent info.
     * 
     * @param sourceIntent
     *            The source intent to extract information from, non-null.
     * @param target
     *            The info object containing all the relevant information after extraction, non-null.
     */
    protected void extractRelevantIntentInfo(Intent sourceIntent, ExtensionIntentInfo target) {
    }

}
