/*
 * Wallpaper request holding an action, a wallpaper cid, a thumbnail cid and an integer timestamp,
 * tagged TYPE_WALLPAPER_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestWallpaper extends CostanzaMessage {

    public static final int ACTION_INSTALL = 0x00;
    public static final int ACTION_UNINSTALL = 0x01;
    public static final int ACTION_SET = 0x02;
    /**
     * The actions run 0 to 4; the hex and decimal spellings are the same plain ints.
     */
    public static final int ACTION_GET_SELECTED = 3;
    public static final int ACTION_GET_ALL = 4;

    /**
     * All four fields default to 0, so a request sent without setAction uses ACTION_INSTALL with
     * wallpaper and thumbnail cid 0.
     */
    private int mAction;
    private int mWallpaperCid;
    private int mThumbnailCid;
    private int mTimestamp;

    public RequestWallpaper(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_WALLPAPER_REQ;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        this.mAction = action;
    }

    public int getWallpaperCid() {
        return mWallpaperCid;
    }

    public void setWallpaperCid(int wallpaperCid) {
        this.mWallpaperCid = wallpaperCid;
    }

    public int getThumbnailCid() {
        return mThumbnailCid;
    }

    public void setThumbnailCid(int thumbnailCid) {
        this.mThumbnailCid = thumbnailCid;
    }

    public int getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(int timestamp) {
        this.mTimestamp = timestamp;
    }

}
