package com.velnenor.smartconnect.hostapp.config;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extensionmanager.RegistrationProvider;
import com.velnenor.smartconnect.hostapp.HostAppAefConfig;
import com.velnenor.smartconnect.hostapp.HostAppAefConfig.Device;
import com.velnenor.smartconnect.smartwatch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigReaderTest {

    @Test
    public void readsTheDeviceOfEachRegistrationFile() {
        // Sensors and keypads are named by type: the types are those registered with the manager.
        Robolectric.buildContentProvider(RegistrationProvider.class).create(Registration.AUTHORITY);
        HostAppAefConfig.initData(RuntimeEnvironment.getApplication());
        List<HostAppAefConfig> hostApps = new ConfigReader().readPreConfiguredHostApps(
                RuntimeEnvironment.getApplication(), R.array.devices);

        assertEquals(1, hostApps.size());
        HostAppAefConfig hostApp = hostApps.get(0);
        assertEquals(2, hostApp.getControlApiVersion());
        Device device = hostApp.getDevices().get(0);
        assertEquals("SW2", device.getModel());
        Device.Display display = device.getDisplays().get(0);
        assertEquals(220, display.getDisplayWidth());
        assertEquals(176, display.getDisplayHeight());
        assertEquals(1, display.getWidgets().size());
        assertEquals(1, device.getLeds().size());
        assertEquals(2, device.getSensors().size());
        assertEquals("Light", device.getSensors().get(1).getName());
        assertEquals(2, device.getInputs().size());
    }
}
