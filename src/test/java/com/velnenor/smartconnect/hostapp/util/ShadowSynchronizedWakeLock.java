/*
 * Robolectric's wake-lock shadow locks every call but acquire(), so an acquire on one thread and
 * an isHeld or release on another can break its list of holds. On a device the lock's own calls
 * are thread-safe; this shadow makes acquire lock too. Registered for all tests in
 * src/test/resources/robolectric.properties.
 */
package com.velnenor.smartconnect.hostapp.util;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.WakeLock.class)
public class ShadowSynchronizedWakeLock extends ShadowPowerManager.ShadowWakeLock {

    @Implementation
    @Override
    protected synchronized void acquire() {
        super.acquire();
    }
}
