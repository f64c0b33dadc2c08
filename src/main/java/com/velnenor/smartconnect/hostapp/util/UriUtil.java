package com.velnenor.smartconnect.hostapp.util;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

public class UriUtil {

    /**
     * Utility method for creating an URI referencing the specific resource belonging to the
     * specified {@link android.content.Context} and the passed resId parameter.
     *
     * @param previewResId The resourceId of the resource to reference.
     * @param context The context which will be used to retrieve the package name used in the URI.
     * @return The URI
     */
    public static String  resIdtoUriString(int previewResId, Context context) {
        return resIdtoUri(previewResId, context).toString();
    }

    /**
     * Utility method for creating an URI referencing the specific resource belonging to the
     * specified {@link android.content.Context} and the passed resId parameter.
     *
     * @param previewResId The resourceId of the resource to reference.
     * @param context The context which will be used to retrieve the package name used in the URI.
     * @return The URI
     */
    public static Uri resIdtoUri(int previewResId, Context context) {
        return Uri.parse(String.format(Locale.ROOT,
                "android.resource://%s/%d", context.getPackageName(), previewResId));
    }
}
