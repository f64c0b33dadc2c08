/*
 * Message carrying a magic word, tagged TYPE_FORCE_CRASH_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Force the device to crash.
 */
public class RequestForceCrash extends CostanzaMessage {

    public static final int FORCE_CRASH_REQUEST_MAGIC = 0xc057a72a;

    // Magic value.
    private int mMagic;
    public RequestForceCrash(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_FORCE_CRASH_REQ;
        // Preloads FORCE_CRASH_REQUEST_MAGIC, so setMagic is needed only to send some other value.
        mMagic = FORCE_CRASH_REQUEST_MAGIC;

    }

    public int getMagic() {
        return mMagic;
    }

    public void setMagic(int magic) {
        this.mMagic = magic;
    }


}
