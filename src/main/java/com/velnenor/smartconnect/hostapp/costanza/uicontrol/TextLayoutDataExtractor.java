/*
 * Captures a TextView's current appearance as an ARGB_8888 bitmap sized to the view and wraps it
 * in LayoutData. A view with zero width or height gets the shared EmptyLayoutData instead. That
 * check is needed because Bitmap.createBitmap rejects zero dimensions.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;

public class TextLayoutDataExtractor {

    public LayoutData extractTextLayoutData(TextView textView) {
        LayoutData layoutData;
        final int viewHeight = textView.getHeight();
        final int viewWidth = textView.getWidth();
        if (viewWidth != 0 && viewHeight != 0) {
            if (Dbg.d()) {
                Dbg.d("Creating text bitmap (w=%d,h=%d,text=%s).",
                        textView.getWidth(),
                        textView.getHeight(),
                        textView.getText());
            }
            final Bitmap textBitmap = Bitmap.createBitmap(
                    textView.getWidth(),
                    textView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // The bitmap and the canvas both use DENSITY_DEFAULT, so the image carries the same
            // fixed density whatever the device's density is.
            textBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            final Canvas c = new Canvas(textBitmap);
            c.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            // The view draws in its own coordinates. A 120x40 view, for example, fills a 120x40
            // bitmap from origin 0,0.
            textView.draw(c);
            layoutData = new LayoutData();
            layoutData.setData(textBitmap);
        } else {
            if (Dbg.d()) {
                Dbg.d("Skipped too small TextView (w=%d,h=%d).", viewWidth, viewHeight);
            }
            // Each skipped view gets the same shared instance rather than a new LayoutData.
            layoutData = LayoutData.EmptyLayoutData;
        }
        return layoutData;
    }
}
