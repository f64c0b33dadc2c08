package com.velnenor.smartconnect.hostapp.preferences.menu;

import android.view.ActionMode;
import android.view.Menu;

/**
 * All callback methods that is needed to be implemented for the mark mode handling
 * in the {@link android.view.ActionMode.Callback} style.
 */
public interface MarkModeCallback extends ActionMode.Callback {

    /** Position of marked all item in the selection spinner */
    int MARK_ALL_POSITION = 0;

    /** Position of unmarked all item in selection spinner */
    int UNMARK_ALL_POSITION = 1;

    /**
     * Refresh components that lies in the action mode menu.
     */
    void notifyDataSetChanged();

    /**
     * Set the callback listeners for supported operations available in the mark mode.
     *
     * @param markListener MarkModeCallback.MarkableListener listener instance
     */
    void setMarkCallBackListener(MarkableListener markListener);

    /**
     * @return the menu  {@link android.view.Menu}.
     */
    Menu getActionMenu();

    /**
     * An interface that defines all implemented callbacks.
     */
    interface MarkableListener {

        /**
         * Called when items should be marked.
         */
        void onMarkAll();

        /**
         * Called when items should be unmarked.
         */
        void onUnMarkAll();

        /**
         * Get called when comparing the list adapter to determine if they need to swap
         * between the mark mode menu and the default menu.
         */
        void onUpdateActionMenu();

        /**
         * Called when items which are marked should be deleted.
         */
        void onDeleteMarkedItems();

        /**
         * Called when the action mode is destroyed.
         */
        void onNotifyActionModeDestroy();
    }
}
