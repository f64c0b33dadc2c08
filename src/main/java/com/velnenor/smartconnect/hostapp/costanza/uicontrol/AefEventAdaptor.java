/*
 * Turns AefEventListener callbacks into calls on one ExtensionIntentSender, passing each enum as
 * its ordinal so it can travel as an int. List item events with a null data bundle are dropped.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionIntentSender;

/*package*/ class AefEventAdaptor implements AefEventListener {

    private final ExtensionIntentSender mIntentSender;

    public AefEventAdaptor(ExtensionIntentSender intentSender) {
        mIntentSender = intentSender;
    }

    @Override
    public void onObjectShortClick(int cid) {
        mIntentSender.sendObjectShortClickIntent(cid);
    }

    @Override
    public void onObjectLongClick(int cid) {
        mIntentSender.sendObjectLongClickIntent(cid);
    }

    @Override
    public void onTouch(TouchAction action, int x, int y, long timeStamp) {
        // The sender takes the timestamp before the coordinates, unlike the listener. The ordinal
        // follows declaration order, e.g. Release is sent as 2, so reordering the enum constants
        // changes the values sent.
        mIntentSender.sendControlTouchEventIntent(action.ordinal(), timeStamp, x, y);
    }

    @Override
    public void onSwipe(SwipeDirection direction) {
        mIntentSender.sendControlSwipeEventIntent(direction.ordinal());
    }

    @Override
    public void onKey(KeyAction action, int keyCode, long timeStamp) {
        mIntentSender.sendControlKeyEventIntent(action.ordinal(), keyCode, timeStamp);
    }

    @Override
    public void onListItemClick(Bundle data, TouchAction action,
            int subCId) {
        // With a null bundle no intent is sent at all.
        if (data != null) {
            mIntentSender.sendControlListItemClickIntent(data, action.ordinal(), subCId);
        }
    }

    @Override
    public void onMenuItemClick(int menuItemId) {
        mIntentSender.sendMenuItemSelectedIntent(menuItemId);
    }

    @Override
    public void onListItemAlignment(Bundle data) {
        if (data != null) {
            mIntentSender.sendControlListItemSelectedIntent(data);
        }
    }

}
