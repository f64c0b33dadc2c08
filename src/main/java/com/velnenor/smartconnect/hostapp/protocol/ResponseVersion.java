/*
 * Response message of type TYPE_VERSION_RSP reporting the protocol version as an int and the
 * firmware version as a string.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class ResponseVersion extends CostanzaMessage {
    private int mProtocolVersion;
    /**
     * The firmware version is null until setFirmwareVersion is called, and the string is stored as
     * given without parsing.
     */
    private String mFirmwareVersion;

    public ResponseVersion(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_VERSION_RSP;
    }

    public int getProtocolVersion() {
        return mProtocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.mProtocolVersion = protocolVersion;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.mFirmwareVersion = firmwareVersion;
    }
}
