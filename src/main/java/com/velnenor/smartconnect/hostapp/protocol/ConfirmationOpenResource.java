package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Confirmation of an open resource request.
 *
 * @see CostanzaMessage
 */
public class ConfirmationOpenResource extends CostanzaMessage {

    /**
     * The status is documented as one byte but is held in an int with no range check, so callers
     * must keep it within 0..255.
     */
    private int mStatus;

    /**
     * Creates a new ConfirmationOpenResource object.
     *
     * @param newMessageId
     *            Used to identify the message.
     */
    public ConfirmationOpenResource(int newMessageId) {
        super(newMessageId);
        // Type code 132 identifies this message. Each subclass sets its own distinct type in its
        // constructor.
        type = Types.TYPE_OPEN_RESOURCE_CNF;
    }

    /**
     * Get the status part of the ConfirmationOpenResource message. The status code is an full byte
     * in length.
     *
     * @return The status of the open resource request.
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Set the status of the open resource request.
     *
     * @param status
     *            The status of the open resource request.
     */
    public void setStatus(int status) {
        mStatus = status;
    }
}
