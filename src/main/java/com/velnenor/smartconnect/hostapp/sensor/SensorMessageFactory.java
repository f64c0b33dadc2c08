/*
 * Builds the sensor protocol messages that SensorManager sends, drawing a fresh id from the
 * MessageIdProvider for each one.
 */
package com.velnenor.smartconnect.hostapp.sensor;

import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.protocol.ConfirmationSensorData;
import com.velnenor.smartconnect.hostapp.protocol.RequestSensorData;

public class SensorMessageFactory {
    private final MessageIdProvider mMsgIdProvider;

    public SensorMessageFactory(MessageIdProvider msgIdProvider) {
        mMsgIdProvider = msgIdProvider;
    }

    /**
     * The rate is passed through unchanged, and SensorManager passes 0 for interrupt
     * registrations.
     */
    public RequestSensorData createRegisterSensorMsg(int sensorType, int sensorRate) {
        // 1 = sensor on
        return new RequestSensorData(newMessageId(), sensorType, RequestSensorData.MODE_ON,
                sensorRate);
    }

    /**
     * Off requests always carry a rate of 0.
     */
    public RequestSensorData createUnregisterSensorMsg(int sensorType) {
        // 0 = sensor off
        return new RequestSensorData(newMessageId(), sensorType, RequestSensorData.MODE_OFF, 0);
    }

    /**
     * The caller's sequence number is stored as the confirmation's status.
     */
    public ConfirmationSensorData createConfirmationSensorMsg(int seqNumber) {
        ConfirmationSensorData cnf = new ConfirmationSensorData(newMessageId());
        cnf.setStatus(seqNumber);
        return cnf;
    }

    /**
     * Being protected, this method can be overridden by a subclass to change how ids are drawn.
     */
    protected int newMessageId() {
        return mMsgIdProvider.getNewMessageId();
    }
}
