/*
 * Stands in for the device's package monitor (com.android.internal.content.PackageMonitor), whose
 * register asks the package manager for a callback Robolectric's does not support: a Robolectric
 * shadow of its register (the overload the share action provider's chooser model calls) and
 * unregister. As on a device where no app is installed, changed or removed while it runs, there
 * is nothing to report. Registered for all tests in src/test/resources/robolectric.properties.
 */
package com.velnenor.smartconnect.start;

import android.content.Context;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    @Implementation
    protected void register(Context context, Looper looper, boolean externalStorage) {
    }

    @Implementation
    protected void unregister() {
    }
}
