package com.velnenor.smartconnect.hostapp.util;

import java.util.Locale;

public class StringUtil {
    /**
     * Formats a string without a specific locale.
     * 
     * @param tag
     *            The tag specifying the format.
     * @param tagAppend
     *            The specified parameter.
     * @return The formatted String.
     */
    public static String format(String tag, Object ... tagAppend) {
        // A null locale applies no localization, so output does not depend on the device locale.
        return String.format((Locale) null, tag, tagAppend);
    }

    public static String toHexString(int[] intArray ) {
        StringBuilder sb = new StringBuilder();
        for (int j : intArray) {
           // Values are uppercase and unseparated: {1, 255} gives "0x000000010x000000FF".
           sb.append(format("0x%08X", j));
        }
        return sb.toString();
     }
}
