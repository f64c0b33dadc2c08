/*
 * Drives the host app's About, support and extensions-list screens under Robolectric against a
 * simulated accessory, and checks what they show and which dialogs and activities they start. The
 * single test first brings the connection to READY, then builds each activity with setup() and
 * acts on its preferences, dialogs and keys. Preference clicks go through click, which calls the
 * click listener directly. installStore registers the store package before the extensions list is
 * built, so that screen is checked with the store present.
 */
package com.velnenor.smartconnect.hostapp.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.StartupActivity;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class InfoScreensTest {

    /**
     * Application context used for string lookups and for the shadow package manager in
     * installStore.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * About shows the app's and the connected accessory's versions, the licences and, the
     * accessory being up to date, says so; the volume keys up, down, down, up open the debug
     * screen, a wrong key starting the sequence over. Support loads the support link, and with
     * the store installed the main screen searches it for the chosen category.
     */
    @Test
    public void infoScreensAndTheStoreSearch() {
        Accessory accessory = new Accessory();
        Start.launch(Accessory.ADDRESS);
        // About is built only after READY, so its accessory firmware summary can be compared with
        // the version the simulated accessory reports.
        accessory.awaitState(ConnectionState.READY);

        AboutPreferences about = Robolectric.buildActivity(AboutPreferences.class).setup().get();
        assertEquals(accessory.firmwareVersion,
                about.findPreference("firmwareVersionAccessoryPref").getSummary());
        assertEquals("1.0", about.findPreference("firmwareVersionHostappPref").getSummary());
        click(about.findPreference("attributions"));
        TextView licences = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text);
        assertTrue(licences.getText().toString().contains(
                mApp.getString(R.string.permission_notices_hostapp)));
        // With the accessory's firmware current, the FOTA entry opens an AlertDialog whose message
        // is the fota_not_needed string.
        click(about.findPreference("startFotaPref"));
        assertEquals(mApp.getString(R.string.fota_not_needed), shadowOf(
                (AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        ShadowActivity aboutShadow = shadowOf(about);
        // Drops activities started earlier, so the null check below only sees launches caused by
        // the keys.
        aboutShadow.clearNextStartedActivities();
        // Keys up, down, up, up, down, down: the first up, down is broken by the third key. The
        // last three keys plus the single up sent below complete up, down, down, up, so nothing
        // may start until that final key.
        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            about.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertNull(aboutShadow.getNextStartedActivity());
        about.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(StartupActivity.class.getName(),
                aboutShadow.getNextStartedActivity().getComponent().getClassName());

        PreferenceSupportActivity support =
                Robolectric.buildActivity(PreferenceSupportActivity.class).setup().get();
        WebView page = support.findViewById(R.id.support_webview);
        assertEquals(mApp.getString(R.string.preference_support_link_string),
                shadowOf(page).getLastLoadedUrl());

        // The store is installed before the list activity is built, and with it present the list
        // has no getAppsPrefKey entry.
        installStore();
        ExtensionsListActivity main =
                Robolectric.buildActivity(ExtensionsListActivity.class).setup().get();
        assertNull(main.findPreference("getAppsPrefKey"));
        shadowOf(main).clearNextStartedActivities();
        click(main.findPreference("searchForAppsPrefKey"));
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = categories.findViewById(R.id.applicationCategoriesList);
        // Picks the category row at position 3, which makes the query checked below a quoted
        // string followed by " game".
        list.performItemClick(null, 3, 3);
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, so the search intent has been started before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("market", search.getData().getScheme());
        String query = search.getData().getQueryParameter("q");
        assertTrue(query, query.startsWith("\"") && query.endsWith("\" game"));
    }

    /**
     * Asserts that the preference exists, so a missing key fails here instead of as a
     * NullPointerException, then invokes its click listener directly; a preference with no
     * listener set would throw.
     */
    private static void click(Preference preference) {
        assertNotNull(preference);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Registers a package under the Play Store's package name with the shadow package manager; its
     * ApplicationInfo carries the same name, so lookups through either object agree.
     */
    private void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(store);
    }
}
