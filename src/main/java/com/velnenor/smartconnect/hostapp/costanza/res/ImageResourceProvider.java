package com.velnenor.smartconnect.hostapp.costanza.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.util.TimingLogger;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.TextLayoutDataExtractor;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.TimeControl;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.extensions.widget.TimeView;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceCompressedImage;
import com.velnenor.smartconnect.hostapp.util.BitmapUtils;
import com.velnenor.smartconnect.smartwatch2.R;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import junit.framework.Assert;

/**
 * Helper class for getting bitmap resources.
 */
public class ImageResourceProvider extends BaseResourceProvider {

    protected final int mCostanzaWidth;
    protected final int mCostanzaHeight;
    private final Context mContext;


    // The LayoutData returned when image creation fails. Lazy-loaded from
    // getDefaultEmptyImage().
    private LayoutData mDefaultLayoutData;

    // Deflater settings.
    private static final boolean NO_ZLIB_HEADERS = true;
    /**
     * One Deflater per provider, shared by all creators, so only one image can be encoded at a
     * time. nowrap = true emits a raw deflate stream with no zlib header or Adler-32 trailer.
     */
    private final Deflater mDeflater = new Deflater(Deflater.BEST_COMPRESSION, NO_ZLIB_HEADERS);

    /**
     * Weights of the red, green and blue channels in the luma calculation, e.g.
     * 4898 equals 29.9%, 9617 equals 58.7%, and 1867 equals 11.4%
     */
    private static final int LUMA_RED_FRACTION = 4898; // decimal shift is 14
    private static final int LUMA_GREEN_FRACTION = 9617; // decimal shift is 14
    private static final int LUMA_BLUE_FRACTION = 1867; // decimal shift is 14

    /**
     * The "field precision" of the above numerators. 2^14 = 16384. This means e.g. that "58.7%" is
     * represented as 0.587 * 16384 and then truncated to integer.
     */
    private static final int DECIMAL_PRECISION_SHIFTER = 14; // 16384

    private final int mMaxBytesPerPixel;
    private final int mMaxBytesPerScreen;

    /**
     * These are scratch arrays reused by every call. ByteBuffers and creators built on them are
     * valid only until the next image is processed.
     */
    private final byte[] mPixelBufferArray;
    private final byte[] mDeflateBuffer;

    /**
     * Creates provider.
     * @param tag The name of the provider.
     * @param resourceCache The cache to use when looking for resources.
     * @param cidProvider The provider to use when generating new cids.
     * @param cidRefTracker The tracker of cid references.
     * @param bufferPool The pool to get the pixel and deflate buffers from.
     * @param context A context to use when accessing graphic resources.
     */
    public ImageResourceProvider(String tag, ResourceCache resourceCache,
            CidProvider cidProvider, CidReferenceTracker cidRefTracker, ImageBufferPool bufferPool,
            Context context) {
        super(tag, resourceCache, cidProvider, cidRefTracker);
        mContext = context;
        mCostanzaHeight = mContext.getResources()
                .getDimensionPixelOffset(R.dimen.costanza_height);
        mCostanzaWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.costanza_width);

        // Largest supported pixel format is ARGB_8888.
        mMaxBytesPerPixel = 4;

        // Both buffers are sized for one full screen of ARGB_8888. For example, a 100x100 screen
        // gives 40000 bytes.
        mMaxBytesPerScreen = mCostanzaHeight * mCostanzaWidth * mMaxBytesPerPixel;

        mPixelBufferArray =
                bufferPool.getBuffer(ImageBufferPool.ImageBufferId.PixelBuffer, mMaxBytesPerScreen);

        mDeflateBuffer =
                bufferPool.getBuffer(ImageBufferPool.ImageBufferId.DeflateBuffer, mMaxBytesPerScreen);
    }

    /**
     * Possible image filters that you can apply to an image before adding it to a resource array.
     */
    public enum ImageFilter {
        NONE,
        SILHOUETTE,
        DESATURATION,
        BLACK_AND_GRAY
    }

    /**
     * Possible color modes for target devices.
     */
    public enum TargetColorMode {
        /**
         * convertToTargetColorMode leaves pixels as they are. ARGB_8888 sources are still packed
         * to 4444.
         */
        Color16Bit, /* default */
        Grayscale3Bit,
        BlackAndGray8Bit,
        BlackAndGray1Bit,
        /**
         * Pixels are zeroed before hashing and deflating, so only the size and config of the
         * source matter.
         */
        Transparent,
    }

    /**
     * Creates a compressed image resource
     * and returns the Costanza ID (CID).
     *
     * @param newResources The list where new resources are added.
     * @param layoutData The layout to transform to a image resource.
     * @return The CID, or -1 if an error occurred.
     */
    public int getImage(List<CostanzaResource> newResources, LayoutData layoutData,
            TargetColorMode targetColorMode) {
        // EmptyLayoutData is a sentinel compared by identity.
        if (layoutData == null || layoutData == LayoutData.EmptyLayoutData) {
            return -1;
        }

        Bitmap bitmap = layoutData.getBitmap(mContext);
        return getDeflatedImage(newResources, bitmap, targetColorMode);
    }

    /**
     * Creates a compressed image resource and returns the Costanza ID (CID).
     *
     * @param newResources The list where new resources are added.
     * @param cid The pre-determined CID to use for this image if it is not already cached.
     * @param layoutData The layout to transform to a image resource.
     * @return The CID, or -1 if an error occurred.
     */
    public int getImage(List<CostanzaResource> newResources, int cid, LayoutData layoutData,
            TargetColorMode targetColorMode) {
        if (layoutData == null || layoutData == LayoutData.EmptyLayoutData) {
            return -1;
        }

        final Bitmap bitmap = layoutData.getBitmap(mContext);
        return getDeflatedImage(newResources, cid, bitmap, targetColorMode);
    }

    /**
     * Reads an image Uri and adds it to the resource array. If the image can't be read and
     * useEmptyOnError is set, a blank bitmap will be used instead.
     *
     * @param width The width of the image.
     * @param height The height of the image.
     * @param imageConversion What image conversion to use on the image. See the definition of
     *            {@link ImageFilter} for available choices.
     * @return The id of the image that was added to the resource array or -1 on error.
     */
    public int getImage(List<CostanzaResource> newResources, String imageUri,
            int width, int height, ImageFilter imageConversion, boolean useEmptyOnError,
            TargetColorMode targetColorMode) {
        if (imageUri == null) {
            return -1;
        }

        LayoutData layoutData = getImageLayoutData(imageUri, width, height, imageConversion,
                useEmptyOnError);
        // The LayoutData from getImageLayoutData is owned here and recycled even if encoding
        // throws.
        try {
            return getImage(newResources, layoutData, targetColorMode);
        } finally {
            layoutData.recycle();
        }
    }

    /**
     * Reads an image Uri and adds it to the resource array. If the image can't be read and
     * useEmptyOnError is set, a blank bitmap will be used instead.
     *
     * @param newResources The list where new resources are cached.
     * @param imageUri The URI to the image to use.
     * @param width The width of the image.
     * @param height The height of the image.
     * @param imageConversion What image conversion to use on the image. See the definition of
     *            {@link ImageFilter} for available choices.
     * @return The id of the image that was added to the resource array or -1 on error.
     */
    public int getNewImage(List<CostanzaResource> newResources,
            String imageUri, int width, int height, ImageFilter imageConversion,
            boolean useEmptyOnError, TargetColorMode targetColorMode) {
        if (imageUri == null) {
            return -1;
        }

        LayoutData layoutData =
                getImageLayoutData(imageUri, width, height, imageConversion, useEmptyOnError);
        // getImageLayoutData returns either a new LayoutData or the EmptyLayoutData sentinel.
        if (layoutData == null || layoutData == LayoutData.EmptyLayoutData) {
            layoutData.recycle();
            return -1;
        }
        try {
            final Bitmap bitmap = layoutData.getBitmap(mContext);
            final Bitmap convertedBitmap = ensure565or8888(bitmap);
            // ByteBuffer.wrap throws IndexOutOfBoundsException if the byte count exceeds the pixel
            // buffer.
            ByteBuffer pixelByteBuffer =
                    ByteBuffer.wrap(mPixelBufferArray, 0, convertedBitmap.getByteCount());
            int cid = -1;
            if (targetColorMode == TargetColorMode.Transparent) {
                Arrays.fill(mPixelBufferArray, 0, convertedBitmap.getByteCount(),
                        (byte) 0);
            } else {
                convertedBitmap.copyPixelsToBuffer(pixelByteBuffer);
            }
            pixelByteBuffer.rewind();
            ImageResourceHasher resourceHasher = new ImageResourceHasher(
                    pixelByteBuffer, convertedBitmap.getConfig(), cid, targetColorMode);
            ResourceCreator resourceCreator = new DeflatedImageResourceCreator(convertedBitmap,
                    pixelByteBuffer, mDeflateBuffer, mDeflater, cid, targetColorMode);
            // This path stores through cacheNewResource, whereas getDeflatedImage goes through
            // reuseResource. The cid is always -1 here.
            return cacheNewResource(newResources, resourceHasher,
                    resourceCreator);
        } finally {
            layoutData.recycle();
        }
    }

    /**
     * Creates an image resource from a text line.
     *
     * @param newResources The list where new resources are cached.
     * @param textLineBitmap The bitmap to create the resource for.
     * @return The CID, or -1 if an error occurred.
     */
    public int getTextLineImage(List<CostanzaResource> newResources,
            Bitmap textLineBitmap, TargetColorMode targetColorMode) {
        if (textLineBitmap == null) {
            return -1;
        }

        return getDeflatedImage(newResources, textLineBitmap, targetColorMode);
    }

    /**
     * Help method that creates a LayoutData based on a image.
     *
     * @param imageUri The URI of the image to convert.
     * @param width The width of the target image.
     * @param height The height of the target image.
     * @param imageConversion The conversion to apply to the image. See the definition of
     *            {@link ImageFilter} for available choices.
     */
    private LayoutData getImageLayoutData(String imageUri, int width,
            int height, ImageFilter imageConversion, boolean useEmptyOnError) {

        LayoutData layoutData;

        // Try to create bitmap from URI.
        if (imageUri != null) {

            // Create LayoutData instance.
            layoutData = new LayoutData();

            try {
                // getCompressionFormat is called before decoding so that a bad MIME type or
                // extension throws UnsupportedMimeTypeFormatExtension inside this try, where it is
                // caught.
                layoutData.setUri(Uri.parse(imageUri));

                // Call getCompressionFormat to avoid Runtime exception later,
                // to make sure no exception for example because wrong MIME type or extensions.
                layoutData.getCompressionFormat(mContext);

                layoutData.setTargetSize(width, height,
                        LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);

                // Since ImageConversions happen on bitmaps, get the bitmap
                Bitmap bitmap = layoutData.getBitmap(mContext);

                // Set conversion
                switch (imageConversion) {

                    case NONE:
                        break; // No conversion.

                    case DESATURATION:
                        if (Dbg.d()) {
                            Dbg.d("Desaturating bitmap");
                        }
                        bitmap = BitmapUtils.deSaturateBitmap(bitmap);

                        break;

                    case SILHOUETTE:
                        if (Dbg.d()) {
                            Dbg.d("Creating silhouette version of bitmap");
                        }
                        bitmap = BitmapUtils.silhouetteBitmap(bitmap);
                        break;
                    // BLACK_AND_GRAY has no case here. It logs a warning and keeps the bitmap
                    // unchanged.
                    default:
                        if (Dbg.w()) {
                            Dbg.w("Unknown image conversion");
                        }
                        break;
                }

                layoutData.setData(bitmap);
                return layoutData;

            } catch (BitmapUtils.UnsupportedMimeTypeFormatExtension e) {
                if (Dbg.e()) {
                    Dbg.e(e);
                }
            }
        }

        // The new ARGB_8888 bitmap is zero-filled, which means fully transparent. Width and height
        // must be positive or createBitmap throws IllegalArgumentException.
        if (useEmptyOnError) {
            layoutData = new LayoutData();
            layoutData.setData(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            if (Dbg.d()) {
                Dbg.d("Replaced invalid image %s with empty image.", imageUri);
            }
        } else {
            // Callers detect this sentinel by identity and return -1.
            layoutData = LayoutData.EmptyLayoutData;
        }

        return layoutData;
    }

    /**
     * Creates and caches a resource representing of the passed in bitmap, if there isn't one cached
     * yet.
     *
     * @param newResources The list where new resources are cached.
     * @param bitmap The bitmap to represent as a resource.
     * @return The CID of the resource, or -1 on error.
     */
    protected int getDeflatedImage(List<CostanzaResource> newResources, Bitmap bitmap,
            TargetColorMode targetColorMode) {
        return getDeflatedImage(newResources, -1, bitmap, targetColorMode);
    }

    /**
     * Creates and caches a resource representing of the passed in bitmap, if there isn't one cached
     * yet.
     *
     * @param newResources The list where new resources are cached.
     * @param cid The cid to use for the deflated image, if we really have to make one.
     * @param bitmap The bitmap to represent as a resource.
     * @return The CID of the resource, or -1 on error.
     */
    protected int getDeflatedImage(List<CostanzaResource> newResources, int cid, Bitmap bitmap,
            TargetColorMode targetColorMode) {
        final Bitmap convertedBitmap = ensure565or8888(bitmap);
        // Bitmaps larger than the pixel buffer are rejected rather than wrapped. For example, a
        // 100x100 ARGB_8888 bitmap needs 40000 bytes.
        if (convertedBitmap.getByteCount() < 0
                || convertedBitmap.getByteCount() > mPixelBufferArray.length) {
            return -1;
        }
        ByteBuffer pixelByteBuffer =
                ByteBuffer.wrap(mPixelBufferArray, 0, convertedBitmap.getByteCount());
        // In Transparent mode the source content is ignored. Only its size and config reach the
        // hash and the resource.
        if (targetColorMode == TargetColorMode.Transparent) {
            Arrays.fill(mPixelBufferArray, 0, convertedBitmap.getByteCount(),
                    (byte) 0);
        } else {
            convertedBitmap.copyPixelsToBuffer(pixelByteBuffer);
        }
        // copyPixelsToBuffer leaves the position at the limit. The rewind returns it to 0 so the
        // buffer reads from the start.
        pixelByteBuffer.rewind();
        ImageResourceHasher resourceHasher = new ImageResourceHasher(
                pixelByteBuffer, convertedBitmap.getConfig(), cid, targetColorMode);
        ResourceCreator resourceCreator = new DeflatedImageResourceCreator(convertedBitmap,
                pixelByteBuffer, mDeflateBuffer, mDeflater, cid, targetColorMode);
        return reuseResource(newResources, resourceHasher, resourceCreator);
    }

    public ResourceCompressedImage getUncachedDeflatedImage(int cid, Bitmap bitmap) {
        final Bitmap convertedBitmap = ensure565or8888(bitmap);
        // ByteBuffer.wrap throws IndexOutOfBoundsException if the byte count exceeds the pixel
        // buffer.
        ByteBuffer pixelByteBuffer =
                ByteBuffer.wrap(mPixelBufferArray, 0, convertedBitmap.getByteCount());
        convertedBitmap.copyPixelsToBuffer(pixelByteBuffer);
        // The short constructor uses Color16Bit, so no palette conversion runs. ARGB_8888 sources
        // are still packed to 4444.
        DeflatedImageResourceCreator resourceCreator = new DeflatedImageResourceCreator(
                convertedBitmap, pixelByteBuffer,
                mDeflateBuffer, mDeflater);
        // The result is neither hashed nor cached; the given cid is used as is.
        return resourceCreator.createDeflatedImage(cid, convertedBitmap);
    }

    /**
     * Ensures a given bitmap has RGB_565 or ARGB_8888 color format, converting it if necessary.
     *
     * @param bitmap The bitmap to ensure it has either RGB_565 or ARGB_8888 color format.
     * @return The bitmap in an appropriate color format.
     */
    private static Bitmap ensure565or8888(Bitmap bitmap) {
        // Other configs are copied to RGB_565, which drops alpha. RGB_565 and ARGB_8888 inputs are
        // returned as the same instance, not a copy.
        if (bitmap.getConfig() != Bitmap.Config.RGB_565
                && bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return bitmap.copy(Bitmap.Config.RGB_565, false);
        }

        return bitmap;
    }

    /**
     * Renders a number of image icons from the time view and inserts them into the costanza
     * resource array, in the order they receive them.<br/>
     *
     * @param newResources The list to add new resources to.
     * @param timeControl The time view to use.
     * @param targetColorMode What color mode to convert images to.
     * @return The cid of the first image resource added, which is also the cid to use when
     *         requesting the time view back.
     */
    public int getImageRange(List<CostanzaResource> newResources, TimeControl timeControl,
            TargetColorMode targetColorMode) {
        final TimeView timeView = timeControl.getTimeView();
        // This is the number of image slots reserved in the cid range.
        int nbrImages = timeView.getTimeStateCount();

        UiControlHierarchyHasher hasher = new UiControlHierarchyHasher(timeControl);
        byte[] digest = hasher.hash(mResourceDigester);
        // -1 means this control's digest has no cached range yet.
        int controlRangeStartCid = findCid(digest);
        if (controlRangeStartCid == -1) {
            // The range is reserved once per control digest: nbrImages image cids plus one extra
            // cid that keys the range itself.
            controlRangeStartCid = mCidProvider.getCidRange(nbrImages + 1);
            cacheCid(controlRangeStartCid, digest);
        }

        // For example, a range starting at 100 with 12 states uses 100 as the key and 101..112 for
        // images, and returns 101.
        int imageCid = controlRangeStartCid + 1;
        int imageEndCid = imageCid + nbrImages;
        int imageIdx = 0;

        // Depending on if we have a levellistdrawable or a bitmapdrawable we want to render a list
        // of possibly different images or a single image, rotated several times.
        Drawable timeViewDrawable = timeView.getBackground();

        if (timeViewDrawable instanceof LevelListDrawable) {
            LevelListDrawable llDrawable = (LevelListDrawable) timeViewDrawable;

            if (llDrawable.getCurrent() instanceof BitmapDrawable) {
                BitmapDrawable originalDrawable = (BitmapDrawable) llDrawable.getCurrent();

                // A single scratch bitmap, sized to the view, is shared by the transformer for
                // every frame.
                Bitmap bitmap = Bitmap.createBitmap(timeView.getWidth(),
                        timeView.getHeight(), originalDrawable.getBitmap().getConfig());

                LayoutData.BitmapTransformer transformer =
                        new LayoutData.BitmapTransformer(bitmap);

                // Render each of the images in the levellist.
                for (; imageCid < imageEndCid; ++imageIdx, ++imageCid) {

                    // selectDrawable changes getCurrent(), which is why the current BitmapDrawable
                    // was taken before the loop.
                    llDrawable.selectDrawable(imageIdx);
                    Drawable currentDrawable = llDrawable.getCurrent();

                    // Slots skipped by this break are filled with the default empty image after
                    // the branches.
                    if (!(currentDrawable instanceof BitmapDrawable)) {
                        if (Dbg.e()) {
                            Dbg.e("Got empty drawable from levellist, assuming end reached prematurely.");
                        }
                        break;
                    }

                    LayoutData layoutData = new LayoutData(transformer);
                    layoutData.setData(((BitmapDrawable) currentDrawable).getBitmap());
                    layoutData.setTargetSize(timeView.getWidth(), timeView.getHeight(),
                            LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);

                    getImageOrDefault(newResources, imageCid, layoutData, targetColorMode);

                    if (Dbg.v()) {
                        Dbg.d("Got image in range idx:%d, cid:0x%08x, view_size:%dx%d.",
                                imageIdx, imageCid,
                                timeView.getWidth(), timeView.getHeight());
                    }
                }
                // Set the background to the drawable that was current before rendering.
                timeView.setBackgroundDrawable(originalDrawable);
            }
        } else if (timeViewDrawable instanceof BitmapDrawable) {

            BitmapDrawable originalDrawable = (BitmapDrawable) timeViewDrawable;

            Bitmap bitmap = Bitmap.createBitmap(timeView.getWidth(), timeView.getHeight(),
                    originalDrawable.getBitmap().getConfig());

            LayoutData.BitmapTransformer transformer =
                    new LayoutData.BitmapTransformer(bitmap);

            // Render the bitmap rotated by an equal step for each image.
            float degreesPerImage = 360.0f / nbrImages;
            // 360 is split into nbrImages equal steps. With 12 images each step is 30, so index 11
            // is rotated by 330.
            for (; imageCid < imageEndCid; ++imageIdx, ++imageCid) {
                Dbg.d("Getting rotated image in range idx:%d, cid:0x%08x, view_size:%dx%d, rotation=%f.",
                        imageIdx, imageCid, timeView.getWidth(), timeView.getHeight(), degreesPerImage
                                * imageIdx);

                LayoutData layoutData = new LayoutData(transformer);
                layoutData.setRotation(degreesPerImage * imageIdx);
                layoutData.setData(originalDrawable.getBitmap());
                layoutData.setTargetSize(timeView.getWidth(), timeView.getHeight(),
                        LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);

                getImageOrDefault(newResources, imageCid, layoutData, targetColorMode);

                Dbg.d("Got image in range idx:%d, cid:0x%08x, view_size:%dx%d.",
                        imageIdx, imageCid, timeView.getWidth(), timeView.getHeight());
            }
        } else {

            CharSequence[] textResources = timeView.getTextResArray();
            if (textResources != null) {

                // Do all resources in the list and break when we reach max if we still have
                // resources.
                TextLayoutDataExtractor extractor = new TextLayoutDataExtractor();
                for (CharSequence textResource : textResources) {
                    // Text entries beyond the reserved range are dropped. Fewer entries leave
                    // slots for the fill loop below.
                    if (imageCid >= imageEndCid) {
                        if (Dbg.d()) {
                            Dbg.d("Too many text resources for type, ignoring the rest, %s.",
                                    textResource);
                        }
                        break;
                    }

                    // This mutates the view; after the loop it keeps the last text.
                    timeView.setText(textResource);
                    relayoutView(timeView);
                    LayoutData textLayoutData = extractor.extractTextLayoutData(timeView);
                    textLayoutData
                            .setTargetSize(timeView.getWidth(), timeView.getHeight(),
                                    LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);
                    getImageOrDefault(newResources, imageCid, textLayoutData, targetColorMode);
                    Dbg.d("Got text-image %s, cid:0x%08x view_size:%dx%d.", textResource, imageCid,
                            timeView.getWidth(), timeView.getHeight());
                    ++imageIdx;
                    ++imageCid;
                }
            } else {
                Dbg.d("Missing text resources.");
            }
        }

        // Fill rest of images of range.
        for (; imageCid < imageEndCid; ++imageIdx, ++imageCid) {
            // Every cid in the range gets a resource, so any state index can be requested.
            getImage(newResources, imageCid, getDefaultEmptyImage(), targetColorMode);
            Dbg.d("Added default empty image resource for cid:0x%08x.", imageCid);
        }

        // This equals the first image cid, not the key cid.
        return controlRangeStartCid + 1;
    }

    /**
     * Relayout a View to its measured dimensions. This functionality is used to extract bitmap
     * data from views.
     *
     * @param view The View to relayout.
     */
    private void relayoutView(TimeView view) {

        // Without a ViewGroup parent, nothing is measured and the view keeps its previous layout.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();

            // AT_MOST lets the view size to its content, bounded by the parent's current size.
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(parentViewGroup.getWidth(),
                    View.MeasureSpec.AT_MOST);
            int measuredHeight = View.MeasureSpec.makeMeasureSpec(parentViewGroup.getHeight(),
                    View.MeasureSpec.AT_MOST);

            view.measure(measuredWidth, measuredHeight);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    /**
     * Adds an image to the resource array. If image conversion fails, an empty picture will be
     * added to the resource array.
     *
     * @param imageCid The cid to use for the image.
     * @param layoutData The layout to transform to an image resource.
     */
    private void getImageOrDefault(List<CostanzaResource> newResources,
            int imageCid, LayoutData layoutData, TargetColorMode targetColorMode) {

        // Render level list image to bitmap.
        int currentResult = getImage(newResources, imageCid, layoutData, targetColorMode);

        // Add a default image to the range if failure.
        if (currentResult == -1) {
            // The fallback uses the same cid, so the slot is never left empty.
            getImage(newResources, imageCid, getDefaultEmptyImage(), targetColorMode);
        }
    }

    /**
     * Helper class function that creates an empty image for an image. The image won't be added to
     * the resource array but created as LayoutData.
     *
     * @return Empty image in layoutdata.
     */
    private LayoutData getDefaultEmptyImage() {
        // A 1x1 transparent image created once and shared across calls. Callers must not recycle
        // it.
        if (mDefaultLayoutData == null) {
            LayoutData layoutData = new LayoutData();
            layoutData.setData(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            mDefaultLayoutData = layoutData;
        }
        return mDefaultLayoutData;
    }

    /**
     * Resource creator for images, based on ZLIB compression.
     */
    private static class DeflatedImageResourceCreator extends BaseResourceCreator {
        private final Bitmap mBitmap;
        private final ByteBuffer mPixelByteBuffer;
        private final byte[] mPixelBufferArray;
        private final Deflater mDeflater;
        private final byte[] mDeflateBuffer;
        private final int mCid;
        private final TargetColorMode mTargetColorMode;

        /**
         * Creates a new deflated image resource creator for the specified image.
         *
         * @param bitmap The bitmap to use as data source for the resource.
         * @param pixelByteBuffer A byte buffer containing the raw pixel data of the bitmap, for
         *            faster retrieval.
         * @param deflater The deflater to use for compression.
         * @param cid The Costanza ID to use for the resource.
         */
        public DeflatedImageResourceCreator(Bitmap bitmap, ByteBuffer pixelByteBuffer,
                byte[] deflateBuffer, Deflater deflater, int cid,
                TargetColorMode targetColorMode) {
            super();
            mBitmap = bitmap;
            mPixelByteBuffer = pixelByteBuffer;
            mPixelBufferArray = pixelByteBuffer.array();
            mDeflateBuffer = deflateBuffer;
            mDeflater = deflater;
            mCid = cid;
            mTargetColorMode = targetColorMode;
        }

        public DeflatedImageResourceCreator(Bitmap bitmap, ByteBuffer pixelByteBuffer,
                byte[] deflateBuffer, Deflater deflater) {
            // Cid == -1 means to let the provider pick an CID.
            this(bitmap, pixelByteBuffer, deflateBuffer, deflater, -1, TargetColorMode.Color16Bit);
        }

        @Override
        public int getCid(CidProvider cidProvider) {
            // -1 lets the base creator pick a cid; any other value is used unchanged.
            return (mCid == -1) ? super.getCid(cidProvider) : mCid;
        }

        @Override
        public CostanzaResource createResource(int cid, CidReferenceTracker cidRefTracker) {
            return createDeflatedImage(cid, mBitmap);
        }

        /**
         * Creates a deflated image out of the specified bitmap, using the specified CID, converting
         * using the specified color mode.
         * @param cid The CID to use for the resource.
         * @param bitmap The image to create the resource for.
         * @return The deflated image resource.
         */
        protected ResourceCompressedImage createDeflatedImage(int cid, Bitmap bitmap) {
            TimingLogger logger = new TimingLogger("Costanza", "deflateImage");

            // This must run before the 4444 packing below. It reads 4-byte RGBA pixels, and the
            // packing overwrites the same array with 2-byte pixels.
            convertToTargetColorMode(mPixelBufferArray, mPixelByteBuffer.limit(), bitmap.getConfig(),
                    mTargetColorMode);

            int usedBufferSize = mPixelByteBuffer.limit();

            // ARGB_8888 pixels are converted to ARGB_4444 before deflating.
            if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                // getByteCount() is rowBytes * height. This holds only when rows have no padding,
                // which the packing call relies on because it walks the buffer as tightly packed
                // pixels.
                Assert.assertEquals(bitmap.getWidth() * bitmap.getHeight() * 4, bitmap.getByteCount());

                usedBufferSize =
                        BitmapUtils.convertPremultipliedPixelsFromBIG_ENDIAN_RGBA8888toLITTLE_ENDIAN_ARGB4444(
                                mPixelBufferArray, mPixelByteBuffer.limit());
                // The packed data is half the size. A 100x100 bitmap shrinks from 40000 to 20000
                // bytes, and the new limit keeps later readers off the stale second half.
                mPixelByteBuffer.limit(usedBufferSize);

                logger.addSplit("Converted pixels from 8888.");
            }

            mDeflater.setInput(mPixelBufferArray, 0, usedBufferSize);
            mDeflater.finish();

            // The output must fit in mDeflateBuffer in one call, since the buffer is as large as
            // the raw input. If it does not fit, finished() stays false and the assert throws.
            int deflatedSize = mDeflater.deflate(mDeflateBuffer);
            Assert.assertTrue(mDeflater.finished());
            // The Deflater is shared by every creator of this provider. Without a reset, the next
            // image's setInput and deflate would produce no output.
            mDeflater.reset();

            logger.addSplit("Deflated pixels.");

            // The copy is required because mDeflateBuffer is overwritten by the next image this
            // provider encodes.
            byte[] dest =
                    Arrays.copyOfRange(mDeflateBuffer, 0, deflatedSize);

            logger.addSplit("Copied deflated pixels to destination.");

            ResourceCompressedImage resource = new ResourceCompressedImage(cid, -1);
            resource.setData(dest);
            resource.setWidth(bitmap.getWidth());
            resource.setHeight(bitmap.getHeight());
            // This records the bitmap's config. For ARGB_8888 sources the stored data is the 4444
            // packing above, not 8888.
            resource.setColorType(bitmap.getConfig());
            resource.setImageType(ResourceCompressedImage.ImageFormat.IMAGE_TYPE_ZLIB);
            logger.dumpToLog();

            return resource;
        }

        private void convertToTargetColorMode(byte[] sourcePixels,
                int usedBytes, Bitmap.Config bitmapConfig, TargetColorMode targetColorMode) {
            if (targetColorMode == TargetColorMode.BlackAndGray1Bit) {
                if (bitmapConfig == Bitmap.Config.ARGB_8888) {
                    // Each pixel is four bytes R, G, B, A, premultiplied as copyPixelsToBuffer
                    // writes ARGB_8888. A half-transparent pixel therefore reads darker here.
                    for (int i = 0; i < usedBytes; i += 4) {
                        int r = sourcePixels[i + 0] & 0xFF;
                        int g = sourcePixels[i + 1] & 0xFF;
                        int b = sourcePixels[i + 2] & 0xFF;
                        int a = sourcePixels[i + 3] & 0xFF;
                        // Fixed-point luma in 0..254. White gives 255 * 16382 >> 14 = 254, because
                        // the three weights sum to 16382 rather than 16384.
                        int luma = (r * LUMA_RED_FRACTION + g * LUMA_GREEN_FRACTION
                                + b * LUMA_BLUE_FRACTION)
                                >> DECIMAL_PRECISION_SHIFTER;
                        // This splits luma into buckets of 17. For example, luma 85 gives bucket 5
                        // and luma 84 gives bucket 4. White lands in bucket 14.
                        byte lumaQuantized = (byte) (luma / 0x11);
                        switch (lumaQuantized) {
                            // Buckets 5 and up (luma 85 and above) become pure green. Everything
                            // darker becomes black.
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                r = 0;
                                g = 255;
                                b = 0;
                                break;
                            default:
                                r = 0;
                                g = 0;
                                b = 0;
                        }
                        sourcePixels[i + 0] = (byte) r;
                        sourcePixels[i + 1] = (byte) g;
                        sourcePixels[i + 2] = (byte) b;
                        // Alpha is made binary: any nonzero alpha becomes fully opaque.
                        sourcePixels[i + 3] = (byte) (a > 0 ? 255 : 0);
                    }
                } else {
                    for (int i = 0; i < usedBytes; i += 2) {
                        int rgLower = sourcePixels[i + 0] & 0xFF;
                        int gbUpper = sourcePixels[i + 1] & 0xFF;
                        // Treats byte i as RRRRRGGG and byte i+1 as GGGBBBBB. Red is widened to 8
                        // bits by repeating its top three bits, so 0xF8 becomes 0xFF.
                        int r = (rgLower & 0xF8) | ((rgLower) >> 5);
                        rgLower = (rgLower << 5) & 0xE0;
                        // The top three green bits come from byte i (moved to bits 7-5) and the
                        // low three from bits 7-5 of byte i+1. The top two bits are then repeated
                        // into bits 1-0, so all ones gives 0xFF.
                        int g = ((gbUpper & 0xE0) >> 3) | rgLower | (rgLower >> 6);
                        gbUpper = (gbUpper << 3) & 0xF8;
                        // Blue is the low five bits of byte i+1, widened the same way, so 0x1F
                        // gives 0xFF.
                        int b = gbUpper | (gbUpper >> 5);
                        int luma = (r * LUMA_RED_FRACTION + g * LUMA_GREEN_FRACTION
                                + b * LUMA_BLUE_FRACTION)
                                >> DECIMAL_PRECISION_SHIFTER;
                        byte lumaQuantized = (byte) (luma / 0x11);
                        switch (lumaQuantized) {
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                // In the layout read above, 0x07/0xE0 sets all six green bits and
                                // nothing else. This matches the (0, 255, 0) of the ARGB_8888
                                // path.
                                rgLower = (byte) 0x07;
                                gbUpper = (byte) 0xE0;
                                break;
                            default:
                                rgLower = (byte) 0x00;
                                gbUpper = (byte) 0x00;
                        }
                        sourcePixels[i + 0] = (byte) rgLower;
                        sourcePixels[i + 1] = (byte) gbUpper;
                    }
                }
            } else if (targetColorMode == TargetColorMode.BlackAndGray8Bit) {
                if (bitmapConfig == Bitmap.Config.ARGB_8888) {
                    for (int i = 0; i < usedBytes; i += 4) {
                        int r = sourcePixels[i + 0] & 0xFF;
                        int g = sourcePixels[i + 1] & 0xFF;
                        int b = sourcePixels[i + 2] & 0xFF;
                        int a = sourcePixels[i + 3] & 0xFF;
                        int luma = (r * LUMA_RED_FRACTION + g * LUMA_GREEN_FRACTION
                                + b * LUMA_BLUE_FRACTION)
                                >> DECIMAL_PRECISION_SHIFTER;
                        byte lumaQuantized = (byte) (luma / 0x11);
                        switch (lumaQuantized) {
                            // Buckets map to gray levels: 0-1 black, 2-3 37, 4-5 53, 6-7 64, 8-9
                            // 69, 10-11 80, 12 and up 85.
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                r = 85;
                                g = 0xFF & 85;
                                b = 0xFF & 85;
                                break;
                            case 10:
                            case 11:
                                r = 80;
                                g = 80;
                                b = 80;
                                break;
                            case 8:
                            case 9:
                                r = 69;
                                g = 69;
                                b = 69;
                                break;
                            case 6:
                            case 7:
                                r = 64;
                                g = 64;
                                b = 64;
                                break;
                            case 4:
                            case 5:
                                r = 53;
                                g = 53;
                                b = 53;
                                break;
                            case 2:
                            case 3:
                                r = 37;
                                g = 37;
                                b = 37;
                                break;
                            default:
                                r = 0;
                                g = 0;
                                b = 0;
                        }
                        sourcePixels[i + 0] = (byte) r;
                        sourcePixels[i + 1] = (byte) g;
                        sourcePixels[i + 2] = (byte) b;
                        sourcePixels[i + 3] = (byte) (a > 0 ? 255 : 0);
                    }
                } else {
                    for (int i = 0; i < usedBytes; i += 2) {
                        int rgLower = sourcePixels[i + 0] & 0xFF;
                        int gbUpper = sourcePixels[i + 1] & 0xFF;
                        int r = (rgLower & 0xF8) | ((rgLower) >> 5);
                        rgLower = (rgLower << 5) & 0xE0;
                        int g = ((gbUpper & 0xE0) >> 3) | rgLower | (rgLower >> 6);
                        gbUpper = (gbUpper << 3) & 0xF8;
                        int b = gbUpper | (gbUpper >> 5);
                        int luma =
                                (r * LUMA_RED_FRACTION + g * LUMA_GREEN_FRACTION + b
                                        * LUMA_BLUE_FRACTION) >> DECIMAL_PRECISION_SHIFTER;
                        byte lumaQuantized = (byte) (luma / 0x11);
                        switch (lumaQuantized) {
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                r = 85;
                                g = 0xFF & 85;
                                b = 0xFF & 85;
                                break;
                            case 10:
                            case 11:
                                r = 80;
                                g = 80;
                                b = 80;
                                break;
                            case 8:
                            case 9:
                                r = 69;
                                g = 69;
                                b = 69;
                                break;
                            case 6:
                            case 7:
                                r = 64;
                                g = 64;
                                b = 64;
                                break;
                            case 4:
                            case 5:
                                r = 53;
                                g = 53;
                                b = 53;
                                break;
                            case 2:
                            case 3:
                                r = 37;
                                g = 37;
                                b = 37;
                                break;
                            default:
                                r = 0;
                                g = 0;
                                b = 0;
                        }
                        // This packs the gray level back into two bytes. For level 85 it writes
                        // 0xAA to byte i and 0xBD to byte i+1.
                        rgLower = (byte) (r << 3 | (0x03 & (g >>> 5)));
                        gbUpper = (byte) (g << 3 | (b & 0x1F));
                        sourcePixels[i + 0] = (byte) rgLower;
                        sourcePixels[i + 1] = (byte) gbUpper;
                    }
                }
            } else if (targetColorMode == TargetColorMode.Grayscale3Bit) {

                if (bitmapConfig == Bitmap.Config.ARGB_8888) {
                    for (int i = 0; i < usedBytes; i += 4) {
                        int r = sourcePixels[i + 0] & 0xFF;
                        int g = sourcePixels[i + 1] & 0xFF;
                        int b = sourcePixels[i + 2] & 0xFF;
                        int a = sourcePixels[i + 3] & 0xFF;
                        int luma = (r * LUMA_RED_FRACTION + g * LUMA_GREEN_FRACTION
                                + b * LUMA_BLUE_FRACTION)
                                >> DECIMAL_PRECISION_SHIFTER;
                        byte lumaQuantized = (byte) (luma / 0x11);
                        switch (lumaQuantized) {
                            // Buckets 0-3 become black, 4-7 green, 8-11 (255, 0, 255), and 12 and
                            // up white.
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                r = 255;
                                g = 0xFF & 255;
                                b = 0xFF & 255;
                                break;
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                r = 255;
                                g = 0;
                                b = 255;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                r = 0;
                                g = 255;
                                b = 0;
                                break;
                            default:
                                r = 0;
                                g = 0;
                                b = 0;
                        }
                        sourcePixels[i + 0] = (byte) r;
                        sourcePixels[i + 1] = (byte) g;
                        sourcePixels[i + 2] = (byte) b;
                        sourcePixels[i + 3] = (byte) (a > 0 ? 255 : 0);
                    }
                } else {
                    for (int i = 0; i < usedBytes; i += 2) {
                        int rgLower = sourcePixels[i + 0] & 0xFF;
                        int gbUpper = sourcePixels[i + 1] & 0xFF;
                        int r = (rgLower & 0xF8) | ((rgLower) >> 5);
                        rgLower = (rgLower << 5) & 0xE0;
                        int g = ((gbUpper & 0xE0) >> 3) | rgLower | (rgLower >> 6);
                        gbUpper = (gbUpper << 3) & 0xF8;
                        int b = gbUpper | (gbUpper >> 5);
                        int luma = (r * LUMA_RED_FRACTION + g * LUMA_GREEN_FRACTION
                                + b * LUMA_BLUE_FRACTION)
                                >> DECIMAL_PRECISION_SHIFTER;
                        byte lumaQuantized = (byte) (luma / 0x11);
                        switch (lumaQuantized) {
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                // 0xFF/0xFF is white. Below, 0xF8/0x1F sets full red and full
                                // blue, and 0x07/0xE0 sets full green, matching the ARGB_8888
                                // path.
                                gbUpper = (byte) 0xFF;
                                rgLower = (byte) 0xFF;
                                break;
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                rgLower = (byte) 0xF8;
                                gbUpper = (byte) 0x1F;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                rgLower = (byte) 0x07;
                                gbUpper = (byte) 0xE0;
                                break;
                            default:
                                rgLower = (byte) 0x00;
                                gbUpper = (byte) 0x00;
                        }
                        sourcePixels[i + 0] = (byte) rgLower;
                        sourcePixels[i + 1] = (byte) gbUpper;
                    }
                }
            }
        }

    }

    /**
     * Resource hasher for images.
     */
    private class ImageResourceHasher extends BaseResourceHasher {
        private final ByteBuffer mPixelBuffer;
        private final Bitmap.Config mBitmapConfig;
        private final int mCid;
        private final TargetColorMode mTargetMode;

        public ImageResourceHasher(ByteBuffer pixelBuffer, Bitmap.Config config, int cid, TargetColorMode targetColorMode) {
            mPixelBuffer = pixelBuffer;
            mBitmapConfig = config;
            mCid = cid;
            mTargetMode = targetColorMode;
        }

        @Override
        protected void feedDigester(ResourceDigester digester) {
            // The digest covers only the first limit() bytes of the shared pixel array.
            // createDeflatedImage later rewrites that array in place and shrinks the limit, so a
            // digest taken after creation would differ from one taken before.
            digester.update(mPixelBuffer.array(), 0, mPixelBuffer.limit());
            // Ordinals depend on declaration order. Reordering Bitmap.Config handling or
            // TargetColorMode changes every digest, so earlier cached entries would stop matching.
            digester.update(mBitmapConfig.ordinal());
            // The cid is part of the digest. The same pixels requested under a fixed cid and under
            // -1 are cached as separate resources.
            digester.update(mCid);
            digester.update(mTargetMode.ordinal());
        }
    }
}
