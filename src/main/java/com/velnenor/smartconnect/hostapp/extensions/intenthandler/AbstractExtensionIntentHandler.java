package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Intent;

/**
 * Used to provide some convience functionality to all extension intent handlers.
 */
public abstract class AbstractExtensionIntentHandler implements ExtensionIntentHandler {

    /**
     * Sub-classes should process the source intent and update the intent info accordingly.
     * @param sourceIntent intent to be extracted information from
     * @param intentInfo target intent info object to be configured relevant intent data in
     */
    protected void extractRelevantIntentInfo(final Intent sourceIntent,
            final ExtensionIntentInfo intentInfo) {
        // do nothing
    }

    @Override
    public void configureIntentInfo(final Intent intent, final ExtensionIntentInfo intentInfo) {
        // Handler, action and package are filled in before the subclass hook, so subclasses can
        // read them. mPackageName is null when the extra is absent.
        intentInfo.mHandler = this;
        intentInfo.mIntentAction = intent.getAction();
        intentInfo.mPackageName = intent.getStringExtra("aea_package_name");
        extractRelevantIntentInfo(intent, intentInfo);
    }

}
