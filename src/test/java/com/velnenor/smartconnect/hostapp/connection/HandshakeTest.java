/*
 * Checks, under Robolectric with the start application, that launching the app toward the
 * accessory's address takes the connection to READY. It also checks the first message sent, the
 * version, time and time zone requests, the remote address and the stored synced device.
 */
package com.velnenor.smartconnect.hostapp.connection;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageSetLocaleReq;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageSetTimeReq;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageSetTimeZoneReq;
import com.velnenor.smartconnect.hostapp.protocol.RequestVersion;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class HandshakeTest {

    /**
     * The manager's launch intent makes the app connect to its address; reset probe
     * first, then version and time with the app's own firmware, READY; the device is
     * remembered, and the prioritised queue (zone, locale) is sent once READY.
     */
    @Test
    public void handshakeWithAMatchingAccessoryReachesReady() {
        Accessory accessory = new Accessory();
        Start.launch(Accessory.ADDRESS);

        accessory.awaitState(ConnectionState.READY);
        // The connection manager must hold the address the app was launched with.
        assertEquals(Accessory.ADDRESS, ((CostanzaHostApplication) RuntimeEnvironment
                .getApplication()).getCommunicationManager().getConnectionManager()
                .getRemoteAddress());
        // The locale request is sent from the queue once READY, so waiting for it comes before the
        // first received message is inspected.
        accessory.await(ControlMessageSetLocaleReq.class);
        // The first message the accessory got must have type 20; the awaits after it only require
        // each request to arrive.
        assertEquals(20, accessory.received.get(0).getType());
        accessory.await(RequestVersion.class);
        accessory.await(ControlMessageSetTimeReq.class);
        // The expected offset is read now, so it includes daylight saving: a zone at UTC+1 in
        // summer gives 7200000 ms.
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()), accessory
                .await(ControlMessageSetTimeZoneReq.class).getTimeZoneOffset());
        // The address is stored under synced_device in the default preferences, which is how the
        // device is remembered.
        assertEquals(Accessory.ADDRESS, PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getString("synced_device", null));
    }
}
