/*
 * A Node whose Android view is an AdapterView backed by an ExtensionListAdapter, and which also
 * holds the most recently set ListWindow.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.widget.AdapterView;

import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionListAdapter;
import com.velnenor.smartconnect.hostapp.extensions.control.ListWindow;

public class ListNode extends Node {
    private ListWindow mWindow;

    public void setWindow(ListWindow latestWindow) {
        mWindow = latestWindow;
    }

    public ListWindow getWindow() {
        return mWindow;
    }

    public ExtensionListAdapter getAdapter() {
        // Both casts throw ClassCastException if the view is not an AdapterView or its adapter is
        // another type.
        return (ExtensionListAdapter) ((AdapterView<?>) this.view).getAdapter();
    }
}
