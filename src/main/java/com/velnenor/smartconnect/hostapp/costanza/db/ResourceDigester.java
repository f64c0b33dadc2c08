/*
 * Wraps one reusable MD5 MessageDigest. Callers feed values through the update overloads, each
 * turning its argument into bytes, and then call digest(), which returns the hash and leaves the
 * digest reset for the next run. If the constructor cannot get MD5, it reports the exception and
 * leaves md null. From then on every update and reset does nothing and digest returns null.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * An update optimized reset-able, reuse-able MessageDigest wrapper.
 */
public class ResourceDigester {

    MessageDigest md = null;

    public ResourceDigester() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Analytics.getInstance().sendCaughtException(e);
            if (Dbg.e()) {
                Dbg.e("Error getting MD5 instance", e);
            }
        }
    }

    /**
     * Splits the int big-endian, e.g. 0x01020304 becomes {1, 2, 3, 4}. This is the same order
     * ByteBuffer.putInt uses in the list overload, so update(5) and a one-element list holding 5
     * feed the same bytes.
     */
    private static final byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }

    public byte[] digest() {
        if (md == null) {
            if (Dbg.e()) {
                Dbg.e("Error getting MD5 instance, algorithm was null");
            }
            return null;
        }
        // MessageDigest.digest completes the hash and resets, so the next run needs no reset call
        // first.
        return md.digest();
    }

    public void reset() {
        if (md != null) {
            md.reset();
        }
    }

    public void update(byte data) {
        if (md != null) {
            md.update(data);
        }
    }

    public void update(ByteBuffer byteBuffer) {
        if (md != null) {
            // Hashes the backing array from index 0 up to limit, whatever the buffer's position,
            // so a buffer with limit 8 contributes bytes 0 to 7.
            md.update(byteBuffer.array(), 0, byteBuffer.limit());
        }
    }

    public void update(byte[] imageData, int offset, int len) {
        if (md != null) {
            md.update(imageData, offset, len);
        }
    }

    public void update(byte[]... data) {
        if (md != null) {
            for (byte[] b : data) {
                md.update(b);
            }
        }
    }

    /**
     * This method will use a bytebuffer to optimize the 
     * calculations. It creates a new bytebuffer everytime it is called,
     * so make sure that it is not called often in any loops or such.
     * @param intList A list of ints which will be added to the MessageDigest
     */
    public void update(List<Integer> intList) {
        if (md != null) {
            // Allocates four bytes per element, so a list of 3 ints fills 12 bytes and position
            // ends at 12, exactly the bytes written.
            ByteBuffer byteBuffer = ByteBuffer.allocate(intList.size() * 4);
            for (Integer i : intList) {
                byteBuffer.putInt(i);
            }
            md.update(byteBuffer.array(), 0, byteBuffer.position());
        }
    }

    public void update(int intValue) {
        if (md != null) {
            md.update(intToByteArray(intValue));
        }
    }

    public void update(boolean boolValue) {
        if (md != null) {
            md.update((byte)(boolValue ? 0 : 1));
        }
    }

    public void update(String stringValue) {
        if (md != null) {
            // A null string is hashed as the text "null", giving the same bytes as the string
            // "null" itself.
            if (stringValue == null) {
                md.update("null".getBytes());
            } else {
                md.update(stringValue.getBytes());
            }
        }
    }
}
