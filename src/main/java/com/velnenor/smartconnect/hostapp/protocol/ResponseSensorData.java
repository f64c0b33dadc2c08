/*
 * Response message of type TYPE_SENSOR_DATA_CONFIG_RSP carrying one status int, stored and
 * returned as given and 0 by default.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class ResponseSensorData extends CostanzaMessage {
    private int mStatus;

    public ResponseSensorData(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_SENSOR_DATA_CONFIG_RSP;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

}
