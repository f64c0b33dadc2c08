/*
 * Stand-in for the phone the app is installed on, as far as its process start needs: the
 * extension manager app is installed too, so its registration and notification providers (the
 * stand-ins in com.sonyericsson.extras.liveware.extensionmanager) answer before the app's own
 * onCreate registers with them. The Robolectric application (@Config(application = ...)) of the
 * start and of the tests that boot the whole app.
 */
package com.velnenor.smartconnect.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extensionmanager.NotificationProvider;
import com.sonyericsson.extras.liveware.extensionmanager.RegistrationProvider;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.service.HostAppService;

import org.robolectric.Robolectric;

public class StartApplication extends CostanzaHostApplication {

    @Override
    public synchronized void onCreate() {
        Robolectric.buildContentProvider(RegistrationProvider.class).create(Registration.AUTHORITY);
        Robolectric.buildContentProvider(NotificationProvider.class).create(Notification.AUTHORITY);
        // A new process: the service's static startup-sync flag starts clear, whatever an
        // earlier test in this sandbox left in it
        HostAppService.setSyncStarted(false);
        super.onCreate();
    }

    /**
     * The phone hands a broadcast that names another package (Intent.setPackage, as the app's
     * intents to an extension do) to that package only. Robolectric would hand it to this app's
     * own receivers too, so such a broadcast is only recorded as sent, where
     * ShadowApplication.getBroadcastIntents() shows it.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        if (intent.getPackage() != null && !intent.getPackage().equals(getPackageName())) {
            shadowOf(this).getBroadcastIntents().add(intent);
        } else {
            super.sendBroadcast(intent);
        }
    }
}
