package com.velnenor.smartconnect.hostapp.costanza.db;

/**
 * The interface used for cid generation.
 */
public interface CidProvider {

    /**
     * Lies below CID_MIN_VALUE, so it never collides with a generated or reserved cid.
     */
    int NO_CID = -1;

    /** The lowest usable Cid value */
    static final int CID_MIN_VALUE = 0x00100000;

    /** The highest usable Cid value */
    static final int CID_MAX_VALUE = Integer.MAX_VALUE;

    /** The first cid value that will be generated */
    static final int CID_START_VALUE = CID_MIN_VALUE
            + ReservedCid.values().length;

    /**
     * An enum with values for cids that are reserved for internal use.
     */
    enum ReservedCid {
        /**
         * Reserved cids are CID_MIN_VALUE plus the ordinal. Reordering changes existing reserved
         * cids, and adding a value also moves CID_START_VALUE. With five values, generation starts
         * at 0x00100005.
         */
        HOST_APP_EXTENSION_ROOT,
        DISPLAY_DATA_MASTER,
        DISPLAY_DATA_SHIFTER,
        DISPLAY_DATA_IMAGE,
        DISPLAY_DATA_EMPTY_BOX
    }

    /**
     * Gets the next free cid from the cid provider.
     * @return a new cid
     */
    int getNewCid();

    /**
     * Resets the cid provider. After this call, calling {@link CidProvider#getNewCid()}
     * will generate cids starting from the first usable cid.
     */
    void reset();

    /**
     * Gets the reserved cid for the given purpose. The same cid will always be returned
     * for the same purpose.
     *
     * @param reservedCID object describing the purpose of the resource
     * @return a reserved resource id
     */
    int getReserved(ReservedCid reservedCID);

    /**
     * Gets a range of available resource ids.
     *
     * @param number number of cids to be reserved
     * @return first Cid in the range
     */
    public int getCidRange(int number);
}
