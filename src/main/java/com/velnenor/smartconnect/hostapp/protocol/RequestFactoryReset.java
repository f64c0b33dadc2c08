/*
 * Factory-reset request whose action selects between getting reset info and performing the reset,
 * with an integer status, tagged TYPE_FACTORY_RESET_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestFactoryReset extends CostanzaMessage {
    /** Get reset info */
    public static final int ACTION_INFO = 0;
    /** Perform the factory reset. */
    public static final int ACTION_EXECUTE = 1;

    /**
     * mAction defaults to 0, ACTION_INFO, so a request sent without setAction asks for info
     * instead of executing.
     */
    private int mAction;
    private int mStatus;

    public RequestFactoryReset(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_FACTORY_RESET_REQ;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        this.mAction = action;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }
}
