/*
 * Box resource describing a rectangle by left, top, right and bottom edges with fill and outline
 * colors; the constructor sets its cid type to RESOURCE_BOX.
 */
package com.velnenor.smartconnect.hostapp.protocol;

public class ResourceBox extends CostanzaResource {

    /**
     * The four edges are independent ints; nothing checks that left is not past right or top past
     * bottom.
     */
    private int mBoxLeft;
    private int mBoxTop;
    private int mBoxRight;
    private int mBoxBottom;
    /**
     * Each color is one int with no range check, defaulting to 0 until set.
     */
    private int mFillColor;
    private int mOutlineColor;

    public ResourceBox(int newcid, int messageId) {
        super(newcid, messageId);
        cidType = CidTypes.RESOURCE_BOX;
    }

    public int getBoxLeft() {
        return mBoxLeft;
    }

    public void setBoxLeft(int boxLeft) {
        this.mBoxLeft = boxLeft;
    }

    public int getBoxTop() {
        return mBoxTop;
    }

    public void setBoxTop(int boxTop) {
        this.mBoxTop = boxTop;
    }

    public int getBoxRight() {
        return mBoxRight;
    }

    public void setBoxRight(int boxRight) {
        this.mBoxRight = boxRight;
    }

    public int getBoxBottom() {
        return mBoxBottom;
    }

    public void setBoxBottom(int boxBottom) {
        this.mBoxBottom = boxBottom;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int fillColor) {
        this.mFillColor = fillColor;
    }

    public int getOutlineColor() {
        return mOutlineColor;
    }

    public void setOutlineColor(int outlineColor) {
        this.mOutlineColor = outlineColor;
    }

    @Override
    public String toString() {
        // Prints the colors in decimal with %d but the cid as eight hex digits, e.g. cid 255
        // prints as 0x000000ff; the edges are left out.
        return StringUtil.format("%s [cid=0x%08x, fill=%d outline=%d]", getClass().getSimpleName(),
                getCid(), mFillColor, mOutlineColor);
    }
}
