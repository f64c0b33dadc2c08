package com.velnenor.smartconnect.hostapp.extensions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.util.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Object containing layout data.
 */
public class LayoutData {
    /**
     * Layout data containing nothing.
     */
    public static LayoutData EmptyLayoutData = new LayoutData();

    private Uri mUri;

    private byte[] mCompressedData;

    private String mPath;

    /**
     * Decoded, scaled result that getBitmap returns until reset() or setTargetSize() clears it.
     * For RAW data it is the caller's own bitmap, and after scaling it is a new bitmap, or the
     * reusable bitmap of a transformer handed in.
     */
    private Bitmap mCachedBitmap;

    private int mResourceId;

    private Bitmap mRawData;

    private DataSourceType mSourceType;

    /**
     * Null means getBitmap(Context) uses the source's own size as the target.
     */
    private Rect mTargetSizeRect;

    private BitmapFactory.Options mBitmapOptions;

    private DeviceScreenTranslation mScreen = DeviceScreenTranslation.COSTANZA_TO_COSTANZA;

    private ScaleOption mScaleOption = ScaleOption.DOWNSCALE_KEEPING_ASPECT_RATIO;

    private BitmapTransformer mBitmapTransformer;

    /**
     * Cached source size. reset() clears it, but setTargetSize() does not.
     */
    private Rect mSizeRect;

    /**
     * Degrees. Only values above zero are ever applied.
     */
    private float mRotation;

    private int mXOffset;

    private int mYOffset;
    
    
    /**
     * Available image source types used when supplying the bitmap.
     */
    public enum DataSourceType {
        /**
         * @hide
         */
        RESOURCE,
        
        /**
         * @hide
         */
        URI,
        
        /**
         * @hide
         */
        FILE,
        
        /**
         * @hide
         */
        COMPRESSED_DATA,
        
        /**
         * @hide
         */
        RAW,
    }
    
    /**
     * @hide
     */
    public enum ScaleOption {
        /**
         * @hide
         */
        ONLY_DOWN_SAMPLE_LOADING,
        
        /**
         * @hide
         */
        DOWNSCALE_KEEPING_ASPECT_RATIO,
        
        /**
         * @hide
         */
        SCALE_TO_EXACT_SIZE,
        
        /**
         * @hide
         */
        DOWN_SAMPLE_AND_CROP,
    }

    /**
     * @hide
     */
    public enum DeviceScreenTranslation {
    	/**
	     * @hide
	     */
	    UNKNOWN (0, 0, 0, 0, 0, 0),

	    /**
	     * @hide
	     */
    	COSTANZA_TO_COSTANZA (220, 176, 0, 0, 219, 175),

	    /**
	     * @hide
	     */
    	NEWMAN_TO_COSTANZA (128, 128, 22, 0, 197, 175);

    
    	public int leftX;
	    public int topY;
	    
	    public int rightX;
	    public int bottomY;
    	
	    public int sourceWidth;
	    public int sourceHeight;
	    
	    public int targetWidth;
	    public int targetHeight;
	    
	    public float scaleX;
	    public float scaleY;

	    
	    
    	/**
    	 * The target box includes both edges, hence the + 1. NEWMAN_TO_COSTANZA gives 197 - 22 + 1
    	 * = 176 wide and 175 - 0 + 1 = 176 high, so scaleX = scaleY = 176 / 128 = 1.375.
    	 * COSTANZA_TO_COSTANZA maps 220x176 onto itself at scale 1. UNKNOWN divides 0 by 0, which
    	 * gives NaN scales and a 1x1 target.
    	 */
    	DeviceScreenTranslation(int originalWidth, int originalHeight,
			int leftX, int topY, int rightX, int bottomY) {
		
    		this.leftX = leftX;
    		this.topY = topY;
    		
    		this.rightX = rightX;
    		this.bottomY = bottomY;
    		
    		this.sourceWidth = originalWidth;
    		this.sourceHeight = originalHeight;
    		
    		this.targetWidth = rightX - leftX + 1;
    		this.targetHeight = bottomY - topY + 1;
    		
    		this.scaleX = (float)targetWidth / (float)sourceWidth;
    		this.scaleY = (float)targetHeight / (float)sourceHeight;
    	}
    	
    	public boolean isSameSize(Rect size) {
    		return size.width() == targetWidth && size.height() == targetHeight;
    	}
    	
    	public boolean isSameSourceSize(Rect size) {
    		return size.width() == sourceWidth && size.height() == sourceHeight;	
    	}

    	public boolean isSameSize(Bitmap bitmap) {
    		return bitmap.getWidth() == targetWidth && bitmap.getHeight() == targetHeight;
    	}
    	
    	/**
    	 * Scales first, then shifts into the target box. For NEWMAN_TO_COSTANZA, x = 64 becomes 22
    	 * + round(64 * 1.375) = 22 + 88 = 110.
    	 */
    	public int getTargetX(int x) {
    		return leftX + getScaledX(x);	
    	}
    	
    	public int getTargetY(int y) {
    		return topY + getScaledY(y);	
    	}
    	
	    /**
	     * Rounds to the nearest pixel. With UNKNOWN's NaN scale, Math.round returns 0.
	     */
	    public int getScaledX(int x) {
	    	return Math.round(x * scaleX);
	    }

	    public int getScaledY(int y) {
	    	return Math.round(y * scaleY);
	    }
	    
	    public int getScaledWidth(int width) {
	    	return Math.round(scaleX * width);
	    }

	    public int getScaledHeight(int height) {
	    	return Math.round(scaleY * height);
	    }    	
    }

    /**
     * The transformer may be shared. Every scaled bitmap produced through it is drawn into its
     * single reusable bitmap.
     */
    public LayoutData(BitmapTransformer bitmapTransformer) {
        mBitmapTransformer = bitmapTransformer;
    }
    
    public LayoutData() {
        
    }

    /**
     * Sets layout image offsets.
     * @param x Layout x-offset
     * @param y Layout y-offset
     */
    public void setOffset(int x, int y) {
    	mXOffset = x;
    	mYOffset = y;
    }
    
	/**
     * Gets the x-offset of the layout image.
     * 
     * @return the x-offset
     */
    public int getXOffset() {
    	return mXOffset;
    }
    
    /**
     * Gets the y-offset of the layout image.
     * 
     * @return the y-offset
     */
    public int getYOffset() {
    	return mYOffset;
    }

    /**
     * Gets the type of source the current image is sourced from.
     * @return Type of image source.
     */
    public DataSourceType getType() {
        return mSourceType;
    }
    
    /**
     * Sets a bitmap to use as data.
     * @param data the bitmap.
     */
    public void setData(Bitmap data) {
        // The bitmap is kept by reference. getBitmap returns it unchanged when no scaling applies,
        // and recycle() recycles it.
        reset();
        mRawData = data;
        mSourceType = DataSourceType.RAW;
    }

    /**
     * Clears every derived value so the next call reads the new source. mRawData, mPath and
     * mResourceId survive, but only the one selected by mSourceType is read. Target size, scaling,
     * rotation and offsets are kept.
     */
    private void reset() {
        mCachedBitmap = null;
        mBitmapOptions = null;
        mSizeRect = null;
        mCompressedData = null;
        mUri = null;
        mSourceType = null;
    }

    /**
     * Gets the data in a byte array, if the data was compressed (JPEG or PNG).
     * Used when sending to extension.
     * 
     * @return Data organized in a byte array
     */
    public byte[] getCompressedData() {
        return mCompressedData;
    }

    /**
     * Sets compressed image data to use as data.
     * 
     * @param data Array of bytes with compressed image data.
     */
    public void setCompressedData(byte[] data) {
        reset();
        mCompressedData = data;
        mSourceType = DataSourceType.COMPRESSED_DATA;
    }
    
    /**
     * Gets the URI which the data is sourced from.
     * Used when sending to extension.
     * 
     * @return URI for data
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Sets URI
     * 
     * @param uri Uri for data.
     */
    public void setUri(Uri uri) {
        reset();
        mUri = uri;
        mSourceType = DataSourceType.URI;
    }

    /**
     * Gets the file path which the data is sourced from.
     * Used when sending to extension.
     * 
     * @return The file path.
     */
    public String getPath() {
        return mPath;
    }
    
    void setPath(String path) {
        reset();
        mPath = path;
        mSourceType = DataSourceType.FILE;
    }
    
    /**
     * Gets the resource id which the data is sourced from.
     * Used when sending to extension.
     * 
     * @return Resource id for data
     */
    public int getResourceId() {
        return mResourceId;
    }
    
    /**
     * Sets Resource id
     * @param resourceId The resource id.
     */
    public void setResourceId(int resourceId) {
        reset();
        mResourceId = resourceId;
        mSourceType = DataSourceType.RESOURCE;
    }

    /**
     * @hide
     */
    public void setScreen(DeviceScreenTranslation screen) {	
    	mScreen = screen;
    }

    /**
     * @hide
     */
    public DeviceScreenTranslation getScreen() {
    	return mScreen;
    }
    
    /**
     * Gets the bitmap set through one of the set* methods.
     * The bitmap will be shared among subsequent try to access the same LayoutData and ownership
     * of the bitmap remain within this class.
     * 
     * @param c the context used by the method.
     * @return the bitmap.
     */
    public Bitmap getBitmap(Context c) {
    	// Without a target size, the bitmap is produced at the source's own size.
    	Rect targetSizeRect;
        if (mTargetSizeRect != null) {
        	targetSizeRect = mTargetSizeRect;
        } else {
        	targetSizeRect = getBitmapSize(c);
        }
        return getBitmap(c, targetSizeRect.width(), targetSizeRect.height());
    }

    private Bitmap getBitmap(Context c, int width, int height) {
        return getBitmap(c, width, height, mScaleOption);
    }


    @SuppressWarnings("insecureapi")
    private Bitmap getBitmap(Context c, int width, int height, ScaleOption scaleOption) {

    	// The cache is returned whatever width, height or scale option is asked for. Only
    	// setTargetSize() and the set* methods clear it.
    	if (mCachedBitmap != null) {
    		return mCachedBitmap;
    	}
        // These are bounds only. outWidth and outHeight hold the source's full size, before the
        // sample size below shrinks the decode.
        BitmapFactory.Options options = getBitmapOptions(c);
        // Also reached when no target size is set and the source's bounds could not be read,
        // because they then stay 0.
        if (width <= 0 || height <= 0) {
            if (Dbg.d()) {
                Dbg.d("Invalid bitmap size: %d, %d", width, height);
            }
            // Placeholder for an invalid size, not cached
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        if (getType() == DataSourceType.RAW) {
            // RAW data is used as it is; no sample size or colour choice applies.
            mCachedBitmap = mRawData;
        } else {
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            if (Dbg.v()) {
                Dbg.v("Getting bitmap at expected size: %d, %d", width, height);
            }
            try {
                Bitmap.CompressFormat format = BitmapUtils.determineCompressionFormat(options.outMimeType);
                decodeOptions.inPreferredConfig = BitmapUtils.determineColorConfig(format,
                        mCompressedData);
                // Subsampling at decode time keeps memory down. The exact size is reached by the
                // scaling below.
                decodeOptions.inSampleSize = BitmapUtils.determineSampleSize(options, width, height);
                mCachedBitmap = decodeBitmap(c, decodeOptions);
            } catch (BitmapUtils.UnsupportedMimeTypeFormatExtension ex) {
                if (Dbg.v()) {
                    Dbg.v("Unsupported MimeType format: %s", options.outMimeType);
                }
                mCachedBitmap = null;
            }
        }
        // A failed decode still yields a transparent bitmap of the requested size, so this path
        // never returns null.
        if (mCachedBitmap == null) {
            if (Dbg.v()) {
                Dbg.v("Created empty bitmap due to failure (w:%d,h:%d).", width, height);
            }
            mCachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            // ONLY_DOWN_SAMPLE_LOADING has no branch, so its result is the subsampled decode as it
            // is. The checks compare the target with the source's full size, not with the decoded
            // size.
            if (scaleOption == ScaleOption.SCALE_TO_EXACT_SIZE) {
                // Only a positive rotation forces the copy, matching copyBitmap, which applies
                // rotation only above zero.
                if (options.outHeight != height || options.outWidth != width || mRotation > 0) {
                    mCachedBitmap = copyBitmap(mCachedBitmap, width, height);
                }
            } else if (scaleOption == ScaleOption.DOWNSCALE_KEEPING_ASPECT_RATIO) {
                if (options.outHeight > height || options.outWidth > width) {
            		float diffRatio = 0;
            		
            		// The smaller of the two side ratios sets the scale, so both sides fit; ties go to height.
            		// For example, a 400x200 source into 220x176 gives side ratios of 0.55 and 0.88,
            		// so a ratio of 220 / 400 = 0.55, and a 220x110 result.
            		if ((float)width / (float)options.outWidth < (float)height / (float)options.outHeight) {
                        diffRatio = (float)width / (float)options.outWidth;
            		} else {
                        diffRatio = (float)height / (float)options.outHeight;
            		}
            		
            		// Kept at 1 pixel or more, so a very thin source never yields a zero-sized
            		// bitmap.
            		final int scaledWidth = Math.max(1, (int)Math.floor(options.outWidth*diffRatio));
            		final int scaledHeight = Math.max(1, (int)Math.floor(options.outHeight*diffRatio));
            		
            		Dbg.d("Downscaling: diffRatio=%f, width:%d=>%d(%d), height:%d=>%d(%d)",
            				diffRatio,
            				options.outWidth, scaledWidth, width, options.outHeight, scaledHeight, height);
            		
                    mCachedBitmap = copyBitmap(mCachedBitmap, scaledWidth, scaledHeight);
                }
            } else if (scaleOption == ScaleOption.DOWN_SAMPLE_AND_CROP) {
                // Stretched to exactly the target size when either side is larger.
                if (options.outHeight > height || options.outWidth > width) {
                    mCachedBitmap = copyBitmap(mCachedBitmap, width, height);
                }
            }
        }
        return mCachedBitmap;
    }

    @SuppressWarnings("insecureapi")
    private Bitmap copyBitmap(Bitmap bm, int width, int height) {
        // Scale factors come from the decoded bitmap, so the decode's sample size does not change
        // the final size.
        Matrix m = new Matrix();
        if (bm.getWidth() != width || bm.getHeight() != height) {
            float scaleX = (float)width / (float)bm.getWidth();
            float scaleY = (float)height / (float)bm.getHeight();
            m.postScale(scaleX, scaleY);
        }
        if (mRotation > 0) {
            // Rotates about the centre of the target, after scaling.
            m.postRotate(mRotation, width / 2, height / 2);
        }
        if (Dbg.v()) {
            Dbg.v("Creating bitmap %dx%d from %dx%d, rotation=%f.", 
                    width, height, bm.getWidth(), bm.getHeight(), mRotation);
        }
        
        // Without a transformer handed in, each call draws into a new bitmap of this call's size
        // and config, so a later size is kept and a bitmap returned before is not overwritten.
        if (mBitmapTransformer == null) {
            return new BitmapTransformer(width, height, bm.getConfig()).transform(bm, m);
        }
        return mBitmapTransformer.transform(bm, m);
    }

    /**
     * Returns null when the source cannot be opened or decoded. Only FileNotFoundException is
     * caught here.
     */
    private Bitmap decodeBitmap(Context c, BitmapFactory.Options options) {
        Resources r = c.getResources();
        Bitmap bitmap = null;
        try {
            switch (getType()) {
                case RESOURCE:
                    bitmap = BitmapFactory.decodeResource(r, mResourceId, options);
                    break;
                case URI: {
                    InputStream is = c.getContentResolver().openInputStream(mUri);
                    try {
                        bitmap = BitmapFactory.decodeStream(is, null, options);
                    } finally {
                        closeQuietly(is);
                    }
                    break;
                }
                case COMPRESSED_DATA:
                    bitmap = BitmapFactory.decodeStream(
                            new ByteArrayInputStream(mCompressedData), null, options);
                    break;
                case FILE:
                    bitmap = BitmapFactory.decodeFile(mPath, options);
                    break;
                case RAW:
                    bitmap = mRawData;
                    break;
                default:
                    if (Dbg.e()) {
                        Dbg.e("Unsupported image source type "+getType());
                    }
                    break;
            }
        } catch (FileNotFoundException ex) {
            Dbg.e(ex);
        }
        return bitmap;
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Dbg.e(e);
            }
        }
    }

    @SuppressWarnings("insecureapi")
    private BitmapFactory.Options getBitmapOptions(Context c) {
        // Computed once per source or target size. reset() and setTargetSize() clear it.
        if (mBitmapOptions == null) {
            mBitmapOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decode calls return no bitmap and only fill
            // outWidth, outHeight and outMimeType.
            mBitmapOptions.inJustDecodeBounds = true;
            // When sizes are taken from the cached bitmap, outMimeType stays null.
            if (mCachedBitmap != null) {
                Bitmap b = mCachedBitmap;
                mBitmapOptions.outWidth = b.getWidth();
                mBitmapOptions.outHeight = b.getHeight();
            } else {
                // A set* method must have been called first, because switching on a null
                // mSourceType throws NullPointerException. When a read fails, outWidth and
                // outHeight stay 0.
                switch (mSourceType) {
                    case RESOURCE: {
                        try {
                            BitmapFactory.decodeResource(c.getResources(), mResourceId, mBitmapOptions);
                        } catch (Resources.NotFoundException ne) {
                            if (Dbg.e()) {
                                Dbg.e(ne, "Failed to decode resource.");
                            }
                        }
                        break;
                    }
                    case URI: {
                        try {
                            InputStream is = c.getContentResolver().openInputStream(mUri);
                            try {
                                BitmapFactory.decodeStream(is, new Rect(), mBitmapOptions);
                            } finally {
                                closeQuietly(is);
                            }
                        } catch (FileNotFoundException e) {
                            if (Dbg.e()) {
                                Dbg.e(e, "Failed to decode bitmap size.");
                            }
                        } catch (SecurityException se) {
                            if (Dbg.e()) {
                                Dbg.e(se, "No permission to decode bitmap options.");
                            }
                        }
                        break;
                    }
                    case COMPRESSED_DATA: {
                        BitmapFactory.decodeByteArray(mCompressedData, 0, mCompressedData.length, mBitmapOptions);
                        break;
                    }
                    case FILE: {
                        BitmapFactory.decodeFile(mPath, mBitmapOptions);
                        break;
                    }
                    case RAW: {
                        Bitmap b = mRawData;
                        mBitmapOptions.outWidth = b.getWidth();
                        mBitmapOptions.outHeight = b.getHeight();
                        break;
                    }
                    default:
                }
            }
        }
        return mBitmapOptions;
    }

    /**
     * Gets the size of this bitmap
     * @param c the context used by this method.
     * @return the size of this bitmap
     */
    public Rect getBitmapSize(Context c) {
        // Once a bitmap is cached, this reports the cached, possibly scaled, size.
        if (mSizeRect == null) {
            if (mCachedBitmap == null) {
                BitmapFactory.Options options = getBitmapOptions(c);
                int width = options.outWidth;
                int height = options.outHeight;
                mSizeRect = new Rect(0, 0, width, height);
            } else {
                mSizeRect = new Rect(0, 0, mCachedBitmap.getWidth(), mCachedBitmap.getHeight());
            }
        }
        return mSizeRect;
    }

    /**
     * Gets this bitmaps height.
     * @param c the context used by this method.
     * @return the bitmaps height.
     */
    public int getHeight(Context c) {
        return getBitmapSize(c).height();
    }

    /**
     * Gets this bitmaps width.
     * @param c the context used by this method.
     * @return the bitmap width.
     */
    public int getWidth(Context c) {
        return getBitmapSize(c).width();
    }

    /**
     * Gets the compression format of this bitmap.
     * @param c the context used by this method.
     * @return the compression format.
     */
    public Bitmap.CompressFormat getCompressionFormat(Context c) {
        BitmapFactory.Options options = getBitmapOptions(c);
        return BitmapUtils.determineCompressionFormat(options.outMimeType);
    }

    /**
     * Gets the color configuration of this bitmap.
     * @param c the context used by this method. 
     * @return the bitmap color configuration.
     */
    public Bitmap.Config getColorConfig(Context c) {
        Bitmap.Config colorConfig;
        // Before decoding, the config is derived from the source's format. Afterwards it is
        // whatever config the cached bitmap has.
        if (mCachedBitmap == null) {
            try {
                colorConfig = BitmapUtils.determineColorConfig(getCompressionFormat(c),
                        mCompressedData);
            } catch (BitmapUtils.UnsupportedMimeTypeFormatExtension ex) {
                if (Dbg.e()) {
                    Dbg.e(ex, "Failed determining color config, reverting to 8888.");
                }
                colorConfig = Bitmap.Config.ARGB_8888;
            }
        } else {
            colorConfig = mCachedBitmap.getConfig();
        }

        return colorConfig;
    }
    
    /**
     * Sets target size of the bitmap.
     * @param width the target width.
     * @param height the target height.
     */
    public void setTargetSize(int width, int height) {
        // Clears the cache and bounds so the next getBitmap decodes again at the new size.
        mTargetSizeRect = new Rect(0, 0, width, height);
        mCachedBitmap = null;
        mBitmapOptions = null;
    }

    /**
     * Scales a bitmap to the given size.
     * @param width the target width.
     * @param height the target height.
     * @param scaleOption the scale option to use.
     */
    public void setTargetSize(int width, int height, ScaleOption scaleOption) {
        setScaling(scaleOption);
        setTargetSize(width, height);
    }
    
    /**
     * Set scaling for this bitmap.
     * @param scaleOption what scaling to use.
     */
    public void setScaling(ScaleOption scaleOption) {
        // Does not clear the cached bitmap, so a change shows only after setTargetSize() or a set*
        // call.
        mScaleOption = scaleOption;
    }
    
    /**
     * Destroys the bitmap and recycles it.
     */
    public void recycle() {
        // Also recycles a bitmap passed to setData().
        if (mCachedBitmap != null) {
            mCachedBitmap.recycle();
        }
        if (mRawData != null) {
            mRawData.recycle();
        }
    }
    
    /**
     * Sets this bitmaps rotation.
     * @param rotation rotation is in degrees.
     */
    public void setRotation(float rotation) {
        // Takes effect only at the next scaling copy; the cached bitmap is not cleared.
        mRotation = rotation;
    }
    
    /**
     * Gets this bitmaps rotation.
     * @return the rotation.
     */
    public float getRotation() {
        return mRotation;
    }

    /**
     * Checks if the set target size is valid (width>0, height>0) and set.
     * @return true if the size is valid, false otherwise.
     */
    public boolean isValidTargetSize() {
        return mTargetSizeRect != null && mTargetSizeRect.width() > 0
                && mTargetSizeRect.height() > 0;
    }
    /**
     * Helper for reuse the bitmaps and avoiding the cost of creating new bitmaps.
     * 
     * @hide 
     */
	public static class BitmapTransformer {
	
	    private final Paint mPaint;
	
	    private final Canvas mCanvas;
	
	    private final Bitmap mRightSizedBitmap;
	    
	    /**
	     * @hide
	     */
	    public BitmapTransformer(int width, int height, Bitmap.Config config) {
	        this(Bitmap.createBitmap(width, height, config));
	    }
	
	    /**
	     * @hide
	     */
	    public BitmapTransformer(Bitmap reusableBitmap) {
	        // Every transform draws into this one bitmap, and the canvas stays bound to it.
	        mRightSizedBitmap = reusableBitmap;
	        mCanvas = new Canvas(mRightSizedBitmap);
	        mPaint = new Paint();
	        // Anti-aliasing and filtering smooth the scaled and rotated result.
	        mPaint.setAntiAlias(true);
	        mPaint.setFilterBitmap(true);
	    }
	    /**
	     * @hide
	     */
	    public Bitmap transform(Bitmap bm, Matrix matrix) {
	        // Clears the previous drawing, since scaled-down or rotated content does not cover the
	        // whole bitmap.
	        mRightSizedBitmap.eraseColor(Color.TRANSPARENT);
	        mCanvas.drawBitmap(bm, matrix, mPaint);
	        return mRightSizedBitmap;
	    }
	}	    
}
