/*
 * Keeps the block cids of three firmware parts (bootloader, ASW and file system) in one flat array
 * plus a per-part count array, and hands each part back as a fresh array. setBlockCids must run
 * before any getter, since the getters read mCidCount and mCids.
 */
package com.velnenor.smartconnect.hostapp.protocol;

/**
 * A resource representing data related to a update of firmware.
 * 
 */
public class ResourceFotaFirmwareInfo extends CostanzaResource {

    /**
     * These indices must match the order in which setBlockCids concatenates the arrays and fills
     * mCidCount.
     */
    private final static int BOOTLOADER_INDEX = 0;
    private final static int ASW_INDEX = 1;
    private final static int FILE_SYSTEM_INDEX = 2;

    private int mCids[];
    private int mCidCount[];

    public ResourceFotaFirmwareInfo(int cid, int newMessageIdentity) {
        super(cid, newMessageIdentity);
        cidType = CidTypes.FOTA_FIRMWARE_INFO;
    }

    public int[] getBootloaderBlockCids() {
        return getBlockCids(BOOTLOADER_INDEX);
    }

    public int[] getAswBlockCids() {
        return getBlockCids(ASW_INDEX);
    }

    public int[] getFileSystemBlockCids() {
        return getBlockCids(FILE_SYSTEM_INDEX);
    }

    private int[] getBlockCids(int fileIndex) {
        int[] cids = new int[mCidCount[fileIndex]];
        int offset = 0;
        // The offset is the sum of the counts of all earlier parts. For example, counts {2, 3, 4}
        // give an ASW offset of 2 and a file system offset of 5, so ASW copies mCids[2..4].
        for (int i = 0; i < fileIndex; i++) {
            offset += mCidCount[i];
        }
        System.arraycopy(mCids, offset, cids, 0, mCidCount[fileIndex]);
        return cids;
    }

    public void setBlockCids(int[] sortedBootloaderCids, int[] sortedAswCids, int[] sortedFsCids) {
        mCids = new int[sortedBootloaderCids.length + sortedAswCids.length + sortedFsCids.length];
        System.arraycopy(sortedBootloaderCids, 0, mCids, 0, sortedBootloaderCids.length);
        System.arraycopy(sortedAswCids, 0, mCids, sortedBootloaderCids.length, sortedAswCids.length);
        System.arraycopy(sortedFsCids, 0, mCids, sortedBootloaderCids.length + sortedAswCids.length,
                sortedFsCids.length);
        mCidCount = new int[] {
                sortedBootloaderCids.length, sortedAswCids.length, sortedFsCids.length};
    }

}
