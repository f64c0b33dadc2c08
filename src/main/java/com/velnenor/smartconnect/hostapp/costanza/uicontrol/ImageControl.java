/*
 * Keeps a snapshot of an ImageView as LayoutData and hands it to the resource provider, which
 * returns the cid used to position the image. The snapshot is taken in the constructor and again
 * on each refreshView. extractImage reuses LayoutData found in the view's tag when it is
 * compressed and matches the view size. Otherwise it draws the view into a new bitmap. Zero-sized
 * and empty views become the shared EmptyLayoutData.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.util.BitmapUtils;

import java.util.List;

/** Represents a dynamic image in the view tree. */
public class ImageControl extends PositionedControl {

    /**
     * Replaced on every successful refresh. extractImage returns either EmptyLayoutData or real
     * data, so this is never null.
     */
    private LayoutData mLayoutData;
    private final Context mContext;

    public ImageControl(ImageView imageView, boolean updatable, Context context) {
        super(imageView, updatable);
        mContext = context;
        mLayoutData = extractImage(imageView);
    }

    @Override
    protected int getPositionedCid(
            List<CostanzaResource> newResources,
            CostanzaResourceProvider resProvider)
    {
        // The cid depends on both the current snapshot and the current target color mode.
        return resProvider.getImage(newResources, mLayoutData, getTargetColorMode());
    }

    @Override
    public void refreshView(View updated) {
        try {
            // A view of another type throws on this cast and the error is logged. Neither
            // invalidation nor a new snapshot happens then, so the old data stays.
            ImageView updatedView = (ImageView) updated;
            Dbg.d("Refreshed image view.");
            invalidate(updated);
            mLayoutData = extractImage(updatedView);
        }
        catch (ClassCastException ex) {
            Dbg.e(ex, "Failed refreshing view, was not an ImageView.");
        }
    }

    private LayoutData extractImage(ImageView view) {
        LayoutData layoutData;

        // ARGB_8888 is replaced by the tag's color config only when the tag's data cannot be
        // reused.
        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        // A view that has not been laid out has zero width or height. createBitmap rejects such a
        // size, so the view maps to empty data instead.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            if (Dbg.d()) {
                Dbg.d("Skipped too small ImageView (w=%d,h=%d).", view.getWidth(), view.getHeight());
            }
            layoutData = LayoutData.EmptyLayoutData;
        }
        else {
            if (isImageViewEmpty(view)) {
                if (Dbg.v()) {
                    Dbg.v("Detected empty image view (id: %d, size: %dx%d), ignored it.",
                            view.getId(), view.getWidth(), view.getHeight());
                }

                layoutData = LayoutData.EmptyLayoutData;
            }
            else {
                // Tag data is reused as is only if it has compressed data and its bitmap size
                // equals the view size. A 120x120 image in a 120x120 view is returned directly,
                // while a 100x100 image in that view is redrawn with the tag's color config.
                if (view.getTag() instanceof LayoutData) { // NOSONAR
                    layoutData = (LayoutData) view.getTag();
                    Rect imageSize = layoutData.getBitmapSize(mContext);

                    try {
                        if (layoutData.getCompressedData() == null ||
                                imageSize.width() != view.getWidth() ||
                                imageSize.height() != view.getHeight()) {

                            config = layoutData.getColorConfig(mContext);
                        } else {
                            return layoutData;
                        }
                    } catch (BitmapUtils.UnsupportedMimeTypeFormatExtension unsupportedMimeTypeFormatExtension) {
                        if (Dbg.v())
                            Dbg.v("Unsupported MimeType format");
                        return LayoutData.EmptyLayoutData;
                    }
                }

                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), config);
                // The bitmap is marked with the default density rather than the device's own.
                bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                Canvas canvas = new Canvas(bitmap);

                // Draws the view at its current width and height, including its background and
                // drawable.
                view.draw(canvas);

                layoutData = new LayoutData();
                layoutData.setData(bitmap);
            }
        }

        return layoutData;
    }

    /**
     * An image view counts as empty only when it has no image drawable, its background draws
     * nothing and its tag holds no image data.
     */
    private boolean isImageViewEmpty(ImageView view) {
        boolean emptyBackground;
        boolean hasNoData;

        Drawable background = view.getBackground();

        // A missing or fully transparent color background draws nothing.
        if (background == null ||
                (background instanceof ColorDrawable &&
                        ((ColorDrawable) background).getAlpha() ==
                        0)) {
            emptyBackground = true;
        }
        else {
            emptyBackground = false;
        }

        LayoutData layoutData = (LayoutData) view.getTag();
        // EmptyLayoutData is compared by identity, as the shared empty marker.
        if ((layoutData == null) || (layoutData == LayoutData.EmptyLayoutData)) {
            hasNoData = true;
        }
        else {
            hasNoData = false;
        }

        // For example, a transparent ColorDrawable background with no tag and no drawable counts
        // as empty. Setting any drawable makes the view non-empty.
        return emptyBackground && hasNoData && view.getDrawable() == null;
    }
}
