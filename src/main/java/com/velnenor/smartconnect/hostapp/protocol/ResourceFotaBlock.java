package com.velnenor.smartconnect.hostapp.protocol;

/**
 * A resource representing a data block of firmware update.
 * 
 */
public class ResourceFotaBlock extends CostanzaResource {

    /**
     * 65536 bytes. setData does not compare the array against this size.
     */
    public static final int MAX_DATA_SIZE = 64 * 1024; // In bytes.

    byte[] mData;

    public ResourceFotaBlock(int cid, int newMessageIdentity) {
        super(cid, newMessageIdentity);
        cidType = CidTypes.RESOURCE_FOTA_BLOCK;
    }

    public byte[] getData() {
        return mData;
    }

    /**
     * Stores the caller's array by reference.
     */
    public void setData(byte[] fotaData) {
        this.mData = fotaData;
    }
}
