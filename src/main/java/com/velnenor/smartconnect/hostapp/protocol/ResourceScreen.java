package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Resource containing a simple screen, that is defined by a list of resource ids.
 * This resource can be used to create more complex resourses by combining several
 * other resources.
 */
public class ResourceScreen extends CostanzaResource {

    /** Array with references to resource's that can be used in the screen. */
    private int[] mCids;

    /**
     * Constructor that creates a ResourceScreen.
     *
     * @param cid
     *            Cid of the resource.
     * @param messageId
     *            Id of the protocol message.
     */
    public ResourceScreen(final int cid, final int messageId) {
        // Type code 4 marks a screen resource.
        super(cid, messageId);

        // Resource type: screen
        this.cidType = CidTypes.RESOURCE_SCREEN;
    }

    /**
     * @return An array with references to resource's that can be used in the
     *         screen.
     */
    public int[] getCids() {
        // Returns the stored array itself, not a copy. It is null until setCids is called.
        return mCids;
    }

    /**
     * Sets an array with references to resource's that can be used in the screen.
     *
     * @param cids
     *            An array with references to resource's that can be used in
     *            the screen.
     */
    public void setCids(final int[] cids) {
        // Keeps the caller's array by reference, so later writes to it change this screen's cids.
        this.mCids = cids;
    }

    @Override
    public String toString() {
        return StringUtil.format("%s [cid=0x%08x, cids=%s]", getClass().getSimpleName(), getCid(),
                StringUtil.toHexString(mCids));
    }

}
