/*
 * Registers two control extensions, giving only Weather a configurationActivity, and waits until
 * the extension manager has a cid for each. It then sends one IndicationOpenResource per target:
 * support, legal, each extension's cid and the cid 0x7fff that neither extension got. After each
 * request it waits for that request's confirmation and takes the next activity the app started, so
 * statuses and started intents line up by index. Finally it boots AboutPreferences from the intent
 * the app started and checks the licence dialog.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.preferences.AboutPreferences;
import com.velnenor.smartconnect.hostapp.preferences.PreferenceSupportActivity;
import com.velnenor.smartconnect.hostapp.protocol.ConfirmationOpenResource;
import com.velnenor.smartconnect.hostapp.protocol.IndicationOpenResource;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class OpenResourceTest {

    /**
     * The accessory asks for the support screen, About with its licences, and the
     * configuration screen of one of two extensions; the one without a configuration screen and
     * a cid of no extension are refused. Each request is confirmed with its status.
     */
    @Test
    public void accessoryOpensSupportAboutAndAnExtensionsSettings() throws Exception {
        ExtensionApps apps = new ExtensionApps();
        long weather = apps.extension("com.example.weather", "Weather", null, 0, 2);
        // Set after the insert; News keeps no configuration activity.
        apps.update(Registration.Extension.URI, weather, "configurationActivity",
                "com.example.weather.Settings");
        apps.extension("com.example.news", "News", null, 0, 2);
        apps.settle();
        // The cid comes from the extension manager, not from messages to the accessory.
        int weatherCid = cid(apps, "com.example.weather");
        int newsCid = cid(apps, "com.example.news");
        ShadowApplication app = shadowOf(apps.app);
        // Cleared so each started entry holds only the activity started for its own request.
        app.clearNextStartedActivities();

        // Two constants of the message, then three extension cids.
        int[] resources = {IndicationOpenResource.OPEN_RESOURCE_SUPPORT,
            IndicationOpenResource.OPEN_RESOURCE_LEGAL, weatherCid, newsCid, 0x7fff};
        int[] statuses = new int[resources.length];
        Intent[] started = new Intent[resources.length];
        for (int i = 0; i < resources.length; i++) {
            IndicationOpenResource request = apps.accessory.message(IndicationOpenResource.class);
            request.setResourceToOpen(resources[i]);
            apps.accessory.send(request);
            // Each request is sent only after the previous one is confirmed, so waiting for i + 1
            // confirmations and taking index i gives this request's status.
            statuses[i] = apps.await(ConfirmationOpenResource.class, i + 1, m -> true).get(i)
                    .getStatus();
            // Null when the request started no activity.
            started[i] = app.getNextStartedActivity();
        }

        // Status 1 for support, legal and Weather; 0 for News, which has no configuration screen,
        // and for 0x7fff.
        assertEquals("[1, 1, 1, 0, 0]", Arrays.toString(statuses));
        assertEquals(PreferenceSupportActivity.class.getName(),
                started[0].getComponent().getClassName());
        assertEquals(AboutPreferences.class.getName(), started[1].getComponent().getClassName());
        assertTrue(started[1].getBooleanExtra(AboutPreferences.SHOW_ATTRIBUTION, false));
        Intent settings = started[2];
        assertEquals(Intent.ACTION_MAIN, settings.getAction());
        assertEquals(new ComponentName("com.example.weather", "com.example.weather.Settings"),
                settings.getComponent());
        // Extras the app adds to the extension's settings intent, with its own package name.
        assertTrue(settings.getBooleanExtra("supports_history", false));
        assertTrue(settings.getBooleanExtra("supports_actions", false));
        assertEquals(apps.app.getPackageName(), settings.getStringExtra("aha_package_name"));
        assertNull(started[3]);
        assertNull(started[4]);

        // About opens as the system starts it, with the licences showing.
        Robolectric.buildActivity(AboutPreferences.class, started[1]).setup();
        // getLatestDialog returns the last dialog shown, here the one AboutPreferences opens on
        // setup.
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        assertTrue(((TextView) licences.findViewById(R.id.dialog_text)).getText().toString()
                .contains(apps.app.getString(R.string.permission_notices)));
    }

    /**
     * Polls until the manager has the extension with a positive cid; null means keep waiting.
     */
    private static int cid(ExtensionApps apps, String packageName) {
        return Accessory.waitFor(() -> {
            Extension ext = apps.app.getExtensionManager().getExtension(packageName);
            return ext != null && ext.getCid() > 0 ? ext.getCid() : null;
        }, packageName + " with a cid");
    }
}
