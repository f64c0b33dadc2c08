package com.velnenor.smartconnect.hostapp.protocol;

import java.util.Locale;

public class StringUtil {

    /**
     * String.format without localization (null locale).
     */
    public static String format(String format, Object... objs) {
        // A null locale means no localization, so the hex digits come out the same under any
        // default locale.
        return String.format((Locale) null, format, objs);
    }

    /**
     * Returns a hex representation of the content parameter. For each
     * element in content a '{@code 0x%08x}' translation is made.
     * Each element in the content array is separated by a comma ( "{@code , }").
     * @param content Content
     * @return A hex string
     */
    public static String toHexString(int[] content) {
        // A null array gives the text "null" and an empty array gives an empty string.
        String str = "null";
        if (content != null) {
            StringBuilder sb = new StringBuilder();

            for (int i : content) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                // For example, {255, -1} becomes "0x000000ff, 0xffffffff".
                sb.append(StringUtil.format("0x%08x", i));
            }
            str = sb.toString();
        }
        return str;
    }
}
