package com.velnenor.smartconnect.hostapp.preferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;

/*
 * Extension Settings Wrapper
 *
 * Fragment that opens the settings activity of an extension, or its store page,
 * and removes itself when that activity returns.
 */
public class ActivityWrapperFragment extends PreferenceFragment {

    /**
     * Request codes let onActivityResult tell the settings launch apart from the store launch.
     */
    private static final int REQUEST_CODE_EXTENSION_SETTINGS = 1;

    public static final String KEY_CONFIGURATION_ACTIVITY_NAME = "configurationActivity";
    public static final String KEY_ALT_LINK = "altLink";
    public static final String KEY_PACKAGE_NAME = "packageName";

    private static final int REQUEST_CODE_GOOGLE_PLAY = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dbg.d("ActivityWrapperFragment.onCreate()");

        Context ctxt = getActivity().getApplicationContext();
        Bundle args = getArguments();
        if (args != null) {
            String altLink = args.getString(KEY_ALT_LINK);
            // An alternate link takes precedence over any configuration activity and is used as
            // the id in the store URI.
            if (altLink != null) {
                marketLaunch(altLink);
            } else {
                String configActivity = args.getString(KEY_CONFIGURATION_ACTIVITY_NAME);
                if (Dbg.d()) {
                    Dbg.d("Launching preference activity: " + configActivity);
                }
                // A null or empty activity name means there is nothing to open, so the fragment
                // removes itself right away.
                if (!TextUtils.isEmpty(configActivity)) {
                    String packageName = args.getString(KEY_PACKAGE_NAME);
                    try {
                        Intent configurationIntent = new Intent(Intent.ACTION_MAIN);
                        configurationIntent.putExtra("supports_history", true);
                        configurationIntent.putExtra("supports_actions", true);
                        configurationIntent.putExtra("aha_package_name", ctxt.getPackageName());
                        // The explicit component is built from the extension's package name plus
                        // the activity class name given in the arguments.
                        configurationIntent.setComponent(new ComponentName(packageName, configActivity));
                        startActivityForResult(configurationIntent, REQUEST_CODE_EXTENSION_SETTINGS);
                    } catch (Exception e) {
                        Analytics.getInstance().sendCaughtException(e);
                        if (Dbg.e()) {
                            Dbg.e("Could not open settings activity for: " + packageName);
                        }
                        getFragmentManager().beginTransaction().remove(this).commit();
                    }
                } else {
                    getFragmentManager().beginTransaction().remove(this).commit();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two request codes used here remove the fragment; a result with any other code
        // leaves it in place.
        if (requestCode == REQUEST_CODE_EXTENSION_SETTINGS) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
        if (requestCode == REQUEST_CODE_GOOGLE_PLAY) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void marketLaunch(String argument) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Because the intent carries FLAG_ACTIVITY_NEW_TASK, Android delivers a canceled result
        // immediately rather than when the store page closes. As a result, onActivityResult
        // removes this fragment right after launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=" + argument));
        try {
            startActivityForResult(intent, REQUEST_CODE_GOOGLE_PLAY);
        } catch (RuntimeException e) {
            Analytics.getInstance().sendCaughtException(e);
            if (Dbg.e()) {
                Dbg.e("marketLaunch couldn't launch Market");
            }
        }
    }
}
