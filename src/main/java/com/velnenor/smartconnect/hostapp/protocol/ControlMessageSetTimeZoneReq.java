package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * CONTROL_SET_TIME_ZONE_REQ MESSAGE: This MESSAGE updates the time zone information used by the
 * accessory device.
 */
public class ControlMessageSetTimeZoneReq extends CostanzaMessage {

    /**
     * Signed offset from UTC. The class fixes no unit, so the caller and the packing code must
     * agree on it.
     */
    private int mTimeZoneOffset;

    /**
     * Creates a new ControlMessageSetTimeZoneReq object.
     *
     * @param newMessageId Used to identify the message
     */
    public ControlMessageSetTimeZoneReq(int newMessageId) {
        super(newMessageId);
        // Type code 133.
        type = Types.TYPE_SET_TIME_ZONE_REQ;
    }

    /**
     * Get the time zone offset part of the CONTROL_SET_TIME_ZONE_REQ MESSAGE as a signed 32 bit
     * value.
     *
     * @return The time zone offset part of the CONTROL_SET_TIME_ZONE_REQ MESSAGE.
     */
    public int getTimeZoneOffset() {
        return mTimeZoneOffset;
    }

    /**
     * Set the time zone offset of the request.
     *
     * @param offset The offset from UTC.
     */
    public void setTimeZoneOffset(int offset) {
        mTimeZoneOffset = offset;
    }
}
