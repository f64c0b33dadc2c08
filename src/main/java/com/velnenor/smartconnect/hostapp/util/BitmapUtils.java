package com.velnenor.smartconnect.hostapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.velnenor.smartconnect.hostapp.Dbg;

import java.util.Locale;

public class BitmapUtils {

    /**
     * Thrown by determineCompressionFormat when the mime type is null or names no supported
     * format. Callers need not declare it because it is an IllegalArgumentException.
     */
    public static class UnsupportedMimeTypeFormatExtension extends IllegalArgumentException {

        private static final long serialVersionUID = 8888796202383990658L;

        public UnsupportedMimeTypeFormatExtension(String mimeType) {
            super(String.format("Unsupported mime-type %s.", mimeType));
        }
    }

    /**
     * Offset added to each color channel, on the 0-255 scale.
     */
    private static final float GRAY_VALUE = 64F;

    /**
     * Constant that can be used to turn a bitmap into gray scale.
     */
    public static final float[] GRAY_MATRIX = {
        0, 0, 0, 0, GRAY_VALUE,
        0, 0, 0, 0, GRAY_VALUE,
        0, 0, 0, 0, GRAY_VALUE,
        0, 0, 0, 1, 0
    };

    /**
     * Creates a new grey-scale version of a bitmap.
     * 
     * @param bitmap
     *            The bitmap.
     * @return The grey-scale bitmap.
     */
    public static Bitmap deSaturateBitmap(Bitmap bitmap) {
        Bitmap desaturatedBitmap;
        if (bitmap == null) {
            if (Dbg.w()) {
                Dbg.w("BitmapUtils.deSaturateBitmap: source bitmap is null");
            }
            desaturatedBitmap = null;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The copy keeps the source size, config and density so it draws at the same scale.
            // Null input returns null after a warning.
            desaturatedBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
            desaturatedBitmap.setDensity(bitmap.getDensity());
            Canvas canvas = new Canvas(desaturatedBitmap);
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation 0 maps each pixel to its luminance and keeps alpha.
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            paint.setColorFilter(filter);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
        return desaturatedBitmap;
    }

    /**
     * Create gray silhouette of bitmap.
     * 
     * @param bitmap
     *            Bitmap to modify.
     * @return The create gray silhouette bitmap.
     */
    public static Bitmap silhouetteBitmap(Bitmap bitmap) {
        Bitmap silhouetteBitmap;
        if (bitmap == null) {
            if (Dbg.w()) {
                Dbg.w("BitmapUtils.silhouetteBitmap: source bitmap is null");
            }
            silhouetteBitmap = null;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            silhouetteBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
            silhouetteBitmap.setDensity(bitmap.getDensity());
            Canvas canvas = new Canvas(silhouetteBitmap);
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            // The matrix ignores the input colors, so every pixel becomes the same gray at 64 and
            // only alpha survives. The result is a flat shape of the opaque area.
            colorMatrix.set(BitmapUtils.GRAY_MATRIX);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            paint.setColorFilter(filter);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
        return silhouetteBitmap;
    }

    /**
     * Values are the PNG color type codes stored in the IHDR chunk.
     */
    public enum PngColorFormat {
        GRAYSCALE_SAMPLE(0), RGB(2), PALETTE(3), GRAYSCALE_ALPHA(4), RGBA(6);

        private final int mColorFormat;

        PngColorFormat(int colorFormat) {
            mColorFormat = colorFormat;
        }

        public int getAsIntValue() {
            return mColorFormat;
        }

        public static PngColorFormat valueOf(int colorFormat) {
            PngColorFormat pngColorFormat;
            switch (colorFormat) {
                case 0:
                    pngColorFormat = PngColorFormat.GRAYSCALE_SAMPLE;
                    break;
                case 2:
                    pngColorFormat = PngColorFormat.RGB;
                    break;
                case 3:
                    pngColorFormat = PngColorFormat.PALETTE;
                    break;
                case 4:
                    pngColorFormat = PngColorFormat.GRAYSCALE_ALPHA;
                    break;
                // Any code not listed above, including 6, maps to RGBA.
                default:
                    pngColorFormat = PngColorFormat.RGBA;
            }
            return pngColorFormat;
        }
    }

    /**
     * Reads the color type byte from the IHDR chunk of the PNG data.
     */
    public static PngColorFormat determinePngColorFormat(byte[] pngBytes) {
        // Offset 25 is 8 signature bytes, 4 length, 4 chunk type, 4 width, 4 height and 1 bit
        // depth. Input shorter than 26 bytes throws ArrayIndexOutOfBoundsException.
        int value = pngBytes[25];
        return PngColorFormat.valueOf(value);
    }

    /**
     * Utility method for deducing the best {@link android.graphics.Bitmap.Config} to use
     * for the resulting {@link android.graphics.Bitmap} given the specified {@link android.graphics.Bitmap.CompressFormat}
     * and if specified the actual bytes being used, which means metadata in the case of PNG
     * is examined to get a better guess at what to use.
     *
     * @param compressFormat The compression format of the specified bytes.
     * @param pngBytes Optional bytes declaring the actual data.
     * @return The resulting best match {@link android.graphics.Bitmap.Config}.
     */
    public static Bitmap.Config determineColorConfig(Bitmap.CompressFormat compressFormat, byte[] pngBytes) {

        Bitmap.Config colorConfig;
        if (Bitmap.CompressFormat.PNG == compressFormat && pngBytes != null) {
            PngColorFormat pngColorFormat = determinePngColorFormat(pngBytes);

            switch (pngColorFormat) {
                // Only color types with an alpha channel get ARGB_8888. The rest use RGB_565,
                // which has no alpha and uses half the memory per pixel.
                case RGBA:
                case GRAYSCALE_ALPHA:
                    colorConfig = Bitmap.Config.ARGB_8888;
                    break;

                case GRAYSCALE_SAMPLE:
                case RGB:
                case PALETTE:
                default:
                    colorConfig = Bitmap.Config.RGB_565;
                    break;
            }
        } else {
            // Non-PNG formats, and PNG without bytes, fall back to a choice by format alone.
            colorConfig = determineColorConfig(compressFormat);
        }

        return colorConfig;
    }

    public static Bitmap.Config determineColorConfig(byte[] img) {
        // Throws UnsupportedMimeTypeFormatExtension when the decoder cannot identify the bytes.
        // Null input throws NullPointerException.
        Bitmap.CompressFormat compressFormat = determineCompressionFormat(img);
        return determineColorConfig(compressFormat, img);
    }

    public static Bitmap.Config determineColorConfig(Bitmap.CompressFormat compressFormat) {
        Bitmap.Config colorConfig;

        // A null format throws NullPointerException in the switch. Any format other than JPEG and
        // PNG gets ARGB_8888.
        switch (compressFormat) {
            case JPEG:
                colorConfig = Bitmap.Config.RGB_565;
                break;

            case PNG:
                colorConfig = Bitmap.Config.ARGB_8888;
                break;

            case WEBP:
            default:
                colorConfig = Bitmap.Config.ARGB_8888;
                break;
        }

        return colorConfig;
    }

    public static Bitmap.CompressFormat determineCompressionFormat(String mimeType) {
        if (mimeType != null) {
            // Matching is by substring, so "image/png" and "image/x-png" both count, while
            // "image/jpg" matches nothing and throws.
            if (mimeType.toLowerCase(Locale.US).contains("png")) {
                return Bitmap.CompressFormat.PNG;
            } else if (mimeType.toLowerCase(Locale.US).contains("jpeg")) {
                return Bitmap.CompressFormat.JPEG;
            } else if (mimeType.toLowerCase(Locale.US).contains("webp")) {
                return Bitmap.CompressFormat.WEBP;
            }
        }

        throw new UnsupportedMimeTypeFormatExtension(mimeType);
    }

    public static Bitmap.CompressFormat determineCompressionFormat(byte[] img) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated. outMimeType stays null for
        // unreadable data, which makes the next call throw.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(img, 0, img.length, opts);
        String mimeType = opts.outMimeType;
        return determineCompressionFormat(mimeType);
    }

    /**
     * Calculate an inSampleSize to use in a {@link android.graphics.BitmapFactory.Options} object when decoding
     * bitmaps using the decode methods from {@link android.graphics.BitmapFactory}.
     *
     * This implementation takes the smaller of the width and height scale factors,
     * reduces it by 20 percent and truncates it to an integer.
     *
     * @param decodedOptions The options object that the image was decoded to.
     * @param targetWidth The maximum width of an image for it not to be deemed as large.
     * @param targetHeight The maximum height of an image for it not to be deemed as large.
     * @return The resulting sample size.
     */
    public static int determineSampleSize(
            BitmapFactory.Options decodedOptions,
            int targetWidth,
            int targetHeight) {

        final float srcWidth = decodedOptions.outWidth;
        final float srcHeight = decodedOptions.outHeight;

        final float widthScale = srcWidth / targetWidth;
        final float heightScale = srcHeight / targetHeight;
        // Example: a 1600x1200 source with a 200x200 target gives scales 8 and 6, and 6 * 0.8 =
        // 4.8 truncates to 4. A source smaller than the target yields 0. Targets must be positive.
        float f = Math.min(widthScale, heightScale) * 0.8f;

        if (Dbg.v()) {
            Dbg.v("Determined scale: %f from srcWidth=%d, srcHeight=%d, targetWidth=%d, targetHeight=%d.",
                    f, decodedOptions.outWidth, decodedOptions.outHeight, targetWidth, targetHeight);
        }

        // BitmapFactory treats any inSampleSize of 1 or less as 1.
        final int sampleSize = (int) (f);

        return sampleSize;
    }

    /**
     * Converts in place, shrinking each 4-byte pixel to 2 bytes written from the front of the same
     * array. The write index is half the read index, so no unread byte is overwritten. byteCount
     * must be a multiple of 4, and the result is byteCount / 2.
     */
    public static int convertPremultipliedPixelsFromBIG_ENDIAN_RGBA8888toLITTLE_ENDIAN_ARGB4444(
            byte[] mPixelArray, int byteCount) {
        int newByteCount = 0;

        for (int i = 0; i < byteCount; i = i + 4) {

            int r = (int) mPixelArray[i + 0] & 0xFF;
            int g = (int) mPixelArray[i + 1] & 0xFF;
            int b = (int) mPixelArray[i + 2] & 0xFF;
            int a = (int) mPixelArray[i + 3] & 0xFF;

            // A fully transparent pixel skips the division, which avoids dividing by zero.
            // Example: r = 64 at a = 128 becomes 64 * 255 / 128 = 127.
            if (a > 0) {
                // Unpremultiply pixel
                b = b * 255 / a;
                g = g * 255 / a;
                r = r * 255 / a;
            }

            // Little-endian ARGB4444 puts green and blue in the first byte and alpha and red in
            // the second. Example: r=255, g=128, b=0, a=255 gives 0x80 then 0xFF.
            mPixelArray[newByteCount++] = (byte) ((b >> 4 & 0x0F) | (g & 0xF0));
            mPixelArray[newByteCount++] = (byte) ((r >> 4 & 0x0F) | (a & 0xF0));
        }

        return newByteCount;
    }
}
