package com.velnenor.smartconnect.hostapp.extensions.widget;

import android.content.Context;

import java.util.Arrays;

/**
 * Helper class for dealing with widget styling.
 */
public class StyleHelper {

    /**
     * Gets a sorted int array with the corresponding id from a given set of
     * attributes.
     *
     * @param applicationContext to retrieve the package name.
     * @param styledAttrs The attributes to translate to id numbers.
     * @return a sorted array containing the attribute ids of the application
     *         package.
     */
    public static int[] getStyledAttributes(final Context applicationContext,
            final Enum<?>[] styledAttrs) {
        int[] result = new int[styledAttrs.length];
        int cnt = 0;
        for (Enum<?> attr : styledAttrs) {
            // getIdentifier returns 0 when the package has no attribute of that name, so unknown
            // names show up as zeros.
            result[cnt++] = applicationContext.getResources().getIdentifier(attr.name(),
                    "attr", applicationContext.getPackageName());
        }
        // After sorting, the result no longer lines up with enum order, so callers cannot index it
        // by ordinal. Any zeros come first.
        Arrays.sort(result);
        return result;
    }
}
