package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Force the device to crash.
 */
public class RequestForceCrash extends CostanzaMessage {

    /**
     * This hex literal exceeds Integer.MAX_VALUE, so as an int it is negative.
     */
    public static final int FORCE_CRASH_REQUEST_MAGIC = 0xc057a72a;

    // Magic value.
    private int mMagic;
    public RequestForceCrash(int newMessageId) {
        super(newMessageId);
        type = 666;
        // Preset here so a new request carries the magic value unless setMagic() overrides it.
        mMagic = FORCE_CRASH_REQUEST_MAGIC;

    }

    public int getMagic() {
        return mMagic;
    }

    public void setMagic(int magic) {
        this.mMagic = magic;
    }


}
