/*
 * Holds a wallpaper resource's image cid and thumbnail cid, and its constructor tags it with cid
 * type 8.
 */
package com.velnenor.smartconnect.hostapp.protocol;

public class ResourceWallpaper extends CostanzaResource {
    private int mWallpaperCid;
    private int mThumbnailCid;

    public ResourceWallpaper(int newCid, int messageId) {
        super(newCid, messageId);
        cidType = 8;
    }

    public int getWallpaperCid() {
        return mWallpaperCid;
    }

    public void setWallpaperCid(int wallpaperCid) {
        this.mWallpaperCid = wallpaperCid;
    }

    /**
     * This getter keeps the m prefix in its name, unlike its setter setThumbnailCid.
     */
    public int getmThumbnailCid() {
        return mThumbnailCid;
    }

    public void setThumbnailCid(int thumbnailCid) {
        this.mThumbnailCid = thumbnailCid;
    }

}
