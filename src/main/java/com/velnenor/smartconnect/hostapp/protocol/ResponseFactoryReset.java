/*
 * Response message of type TYPE_FACTORY_RESET_RSP whose status is expected to be one of the three
 * STATUS codes.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class ResponseFactoryReset extends CostanzaMessage {
    public static final int STATUS_RESET = 0;
    public static final int STATUS_DIRTY = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * The raw int is not checked against the codes. It defaults to 0, which equals STATUS_RESET.
     */
    private int mStatus;

    public ResponseFactoryReset(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_FACTORY_RESET_RSP;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }
}
