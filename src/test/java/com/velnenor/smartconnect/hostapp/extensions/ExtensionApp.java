/*
 * Stand-in for an installed extension app, for the tests of the control, input, vibration and
 * sensors: it inserts its Extension and Registration rows through the manager's registration
 * provider, as an extension app does on its register request, sends its intents to the app
 * (broadcasts carrying aea_package_name, which the manifest routes to CostanzaEventReceiver and
 * on to CostanzaService), and reads the intents the app sends to it.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.start.Start;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ExtensionApp {

    public static final String CONTROL = "com.sonyericsson.extras.aef.control.";

    public final String packageName;
    /** The id of its row in the manager's Registration table. */
    public final long registrationId;

    /**
     * Registers an extension for this host app with the given API versions; backIntercept says
     * whether its control takes the back key itself.
     */
    public ExtensionApp(String packageName, int controlApiVersion, int widgetApiVersion,
            int sensorApiVersion, boolean backIntercept) {
        this.packageName = packageName;
        Application app = RuntimeEnvironment.getApplication();
        ContentValues extension = new ContentValues();
        extension.put("packageName", packageName);
        extension.put("name", packageName.substring(packageName.lastIndexOf('.') + 1));
        extension.put("extension_key", packageName + ".key");
        extension.put("notificationApiVersion", 0);
        extension.put("launchMode", 0);
        long extensionId = ContentUris.parseId(app.getContentResolver().insert(
                Registration.Extension.URI, extension));
        ContentValues registration = new ContentValues();
        registration.put("extensionId", extensionId);
        registration.put("hostAppPackageName", app.getPackageName());
        registration.put("controlApiVersion", controlApiVersion);
        registration.put("widgetApiVersion", widgetApiVersion);
        registration.put("sensorApiVersion", sensorApiVersion);
        registration.put("controlBackIntercept", backIntercept ? 1 : 0);
        registration.put("lowPowerSupport", 0);
        registrationId = ContentUris.parseId(app.getContentResolver().insert(
                Registration.ApiRegistration.URI, registration));
    }

    /**
     * Waits until the app has taken up this extension and given it a cid. Its extension manager
     * handles registration changes 5 s after the last one, so unless the extension is known
     * already, the clock is moved on 5 s first, once that manager's thread has taken the changes.
     */
    public Extension awaitSynced() {
        if (synced() == null) {
            shadowOf(app().getEventManager().getHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        return Accessory.waitFor(this::synced, packageName + " in the app's extensions");
    }

    private Extension synced() {
        Extension ext = app().getExtensionManager().getExtension(packageName);
        return ext != null && ext.getCid() != 0 ? ext : null;
    }

    /** Sends an intent to the app, as the extension does, and hands on the service start. */
    public void send(Intent intent) {
        intent.putExtra("aea_package_name", packageName);
        intent.setPackage(app().getPackageName());
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Start.handOn();
    }

    /** The intents the app has sent to this extension, in order. */
    public List<Intent> received() {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : new ArrayList<Intent>(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (packageName.equals(intent.getPackage())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** The control intents the app has sent to this extension, in order, by action name. */
    public List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : received()) {
            if (intent.getAction().startsWith(CONTROL)) {
                actions.add(intent.getAction().substring(CONTROL.length()));
            }
        }
        return actions;
    }

    /** Waits for the n-th (from 1) intent with the given action that the app sends to this. */
    public Intent await(final String action, final int n) {
        return Accessory.waitFor(() -> {
            int seen = 0;
            for (Intent intent : received()) {
                if (action.equals(intent.getAction()) && ++seen == n) {
                    return intent;
                }
            }
            return null;
        }, action + " #" + n + " to " + packageName);
    }

    public static CostanzaHostApplication app() {
        return (CostanzaHostApplication) RuntimeEnvironment.getApplication();
    }
}
