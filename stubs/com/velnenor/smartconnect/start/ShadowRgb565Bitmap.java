/*
 * Stands in for the device's pixel copy (Bitmap.copyPixelsToBuffer) of RGB_565 bitmaps, such as
 * a decoded JPEG, which Robolectric's legacy bitmap shadow refuses: a shadow of
 * android.graphics.Bitmap extending that one, which writes the bitmap's own pixels into a
 * ByteBuffer as a device lays them out, one 5-6-5 short a pixel in native byte order; other
 * configs go to Robolectric's copy. Registered for all tests in
 * src/test/resources/robolectric.properties.
 */
package com.velnenor.smartconnect.start;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap {

    @Implementation
    @Override
    protected void copyPixelsToBuffer(Buffer dst) {
        if (realBitmap.getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsToBuffer(dst);
            return;
        }
        int width = realBitmap.getWidth();
        int[] argb = new int[width * realBitmap.getHeight()];
        realBitmap.getPixels(argb, 0, width, 0, 0, width, realBitmap.getHeight());
        ByteBuffer out = ((ByteBuffer) dst).duplicate().order(ByteOrder.nativeOrder());
        for (int c : argb) {
            out.putShort((short) (((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x1F)));
        }
        dst.position(out.position());
    }
}
