package com.velnenor.smartconnect.hostapp.costanza.wallpaper;

import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;

import java.io.Serializable;

/**
 * Stored through Java serialization by WallpaperStorage. Identity is the cid: two instances of the
 * same class with the same cid are equal.
 */
public abstract class Wallpaper implements Serializable {

    /**
     * Changing this value makes wallpapers saved with the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    private int mCid;

    private String mName;

    /**
     * Uri is not Serializable, so each Uri is transient and mirrored by a String that survives
     * serialization. The getters re-parse that string lazily after loading.
     */
    private transient Uri mOriginalImageUri;

    private String mOriginalImageUriString;

    private transient Uri mCustomWallpaperUri;

    private String mCustomWallpaperUriString;

    private transient Uri mThumbnailUri;

    private String mThumbnailUriString;

    private boolean mIsInstalled;

    private boolean mIsSelected;

    private boolean mIsMarkedForDeletion = false;

    /**
     * Milliseconds since epoch. It stays 0 until setLastEditedTime is called, which sorts the
     * wallpaper last among added wallpapers.
     */
    private long mLastEditedTime;

    /**
     * Getter
     *
     * @return The Name of the Wallpaper
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the name of the Wallpaper
     *
     * @param name The name of the Wallpaper
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Sets the original image uri
     *
     * @param uri a uri to the original image
     */
    public void setOriginalImageUri(Uri uri) {
        mOriginalImageUri = uri;
        // uri must not be null, since toString would throw a NullPointerException. This keeps the
        // serialized string in step with the transient Uri.
        mOriginalImageUriString = mOriginalImageUri.toString();
    }

    /**
     * Returns a URI to the original image used for this wallpaper
     *
     * @return uri to original image
     */
    public Uri getOriginalImageUri() {
        // After deserialization only the string is set, so it is parsed once and cached. A null or
        // empty string yields null.
        if (mOriginalImageUri == null && !TextUtils.isEmpty(mOriginalImageUriString)) {
            mOriginalImageUri = Uri.parse(mOriginalImageUriString);
        }
        return mOriginalImageUri;
    }

    /**
     * Returns a URI to the resized image used for this wallpaper
     *
     * @return Uri to resized image used for this wallpaper
     */
    public Uri getCustomWallpaperUri() {
        if (mCustomWallpaperUri == null && !TextUtils.isEmpty(mCustomWallpaperUriString)) {
            mCustomWallpaperUri = Uri.parse(mCustomWallpaperUriString);
        }
        return mCustomWallpaperUri;
    }

    /**
     * @return custom wallpaper uri string or null
     */
    public String getCustomWallpaperUriString() {
        //can be null for native wallpapers
        return mCustomWallpaperUriString;
    }

    /**
     * Sets the Uri to a resized image used for this wallpaper
     *
     * @param wallpaperUri the Uri to resized image used for this wallpaper
     */
    public void setCustomWallpaperUri(Uri wallpaperUri) {
        mCustomWallpaperUri = wallpaperUri;
        mCustomWallpaperUriString = mCustomWallpaperUri.toString();
    }

    /**
     * Returns a URI to the thumbnail of this wallpaper
     *
     * @return Uri to thumbnail of this wallpaper
     */
    public Uri getThumbnailImageUri() {
        if (mThumbnailUri == null && !TextUtils.isEmpty(mThumbnailUriString)) {
            mThumbnailUri = Uri.parse(mThumbnailUriString);
        }
        return mThumbnailUri;
    }

    /**
     * Sets the Uri to a thumbnail of this wallpaper
     *
     * @param thumbnail the uri to thumbnail of this wallpaper
     */
    public void setThumbnailUri(Uri thumbnail) {
        mThumbnailUri = thumbnail;
        mThumbnailUriString = mThumbnailUri.toString();
    }

    /**
     * Sets the Uri String to a thumbnail of this wallpaper
     *
     * @param thumbnailUriString the uri to thumbnail of this wallpaper in String format
     */
    public void setThumbnailUriString(String thumbnailUriString) {
        // Sets both forms at once, so the first read needs no parsing.
        mThumbnailUri = Uri.parse(thumbnailUriString);
        mThumbnailUriString = thumbnailUriString;
    }

    /**
     * Get Command Id
     *
     * @return The CommandId used by Wallpaper
     */
    public int getCid() {
        return mCid;
    }

    /**
     * Set CommandId to Wallpaper
     *
     * @param cId used
     */
    public void setCid(int cId) {
        mCid = cId;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public boolean isInstalled() {
        return mIsInstalled;
    }

    public void setInstalled(boolean isInstalled) {
        this.mIsInstalled = isInstalled;
    }

    public void setSelected(boolean selected) {
        this.mIsSelected = selected;
    }

    /**
     * Checks if this wallpaper is marked for deletion.
     *
     * @return true if this wallpaper is marked for deletion
     */
    public boolean isMarkedForDeletion() {
        return mIsMarkedForDeletion;
    }

    /**
     * Marks this wallpaper for deletion.
     */
    public void markForDeletion() {
        mIsMarkedForDeletion = true;
    }

    /**
     * Saves the timestamp of the last edited time
     */
    public void setLastEditedTime() {
        mLastEditedTime = System.currentTimeMillis();
    }

    /**
     * @return The timestamp of the last edited time, 0 if not previously edited
     */
    public long getLastEditedTime() {
        return mLastEditedTime;
    }

    /**
     * @return true if this is a native wallpaper
     */
    public boolean isNative() {
        // Wallpapers with cids below CID_START_VALUE count as native. Storage never persists them,
        // and markWallpapersForDeletion never marks them.
        return mCid < CidProvider.CID_START_VALUE;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        // Only mCid is compared, and name, URIs and flags are ignored. contains and remove in
        // WallpaperStorage therefore match by cid.
        if (this == obj) {
            // no need to compare obvious
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            Wallpaper other = (Wallpaper) obj;
            if (mCid != other.mCid) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return mCid;
    }
}
