package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Message that specify that the connection controller has received and accepted a message.
 */
public class ControlMessageAck extends CostanzaMessage {

    /**
     * This is the id of the message being acknowledged, not this message's own id from the
     * constructor.
     */
    private int mAckMessageId;

    /**
     * Creates a new ControlMessageAck.
     *
     * @param newMessageId
     *            Used to identify the message.
     */
    public ControlMessageAck(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_EVENT_MSG_ACK;
    }

    /**
     * Get the acknowledged message Id.
     *
     * @return message Id.
     */
    public int getAckMessageId() {
        return mAckMessageId;
    }

    /**
     * Set the message Id that shall be acknowledged.
     *
     * @param ackMessageId
     *            The message Id that shall be acknowledged.
     */
    public void setAckMessageId(int ackMessageId) {
        mAckMessageId = ackMessageId;
    }

    /**
     * Output looks like ControlMessageAck [msgId=5 type=9 AckMsgId=3].
     */
    @Override
    protected void toString(StringBuilder sb) {
        super.toString(sb);
        appendProperty(sb, "AckMsgId", mAckMessageId);
    }
}
