package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * A layout factory that draws bitmaps in view IDs to a canvas
 * and puts it in a layout which can be sent on to the device.
 */
public class CanvasDisplayDataLayoutFactory implements LayoutFactory {

    private final Context mContext;
    private final LayoutData.DeviceScreenTranslation mScreenTranslation;

    private final Bitmap mScreenBitmap;
    private final Canvas mScreenCanvas;

    private final Paint mPaint;

    /**
     * Package of the last drawn data. The persistent canvas is cleared to black only when this
     * changes.
     */
    private String mLastPackage;

    /**
     * Sets up a DisplayDataLayoutFactory.
     * @param context Context to create views and inflate layouts.
     * @param translation The translation which sets which screen size to recreate on and
     *          what size the target screen is.
     */
    public CanvasDisplayDataLayoutFactory(Context context,
            LayoutData.DeviceScreenTranslation translation) {
        mContext = context;
        mScreenTranslation = translation;
        mScreenBitmap =
                Bitmap.createBitmap(mScreenTranslation.sourceWidth, mScreenTranslation.sourceHeight,
                        Bitmap.Config.ARGB_8888);
        // Fixes the density at the platform default (160) so drawing on this canvas does not
        // follow the phone's display density.
        mScreenBitmap.setDensity(160);
        mScreenCanvas = new Canvas(mScreenBitmap);

        mPaint = new Paint();
        // No smoothing, filtering or dithering: source pixels are copied onto the canvas
        // unaltered.
        mPaint.setAntiAlias(false);
        mPaint.setFilterBitmap(false);
        mPaint.setDither(false);
    }

    @Override
    public AccessoryScreenLayout assembleLayout(DisplayData displayData) {
        Bitmap bitmap = drawDisplayDataOnCanvas(displayData);
        LayoutData layoutData = new LayoutData();
        layoutData.setScreen(mScreenTranslation);
        layoutData.setData(bitmap);
        // The bitmap covers the whole target screen and already holds the display data offset,
        // so it is placed at the target screen's top left corner.
        layoutData.setOffset(mScreenTranslation.leftX, mScreenTranslation.topY);
        return layoutBitmap(layoutData);
    }

    /**
     * Sets up the canvas bitmap and scales it to target device.
     * @param displayData Data to draw to bitmap.
     * @return The Bitmap to draw.
     */
    protected Bitmap drawDisplayDataOnCanvas(DisplayData displayData) {
        // Each call draws onto the same screen bitmap, so partial updates add to earlier content
        // of the same package.
        Bitmap bitmap = displayData.getBitmap(mContext);
        if (!displayData.mPackageName.equals(mLastPackage)) {
            mLastPackage = displayData.mPackageName;
            mScreenCanvas.drawColor(Color.BLACK);
        }
        // Offsets of Integer.MIN_VALUE on both axes mark full screen. In that case the offsets are
        // 0 and the bitmap is stretched to the whole source screen.
        if (displayData.mResizeToFullScreen) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mScreenTranslation.sourceWidth,
                    mScreenTranslation.sourceHeight, true);
            if (Dbg.d()) {
                Dbg.d("Scaled up bitmap to fullscreen.");
            }
        }
        mScreenCanvas.drawBitmap(bitmap, displayData.getX(), displayData.getY(), mPaint);

        // When the sizes match, the shared canvas bitmap itself is returned, so the next draw
        // changes what a caller holds.
        if (!mScreenTranslation.isSameSize(mScreenBitmap)) {
            bitmap = Bitmap.createScaledBitmap(mScreenBitmap, mScreenTranslation.targetWidth,
                            mScreenTranslation.targetHeight, true);
            if (Dbg.d()) {
                Dbg.d("Scaled up screen bitmap to target screen.");
            }
        } else {
            bitmap = mScreenBitmap;
        }
        return bitmap;
    }

    /**
     * Puts a LayoutData in designated screen position in a AbsoluteLayout.
     * @param layoutData A Layout
     * @return A layout to be sent to accessory.
     */
    protected AccessoryScreenLayout layoutBitmap(LayoutData layoutData) {

        // The root gets full target size at position 0,0. The single child view carries the
        // bitmap's offset and size.
        AbsoluteLayout absoluteLayout = new CostanzaAbsoluteLayout(mContext);
        AbsoluteLayout.LayoutParams absoluteLp =
                new AbsoluteLayout.LayoutParams(mScreenTranslation.targetWidth,
                        mScreenTranslation.targetHeight, 0, 0);
        absoluteLayout.setLayoutParams(absoluteLp);

        // A placeholder view positioned at the layout data's offset and sized to its bitmap.
        View imageView = new View(mContext);
        // The view ID is also the key in the values array below, so the two must stay equal.
        imageView.setId(R.id.bitmap);
        imageView.setTag(layoutData);
        imageView.setLeft(layoutData.getXOffset());
        imageView.setTop(layoutData.getYOffset());
        imageView.setRight(layoutData.getXOffset() + layoutData.getWidth(mContext));
        imageView.setBottom(layoutData.getYOffset() + layoutData.getHeight(mContext));

        absoluteLayout.addView(imageView);
        SparseArray<LayoutData> sparseArray = new SparseArray<LayoutData>();
        sparseArray.put(R.id.bitmap, layoutData);
        layoutData.setData(layoutData.getBitmap(mContext));
        // -1 as layout ID, since this layout is built in code rather than inflated from a
        // resource.
        return new AccessoryScreenLayout(-1, sparseArray, absoluteLayout);
    }
}
