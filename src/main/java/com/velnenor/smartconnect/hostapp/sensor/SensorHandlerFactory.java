/*
 * Builds the register and unregister sensor intent handlers, passing each one the same
 * SensorManager so that both act on a single shared registration set.
 */
package com.velnenor.smartconnect.hostapp.sensor;

import com.velnenor.smartconnect.hostapp.extensions.intenthandler.RegisterSensorHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.UnregisterSensorHandler;

/**
 * Factory for creating sensor intent handlers.
 */
public class SensorHandlerFactory {

    private final SensorManager mSensorManager;

    public SensorHandlerFactory(SensorManager sensorManager) {
        mSensorManager = sensorManager;
    }

    /**
     * Each call returns a new handler, and nothing is cached between calls.
     */
    public RegisterSensorHandler createRegisterSensorHandler() {
        return new RegisterSensorHandler(mSensorManager);
    }

    public UnregisterSensorHandler createUnregisterSensorHandler() {
        return new UnregisterSensorHandler(mSensorManager);
    }
}
