package com.velnenor.smartconnect.smartwatch2.apprecommender;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velnenor.smartconnect.smartwatch2.R;

/**
 * The configuration activity registered for the app recommender extension. The recommender has
 * no settings of its own, so it only shows its title.
 */
public class AppRecPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.apprec_preference_activity_title);
    }
}
