package com.velnenor.smartconnect.hostapp.costanza.db;

import com.velnenor.smartconnect.hostapp.util.ArrayUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Wrapper around a cid-hash pair.
 */
public class CachedResource {

    /** number of bytes of the resource's hash to use when comparing resources */
    private static final int HASH_LENGTH = 8;

    /** the cid under which the associated resource is stored */
    private final int mCid;

    /** the resource's hash */
    private final byte[] mHash;

    /** the hash code for this resource */
    private final int mHashCode;

    /**
     * Creates a new cached resource.
     * @param cid the cid under which the associated resource is stored
     * @param remoteId the remote id of the associated resource
     * @param hash the resource's hash
     */
    public CachedResource(int cid, int remoteId, byte[] hash) {
        mCid = cid;
        if (hash == null || hash.length == 0) {
            throw new IllegalArgumentException("Bad resource hash specified.");
        }
        // Only the first HASH_LENGTH bytes are kept. copyOfRange truncates a longer hash and
        // zero-pads a shorter one, so a 3-byte hash is stored as 3 bytes plus 5 zeros.
        mHash = Arrays.copyOfRange(hash, 0, HASH_LENGTH);
        // Taken from the full input hash, not the truncated copy. It is persisted and read back
        // rather than recomputed, so both fields must match for equality.
        mHashCode = Arrays.hashCode(hash);
    }

    /**
     * Restores the persisted state from the given input stream.
     * @param inputStream the input stream to read from
     */
    public CachedResource(DataInputStream inputStream) throws IOException {
        // Reads in the same order persist writes: cid, then 8 hash bytes, then the hash code. That
        // is 16 bytes per record.
        mCid = inputStream.readInt();
        mHash = new byte[HASH_LENGTH];

        inputStream.readFully(mHash);

        mHashCode = inputStream.readInt();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;

        if ((!result) && (o instanceof CachedResource)) {
            CachedResource cr = (CachedResource) o;
            // The cid is not compared, so the same content stored under different cids counts as
            // equal. The int check runs before the byte comparison.
            result = (mHashCode == cr.mHashCode) && Arrays.equals(mHash, cr.mHash);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public String toString() {
        return String.format("%s [cid=0x%08x, hash=%s]", this.getClass().getSimpleName(), mCid, ArrayUtils.byteArrayToHexString(mHash));
    }

    /**
     * Gets the cid under which the associated resource is stored.
     * @return the cid under which the associated resource is stored
     */
    public int cid() {
        return mCid;
    }

    /**
     * Persists the state to the supplied output stream.
     * @param outputStream the output stream to persist to
     * @throws IOException if writing fails
     */
    public void persist(DataOutputStream outputStream) throws IOException {
        outputStream.writeInt(mCid);
        outputStream.write(mHash);
        outputStream.writeInt(mHashCode);
    }

}
