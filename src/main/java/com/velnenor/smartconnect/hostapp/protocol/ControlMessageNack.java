package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Message that specify that the connection controller has not been able to receive a message.
 */
public class ControlMessageNack extends CostanzaMessage {

    /**
     * This is the id of the message that was not received, which is separate from this message's
     * own id.
     */
    private int mNackMessageId;

    /**
     * Creates a new ControlMessageNack.
     *
     * @param newMessageId
     *            Used to identify the message.
     */
    public ControlMessageNack(int newMessageId) {
        super(newMessageId);
        // Type code 10 sits next to the ack's 9.
        type = Types.TYPE_EVENT_MSG_NACK;
    }

    /**
     * Get the not acknowledged message Id.
     *
     * @return The not acknowledged message Id.
     */
    public int getNackMessageId() {
        return mNackMessageId;
    }

    /**
     * Set the message Id that shall be not acknowledged.
     *
     * @param nackMessageId
     *            The message Id for the not acknowledged message.
     */
    public void setNackMessageId(int nackMessageId) {
        mNackMessageId = nackMessageId;
    }
}
