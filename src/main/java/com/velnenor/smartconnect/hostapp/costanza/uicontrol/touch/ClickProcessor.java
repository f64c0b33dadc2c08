package com.velnenor.smartconnect.hostapp.costanza.uicontrol.touch;

import android.view.View;

import com.velnenor.smartconnect.hostapp.costanza.uicontrol.AefEventListener;
import com.velnenor.smartconnect.hostapp.extensions.control.InputDelegator;

/**
 * This class notifies short clicks and long clicks on a view whenever applicable. The objects are assumed to be
 * reached by their defined View Ids.
 */
public class ClickProcessor extends InputDelegator.BaseTouchProcessor {
    private final View mTouchedView;

    /**
     * {@link ClickProcessor#onTouch(AefEventListener.TouchAction, int, int, long)} events
     * are handled and processed. Based on the view, a obj click/obj long click is sent to be processed
     * from the app
     *
     * @param view view of the object touched
     */
    public ClickProcessor(View view) {
        mTouchedView = view;
    }

    /**
     * Implementation of {@link InputDelegator.BaseTouchProcessor#onTouch(AefEventListener.TouchAction, int, int, long)}
     * updates and notifies the listeners
     */
    @Override
    public void onTouch(AefEventListener.TouchAction eventType, int x, int y, long timeStamp) {
        // Listeners always get the raw touch event first, and at most one click notification
        // follows it.
        notifyTouchEvent(eventType, x, y, timeStamp);
        // A short click needs a Release while mLastPressState is Press. Because of the else, a
        // short click and a long click are never both sent for one event.
        if (mTouchedView.isClickable() && isShortPressClickIndication(eventType)) {
            // Clicks are always reported with the ID of the view given at construction; the touch
            // position is not used to pick a view.
            notifyObjectShortClick(mTouchedView.getId());
        } else if (mTouchedView.isLongClickable() && isLongPressClickIndication(eventType)) {
            notifyObjectLongClick(mTouchedView.getId());
        }
    }

    /**
     * This method matches up if the condition for click is matched.
     * @param eventType the type of new incoming event
     * @return result of if the condition is being satisfied
     */
    private boolean isShortPressClickIndication(AefEventListener.TouchAction eventType) {
        return mLastPressState == AefEventListener.TouchAction.Press && eventType == AefEventListener.TouchAction.Release;
    }

    /**
     * This method matches up if the condition for long click is matched.
     * @param eventType the type of new incoming event
     * @return result of if the condition is being satisfied
     */
    private boolean isLongPressClickIndication(AefEventListener.TouchAction eventType) {
        return eventType == AefEventListener.TouchAction.LongPress;
    }
}
