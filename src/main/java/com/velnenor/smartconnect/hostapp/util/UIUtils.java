/*
 * Small UI helpers: one turns a Bundle's parcelable array into a Bundle array, and the others sum
 * view offsets up the parent chain to give a view's position relative to its root view.
 */
package com.velnenor.smartconnect.hostapp.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewParent;

/**
 * Contains basic UI operations
 */
public class UIUtils {

    public static Bundle[] getBundleArray(Bundle b, String key) {
        return getBundleArray(b.getParcelableArray(key));
    }

    public static Bundle[] getBundleArray(Parcelable[] p) {
        Bundle[] b = null;
        // Null or empty input returns null, not an empty array; arraycopy throws
        // ArrayStoreException if any element is not a Bundle.
        if (p != null && p.length > 0) {
            b = new Bundle[p.length];
            System.arraycopy(p, 0, b, 0, b.length);
        }
        return b;
    }

    public static int getAbsoluteTop(View v) {
        ViewParent vp = v.getParent();
        int top = 0;
        if (!(vp instanceof View)) {
            top = v.getTop();
        } else {
            View vParent = (View) vp;
            // Recursion stops below the root view, whose own offset is not added; e.g. a top of 10
            // inside a parent at 30 directly under the root gives 40.
            if (v.getParent() == v.getRootView()) {
                top = v.getTop();
            } else {
                top = v.getTop() + getAbsoluteTop(vParent);
            }
        }
        return top;
    }

    public static int getAbsoluteLeft(View v) {
        ViewParent vp = v.getParent();
        int left = 0;
        if (!(vp instanceof View)) {
            left = v.getLeft();
        } else {
            View vParent = (View) vp;
            if (v.getParent() == v.getRootView()) {
                left = v.getLeft();
            } else {
                left = v.getLeft() + getAbsoluteLeft(vParent);
            }
        }
        return left;
    }
}
