/*
 * Sends the extension manager's settings and launch broadcasts to the app and checks what each
 * starts. The settings broadcast must start the extension list activity in a new task, and the
 * launch broadcast must start CostanzaService with a REGISTER command and the accessory address.
 * The started-activity and started-service queues are cleared before each broadcast, so that each
 * check sees only that broadcast's effect.
 */
package com.velnenor.smartconnect.hostapp.costanza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SettingsLaunchTest {

    /**
     * The extension manager's settings broadcast opens the app's extension list as a new
     * task, while its launch broadcast goes to the app's service as a registration.
     */
    @Test
    public void settingsBroadcastOpensTheExtensionList() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        shadow.clearNextStartedActivities();

        app.sendBroadcast(new Intent("com.sonyericsson.extras.settings"));
        // Broadcasts are delivered on the main looper, so it must idle before the started activity
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadow.getNextStartedActivity();
        // Resolving through the package manager checks the activity the intent would actually
        // open, not just its fields.
        assertEquals(ExtensionsListActivity.class.getName(),
                settings.resolveActivity(app.getPackageManager()).getClassName());
        // Masking the flags checks the new-task bit alone, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK,
                settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Building the activity with the received intent checks that the list can be set up from
        // it.
        Robolectric.buildActivity(ExtensionsListActivity.class, settings).setup();

        shadow.clearNextStartedActivities();
        shadow.clearStartedServices();
        app.sendBroadcast(new Intent("com.sonyericsson.extras.launch")
                .putExtra("Address", Accessory.ADDRESS));
        shadowOf(Looper.getMainLooper()).idle();
        Intent register = shadow.getNextStartedService();
        assertEquals(CostanzaService.class.getName(), register.getComponent().getClassName());
        assertEquals("REGISTER", register.getStringExtra("SERVICE_COMMAND"));
        assertEquals(Accessory.ADDRESS, register.getStringExtra("Address"));
        // The launch broadcast must not open any activity.
        assertNull(shadow.getNextStartedActivity());
    }
}
