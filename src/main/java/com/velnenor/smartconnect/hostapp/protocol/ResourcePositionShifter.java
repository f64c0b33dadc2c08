package com.velnenor.smartconnect.hostapp.protocol;

/**
 * This resource shift the drawing coordinates in the x and y direction for its
 * contained resource.
 */
public class ResourcePositionShifter extends CostanzaResource {

    /** x coordinate of the resource. */
    protected int mX;
    /** y coordinate of the resource. */
    protected int mY;

    /** Id of the resource that will be shifted. */
    private int mResourceCid;

    /**
     * @param newcid id for this resource.
     * @param newMessageId id for the server message.
     */
    public ResourcePositionShifter(final int newcid, final int newMessageId) {
        // Type code 10 marks a position shifter. ResourceScreen uses 4, ResourceString 1 and
        // ResourceNotification 7.
        super(newcid, newMessageId);
        // Resource type: position shifter
        this.cidType = CidTypes.RESOURCE_POSITION_SHIFTER;
    }

    /**
     * @return horizontal offset.
     */
    public int getX() {
        return mX;
    }

    /**
     * @param x horizontal offset.
     */
    public void setX(final int x) {
        this.mX = x;
    }

    /**
     * @return  vertical offset.
     */
    public int getY() {
        return mY;
    }

    /**
     * @param y vertical offset.
     */
    public void setY(final int y) {
        this.mY = y;
    }

    /**
     * @return resource id, the one refered by this resource
     */
    public int getResource() {
        return mResourceCid;
    }

    /**
     * @param cid resource id.
     */
    public void setResource(final int cid) {
        this.mResourceCid = cid;
    }

    @Override
    public String toString() {
        // %08x prints an int as unsigned 32-bit hex, so a cid of -1 appears as 0xffffffff and 255
        // as 0x000000ff. x and y print as decimal and may be negative.
        return String.format("%s [x=%d, y=%d, cid=0x%08x, resCid=0x%08x]",
                getClass().getSimpleName(), mX, mY, getCid(), getResource());
    }
}
