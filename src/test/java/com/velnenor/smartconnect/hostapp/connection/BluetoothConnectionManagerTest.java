package com.velnenor.smartconnect.hostapp.connection;

import static org.junit.Assert.assertEquals;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.protocol.RequestFactoryReset;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class BluetoothConnectionManagerTest {

    /** The app, once started, accepts a connection the accessory opens. */
    @Test
    public void acceptsAConnectionFromTheAccessory() {
        Accessory accessory = new Accessory();
        accessory.connect();

        assertEquals(RequestFactoryReset.ACTION_INFO,
                accessory.await(RequestFactoryReset.class).getAction());
    }
}
