/*
 * Handles the sensor unregister-listener intent: the sensor id read from the intent is stored in
 * the shared ExtensionIntentInfo, mapped to a request sensor id by the SensorManager, then
 * unregistered for the sending package.
 */
package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Intent;

import com.velnenor.smartconnect.hostapp.sensor.SensorManager;

public class UnregisterSensorHandler extends BaseExtensionIntentHandler {

    private final SensorManager mSensorManager;

    public UnregisterSensorHandler(SensorManager sensorManager) {
        mSensorManager = sensorManager;
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.sensor.UNREGISTER_LISTENER";
    }

    @Override
    protected void extractRelevantIntentInfo(Intent i, ExtensionIntentInfo info) {
        // A missing extra yields 0, which is still passed to getRequestSensorId.
        info.mSensorId = i.getIntExtra("sensor_id", 0);
    }

    @Override
    public void handleIntent(ExtensionIntentInfo intentInfo) {
        sendSensorDataConfigRequest(
                intentInfo.mPackageName, intentInfo.mSensorId);
    }

    private void sendSensorDataConfigRequest(String extensionPackage, int sensorId) {
        int requestSensorId = mSensorManager.getRequestSensorId(sensorId);
        // A result of -1 means there is no mapped request id, so nothing is unregistered.
        if (requestSensorId != -1) {
            mSensorManager.unregisterSensor(extensionPackage, requestSensorId);
        }
    }

}
