package com.velnenor.smartconnect.hostapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extensionmanager.RegistrationProvider;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.hostapp.service.HostAppService.LivewareConstants;
import com.velnenor.smartconnect.smartwatch2.LaunchActivity;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class HostAppRegistrationTest {

    /** The start on a phone whose extension manager refuses the app (another certificate). */
    public static class RefusedApplication extends StartApplication {
        @Override
        public synchronized void onCreate() {
            RegistrationProvider.sCertificateMismatch = true;
            super.onCreate();
        }

        /** Robolectric ends each test with this, unlike a device; this start built no threads. */
        @Override
        public void onTerminate() {
        }
    }

    private final CostanzaHostApplication mApp =
            (CostanzaHostApplication) RuntimeEnvironment.getApplication();

    @After
    public void acceptTheCertificateAgain() {
        RegistrationProvider.sCertificateMismatch = false;
    }

    /**
     * The start registers the accessory of R.array.devices with the manager; when the
     * manager has lost it, the launch's REGISTER registers it again and asks for a reset.
     */
    @Test
    public void startRegistersTheAccessoryWithTheManager() {
        HostAppAefConfig hostApp =
                HostAppAefConfig.getHostAppByPackage(mApp, mApp.getPackageName());
        HostAppAefConfig.Device device = hostApp.getDevices().get(0);
        assertEquals("SW2", device.getModel());
        assertEquals(1, device.getDisplays().get(0).getWidgets().size());
        assertEquals(1, device.getLeds().size());
        assertEquals(2, device.getSensors().size());
        assertEquals(2, device.getInputs().size());

        hostApp.testRemoveHostApp(mApp);
        Start.launch(null);

        assertEquals(1, rows(Registration.Device.URI));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp)
                .getBoolean(CostanzaHostApplication.FORCE_FACTORY_RESET_KEY, false));
    }

    /**
     * An updated app (another versionName) replaces its registration on its next start; the
     * launch's REGISTER then records the new version, so the start after keeps it.
     */
    @Test
    public void anUpdatedAppRegistersAgainOnItsNextStart() throws Exception {
        String pkg = mApp.getPackageName();
        int device = HostAppAefConfig.getHostAppByPackage(mApp, pkg).getDevices().get(0).getId();
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = "2.0";

        Instrumentation.newApplication(StartApplication.class, mApp.getBaseContext()).onCreate();
        assertNotEquals(device, HostAppAefConfig.getHostAppByPackage(mApp, pkg).getDevices().get(0)
                .getId());
        assertEquals(1, rows(Registration.Device.URI));
        assertEquals(2, rows(Registration.Sensor.URI));

        Start.launch(null);
        assertEquals("2.0", HostAppAefConfig.getHostAppByPackage(mApp, pkg).getVersion());
    }

    /**
     * A manager that refuses the app: the certificate error shows as notification 0, nothing is
     * built, and the launch and main screens close without starting the service.
     */
    @Test
    @Config(application = RefusedApplication.class)
    public void aRefusingManagerShowsTheCertificateErrorAndClosesTheScreens() {
        String error = mApp.getString(R.string.dbg_wrong_certificate);
        assertEquals(error, shadowOf(shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(0)).getContentText());
        assertNull(mApp.getCommunicationManager());

        assertTrue(Robolectric.buildActivity(LaunchActivity.class,
                new Intent(LivewareConstants.LAUNCH_INTENT)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ExtensionsListActivity.class).setup().get()
                .isFinishing());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    private int rows(Uri table) {
        try (Cursor c = mApp.getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }
}
