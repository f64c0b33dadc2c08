package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.BitmapDecoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This helper class holds a bitmap and all its
 * position and dimension related properties.
 */
public class DisplayData {

    /**
     * Package-private fields are read directly by the layout factory.
     */
    Uri mDataUri;
    byte[] mData;
    int mXOffsetPos;
    int mYOffsetPos;
    boolean mResizeToFullScreen;
    String mPackageName;
    private BitmapFactory.Options mBitmapOptions;
    private Rect mSizeRect;
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;

    /**
     * Creates a DisplayData helper class.
     * @param pkg The package name.
     * @param uri The uri. In case of null, the data will be used to decode the bitmap.
     * @param bytes The bitmap in bytes. Specify in case of a null value for uri.
     * @param xOffset The x-offset of the canvas.
     * @param yOffset The y-offset of the canvas.
     */
    public DisplayData(String pkg, String uri, byte[] bytes, int xOffset, int yOffset) {
        mPackageName = pkg;
        if (uri != null) {
            mDataUri = Uri.parse(uri);
        }
        mData = bytes;

        mXOffsetPos = xOffset;
        mYOffsetPos = yOffset;

        // Integer.MIN_VALUE on both axes means resize to full screen. On only one axis it just
        // becomes offset 0.
        if (mXOffsetPos == Integer.MIN_VALUE && mYOffsetPos == Integer.MIN_VALUE) {
            mResizeToFullScreen = true;
        }

        if (mXOffsetPos == Integer.MIN_VALUE) {
            mXOffsetPos = 0;
        }
        if (mYOffsetPos == Integer.MIN_VALUE) {
            mYOffsetPos = 0;
        }
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Uri getDataUri() {
        return mDataUri;
    }

    public byte[] getData() {
        return mData;
    }

    public int getX() {
        return mXOffsetPos;
    }

    public int getY() {
        return mYOffsetPos;
    }

    /**
     * Returns the bitmap contained in the data.
     * @param c A context with which to decode an uri, if it was used when creating the object.
     * @return a decoded Bitmap.
     */
    public Bitmap getBitmap(Context c) {
        // Decoded once and cached. Later calls return the same Bitmap even if another Context is
        // passed.
        if (mBitmap == null) {
            mBitmap =  BitmapDecoder.decodeBytesOrUri(c, mData, mDataUri);
        }

        return mBitmap;
    }

    /**
     * Returns the mimetype of the contained bitmap.
     * @param c A context with which to decode an uri, if it was used when creating the object.
     * @return the mimetype string.
     */
    public String getMimeType(Context c) {
        return this.getBitmapOptions(c).outMimeType;
    }

    /**
     * Returns the Bitmap Options of the contained bitmap.
     * @param c A context with which to decode an uri, if it was used when creating the object.
     * @return Bitmap Options object.
     */
    public BitmapFactory.Options getBitmapOptions(Context c) {
        if (mBitmapOptions == null) {
            mBitmapOptions = new BitmapFactory.Options();
            // Bounds only: outWidth, outHeight and outMimeType are filled without allocating
            // pixels.
            mBitmapOptions.inJustDecodeBounds = true;
            // Bytes take precedence over the URI when both are set.
            if (mData != null) {
                BitmapFactory.decodeByteArray(mData, 0, mData.length, mBitmapOptions);
            } else if (mDataUri != null) {
                InputStream is = null;
                try {
                    is = c.getContentResolver().openInputStream(mDataUri);
                    BitmapFactory.decodeStream(is, null,
                            mBitmapOptions);
                } catch (FileNotFoundException e) {
                    Dbg.d("Failed to read bitmap properties.", e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Dbg.d("Failed to close bitmap stream.", e);
                        }
                    }
                }
            }
        }
        // The options are cached even when decoding failed or there was no source, so a failure is
        // not retried.
        return mBitmapOptions;
    }

    /**
     * Returns the size of the Bitmap.
     * @param c A context with which to decode an uri, if it was used when creating the object.
     * @return The size of the bitmap as a Rect with the origin defined as point (0, 0).
     */
    public Rect getBitmapSize(Context c) {
        // Width and height are read once from the cached options and then fixed for this object.
        if (mSizeRect == null) {
            BitmapFactory.Options options = getBitmapOptions(c);
            mWidth = options.outWidth;
            mHeight = options.outHeight;
            mSizeRect = new Rect(0, 0, mWidth, mHeight);
        }
        return mSizeRect;
    }

    /**
     * Gets the height of the bitmap.
     * @param c A context with which to decode an uri, if it was used when creating the object.
     * @return The height of the bitmap.
     */
    public int getHeight(Context c) {
        return getBitmapSize(c).height();
    }

    /**
     * Gets the width of the bitmap.
     * @param c A context with which to decode an uri, if it was used when creating the object.
     * @return The width of the bitmap.
     */
    public int getWidth(Context c) {
        return getBitmapSize(c).width();
    }
}
