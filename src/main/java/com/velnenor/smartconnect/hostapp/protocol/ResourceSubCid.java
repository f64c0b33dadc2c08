package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Sub cid inside notification.
 * <p/>
 * Used to set window for images.
 */
public class ResourceSubCid {
    /** cid of the menu. */
    private int mResourceCid = ResourceNotification.NO_CID;

    /** Screen box left. */
    private int mScreenBoxLeft;
    /** Screen box top. */
    private int mScreenBoxTop;
    /** Screen box right. */
    private int mScreenBoxRight;
    /** Screen box bottom. */
    private int mScreenBoxBottom;
    /** Is screen opaque. */
    private boolean mIsScreenOpaque;

    /**
     * @return the resourceCid
     */
    public int getResourceCid() {
        // Starts at ResourceNotification.NO_CID (-1) rather than 0, so an unset sub cid carries
        // the same marker as an unset menu cid.
        return mResourceCid;
    }

    /**
     * @param resourceCid the resourceCid to set
     */
    public void setResourceCid(final int resourceCid) {
        this.mResourceCid = resourceCid;
    }

    /**
     * @return the screenBoxLeft
     */
    public int getScreenBoxLeft() {
        return mScreenBoxLeft;
    }

    /**
     * @param screenBoxLeft the screenBoxLeft to set
     */
    public void setScreenBoxLeft(final int screenBoxLeft) {
        this.mScreenBoxLeft = screenBoxLeft;
    }

    /**
     * @return the screenBoxTop
     */
    public int getScreenBoxTop() {
        return mScreenBoxTop;
    }

    /**
     * @param screenBoxTop the screenBoxTop to set
     */
    public void setScreenBoxTop(final int screenBoxTop) {
        this.mScreenBoxTop = screenBoxTop;
    }

    /**
     * @return the screenBoxRight
     */
    public int getScreenBoxRight() {
        return mScreenBoxRight;
    }

    /**
     * @param screenBoxRight the screenBoxRight to set
     */
    public void setScreenBoxRight(final int screenBoxRight) {
        this.mScreenBoxRight = screenBoxRight;
    }

    /**
     * @return the screenBoxBottom
     */
    public int getScreenBoxBottom() {
        return mScreenBoxBottom;
    }

    /**
     * @param screenBoxBottom the screenBoxBottom to set
     */
    public void setScreenBoxBottom(final int screenBoxBottom) {
        this.mScreenBoxBottom = screenBoxBottom;
    }

    @Override
    public String toString() {
        // The cid prints as 8-digit hex, so -1 shows as 0xffffffff. The four box edges print as
        // decimal in left, top, right, bottom order.
        return StringUtil.format("%s cid=0x%08x [l=%d,t=%d,r=%d,b=%d]",
                getClass().getSimpleName(),
                mResourceCid, mScreenBoxLeft, mScreenBoxTop, mScreenBoxRight, mScreenBoxBottom);
    }

    @Override
    public int hashCode() {
        // The opaque flag is left out of the hash. This still agrees with equals, because objects
        // equal there also match on every field hashed here.
        SimpleHasher hasher = new SimpleHasher();
        hasher.addValue(mResourceCid);
        hasher.addValue(mScreenBoxBottom);
        hasher.addValue(mScreenBoxLeft);
        hasher.addValue(mScreenBoxRight);
        hasher.addValue(mScreenBoxTop);
        return hasher.getHashCode();
    }

    @Override
    public boolean equals(final Object o) {
        // instanceof rejects null, so equals(null) returns false. An instance of a subclass can
        // compare equal to this class.
        if (o instanceof ResourceSubCid) {
            ResourceSubCid r = (ResourceSubCid) o;
            return r.mIsScreenOpaque == mIsScreenOpaque
                    && r.mScreenBoxBottom == mScreenBoxBottom
                    && r.mScreenBoxLeft == mScreenBoxLeft
                    && r.mScreenBoxRight == mScreenBoxRight
                    && r.mScreenBoxTop == mScreenBoxTop
                    && r.mResourceCid == mResourceCid;
        }
        return false;
    }

    /**
     * Is screen opaque.
     *
     * @param isScreenOpaque  opaque or transparent
     */
    public void setScreenOpaque(final boolean isScreenOpaque) {
        // This flag affects equals only, not hashCode or toString.
        mIsScreenOpaque = isScreenOpaque;
    }

    /**
     * True if the background is opaque.
     *
     * @return opaque or transparent
     */
    public boolean isScreenOpaque() {
        return mIsScreenOpaque;
    }

}
