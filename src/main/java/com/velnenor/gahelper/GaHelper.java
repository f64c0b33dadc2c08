package com.velnenor.gahelper;

import android.content.Context;
import android.provider.Settings;

import com.google.analytics.tracking.android.GoogleAnalytics;

/**
 * Helper methods for managing Google Analytics settings
 */
public class GaHelper {
    private static final String LOG_TAG = GaHelper.class.toString();

    private static final String SOMC_GA_ENABLED_SETTING = "somc.google_analytics_enabled";

    private GaHelper() {
    }

    /**
     * Read the users GA settings and configure the GA SDK accordingly
     *
     * @param context context used to read the system setting
     */
    public static void readAndSetGaEnabled(Context context)
    {
        final int defaultValueEnabled = 1;

        // Any stored value other than 1 counts as disabled. A missing setting falls back to 1, so
        // analytics stays on until the setting is written.
        boolean enabled = Settings.System.getInt(context.getContentResolver(), SOMC_GA_ENABLED_SETTING, defaultValueEnabled)
                == defaultValueEnabled;

        // The SDK takes an opt-out flag, so it is the inverse of enabled.
        GoogleAnalytics.getInstance(context).setAppOptOut(!enabled);
    }
}
