package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Utility class that provides method to build AccessoryScreenLayout from DisplayData.
 */
public class ObjectDisplayDataLayoutFactory implements LayoutFactory {
    private final Context mContext;

    private final LayoutData.DeviceScreenTranslation mScreenTranslation;

    /**
     * Create a new utility instance.
     *
     * @param context the application bindings context, never <code>null</code>
     * @param screenTranslation when assembling a screen layout a specific screen must be specified
     *        and translated to.
     */
    public ObjectDisplayDataLayoutFactory(final Context context,
            final LayoutData.DeviceScreenTranslation screenTranslation) {
        mContext = context;
        mScreenTranslation = screenTranslation;
    }

    /**
     * Construct a AccessoryScreenLayout for with a single bitmap layout component drawn as supplied
     * by the DisplayData.
     *
     * @param displayData The DisplayData containing image to draw.
     * @return AccessoryScreenLayout
     */
    @Override
    public AccessoryScreenLayout assembleLayout(final DisplayData displayData) {
        // Holds one entry, keyed by R.id.bitmap, matching the id of the view built below.
        SparseArray<LayoutData> layoutValues = new SparseArray<>();

        LayoutData bitmapLayout = new LayoutData();

        bitmapLayout.setScreen(mScreenTranslation);
        bitmapLayout.setOffset(displayData.getX(), displayData.getY());

        // Compressed data takes precedence over a URI. With neither, nothing is built and the call
        // throws.
        if (displayData.mData != null) {
            bitmapLayout.setCompressedData(displayData.mData);
        } else if (displayData.mDataUri != null) {
            bitmapLayout.setUri(displayData.mDataUri);
        } else {
            throw new IllegalArgumentException("Missing display data.");
        }

        // The target size is capped at the screen but never enlarged. With a 220 wide screen, a
        // 300 wide bitmap gets 220 and a 100 wide one keeps 100.
        int width = Math.min(mScreenTranslation.targetWidth, bitmapLayout.getWidth(mContext));
        int height = Math.min(mScreenTranslation.targetHeight, bitmapLayout.getHeight(mContext));

        bitmapLayout.setTargetSize(width, height, LayoutData.ScaleOption.DOWN_SAMPLE_AND_CROP);

        layoutValues.put(R.id.bitmap, bitmapLayout);

        // The container always spans the whole target screen, anchored at 0,0.
        CostanzaAbsoluteLayout abs = new CostanzaAbsoluteLayout(mContext);
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                mScreenTranslation.targetWidth, mScreenTranslation.targetHeight, 0, 0);
        abs.setLayoutParams(params);

        View bitmapView = new View(mContext);
        bitmapView.setId(R.id.bitmap);
        // The view records where the bitmap sits. Its tag carries the LayoutData itself.
        bitmapView.setLeft(bitmapLayout.getXOffset());
        bitmapView.setTop(bitmapLayout.getYOffset());
        bitmapView.setRight(bitmapLayout.getXOffset() + bitmapLayout.getWidth(mContext));
        bitmapView.setBottom(bitmapLayout.getYOffset() + bitmapLayout.getHeight(mContext));
        bitmapView.setTag(bitmapLayout);

        abs.addView(bitmapView);
        return  new AccessoryScreenLayout(-1, layoutValues, abs);
    }
}
