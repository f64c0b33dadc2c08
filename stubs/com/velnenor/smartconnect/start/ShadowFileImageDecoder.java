/*
 * Stands in for the device's decoding of an image file (ImageDecoder's native create from a file
 * descriptor, which ImageView.setImageURI reaches for a file: URI), for which Robolectric's legacy
 * image decoder shadow has no implementation on this SDK: a shadow of
 * android.graphics.ImageDecoder extending that one, which hands the descriptor's bytes to its
 * input-stream decoder. Registered for all tests in src/test/resources/robolectric.properties.
 */
package com.velnenor.smartconnect.start;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], source);
    }
}
