/*
 * Stand-in for the phone the app is installed on, as far as its process start needs: the
 * extension manager app is installed too, so its registration and notification providers (the
 * stand-ins in com.sonyericsson.extras.liveware.extensionmanager) answer before the app's own
 * onCreate registers with them. The Robolectric application (@Config(application = ...)) of the
 * start and of the tests that boot the whole app.
 */
package com.velnenor.smartconnect.start;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extensionmanager.NotificationProvider;
import com.sonyericsson.extras.liveware.extensionmanager.RegistrationProvider;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;

import org.robolectric.Robolectric;

public class StartApplication extends CostanzaHostApplication {

    @Override
    public synchronized void onCreate() {
        Robolectric.buildContentProvider(RegistrationProvider.class).create(Registration.AUTHORITY);
        Robolectric.buildContentProvider(NotificationProvider.class).create(Notification.AUTHORITY);
        super.onCreate();
    }
}
