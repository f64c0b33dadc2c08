/*
 * Version request with no payload beyond its message id, tagged TYPE_VERSION_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestVersion extends CostanzaMessage {
    public RequestVersion(int newMessageId) {
        super(newMessageId);
        this.type = Types.TYPE_VERSION_REQ;
    }
}
