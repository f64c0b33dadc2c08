package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.os.Bundle;

/** An interface to dispatch UI events received over AEF to the application. */
public interface AefEventListener {

    /** An action for touch and list item click events. */
    enum TouchAction {
        /**
         * Extensions receive the ordinal of each constant, so add new constants at the end and
         * keep the existing order.
         */
        Press,
        LongPress,
        Release,
        ListItemAlignment,
        MultiPress,
        None
    }

    /** Direction for swipe events. */
    enum SwipeDirection {
        /**
         * Sent as the ordinal, so Up is 0 and Right is 3; keep this order.
         */
        Up,
        Down,
        Left,
        Right
    }

    /** An action for key events. */
    enum KeyAction {
        /**
         * Sent as the ordinal, so Press is 0, Release 1 and Repeat 2.
         */
        Press,
        Release,
        Repeat
    }

    /** Object is short pressed. */
    void onObjectShortClick(int cid);

    /** Object is long pressed. */
    void onObjectLongClick(int cid);

    /** A touch event occurred at the given x and y position. */
    void onTouch(TouchAction action, int x, int y, long timeStamp);

    /** A swipe event occurred. */
    void onSwipe(SwipeDirection direction);

    /** A key event occurred. */
    void onKey(KeyAction action, int keyCode, long timeStamp);

    /** Called when a list item was clicked. */
    void onListItemClick(Bundle data,
                         TouchAction action,
                         int subCId);

    /** Called when a menu item was clicked. */
    void onMenuItemClick(int menuItemId);

    /** Called when a list item was aligned (selected). */
    void onListItemAlignment(Bundle data);
}
