/*
 * Time-sync message with no fields of its own, tagged TYPE_SYNC_TIME_IND, an _IND type rather than
 * a _REQ type.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestSyncTime extends CostanzaMessage {
    public RequestSyncTime(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_SYNC_TIME_IND;
    }
}
