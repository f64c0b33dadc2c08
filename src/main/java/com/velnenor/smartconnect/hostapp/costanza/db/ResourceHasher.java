/*
 * Computes MD5 fingerprints of resource bytes: callers feed data through the update overloads,
 * then digest returns the hash as hex text and leaves the digest reset for the next use. If MD5 is
 * unavailable, md stays null, every update does nothing and digest returns null.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ResourceHasher {

    MessageDigest md = null;

    public ResourceHasher() {
        // Start the MD5
        try {
            this.md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Analytics.getInstance().sendCaughtException(e);
            if (Dbg.e()) {
                Dbg.e("Error getting MD5 instance", e);
            }
        }
    }

    // Simple single byte update
    public void update(byte b) {
        if (this.md != null) {
            this.md.update(b);
        }
    }

    // Simple BufferByte update
    public void update(ByteBuffer bf) {
        if (this.md != null) {
            // Hashes the backing array from index 0 to limit, ignoring the buffer's position and
            // array offset; a buffer without an accessible array makes array() throw.
            this.md.update(bf.array(), 0, bf.limit());
        }
    }

    // Simple byte[] update
    public void update(byte[] input, int offset, int length) {
        if (this.md != null) {
            this.md.update(input, offset, length);
        }
    }

    // Simple param byte[] update
    public void update(byte[]... inputs) {
        if (this.md != null) {
            for (byte[] b : inputs) {
                this.md.update(b);
            }
        }
    }

    public String digest() {
        String newHash = null;
        if (this.md == null) {
            if (Dbg.e()) {
                Dbg.e("Error getting MD5 instance, algorithm was null");
            }
        } else {
            // Signum 1 keeps the value non-negative, and toString(16) drops leading zeros, so a
            // digest whose first byte is 0x0f gives 31 hex characters instead of 32.
            BigInteger bi = new BigInteger(1, this.md.digest());
            newHash = bi.toString(16);
        }
        return newHash;
    }

    public void reset() {
        if (this.md != null) {
            this.md.reset();
        }
    }

}
