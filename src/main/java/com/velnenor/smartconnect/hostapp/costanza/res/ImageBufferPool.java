/*
 * Hands out reusable byte arrays per calling thread, one for each ImageBufferId, so threads never
 * share a buffer and repeated calls on one thread return the same array.
 */
package com.velnenor.smartconnect.hostapp.costanza.res;

import com.velnenor.smartconnect.hostapp.Dbg;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ImageBufferPool {


    public enum ImageBufferId {
        PixelBuffer,
        DeflateBuffer
    }

    private final ThreadLocal<HashMap<ImageBufferId, byte[]>> mBuffersPerThread =
            new ThreadLocal<HashMap<ImageBufferId, byte[]>>();

    /**
     * bufferSize applies only the first time an id is requested on a thread; later calls return
     * the existing array whatever size they pass.
     */
    public byte[] getBuffer(final ImageBufferId bufferId, final int bufferSize) {
        HashMap<ImageBufferId, byte[]> buffers = mBuffersPerThread.get();
        if (buffers == null) {
            buffers = new LinkedHashMap<ImageBufferId, byte[]>();
            mBuffersPerThread.set(buffers);
        }

        byte[] buffer = buffers.get(bufferId);
        if (buffer == null) {
            final byte[] newBuffer = new byte[bufferSize];
            buffers.put(bufferId, newBuffer);
            if (Dbg.v()) {
                Dbg.v("Created a new image buffer %s.", bufferId);
            }
            buffer = newBuffer;
        }

        if (Dbg.v()) {
            Dbg.v("Got an %s image buffer from %s.", bufferId, mBuffersPerThread);
        }
        return buffer;
    }

}
