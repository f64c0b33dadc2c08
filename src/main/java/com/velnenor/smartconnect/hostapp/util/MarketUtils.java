package com.velnenor.smartconnect.hostapp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import com.velnenor.smartconnect.hostapp.Dbg;

/**
 * This class is used to open urls, for example to show an application in the market.
 */
public class MarketUtils {
     
    /**
     * Static helpers only, so no instances are made.
     */
    private MarketUtils() { }


    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";


    /**
     * Checks if googleplay is installed on the device
     * 
     * @param context
     *            the application context
     * @return boolean true if google play is installed on the app else false
     */
    public static boolean isGooglePlayInstalled(Context context) {
        boolean ret = false;
        PackageManager pm = context.getPackageManager();
        try {
            // Throws NameNotFoundException when the package is absent, which leaves ret false.
            // Flags 0 requests no extra package details.
            pm.getPackageInfo(GOOGLE_PLAY_PACKAGE_NAME, 0);
            ret = true;
        } catch (NameNotFoundException e) {
            // Not installed
        }
        return ret;
    }

    /**
     * Opens up the url if possible
     * 
     * @param context
     *            the application context
     * @param url
     *            the url to open
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Required when context is not an Activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {// missing market or browser
            Dbg.d("MarketUtils couldn't launch url: " + url);
        }
    }

    /**
     * Tries to show this application in the market.
     * 
     * @param context
     *            context
     * @param packageName
     *            package name of plug-in
     */
    public static void showInMarket(Context context, String packageName) {
        // The market scheme needs an installed store app. Without one, openUrl only logs.
        String url = "market://details?id=" + packageName;
        openUrl(context, url);
    }
}
