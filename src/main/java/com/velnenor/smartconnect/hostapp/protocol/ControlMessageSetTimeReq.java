package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * CONTROL_SET_TIME_REQ MESSAGE: This MESSAGE sets the time on the accessory device.
 */
public class ControlMessageSetTimeReq extends CostanzaMessage {

    /**
     * Milliseconds since midnight, 1 January 1970 UTC. The value is stored unchanged, so callers
     * must convert any other clock first.
     */
    private long mTime;

    /**
     * Creates a new ControlMessageSetTimeReq object.
     *
     * @param newMessageId
     *            Used to identify the message
     */
    public ControlMessageSetTimeReq(int newMessageId) {
        super(newMessageId);
        // Type code 22.
        type = Types.TYPE_SET_TIME_REQ;
    }

    /**
     * Get the time part as a 64 bit value.
     *
     * @return The time part of the CONTROL_SET_TIME_REQ MESSAGE.
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Set the time on the accessory to a new value.
     *
     * @param time
     *            New time as a 64 bit value in milliseconds passed since midnight, January 1, 1970
     *            UTC.
     */
    public void setTime(long time) {
        mTime = time;
    }
}
