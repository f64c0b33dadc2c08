package com.velnenor.smartconnect.hostapp.extensions.control;

import android.os.Bundle;
import android.os.Handler;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.AefEventListener;
import com.velnenor.smartconnect.hostapp.protocol.IndicationSwipe;
import com.velnenor.smartconnect.hostapp.protocol.IndicationTouch;

/**
 * Delegates touch and menu events to the provided listeners.
 */
public class InputDelegator {

    /** The key for a swipe touch event. */
    public static final int SWIPE_KEY = -1;
    /**
     * Every listener callback runs on this handler, never on the thread that calls delegateInput.
     */
    private final Handler mHandler;
    private MenuListener mMenuListener;
    private TouchListenerProvider mTouchListenerProvider;

    /**
     * Creates an InputDelegator using the provided handler for posting the events to the
     * listeners.
     *
     * @param handler The handler where the events are posted.
     */
    public InputDelegator(Handler handler) {
        mHandler = handler;
    }

    /**
     * Sets the listener for menu actions.
     *
     * @param listener The MenuListener, or {@code null} to unset a listener.
     */
    public void setMenuListener(MenuListener listener) {
        mMenuListener = listener;
    }

    /**
     * Delegates a swipe touch event to the correct listener.
     *
     * @param swipeIndication The event data.
     */
    public void delegateInput(final IndicationSwipe swipeIndication) {
        // The provider is checked here on the calling thread, then read again inside the runnable,
        // so the provider in place when the handler runs the task is the one used.
        if (mTouchListenerProvider == null) {
            if (Dbg.d()) {
                Dbg.d("Ignored touch input, missing listener provider.");
            }
        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The key routes the swipe; SWIPE_KEY (-1) is the key BaseTouchProcessor
                    // treats as the swipe area.
                    TouchListenerProvider provider = mTouchListenerProvider;
                    TouchProcessor touchProcessor = provider == null ? null
                            : provider.getTouchProcessor(swipeIndication.getKey());
                    // A provider may have no processor for a key; the event is then dropped with
                    // only a debug log.
                    if (touchProcessor == null) {
                        if (Dbg.d()) {
                            Dbg.d("Ignored swipe, no matching touch processor (key=0x%08x).",
                                    swipeIndication.getKey());
                        }
                    } else {
                        touchProcessor.onSwipe(swipeIndication);
                    }
                }
            });
        }
    }

    /**
     * Delegates a touch event to the correct listener.
     *
     * @param touchIndication The event data.
     */
    public void delegateInput(final IndicationTouch touchIndication) {
        // Action 5 is a menu action.
        if (touchIndication.getAction() == IndicationTouch.ACTION_MENU_PRESS) {
            // Action 5 never reaches the touch processors. With no menu listener set, it is
            // dropped without a log.
            if (mMenuListener != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // mMenuListener is read when the task runs, so a listener set or cleared
                        // after posting decides who gets the key.
                        MenuListener listener = mMenuListener;
                        if (listener != null) {
                            listener.onMenuAction(touchIndication.getKey());
                        }
                    }
                });
            }
        } else {
            // Every action other than 5 goes this way, including codes BaseTouchProcessor maps to
            // None and then ignores.
            if (mTouchListenerProvider == null) {
                if (Dbg.d()) {
                    Dbg.d("Ignored touch input, missing listener provider.");
                }
            } else {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The lookup happens on the handler thread, so a provider swapped before
                        // the task runs serves this touch.
                        TouchListenerProvider provider = mTouchListenerProvider;
                        TouchProcessor touchProcessor = provider == null ? null
                                : provider.getTouchProcessor(touchIndication.getKey());
                        if (touchProcessor == null) {
                            if (Dbg.d()) {
                                Dbg.d("Ignored touch, no matching touch processor (key=0x%08x).",
                                        touchIndication.getKey());
                            }
                        } else {
                            touchProcessor.onTouch(touchIndication);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets a provider of TouchListeners. This must be set before touches or swipes are received.
     *
     * @param provider The provider, or {@code null} to clear the provider.
     */
    public void setTouchListenerProvider(TouchListenerProvider provider) {
        mTouchListenerProvider = provider;
    }

    /**
     * Gives classes the ability to provide TouchListeners for touch handling. An actual
     * listener might not always be required.
     */
    public interface TouchListenerProvider {
        /**
         * Returns the TouchProcessor connected with the provided {@code key}.
         *
         * @param key A key uniquely identifies a control. It is used for pairing control events with
         * touch input.
         * @return The touch processor, or {@code null} if none could be provided.
         */
        TouchProcessor getTouchProcessor(int key);
    }

    /**
     * Used to process incoming swipe or touch events.
     */
    public interface TouchProcessor {
        /**
         * Process a touch event.
         *
         * @param touchIndication The event data.
         */
        void onTouch(IndicationTouch touchIndication);

        /**
         * Process a swipe event.
         *
         * @param swipeIndication The event data.
         */
        void onSwipe(IndicationSwipe swipeIndication);
    }

    /**
     * Base implementation of the TouchProcessor interface.
     */
    public abstract static class BaseTouchProcessor implements TouchProcessor {
        /**
         * The last AefEventListener.TouchAction which is a PRESS or LONG_PRESS.
         */
        protected AefEventListener.TouchAction mLastPressState =
                AefEventListener.TouchAction.None;
        /**
         * The listener for events handled by the TouchProcessor.
         */
        protected AefEventListener mAefEventListener;
        /**
         * The swipe waiting for the next release on SWIPE_KEY. A press on that key clears it, and
         * a release consumes it.
         */
        private IndicationSwipe mLastSwipe;

        /**
         * Set the listener of AefEvents
         *
         * @param listener The listener to notify about AefEvents.
         */
        public void setAefEventListener(AefEventListener listener) {
            mAefEventListener = listener;
        }

        @Override
        public void onSwipe(IndicationSwipe swipeIndication) {
            // Only stored here; no swipe is reported until a touch release on SWIPE_KEY arrives.
            mLastSwipe = swipeIndication;
        }

        @Override
        public void onTouch(IndicationTouch touchIndication) {
            AefEventListener.TouchAction action = getTouchAction(touchIndication.getAction());

            // Codes outside 0..4 map to None and are dropped before any state changes, so
            // mLastSwipe and mLastPressState stay as they were.
            if (action != AefEventListener.TouchAction.None) {
                // Swipe-key sequence: press (0) clears any old swipe, and release (2) reports the
                // pending swipe. With no swipe pending, the release goes through as a plain touch.
                // Long press and codes 3 and 4 on this key are only logged.
                if (touchIndication.getKey() == SWIPE_KEY) {
                    if (touchIndication.getAction() == IndicationTouch.ACTION_PRESS) {
                        mLastSwipe = null;
                    } else if (touchIndication.getAction() == IndicationTouch.ACTION_RELEASE) {
                        if (mLastSwipe != null) {
                            // The swipe is cleared after it is reported, so one swipe gives at
                            // most one swipe event.
                            notifySwipeEvent(getSwipeDirection(mLastSwipe.getDirection()));
                            mLastSwipe = null;
                        } else {
                            onTouch(action, touchIndication.getX(), touchIndication.getY(),
                                    touchIndication.getTimestamp());
                        }
                    } else {
                        if (Dbg.d()) {
                            Dbg.d("Ignored swipe press.");
                        }
                    }
                } else {
                    // Only Press and LongPress are recorded; Release, ListItemAlignment and
                    // MultiPress leave the last press state as it was.
                    if (action == AefEventListener.TouchAction.Press
                            || action == AefEventListener.TouchAction.LongPress) {
                        mLastPressState = action;
                    }

                    onTouch(action, touchIndication.getX(), touchIndication.getY(),
                            touchIndication.getTimestamp());
                }
            }
        }

        /**
         * 0 Up, 1 Down, 2 Left; every other value, negatives included, becomes Right.
         */
        private AefEventListener.SwipeDirection getSwipeDirection(int direction) {
            AefEventListener.SwipeDirection swipeDirection;
            switch (direction) {
                case IndicationSwipe.SWIPE_IND_DIRECTION_UP:
                    swipeDirection = AefEventListener.SwipeDirection.Up;
                    break;
                case IndicationSwipe.SWIPE_IND_DIRECTION_DOWN:
                    swipeDirection = AefEventListener.SwipeDirection.Down;
                    break;
                case IndicationSwipe.SWIPE_IND_DIRECTION_LEFT:
                    swipeDirection = AefEventListener.SwipeDirection.Left;
                    break;
                default:
                    swipeDirection = AefEventListener.SwipeDirection.Right;
                    break;
            }
            return swipeDirection;
        }

        /**
         * 0 Press, 1 LongPress, 2 Release, 3 ListItemAlignment, 4 MultiPress; anything else is
         * None. Code 5 is sent to the menu listener by delegateInput before it can get here.
         */
        private AefEventListener.TouchAction getTouchAction(int touchIndicationAction) {
            AefEventListener.TouchAction actionValue;
            switch (touchIndicationAction) {
                case IndicationTouch.ACTION_PRESS:
                    actionValue = AefEventListener.TouchAction.Press;
                    break;
                case IndicationTouch.ACTION_LONG_PRESS:
                    actionValue = AefEventListener.TouchAction.LongPress;
                    break;
                case IndicationTouch.ACTION_RELEASE:
                    actionValue = AefEventListener.TouchAction.Release;
                    break;
                case IndicationTouch.ACTION_ALIGN_INDEX:
                    actionValue = AefEventListener.TouchAction.ListItemAlignment;
                    break;
                case IndicationTouch.ACTION_MULTI_PRESS:
                    actionValue = AefEventListener.TouchAction.MultiPress;
                    break;
                default:
                    actionValue = AefEventListener.TouchAction.None;
                    break;
            }

            return actionValue;
        }

        /**
         * Notify that a touch event has occurred within a control.
         *
         * @param action   The action that occured.
         * @param x        x coordinate of touch.
         * @param y        y coordinate of touch.
         * @param timestamp The time at which the key event occurred, in milliseconds.
         */
        protected void notifyTouchEvent(AefEventListener.TouchAction action, int x,
                int y, long timestamp) {
            // Each notify method does nothing while no AefEventListener is set, so subclasses can
            // call them without checking.
            if (isAefEventListenerValid()) {
                mAefEventListener
                        .onTouch(action, x, y, timestamp);
            }
        }

        /**
         * Notify that a key event has occurred.
         *
         * @param action  The action that occured.
         * @param keyCode The key code of the physical or virtual key.
         * @param timestamp The time at which the key event occurred, in milliseconds.
         */
        protected void notifyKeyEvent(AefEventListener.KeyAction action,
                int keyCode, long timestamp) {
            if (isAefEventListenerValid()) {
                mAefEventListener.onKey(action, keyCode, timestamp);
            }
        }

        /**
         * Notify that a swipe event has occurred.
         *
         * @param direction The direction of the swipe.
         */
        protected void notifySwipeEvent(AefEventListener.SwipeDirection direction) {
            if (isAefEventListenerValid()) {
                mAefEventListener.onSwipe(direction);
            }
        }

        /**
         * Notify that an object has been clicked.
         *
         * @param id The id of the view that was clicked.
         */
        protected void notifyObjectShortClick(int id) {
            if (isAefEventListenerValid()) {
                mAefEventListener.onObjectShortClick(id);
            }
        }

        /**
         * Notify that the object has been long clicked.
         *
         * @param id The id of the view that was clicked.
         */
        protected void notifyObjectLongClick(int id) {
            if (isAefEventListenerValid()) {
                mAefEventListener.onObjectLongClick(id);
            }
        }

        /**
         * Notify that a list item has been clicked.
         *
         * @param listItem        The list item that was clicked.
         * @param action          The action which occurred (e.g. {AefEventListener.TouchAction.Press}).
         * @param itemSubViewId The id of the sub view of the listItem which was clicked.
         */
        protected void notifyListItemClick(Bundle listItem, AefEventListener.TouchAction action,
                int itemSubViewId) {
            if (isAefEventListenerValid()) {
                mAefEventListener.onListItemClick(listItem, action, itemSubViewId);
            }
        }

        /**
         * Notify that an aligned list item has been clicked.
         *
         * @param listItem The list item that was clicked.
         */
        protected void notifyListItemAlignment(Bundle listItem) {
            if (isAefEventListenerValid()) {
                mAefEventListener.onListItemAlignment(listItem);
            }
        }

        /**
         * Notify that a menu item has been clicked.
         *
         * @param menuItemId The id of the menu item that was clicked.
         */
        protected void notifyMenuItemClick(int menuItemId) {
            if (isAefEventListenerValid()) {
                mAefEventListener.onMenuItemClick(menuItemId);
            }
        }

        private boolean isAefEventListenerValid() {
            return mAefEventListener != null;
        }

        /**
         * Handle touch press and swipe events, delivers generic touch actions.
         *
         * @param action touch action.
         *
         * @param x         the x pos.
         * @param y         the y pos.
         * @param timestamp the timestamp.
         */
        protected abstract void onTouch(AefEventListener.TouchAction action,
                int x, int y, long timestamp);
    }

    /**
     * Used to listen for input events in a Control.
     */
    public interface TouchEventListener {

        /**
         * Called when a current list item is aligned at the center of a list view.
         *
         * @param position    The position of the aligned item.
         * @param window        The list window where the state has been aligned.
         * @param adapter The list adapter associated with the list control that aligned this item.
         */
        void onListItemAligned(int position, ListWindow window,
                ExtensionListAdapter adapter);

        /**
         * Called when a menu has been clicked or dismissed.
         */
        void onMenuClickedOrDismissed();

        /**
         * Called when **a** control has been released, i.e. called when a user has finished
         * interacting with any control.
         */
        void onReleased();

        /**
         * Called to check if an event listener is only meant to be used once.
         *
         * @return {@code true} if the listener is only meant to be used once.
         */
        boolean isOneTimeListener();
    }

    /**
     * Used to listen for touches on a menu.
     */
    public interface MenuListener {

        /**
         * Called when the menu is activated or deactivated.
         *
         * @param key The key identifying the menu.
         */
        void onMenuAction(int key);
    }
}
