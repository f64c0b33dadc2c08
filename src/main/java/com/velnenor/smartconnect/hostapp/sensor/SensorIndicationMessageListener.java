/*
 * Forwards incoming sensor-data indications to SensorManager.sendSensorData, which delivers them
 * to the sockets of the registrations whose type matches.
 */
package com.velnenor.smartconnect.hostapp.sensor;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationSensorData;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class SensorIndicationMessageListener implements CommunicationManager.CostanzaMessageListener {

    private final SensorManager mSensorManager;

    public SensorIndicationMessageListener(SensorManager sensorManager) {
        mSensorManager = sensorManager;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_SENSOR_DATA_IND;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // This cast assumes that every message of type TYPE_SENSOR_DATA_IND is an
        // IndicationSensorData. Any other class arriving here would throw ClassCastException.
        IndicationSensorData indicationSensorData = (IndicationSensorData)msg;
        mSensorManager.sendSensorData(indicationSensorData);
    }
}
