package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Holds two separate item arrays, one for low power mode and one for normal mode. Both are null
 * until their setters run, and each getter returns the stored array itself rather than a copy.
 */
public class ResourceClock extends CostanzaResource {

    /**
     * The clock items used in low power mode.
     */
    private ResourceClockItem[] mLowPowerClockItems;

    /**
     * The clock items used in normal mode.
     */
    private ResourceClockItem[] mNormalClockItems;

    public ResourceClock(int newcid, int newMessageIdentity) {
        super(newcid, newMessageIdentity);
        cidType = CidTypes.RESOURCE_CLOCK;
    }

    /**
     * Get the list of items defining the complete clock in low power mode.
     */
    public ResourceClockItem[] getLowPowerComponents() {
        return mLowPowerClockItems;
    }

    /**
     * Set the list of items defining the complete clock in low power mode.
     */
    public void setLowPowerItems(ResourceClockItem[] items) {
        mLowPowerClockItems = items;
    }

    /**
     * Get the list of items defining the complete clock in normal mode.
     */
    public ResourceClockItem[] getNormalClockItems() {
        return mNormalClockItems;
    }

    /**
     * Set the list of items defining the complete clock in normal mode.
     */
    public void setNormalClockItems(ResourceClockItem[] items) {
        mNormalClockItems = items;
    }

}
