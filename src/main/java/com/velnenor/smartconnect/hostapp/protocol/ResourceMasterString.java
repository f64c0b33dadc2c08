/*
 * Carries two rectangles, a view window and a virtual window, each as four separate ints, together
 * with a list of string cids and a background color, under a cid and message identity given to the
 * base class. Every setter stores its value as given, with no check that left is at most right or
 * top at most bottom. Until a setter runs, each int reads 0 and getStringCids returns null.
 */
package com.velnenor.smartconnect.hostapp.protocol;

public class ResourceMasterString extends CostanzaResource {

    /**
     * View window X coordinate
     */
    private int mViewWindowLeft;

    /**
     * View window Y coordinate
     */
    private int mViewWindowTop;

    /**
     * View window right-most X coordinate
     */
    private int mViewWindowRight;

    /**
     * View window Bottom-most Y coordinate
     */
    private int mViewWindowBottom;

    /**
     * Virtual window X coordinate
     */
    private int mVirtualWindowLeft;

    /**
     * Virtual window Y coordinate
     */
    private int mVirtualWindowTop;

    /**
     * Virtual window right-most X coordinate
     */
    private int mVirtualWindowRight;

    /**
     * Virtual window Bottom-most Y coordinate
     */
    private int mVirtualWindowBottom;

    /**
     * Array of string cids this resource refers to.
     */
    private int[] mStringCids;

    /**
     * Background color.
     */
    private int mBackgroundColor;

    public ResourceMasterString(int newcid, int newMessageIdentity) {
        super(newcid, newMessageIdentity);
        // Sets the resource kind to RESOURCE_MASTER_STRING once the base constructor has run.
        cidType = CidTypes.RESOURCE_MASTER_STRING;
    }

    public int getViewWindowLeft() {
        return mViewWindowLeft;
    }

    public void setViewWindowLeft(int viewWindowLeft) {
        this.mViewWindowLeft = viewWindowLeft;
    }

    public int getViewWindowTop() {
        return mViewWindowTop;
    }

    public void setViewWindowTop(int viewWindowTop) {
        this.mViewWindowTop = viewWindowTop;
    }

    public int getViewWindowRight() {
        return mViewWindowRight;
    }

    public void setViewWindowRight(int viewWindowRight) {
        this.mViewWindowRight = viewWindowRight;
    }

    public int getViewWindowBottom() {
        return mViewWindowBottom;
    }

    public void setViewWindowBottom(int viewWindowBottom) {
        this.mViewWindowBottom = viewWindowBottom;
    }

    public int getVirtualWindowLeft() {
        return mVirtualWindowLeft;
    }

    public void setVirtualWindowLeft(int virtualWindowLeft) {
        this.mVirtualWindowLeft = virtualWindowLeft;
    }

    public int getVirtualWindowTop() {
        return mVirtualWindowTop;
    }

    public void setVirtualWindowTop(int virtualWindowTop) {
        this.mVirtualWindowTop = virtualWindowTop;
    }

    public int getVirtualWindowRight() {
        return mVirtualWindowRight;
    }

    public void setVirtualWindowRight(int virtualWindowRight) {
        this.mVirtualWindowRight = virtualWindowRight;
    }

    public int getVirtualWindowBottom() {
        return mVirtualWindowBottom;
    }

    public void setVirtualWindowBottom(int virtualWindowBottom) {
        this.mVirtualWindowBottom = virtualWindowBottom;
    }

    /**
     * The color int is returned exactly as stored; nothing here converts or validates it.
     */
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    /**
     * Returns the same array object held in the field, so a caller that changes its entries
     * changes this resource's list.
     */
    public int[] getStringCids() {
        return mStringCids;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later writes to that array show up through
     * getStringCids.
     */
    public void setStringCids(int[] stringCids) {
        this.mStringCids = stringCids;
    }

}
