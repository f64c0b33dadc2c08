package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;

/**
 * Variant of its super class that only sends a partial image, covering the area of the display
 * data, to the accessory.
 *
 */
public class PartiallyUpdatingCanvasDisplayDataLayoutFactory extends CanvasDisplayDataLayoutFactory {

    /** Context */
    private final Context mContext;

    /** Screen translation */
    private final LayoutData.DeviceScreenTranslation mScreenTranslation;

    /** @see {@link CanvasDisplayDataLayoutFactory#CanvasDisplayDataLayoutFactory(android.content.Context, com.velnenor.smartconnect.hostapp.extensions.LayoutData.DeviceScreenTranslation)} */
    public PartiallyUpdatingCanvasDisplayDataLayoutFactory(final Context bindingsContext,
            final LayoutData.DeviceScreenTranslation screenTranslation) {
        super(bindingsContext, screenTranslation);
        mContext = bindingsContext;
        mScreenTranslation = screenTranslation;
    }

    /**
     * @see CanvasDisplayDataLayoutFactory#assembleLayout(DisplayData)
     *
     * @param displayData The DisplayData.
     * @return AccessoryScreenLayout
     */
    @Override
    public AccessoryScreenLayout assembleLayout(final DisplayData displayData) {
        // Scaled offsets locate the crop inside the drawn bitmap. Target offsets place the result
        // on the device screen.
        int offsetX = mScreenTranslation.getScaledX(displayData.getX());
        int offsetY = mScreenTranslation.getScaledY(displayData.getY());

        int targetOffsetX = mScreenTranslation.getTargetX(displayData.getX());
        int targetOffsetY = mScreenTranslation.getTargetY(displayData.getY());

        // Width and height are clipped so the crop ends at the screen edge. With targetWidth 220,
        // offsetX 200 and a scaled width of 50, the crop is 20 wide. An offset at or past the edge
        // leaves zero or less.
        int scaledWidth = mScreenTranslation.getScaledWidth(displayData.getWidth(mContext));
        int scaledHeight = mScreenTranslation.getScaledHeight(displayData.getHeight(mContext));

        // Constrain the width and height to the maximum.
        scaledWidth = Math.min(mScreenTranslation.targetWidth - offsetX, scaledWidth);
        scaledHeight = Math.min(mScreenTranslation.targetHeight - offsetY, scaledHeight);

        // Nothing of the display data is left on screen to crop; send the whole image instead.
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return super.assembleLayout(displayData);
        }

        Bitmap bmp = drawDisplayDataOnCanvas(displayData);


        if (Dbg.v()) {
            Dbg.v("Extracting partial image, scaled params: x=%d,y=%d,w=%d,h=%d", offsetX, offsetY,
                    scaledWidth,
                    scaledHeight);
        }
        // Bitmap.createBitmap throws IllegalArgumentException if width or height is not positive
        // or the region falls outside bmp.
        bmp = Bitmap.createBitmap(bmp, offsetX, offsetY, scaledWidth, scaledHeight);

        LayoutData bitmapLayout = new LayoutData();
        bitmapLayout.setScreen(mScreenTranslation);
        bitmapLayout.setData(bmp);

        // Need to set the target offset because the bitmap was scaled down and then cropped
        // (but resulting bitmap being of same size as the scaled down bitmap).
        bitmapLayout.setOffset(targetOffsetX, targetOffsetY);

        // Lays the cropped bitmap out through the super class, like a full-screen image.
        return layoutBitmap(bitmapLayout);
    }

}
