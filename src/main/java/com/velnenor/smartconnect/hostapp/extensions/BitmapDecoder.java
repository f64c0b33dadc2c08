/*
 * Turns image data into Bitmaps through BitmapFactory, and every decode path uses the option set
 * built by createOptions. Byte arrays are wrapped in an in-memory stream and URIs are opened
 * through the content resolver, so both end in decodeStream, while resources are decoded directly.
 * decodeBytesOrUri chooses between the byte and URI paths depending on whether bytes were given.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velnenor.smartconnect.hostapp.Dbg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Decodes bitmaps from bytes, streams, resources and URIs.
 */
public class BitmapDecoder {

    /**
     * Each call builds a new options object. With density pinned to 160 on both sides and inScaled
     * off, the decoded size matches the source pixels, so a 48 by 48 resource stays 48 by 48 on
     * any screen.
     */
    public static BitmapFactory.Options createOptions() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inDither = false;
        opt.inScaled = false;
        opt.inDensity = 160;
        opt.inTargetDensity = 160;
        return opt;
    }

    public static Bitmap decodeBytes(byte[] data) {
        return decodeStream(new ByteArrayInputStream(data));
    }

    public static Bitmap decodeResource(Resources res, int resId) {
        Bitmap image = BitmapFactory.decodeResource(res, resId, createOptions());
        if (image != null && Dbg.v()) {
            Dbg.v("Decoded image from resource: width=%d, height=%d.", image.getWidth(),
                    image.getHeight());
        }
        return image;
    }

    public static Bitmap decodeUri(Context context, Uri uri) {
        try {
            // Any failure here, from opening, decoding or closing the stream, is caught below,
            // logged and turned into a null result instead of being thrown.
            InputStream stream = context.getContentResolver().openInputStream(uri);
            try {
                return decodeStream(stream);
            } finally {
                // The stream is closed only when the resolver returned one, even if decoding
                // throws.
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (Exception e) {
            Dbg.e(e, "Failed decoding image from URI: %s.", uri.toString());
            return null;
        }
    }

    public static Bitmap decodeStream(InputStream stream) {
        Bitmap image = BitmapFactory.decodeStream(stream, null, createOptions());
        if (image != null && Dbg.v()) {
            Dbg.v("Decoded image from stream: width=%d, height=%d.", image.getWidth(),
                    image.getHeight());
        }
        return image;
    }

    public static Bitmap decodeUriString(Context context, String uriString) {
        return decodeUri(context, Uri.parse(uriString));
    }

    /**
     * Decodes the compressed data if it is given, otherwise the image at the Uri.
     *
     * @param compressedData Compressed image data instance , may be <code>null</code>
     * @param imageUri       Uri of image, used when the compressed data is <code>null</code>
     * @return A bitmap instance
     */
    public static Bitmap decodeBytesOrUri(Context context, byte[] compressedData, Uri imageUri) {
        // Only null selects the URI; an empty but non-null array still goes to decodeBytes.
        if (compressedData == null) {
            return decodeUri(context, imageUri);
        } else {
            return decodeBytes(compressedData);
        }
    }
}
