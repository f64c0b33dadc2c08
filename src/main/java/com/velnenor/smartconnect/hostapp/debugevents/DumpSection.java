/*
 * Parses one section of a device dump: a little-endian 32-bit length, then a little-endian 32-bit
 * type bit mask, then the payload. The constructor checks the buffer length, the declared size and
 * that the type has at least one known section bit. It then copies exactly size bytes following
 * the 8-byte header, throwing DumpFormatException if any check fails.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DumpSection {

    public static final int TDbgEvH_DumpSelNone = 0x00000000;
    public static final int TDbgEvH_DumpSelCallstack = 0x00000001;
    public static final int TDbgEvH_DumpSelRegisters = 0x00000002;
    public static final int TDbgEvH_DumpSelOsTcb = 0x00000004;
    /**
     * The OR of the four selector bits 1, 2, 4 and 8.
     */
    private static final int TDbgEvH_DumpSelAll = 0x0000000F;
    public static final int TDbgEvH_DumpSelMTBF = 0x00000008;

    /**
     * This is an inner class, so creating one needs an enclosing DumpSection; the constructor
     * supplies it implicitly.
     */
    public class DumpFormatException extends Exception {
        private static final long serialVersionUID = 1L;

        public DumpFormatException(String message) {
            super(message);
        }

    }

    private final long mSize;
    private final long mType;
    private final byte[] mData;

    public DumpSection(byte[] dump) throws DumpFormatException {
        // The 8-byte header plus at least one payload byte.
        if (dump.length < 9) {
            throw new DumpFormatException("Too short dump");
        }
        // getInt is signed, so a length with the top bit set becomes negative and is rejected by
        // the next check.
        mSize = ByteBuffer.wrap(Arrays.copyOfRange(dump, 0, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();

        // For a 20-byte buffer, sizes 1 to 12 pass; bytes past 8 + size are ignored.
        if (mSize <= 0 || mSize > (dump.length - 8)) {
            throw new DumpFormatException("Invalid size: " + mSize + ", full dump: "
                    + dump.length + ".");
        }

        mType = ByteBuffer.wrap(Arrays.copyOfRange(dump, 4, 8))
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt();

        // A type whose low four bits are all clear, such as 0x10, is rejected.
        if ((mType & TDbgEvH_DumpSelAll) == 0) {
            throw new DumpFormatException("Unknown type: " + mType);
        }

        // With size 4, this copies bytes 8 through 11.
        mData = Arrays.copyOfRange(dump, 8, (int)(8 + mSize));
    }

    public long getType() {
        return mType;
    }

    public long getSize() {
        return mSize;
    }

    public byte[] getData() {
        return mData;
    }

    public String getDataAsString() {
        // Decodes with the platform default charset.
        return new String(mData);
    }

}
