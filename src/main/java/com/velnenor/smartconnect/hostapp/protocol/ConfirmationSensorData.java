package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * CONFIRMATION_SENSOR_DATA MESSAGE: This message is sent by the accessory device and used to stop
 * the data flow. This message is sent in response to a CTRL_START_SENSOR MESSAGE.
 */
public class ConfirmationSensorData extends CostanzaMessage {

    /**
     * The status is documented as 8 bits but is stored as an int with no range check, so values
     * above 255 are not rejected here.
     */
    private int mStatus;

    /**
     * Creates a new ConfirmationSensorData object.
     *
     * @param newMessageId Used to identify the message
     */
    public ConfirmationSensorData(int newMessageId) {
        super(newMessageId);
        // Type code 128 identifies this message. The base class leaves type at 0 until a subclass
        // sets it.
        type = Types.TYPE_SENSOR_DATA_CNF;
    }

    /**
     * Get the status part of the CONFIRMATION_SENSOR_DATA MESSAGE. The status codes uses 8 bits.
     *
     * @return The status part of the CONFIRMATION_SENSOR_DATA MESSAGE
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Set the status of the CONFIRMATION_SENSOR_DATA MESSAGE.
     *
     * @param status
     *            The status code of the CONFIRMATION_SENSOR_DATA MESSAGE.
     */
    public void setStatus(int status) {
        mStatus = status;
    }
}
