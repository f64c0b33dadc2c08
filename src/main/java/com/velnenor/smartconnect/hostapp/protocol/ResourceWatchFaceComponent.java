/*
 * Plain holder for one watch face component: a widget cid and tag, plus a screen box given by its
 * left, top, right and bottom edges.
 */
package com.velnenor.smartconnect.hostapp.protocol;

public class ResourceWatchFaceComponent {
    private int mWidgetCid;
    private int mWidgetTag;
    /**
     * Each edge starts at 0 and is set on its own. Nothing here checks that left is at most right
     * or that top is at most bottom.
     */
    private int mScreenBoxLeft;
    private int mScreenBoxTop;
    private int mScreenBoxRight;
    private int mScreenBoxBottom;

    public int getWidgetCid() {
        return mWidgetCid;
    }

    public void setWidgetCid(int widgetCid) {
        this.mWidgetCid = widgetCid;
    }

    public int getWidgetTag() {
        return mWidgetTag;
    }

    public void setWidgetTag(int widgetTag) {
        this.mWidgetTag = widgetTag;
    }

    public int getScreenBoxLeft() {
        return mScreenBoxLeft;
    }

    public void setScreenBoxLeft(int screenBoxLeft) {
        this.mScreenBoxLeft = screenBoxLeft;
    }

    public int getScreenBoxTop() {
        return mScreenBoxTop;
    }

    public void setScreenBoxTop(int screenBoxTop) {
        this.mScreenBoxTop = screenBoxTop;
    }

    public int getScreenBoxRight() {
        return mScreenBoxRight;
    }

    public void setScreenBoxRight(int screenBoxRight) {
        this.mScreenBoxRight = screenBoxRight;
    }

    public int getScreenBoxBottom() {
        return mScreenBoxBottom;
    }

    public void setScreenBoxBottom(int screenBoxBottom) {
        this.mScreenBoxBottom = screenBoxBottom;
    }
}
