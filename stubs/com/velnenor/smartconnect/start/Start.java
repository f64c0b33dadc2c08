/*
 * The start (README): boots the app in Robolectric with the stand-ins. StartApplication installs
 * the extension manager's providers before the app's onCreate; the launcher screen is opened,
 * the manager's register request to the extensions and its launch intent for the accessory
 * stand-in are sent, and what the app starts is handed on as the system would. Prints the
 * messages exchanged until READY and the app's own extension (the recommender) is synced, and
 * the entries the launcher screen shows. Run by main (JUnitCore): the pom's antrun execution
 * "start".
 */
package com.velnenor.smartconnect.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.hostapp.protocol.RequestExtension;
import com.velnenor.smartconnect.hostapp.service.HostAppService.LivewareConstants;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class Start {

    private static final Map<String, ServiceController<? extends Service>> sServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private static Application sServicesApp;
    private static int sStartId;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Accessory accessory = new Accessory();
        ExtensionsListActivity screen =
                Robolectric.buildActivity(ExtensionsListActivity.class).setup().get();
        handOn();
        requestRegistration();
        launch(Accessory.ADDRESS);
        accessory.awaitState(ConnectionState.READY);
        accessory.await(RequestExtension.class);
        System.out.println("Messages exchanged up to READY and the recommender's sync:");
        for (String line : new ArrayList<String>(accessory.log)) {
            System.out.println("  " + line);
        }
        System.out.println("Launcher screen entries:");
        print(screen.getPreferenceScreen(), "  ");
    }

    /** The extension manager's register request, broadcast to the extensions as it starts. */
    public static void requestRegistration() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(
                "com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST"));
        shadowOf(Looper.getMainLooper()).idle();
        handOn();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extension manager's launch intent for the accessory at the address. */
    public static void launch(String address) {
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(LivewareConstants.LAUNCH_INTENT)
                .putExtra(LivewareConstants.LAUNCH_EXTRA_ADDRESS, address)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        handOn();
    }

    /**
     * Hands on what has been started, as the system would: each started activity that resolves to
     * one of the app's is created, each service created once and given every intent that starts it.
     */
    @SuppressWarnings("unchecked")
    public static void handOn() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        if (sServicesApp != app) {
            sServicesApp = app;
            sServices.clear();
        }
        for (boolean more = true; more; ) {
            Intent activity = shadow.getNextStartedActivity();
            Intent service = shadow.getNextStartedService();
            more = activity != null || service != null;
            try {
                ComponentName component =
                        activity != null ? activity.resolveActivity(app.getPackageManager()) : null;
                if (component != null) {
                    Robolectric.buildActivity(Class.forName(component.getClassName())
                            .asSubclass(Activity.class), activity).setup();
                }
                if (service != null) {
                    String name = service.getComponent().getClassName();
                    ServiceController<? extends Service> controller = sServices.get(name);
                    if (controller == null) {
                        controller = Robolectric.buildService(
                                Class.forName(name).asSubclass(Service.class), service).create();
                        sServices.put(name, controller);
                    }
                    controller.withIntent(service).startCommand(0, ++sStartId);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference entry = group.getPreference(i);
            System.out.println(indent + entry.getTitle()
                    + (entry.getSummary() != null ? " - " + entry.getSummary() : ""));
            if (entry instanceof PreferenceGroup) {
                print((PreferenceGroup) entry, indent + "  ");
            }
        }
    }
}
