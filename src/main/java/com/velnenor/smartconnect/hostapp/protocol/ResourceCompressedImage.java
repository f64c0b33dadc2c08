package com.velnenor.smartconnect.hostapp.protocol;

import android.graphics.Bitmap;

public class ResourceCompressedImage extends CostanzaResource {

    /**
     * Only ordinals are stored in mCompressType, so constant order defines the stored values.
     * IMAGE_TYPE_PNG is 0, which is also the value before any setter runs.
     */
    public enum ImageFormat {
        IMAGE_TYPE_PNG,
        IMAGE_TYPE_JPEG,
        IMAGE_TYPE_BMP,
        IMAGE_TYPE_ABGR,
        IMAGE_TYPE_ZLIB,
    }

    /**
     * setColorType(int) accepts any int, including values outside these four. The field starts at
     * 0, COLOR_TYPE_BGR565.
     */
    public final static int COLOR_TYPE_BGR565 = 0;
    public final static int COLOR_TYPE_ABGR1555 = 1;
    public final static int COLOR_TYPE_ABGR4444 = 2;
    public final static int COLOR_TYPE_3BIT = 3;

    /**
     * The image flags.
     */
    private int mFlags;
    /**
     * The image format.
     */
    private int mCompressType;
    /**
     * the color scheme of the image
     */
    private int mColorType;
    /**
     * The data.
     */
    private byte[] mData;
    private int mWidth;
    private int mHeight;

    public ResourceCompressedImage(int newCid, int newMessageIdentity) {
        super(newCid, newMessageIdentity);
        cidType = CidTypes.RESOURCE_COMPRESSED_IMAGE;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        this.mFlags = flags;
    }

    /**
     * Returns the stored array itself; setData keeps the caller's reference without copying.
     */
    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] imageData) {
        this.mData = imageData;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getImageType() {
        return mCompressType;
    }

    /**
     * Set what type of compressed image this is. Default is PNG.
     */
    public void setImageType(Bitmap.CompressFormat compressFormat) {
        // Only PNG and JPEG are mapped. Any other format, for example WEBP, stores -1, which
        // matches no ImageFormat ordinal.
        switch (compressFormat) {
            case PNG:
                mCompressType = ImageFormat.IMAGE_TYPE_PNG.ordinal();
                break;
            case JPEG:
                mCompressType = ImageFormat.IMAGE_TYPE_JPEG.ordinal();
                break;
            default:
                mCompressType = -1;
                break;
        }
    }

    /**
     * Set what type of compressed image this is. Default is PNG.
     */
    public void setImageType(ImageFormat imageFormat) {
        mCompressType = imageFormat.ordinal();
    }

    /**
     * Set the image color format as defined by Android's.
     * 
     * Default is {@link Bitmap.Config#RGB_565}.
     * 
     */
    public void setColorType(Bitmap.Config config) {
        // Only RGB_565 maps to BGR565. ARGB_8888, ALPHA_8 and every other config become ABGR4444.
        switch (config) {
            case RGB_565:
                mColorType = COLOR_TYPE_BGR565;
                break;
            default:
                // Default value if unknown.
                mColorType = COLOR_TYPE_ABGR4444;
                break;
        }
    }

    /**
     * Use a valid COLOR_TYPE. Default is {@link #COLOR_TYPE_BGR565}.
     */
    public void setColorType(int colorType) {
        mColorType = colorType;
    }

    public int getColorType() {
        return mColorType;
    }

    /**
     * Should be used for debugging only.
     */
    @Override
    public void toString(final StringBuilder sb) {
        super.toString(sb);
        appendProperty(sb, "flags", mFlags);
        appendProperty(sb, "w", mWidth);
        appendProperty(sb, "h", mHeight);
        appendProperty(sb, "compression", mCompressType);
        appendProperty(sb, "color", mColorType);
    }
}
