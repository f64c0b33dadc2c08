package com.velnenor.smartconnect.hostapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extensionmanager.RegistrationProvider;
import com.velnenor.smartconnect.hostapp.config.ConfigReader;
import com.velnenor.smartconnect.smartwatch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostAppAefConfigTest {

    /**
     * J1: the start registers the devices of R.array.devices with the manager, and removes and
     * registers them again once the app's versionName differs from the registered version.
     */
    @Test
    public void registersTheDevicesAndRegistersAgainWhenTheVersionChanged() throws Exception {
        Robolectric.buildContentProvider(RegistrationProvider.class).create(Registration.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();

        assertFalse(HostAppAefConfig.isRegistered(app, pkg));
        register(app);
        HostAppAefConfig.Device device =
                HostAppAefConfig.getHostAppByPackage(app, pkg).getDevices().get(0);
        assertEquals("SW2", device.getModel());
        assertEquals(1, device.getDisplays().get(0).getWidgets().size());
        assertEquals(1, device.getLeds().size());
        assertEquals(2, device.getSensors().size());
        assertEquals(2, device.getInputs().size());
        assertEquals(0, HostAppAefConfig.updateHostAppVersion(app, pkg));

        PackageInfo info = app.getPackageManager().getPackageInfo(pkg, 0);
        info.versionName = "2.0";
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals(1, HostAppAefConfig.updateHostAppVersion(app, pkg));
        int oldDeviceId = device.getId();
        HostAppAefConfig.getHostAppByPackage(app, pkg).testRemoveHostApp(app);
        for (Uri uri : new Uri[] {Registration.HostApp.URI, Registration.Device.URI,
                Registration.Display.URI, Registration.Widget.URI, Registration.Led.URI,
                Registration.Input.URI, Registration.Sensor.URI}) {
            Cursor c = app.getContentResolver().query(uri, null, null, null, null);
            assertEquals(uri.toString(), 0, c.getCount());
            c.close();
        }
        register(app);
        device = HostAppAefConfig.getHostAppByPackage(app, pkg).getDevices().get(0);
        assertNotEquals(oldDeviceId, device.getId());
        assertEquals(2, device.getSensors().size());
        assertTrue(HostAppAefConfig.isRegistered(app, pkg));
    }

    /** As the start's performRegistration: every configuration of the array is registered. */
    private static void register(Context app) {
        for (HostAppAefConfig config
                : new ConfigReader().readPreConfiguredHostApps(app, R.array.devices)) {
            assertNotNull(HostAppAefConfig.registerHostApp(app, config));
        }
    }
}
