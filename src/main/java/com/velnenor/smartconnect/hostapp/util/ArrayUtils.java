package com.velnenor.smartconnect.hostapp.util;

import java.util.List;

/**
 * Helper class with utility methods related to arrays
 */
public class ArrayUtils {

    /**
     * Converts list containing Integers to an array of ints.
     * 
     * @param intList
     *            list containing Integers
     * @return array of ints
     */
    public static int[] intArrayFromList(List<Integer> intList) {
        // Null input gives an empty array, never null. Elements are unboxed, so a null element
        // throws NullPointerException.
        int[] cids;
        if (intList == null) {
            cids = new int[]{};
        } else {
            cids = new int[intList.size()];
            int n = 0;
            for (int cid : intList) {
                cids[n++] = cid;
            }
        }
        return cids;
    }

    /**
     * Converts array containing Integers to a string representation of comma
     * separated hex values.
     * 
     * @param intArray
     *            array containing Integers
     * @return string representation of hex values.
     */
    public static String integerArraytoHexString(Integer[] intArray) {
        String string;
        if (intArray == null) {
            string = "null";
        } else {
            StringBuilder sb = new StringBuilder();
            // Null yields the text "null" and an empty array yields "". Negative values print as
            // their 32-bit two's complement, so -1 gives 0xffffffff.
            for (Integer refCid : intArray) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Each value is zero-padded to 8 digits, e.g. {1, 255} gives
                // "0x00000001,0x000000ff".
                sb.append(String.format("0x%08x", refCid));
            }
            string = sb.toString();
        }
        return string;
    }

    /**
     * Converts array containing ints to a string representation of comma
     * separated hex values.
     * 
     * @param intArray
     *            array containing ints
     * @return string representation of hex values.
     */
    public static String intArraytoHexString(int[] intArray) {
        // toIntegerArray turns null into an empty array, so a null argument returns "" here rather
        // than "null".
        return integerArraytoHexString(toIntegerArray(intArray));
    }

    /**
     * Converts an array containing int-values to an array of Integers.
     * 
     * @param intArray
     *            Array of int values.
     * @return array of Integers.
     */
    public static Integer[] toIntegerArray(int[] intArray) {
        Integer[] ret;
        if (intArray == null) {
            ret = new Integer[0];
        } else {
            ret = new Integer[intArray.length];
            int n = 0;
            for (int i : intArray) {
                ret[n++] = i;
            }
        }
        return ret;
    }

    /**
     * Converts array containing bytes to a string of hex values
     * 
     * @param byteArray
     *            array containing bytes
     * @return hex string
     */
    public static String byteArrayToHexString(byte[] byteArray) {
        String string;
        if (byteArray == null) {
            string = "null";
        } else {
            StringBuilder sb = new StringBuilder();
            for (byte b : byteArray) {
                // Bytes are joined with no separator, and a negative byte prints as its unsigned
                // value, e.g. {10, -1} gives "0aff".
                sb.append(String.format("%02x", b));
            }
            string = sb.toString();
        }
        return string;
    }

}
