/*
 * Callbacks for an app's enabled state by cid and for sort-mode changes.
 */
package com.velnenor.smartconnect.hostapp.preferences.myapps;

public interface SmartWatchAppStateListener {

    enum SortMode { ALPHABETIC, CUSTOM }

    void onAppStateChange(long cid, boolean enabled);

    void onAppSortChange(SortMode mode);
}
