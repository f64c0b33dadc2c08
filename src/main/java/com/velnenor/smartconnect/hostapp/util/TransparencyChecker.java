/*
 * Decides conservatively whether a view or drawable covers all of its area with fully opaque
 * pixels, returning false whenever opacity cannot be shown. isViewOpaque tries the view's
 * background through isDrawableOpaque first, then an ImageView's drawing cache, then recurses into
 * ViewGroup children that exactly cover the parent.
 */
package com.velnenor.smartconnect.hostapp.util;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A helper-class for checking transparency of layouts.
 */
public class TransparencyChecker {

    public static boolean isViewOpaque(View v) {
        boolean opaque = isDrawableOpaque(v.getBackground());
        if (!opaque) {
            if (v instanceof ImageView) {
                ImageView imageView = (ImageView) v;
                // A null cache leaves the result false, so an ImageView without a cache counts as
                // transparent.
                Bitmap bitmap = imageView.getDrawingCache();
                if (bitmap != null) {
                    opaque = !bitmap.hasAlpha();
                }
            } else if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                // True only if at least one full-size child proves opaque; the loop stops at the
                // first one.
                for (int i=0;i<vg.getChildCount();i++) {
                    View child = vg.getChildAt(i);
                    // Only children covering the whole view are considered
                    if (child.getLeft() == 0 && child.getTop() == 0 &&
                            child.getWidth() == v.getWidth() && child.getHeight() == v.getHeight()) {
                        opaque = isViewOpaque(child);
                        if (opaque) {
                            break;
                        }
                    }
                }
            }
        }

        return opaque;
    }
    
    public static boolean isDrawableOpaque(Drawable drawable) {
        boolean opaque = false;
        if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            // The unsigned shift yields alpha as 0..255, e.g. 0xFF000000 gives 255 and 0x80FFFFFF
            // gives 128; anything not a ColorDrawable, null included, is false.
            int alpha = (colorDrawable.getColor() >>> 24);
            opaque = alpha == 255;
        }
        return opaque;
    }
}
