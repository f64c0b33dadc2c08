/*
 * Checks the main extensions list screen under Robolectric, with two prelisted extensions written
 * into the Registration provider before each test. The screen's start-up is followed by hand: the
 * intent it starts is fed to a built LaunchActivity, whose started service is then checked. Menu
 * contents are compared as a bracketed title list built by titles. The featured group is polled
 * until it fills, because it is filled after the screen is set up. Whether com.android.vending is
 * installed decides between store links and web links.
 */
package com.velnenor.smartconnect.hostapp.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.costanza.service.CostanzaService;
import com.velnenor.smartconnect.hostapp.service.HostAppService.LivewareConstants;
import com.velnenor.smartconnect.smartwatch2.LaunchActivity;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ExtensionsListActivityTest {

    /**
     * Package prefix of the featured extensions. The extension helper appends the lower-cased
     * name, so Messaging becomes com.velnenor.smartconnect.extension.messaging.
     */
    private static final String PRELISTED = "com.velnenor.smartconnect.extension.";

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Two of the featured extensions are installed: weather registered a notification API, while
     * messaging registered no API at all (so it still counts as one to get).
     */
    @Before
    public void installTwoFeaturedExtensions() {
        // Notification API version 1 keeps Weather out of the featured list, as the assertion
        // below shows.
        extension("Weather", 1);
        ContentValues values = new ContentValues();
        // The API registration ties the returned extension id to this app's package as host.
        values.put("extensionId", extension("Messaging", 0));
        values.put("hostAppPackageName", mApp.getPackageName());
        mApp.getContentResolver().insert(Registration.ApiRegistration.URI, values);
    }

    /**
     * On a phone with Google Play, the main screen launches the service with REGISTER,
     * offers the app's screens and the store search, and features the prelisted extensions not
     * installed, each opening its store page.
     */
    @Test
    public void mainScreenRegistersAndFeaturesTheExtensionsToGet() {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // Installing a package named com.android.vending is what makes the screen treat Google
        // Play as present.
        shadowOf(mApp.getPackageManager()).installPackage(play);
        ExtensionsListActivity screen =
                Robolectric.buildActivity(ExtensionsListActivity.class).setup().get();

        Intent launch = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(LivewareConstants.LAUNCH_INTENT, launch.getAction());
        // Robolectric does not run started activities by itself, so the launch intent is replayed
        // into a LaunchActivity to see which service it starts.
        Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(CostanzaService.class.getName(), service.getComponent().getClassName());
        assertEquals("REGISTER", service.getStringExtra("SERVICE_COMMAND"));

        assertEquals("[Watch faces, Wallpapers, My apps, Find extensions]",
                titles(screen.findPreference("appsCatPrefKey")));
        PreferenceGroup featured = awaitFeatured(screen);
        // Calendar is featured although no row was inserted for it, and installed Weather is left
        // out.
        assertEquals("[Calendar, Messaging]", titles(featured));
        // Index 1 is Messaging, whose click opens the store page of its prelisted package.
        featured.getPreference(1).getOnPreferenceClickListener()
                .onPreferenceClick(featured.getPreference(1));
        assertEquals("market://details?id=" + PRELISTED + "messaging",
                shadowOf(mApp).getNextStartedActivity().getDataString());
    }

    /** Without Google Play the screen offers the web page instead, and the extensions' links. */
    @Test
    public void withoutGooglePlayTheScreenLinksToTheWeb() {
        ExtensionsListActivity screen =
                Robolectric.buildActivity(ExtensionsListActivity.class).setup().get();

        assertEquals("[Watch faces, Wallpapers, My apps, Get extensions]",
                titles(screen.findPreference("appsCatPrefKey")));
        // Clears the start-up launch intent, so the next started activity is the web page.
        shadowOf(mApp).clearNextStartedActivities();
        Preference getApps = screen.findPreference("getAppsPrefKey");
        getApps.getOnPreferenceClickListener().onPreferenceClick(getApps);
        Intent web = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(mApp.getString(R.string.play_now_get_extensions_url), web.getDataString());
        PreferenceGroup featured = awaitFeatured(screen);
        featured.getPreference(0).getOnPreferenceClickListener()
                .onPreferenceClick(featured.getPreference(0));
        // Without the store, a featured extension opens a web address instead of a market one.
        assertEquals("http://localhost/extensions/calendar",
                shadowOf(mApp).getNextStartedActivity().getDataString());
    }

    private long extension(String name, int notificationApiVersion) {
        ContentValues values = new ContentValues();
        // Package from the prefix and the lower-cased name, for example Weather gives
        // com.velnenor.smartconnect.extension.weather.
        values.put("packageName", PRELISTED + name.toLowerCase());
        values.put("name", name);
        values.put("extension_key", name);
        values.put("notificationApiVersion", notificationApiVersion);
        // Returns the row id parsed from the inserted URI; the setup uses it as extensionId for
        // the API registration.
        return ContentUris.parseId(
                mApp.getContentResolver().insert(Registration.Extension.URI, values));
    }

    private static PreferenceGroup awaitFeatured(ExtensionsListActivity screen) {
        PreferenceGroup featured = (PreferenceGroup) screen.findPreference("featuredAppsPrefKey");
        // Null while the group is still empty keeps waitFor polling.
        return Accessory.waitFor(() -> featured.getPreferenceCount() > 0 ? featured : null,
                "the featured extensions");
    }

    private static String titles(Preference group) {
        StringBuilder titles = new StringBuilder("[");
        // Casts on each use because the parameter is a plain Preference; a non-group argument
        // throws ClassCastException.
        for (int i = 0; i < ((PreferenceGroup) group).getPreferenceCount(); i++) {
            titles.append(i > 0 ? ", " : "")
                    .append(((PreferenceGroup) group).getPreference(i).getTitle());
        }
        return titles.append("]").toString();
    }
}
