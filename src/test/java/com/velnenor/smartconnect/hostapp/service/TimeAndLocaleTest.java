/*
 * Checks that time, time zone and locale changes on the phone reach the accessory. Both tests
 * change JVM-wide defaults, so each restores the previous zone or locale in a finally block.
 * Before each expected message, the test clears the accessory's received list, so await sees only
 * the new one. Broadcasts are delivered by idling the main looper, which runs the host's receivers
 * before any assertion.
 */
package com.velnenor.smartconnect.hostapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage.NativeWatchFaceConfig;
import com.velnenor.smartconnect.hostapp.preferences.myapps.AppWrapper;
import com.velnenor.smartconnect.hostapp.preferences.myapps.MyAppsStorage;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageSetLocaleReq;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageSetTimeReq;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageSetTimeZoneReq;
import com.velnenor.smartconnect.hostapp.protocol.RequestSyncTime;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class TimeAndLocaleTest {

    /**
     * The local time and the zone offset go to the accessory in the handshake, on its
     * RequestSyncTime, and when the phone's time zone or time changes.
     */
    @Test
    public void timeAndZoneReachTheAccessory() throws Exception {
        TimeZone phoneZone = TimeZone.getDefault();
        try {
            // A fixed zone of GMT+01:00 makes the expected offset 3,600,000 ms, which is one hour.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
            Accessory accessory = new Accessory();
            Start.launch(Accessory.ADDRESS);
            accessory.awaitState(ConnectionState.READY);
            assertTime(accessory, 3600000);

            accessory.received.clear();
            // A RequestSyncTime from the accessory must be answered with both time messages again.
            accessory.send(accessory.message(RequestSyncTime.class));
            assertTime(accessory, 3600000);

            accessory.received.clear();
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            broadcast(Intent.ACTION_TIMEZONE_CHANGED);
            // GMT+05:30 gives 5.5 × 3,600,000 = 19,800,000 ms.
            assertTime(accessory, 19800000);

            accessory.received.clear();
            broadcast(Intent.ACTION_TIME_CHANGED);
            assertTime(accessory, 19800000);
        } finally {
            TimeZone.setDefault(phoneZone);
        }
    }

    /**
     * A locale change sends the new locale and reads the names of the native watch faces and
     * of the native My Apps entries anew.
     */
    @Test
    public void localeChangeIsSentAndNativeNamesRefreshed() throws Exception {
        Locale phoneLocale = Locale.getDefault();
        try {
            Accessory accessory = new Accessory();
            Start.launch(Accessory.ADDRESS);
            // Waits for the handshake's own locale message, so the one after the change can be
            // told apart from it.
            accessory.await(ControlMessageSetLocaleReq.class);
            CostanzaHostApplication app =
                    (CostanzaHostApplication) RuntimeEnvironment.getApplication();
            WatchFace hero = app.getWatchFaceStorage()
                    .getWatchFace(NativeWatchFaceConfig.HERO.getCid());
            // Gives the watch face a name that only a refresh would replace.
            hero.setName("Old name");
            MyAppsStorage myApps = app.getMyAppsStorage();
            AppWrapper alarm = myApps.getNativeAppMap().get("com.native.alarm.app");

            accessory.received.clear();
            Locale.setDefault(new Locale("sv", "SE"));
            broadcast(Intent.ACTION_LOCALE_CHANGED);

            // The locale is packed one character per byte: language letters in the top two bytes
            // and country letters in the bottom two.
            assertEquals('s' << 24 | 'v' << 16 | 'S' << 8 | 'E',
                    accessory.await(ControlMessageSetLocaleReq.class).getLocale());
            assertEquals(app.getString(R.string.watch_face_name_hero), hero.getName());
            // A new AppWrapper object shows that the native My Apps entries were built again.
            assertNotSame(alarm, myApps.getNativeAppMap().get("com.native.alarm.app"));
        } finally {
            Locale.setDefault(phoneLocale);
        }
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for both messages: the local wall-clock time and the zone's offset. */
    private static void assertTime(Accessory accessory, int offset) {
        // The accessory gets the local wall-clock time, meaning UTC millis plus the zone offset.
        // For +01:00 that is about one hour ahead of currentTimeMillis, with 60 seconds allowed
        // for delay.
        long time = accessory.await(ControlMessageSetTimeReq.class).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() + offset - time) < 60000);
        assertEquals(offset, accessory.await(ControlMessageSetTimeZoneReq.class).getTimeZoneOffset());
    }
}
