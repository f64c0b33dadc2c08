/*
 * Value object for one animation frame: a screen cid, a left and top position and a duration.
 * equals and hashCode both use all four fields, so equal frames hash alike and work as map or set
 * keys.
 */
package com.velnenor.smartconnect.hostapp.protocol;

public class ResourceAnimationFrame {
    private int mScreenCid;
    private int mLeft;
    private int mTop;
    private int mDuration;

    public int getScreenCid() {
        return this.mScreenCid;
    }

    public void setScreenCid(int id) {
        this.mScreenCid = id;
    }

    /**
     * Getter and setter names differ: getScreenBoxLeft pairs with setLeft, getTop with setTop.
     */
    public int getScreenBoxLeft() {
        return this.mLeft;
    }

    public void setLeft(int boxLeft) {
        this.mLeft = boxLeft;
    }

    public int getTop() {
        return this.mTop;
    }

    public void setTop(int boxTop) {
        this.mTop = boxTop;
    }

    public int getDuration() {
        return this.mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    @Override
    public String toString() {
        // Prints the cid as eight hex digits and the position and duration in decimal, e.g. cid
        // 255 appears as 0x000000ff.
        return StringUtil.format("%s cid=0x%08x [l=%d,t=%d,d=%d]", getClass().getSimpleName(),
                mScreenCid, mLeft, mTop, mDuration);
    }

    @Override
    public int hashCode() {
        // The four fields go to SimpleHasher in a fixed order; keep this set matching the fields
        // compared in equals.
        final SimpleHasher hasher = new SimpleHasher();
        hasher.addValue(mScreenCid);
        hasher.addValue(mLeft);
        hasher.addValue(mTop);
        hasher.addValue(mDuration);
        return hasher.getHashCode();
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        // instanceof is false for null, so equals(null) returns false; a subclass instance with
        // the same fields can still compare equal.
        if (object instanceof ResourceAnimationFrame) {
            final ResourceAnimationFrame other = (ResourceAnimationFrame) object;
            equal = other.mLeft == mLeft && other.mTop == mTop && other.mDuration == mDuration
                    && other.mScreenCid == mScreenCid;
        }

        return equal;
    }
}
