/*
 * Handles configuration responses to sensor requests, reporting any failing status to the
 * extension recorded as last in SensorManager through an error intent.
 */
package com.velnenor.smartconnect.hostapp.sensor;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.ResponseSensorData;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class SensorResponseMessageListener implements CommunicationManager.CostanzaMessageListener {
    private final SensorManager mSensorManager;

    public SensorResponseMessageListener(SensorManager sensorManager) {
        mSensorManager = sensorManager;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_SENSOR_DATA_CONFIG_RSP;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {

        ResponseSensorData rsp = (ResponseSensorData)msg;

        // any non-zero status is an error
        if (rsp.getStatus() != 0
                && mSensorManager.getLastExtensionPackageName() != null) {
            // The error code sent is always 0. The sensor id is whatever setLastSensorId last
            // stored, not a value taken from the response, and no intent is sent while no package
            // is recorded.
            mSensorManager.sendSensorErrorIntent(mSensorManager.getLastExtensionPackageName(),
                    mSensorManager.getLastSensorId(), 0);
        }
    }
}
