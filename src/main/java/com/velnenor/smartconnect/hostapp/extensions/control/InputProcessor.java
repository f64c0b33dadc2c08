/*
 * Turns touch and swipe indications from the accessory into intents for the control extension at
 * the top of the control extension stack. Each touch key is resolved to a view, and the kind of
 * view picks the route: the extension menu, a scaled absolute layout, a list, or the layout root
 * with its own clickable sub-views. A swipe is stored when it arrives and is only sent when a
 * later touch with the swipe key and action 2 completes it. The last press state, the first press
 * coordinates of a list touch and the pending swipe are shared between calls. They are cleared on
 * release, on list alignment, on render and on pause. Registered listeners are told about
 * releases, list alignment and menu clicks.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.CostanzaViewProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ListNode;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.protocol.IndicationSwipe;
import com.velnenor.smartconnect.hostapp.protocol.IndicationTouch;
import com.velnenor.smartconnect.hostapp.util.UIUtils;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The input processor translates touch and swipe indications from the accessory
 * into events sent to the control extension at the top of the control extension
 * stack.
 */
public class InputProcessor implements RenderListener,
        ControlExtensionStack.ControlExtensionStateChangeListener {

    /**
     * Event listener for touch releases, list item alignment and menu clicks.
     */
    public static interface TouchEventListener {
        /**
         * Notifies the listener that a touch was released.
         */
        void onReleased();

        /**
         * Notifies the listener that a list item was aligned.
         *
         * @param relativePosition the relative position of the aligned item.
         * @param listWindow the list window.
         * @param activeListAdapter the currently active list adapter.
         */
        void onListItemAligned(int relativePosition, ListWindow listWindow,
                ExtensionListAdapter activeListAdapter);

        /**
         * Notifies the listener that the menu was clicked or dismissed.
         */
        void onMenuClickedOrDismissed();

        /**
         * Check if this touch event listener should only receive one indication. The notification
         * removes the observer after receiving it if this is true.
         * @return true if this observer should remove itself after receiving one event, else
         *         false.
         */
        boolean isOneTimeListener();
    }

    /**
     * Wraps one listener callback so that notifyEvent can run the same loop, locking and one-time
     * removal for every event type.
     */
    private static interface EventNotifier {

        void notify(TouchEventListener listener);
    }

    /**
     * Marks that no action 0 or 1 has been recorded since the last release, alignment or reset.
     */
    private static final int NO_PRESS = -1;

    /**
     * Key of touch indications that belong to a swipe.
     */
    public static final int SWIPE_KEY = -1;

    /**
     * Guarded by its own monitor in addTouchEventListener and notifyEvent. One-time listeners are
     * dropped after they are notified once.
     */
    private final List<TouchEventListener> mEventListeners = new LinkedList<TouchEventListener>();

    /**
     * Holds the action of the most recent touch whose action was 0 or 1, or NO_PRESS. Short, long
     * and list clicks are told apart by this value when a later indication arrives.
     */
    private int mLastPressState = NO_PRESS;

    /**
     * Coordinates of the last action 0 on a list. List events are reported at these coordinates,
     * not at where the finger is now.
     */
    private int mLastShortPressX;

    private int mLastShortPressY;

    private final ControlExtensionStack mControlExtensionStack;

    private final ExtensionIntentSender mExtensionIntentSender;

    private final CostanzaViewProvider mViewProvider;

    /**
     * Swipe waiting for its completing touch. It is sent at most once and then cleared.
     */
    private IndicationSwipe mLastSwipe;

    public InputProcessor(ControlExtensionStack controlExtensionStack,
            ExtensionIntentSender extensionIntentSender,
            CostanzaViewProvider resCtrlProvider,
            TransitionConfirmer transitionConfirmer) {
        mControlExtensionStack = controlExtensionStack;
        mExtensionIntentSender = extensionIntentSender;
        mViewProvider = resCtrlProvider;
        // Registers for stack state changes so that onPaused can clear the input state.
        mControlExtensionStack.addStateChangeListener(this);
    }

    /**
     * Stores the swipe indication so that it can be sent to the control
     * extension when the swipe is completed.
     */
    public void process(IndicationSwipe swipeIndication) {
        // A swipe that arrives while no extension is running is dropped, so a later completing
        // touch has nothing to send.
        if (mControlExtensionStack.isEmpty()) {
            if (Dbg.d()) {
                Dbg.d("Ignored swipe indication, no running extension in host app.");
            }
        } else {
            mLastSwipe = swipeIndication;
        }
    }

    /**
     * Translate a touch indication for the control extension view into
     * events for the view that was touched.
     */
    public void process(IndicationTouch touchIndication) {
        // The press state is recorded before the empty-stack check, so press tracking goes on even
        // when the indication is then ignored.
        if ((touchIndication.getAction() == 0)
                || (touchIndication.getAction() == 1)) {
            mLastPressState = touchIndication.getAction();
        }

        // The touch is ignored here, so neither the release listeners nor the pending swipe are
        // touched.
        if (mControlExtensionStack.isEmpty()) {
            Dbg.d("Ignored touch indication, no running extension in host app.");
            return;
        }

        ControlExtension ctrlExtension = mControlExtensionStack.getTop();

        // Get touch position
        int x = touchIndication.getX();
        int y = touchIndication.getY();

        // Extract the view key from indication
        int key = touchIndication.getKey();

        // Only the lookup key is replaced. The menu branch below still reads the original key from
        // the indication as the item index.
        if (touchIndication.getAction() == 5) {
            // This action always targets the extension menu
            key = R.id.extension_menu;
        }

        // Swipe-key touches never reach the view lookup. Action 0 drops a stale swipe, action 2
        // sends the stored swipe once and notifies release, and any other action is only logged.
        if (key == SWIPE_KEY) {
            if (touchIndication.getAction() == 0) {
                mLastSwipe = null;
            } else if (touchIndication.getAction() == 2) {
                // If no swipe was stored since the last action 0, for example because the stack
                // was empty when it arrived, listeners are still told about the release but no
                // swipe intent is sent.
                if (mLastSwipe != null) {
                    mExtensionIntentSender.sendControlSwipeEventIntent(ctrlExtension,
                            mLastSwipe.getDirection(), mLastSwipe.getX(), mLastSwipe.getY());
                    mLastSwipe = null;
                }
                notifyRelease();
            } else if (Dbg.d()) {
                Dbg.d("Ignored swipe press.");
            }
            return;
        }

        // Look up the touched view by key
        CostanzaViewProvider.CostanzaView costanzaView = mViewProvider.getCostanzaViewByKey(key);
        // Unknown keys return early, so no release is notified even for action 2 or 3.
        if (costanzaView == null) {
            if (Dbg.d()) {
                Dbg.d("Ignored touch, no matching touch control (key=%d).", touchIndication.getKey());
            }
            return;
        }

        View touchedView = costanzaView.getAndroidView();
        Dbg.d("Pressed view: %s.", touchedView);

        // The menu is notified as clicked or dismissed for every touch on it, even when the index
        // names no item.
        if (touchedView instanceof ExtensionMenuLayout) {
            ExtensionMenuLayout menuView = (ExtensionMenuLayout) touchedView;
            // The item index is the indication key, and it is used as a child position in the menu
            // layout. Each child's tag is expected to be its MenuItem.
            int itemIndex = touchIndication.getKey();
            boolean indexOutOfBounds = itemIndex >= menuView.getChildCount();

            if (!indexOutOfBounds) {
                View itemView = menuView.getChildAt(itemIndex);
                MenuItem menuItem = (MenuItem) itemView.getTag();
                mExtensionIntentSender.sendMenuItemSelectedIntent(ctrlExtension,
                        menuItem.getId());

                if (Dbg.v()) {
                    Dbg.v("Sent menu item pressed intent, menuItem=%s.", menuItem);
                }
            }

            notifyMenuClickedOrDismissed();
        }

        else if (touchedView instanceof CostanzaAbsoluteLayout) {
            // Touch coordinates are in accessory space and are mapped into the extension's source
            // screen size relative to this view's bounds.
            LayoutData.DeviceScreenTranslation extensionScreen = ctrlExtension.getTargetScreen();
            Rect r = new Rect(
                    touchedView.getLeft(),
                    touchedView.getTop(),
                    touchedView.getRight(),
                    touchedView.getBottom());

            // How much we need to multiply touch position to gain the coordinates of the
            // extension's source screen.
            float scaleFactorX = extensionScreen.sourceWidth / (float) r.width();
            // Example: a view with left 10 and width 100 and a source width of 200 gives a scale
            // of 2.0, so a touch at x 35 is sent as (35 - 10) * 2 = 50.
            float scaleFactorY = extensionScreen.sourceHeight / (float) r.height();

            // The x coordinate that will be sent to the extension
            int translatedX = (int) ((x - r.left) * scaleFactorX);
            if (Dbg.v()) {
                Dbg.v("Touch translated x: %d.", translatedX);
            }

            // The y coordinate that will be sent to the extension
            int translatedY = (int) ((y - r.top) * scaleFactorY);
            if (Dbg.v()) {
                Dbg.v("Touch translated y: %d.", translatedY);
            }

            // Only touches inside the valid horizontal region are passed on, except for
            // action 2, which is always passed on.
            if (extensionScreen == LayoutData.DeviceScreenTranslation.NEWMAN_TO_COSTANZA) {
                // For action 2, x is clamped into leftX..rightX and the translated x is computed
                // again, so the extension still gets an end event. Other actions outside that
                // range are dropped, and the release step below is skipped for them.
                if (touchIndication.getAction() == 2) {
                    if (touchIndication.getX() < extensionScreen.leftX) {
                        x = extensionScreen.leftX;
                    } else if (touchIndication.getX() > extensionScreen.rightX) {
                        x = extensionScreen.rightX;
                    }
                    // Example: with leftX 20, a touch at x 5 is moved to 20 before scaling.
                    translatedX = (int) ((x - r.left) * scaleFactorX);
                } else if ((touchIndication.getX() < extensionScreen.leftX) ||
                        (touchIndication.getX() > extensionScreen.rightX)) {

                    if (Dbg.d()) {
                        Dbg.d("Ignored touch, outside valid region.");
                    }
                    return;
                }
            }

            // Pass the touch indication to the extension
            mExtensionIntentSender.sendControlTouchEventIntent(ctrlExtension,
                    touchIndication.getAction(),
                    touchIndication.getTimestamp(), translatedX, translatedY);

        } else if (touchedView instanceof AdapterView) {
            // List touches go through onListTouch, which reports the first press position and
            // sends list clicks.
            onListTouch(touchIndication, costanzaView, ctrlExtension);

        } else if (touchedView.getId() == R.id.extension_layout_root) {
            // Pass the touch to the extension
            mExtensionIntentSender.sendControlTouchEventIntent(ctrlExtension,
                    touchIndication.getAction(),
                    touchIndication.getTimestamp(), x, y);

            // Find the topmost clickable view under the touch
            int touchedSubViewId = findTopClickableViewIdByCoordinates(touchedView, x, y);
            // If no clickable sub-view lies under the touch, -1 comes back and only the raw touch
            // event is sent. Unlike the absolute layout, x and y are not scaled here.
            if (touchedSubViewId != -1) {
                View touchedSubView = touchedView.findViewById(touchedSubViewId);
                // A short click needs an earlier action 0 followed by action 2. A long click fires
                // on action 1 itself. Short click is checked first, so a view that allows both
                // gets only one intent per indication.
                if (touchedSubView.isClickable() && isShortPressClickIndication(touchIndication)) {
                    mExtensionIntentSender.sendObjectShortClickIntent(ctrlExtension,
                            touchedSubView.getId());
                } else if (touchedSubView.isLongClickable()
                        && isLongPressClickIndication(touchIndication)) {
                    mExtensionIntentSender.sendObjectLongClickIntent(ctrlExtension,
                            touchedSubView.getId());
                }
            }
        }

        // Actions 2 and 3 end the gesture for every view kind reached here. notifyRelease also
        // resets the press state.
        if ((touchIndication.getAction() == 2)
                || (touchIndication.getAction() == 3)) {
            notifyRelease();
        }
    }

    /**
     * Handles a touch on a list. Every event is reported at the first press position. Action 3 is
     * forwarded as action 2 and also aligns the list to the item given by the indication's y.
     * Nothing happens if the view has no adapter.
     */
    private void onListTouch(IndicationTouch touchIndication,
            CostanzaViewProvider.CostanzaView costanzaListView, ControlExtension ctrlExtension) {
        @SuppressWarnings("unchecked")
        AdapterView<Adapter> adapterView = (AdapterView<Adapter>) costanzaListView.getAndroidView();
        ExtensionListAdapter adapter = (ExtensionListAdapter) adapterView.getAdapter();
        if (adapter != null) {
            // The press coordinates are saved only on action 0. Later actions reuse them until the
            // next action 0 or reset.
            if (touchIndication.getAction() == 0) {
                mLastShortPressX = touchIndication.getX();
                mLastShortPressY = touchIndication.getY();
            }

            // Send the coordinates of the initial press, regardless of where the finger
            // currently is
            switch (touchIndication.getAction()) {
                // Actions 0, 1 and 2 are forwarded unchanged. Any other action except 3 sends no
                // touch event.
                case 0:
                case 1:
                case 2:
                    mExtensionIntentSender.sendControlTouchEventIntent(
                            ctrlExtension,
                            touchIndication.getAction(),
                            touchIndication.getTimestamp(),
                            mLastShortPressX, mLastShortPressY);
                    break;
                // Action 3 is reported to the extension as action 2.
                case 3:
                    mExtensionIntentSender.sendControlTouchEventIntent(
                            ctrlExtension,
                            2,
                            touchIndication.getTimestamp(),
                            mLastShortPressX, mLastShortPressY);
                    break;
                default:
                    break;
            }

            // On action 3 the y value is used as the relative position of the aligned item, not as
            // a pixel coordinate.
            if (touchIndication.getAction() == 3) {
                int position = touchIndication.getY();
                ListNode listNode = (ListNode)costanzaListView.getNode();
                notifyListItemAligned(position, adapter, listNode.getWindow());
            }
            else if (touchIndication.getAction() == 2) {
                // mLastPressState still holds the earlier 0 or 1 here, because action 2 does not
                // overwrite it. A list click is sent only after a plain press. After a long press
                // (state 1), action 2 sends nothing further.
                if (mLastPressState == 0) {
                    onListItemPress(ctrlExtension, adapter, mLastPressState,
                            touchIndication.getY());
                }
            }
            else if (mLastPressState == 1) {
                // This runs for actions other than 2 and 3 and fires once the state is 1. An
                // action 1 indication therefore sends a list click with action 1 right away.
                onListItemPress(ctrlExtension, adapter, mLastPressState,
                        touchIndication.getY());
            }
        }
    }

    /**
     * Turns the relative position into an absolute one through the adapter's active window and
     * sends a list click with that item's bundle. No intent is sent if the adapter has no item at
     * that position.
     */
    private void onListItemPress(Extension extension, ExtensionListAdapter adapter,
            int action, int relativePosition) {
        int absolutePosition = adapter.getActiveWindow()
                .getAbsolutePositionFromRelativePosition(relativePosition);
        Bundle listItem = (Bundle) adapter.getItem(absolutePosition);
        if (listItem != null) {
            // The clickable sub-view is looked up in the adapter's selected view at the first
            // press coordinates. -1 is passed on when none matches.
            int touchedSubViewId = findTopClickableViewIdByCoordinates(adapter.getSelectedView(),
                    mLastShortPressX, mLastShortPressY);
            mExtensionIntentSender.sendListClickIntent(extension, listItem, action,
                    touchedSubViewId);
        }
    }

    /**
     * Searches depth first and returns the id of the deepest clickable or long-clickable view
     * whose absolute bounds contain the point, or -1 if there is none. A child's match replaces
     * its parent's, and among siblings the last match in child order wins.
     */
    private int findTopClickableViewIdByCoordinates(View view, int x, int y) {
        int absLeft = UIUtils.getAbsoluteLeft(view);
        int absTop = UIUtils.getAbsoluteTop(view);

        Rect r = new Rect(
                absLeft,
                absTop,
                absLeft + view.getWidth(),
                absTop + view.getHeight());

        if (Dbg.v()) {
            Dbg.v("Testing if %d,%d is within %s.", x, y, r);
        }

        int topViewId = -1;
        // A view that does not contain the point is skipped together with all its children, even
        // if a child extends outside it.
        if (r.contains(x, y)) {
            if ((view.isClickable()) || (view.isLongClickable())) {
                if (Dbg.v()) {
                    Dbg.v("%d,%d is within %s with id %d.", x, y, view.getClass().getSimpleName(),
                            view.getId());
                }
                topViewId = view.getId();
            }

            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    int subViewId = findTopClickableViewIdByCoordinates(viewGroup.getChildAt(i), x,
                            y);
                    if (subViewId != -1) {
                        topViewId = subViewId;
                    }
                }
            }
        }

        return topViewId;
    }

    /**
     * True only when action 2 follows a recorded action 0 with no release in between.
     */
    private boolean isShortPressClickIndication(IndicationTouch touchIndication) {
        return mLastPressState == 0
                && touchIndication.getAction() == 2;
    }

    /**
     * Depends only on the current action, so it holds on the action 1 indication itself.
     */
    private boolean isLongPressClickIndication(IndicationTouch touchIndication) {
        return touchIndication.getAction() == 1;
    }

    /**
     * A listener added twice is kept twice and is notified twice per event.
     */
    public void addTouchEventListener(TouchEventListener listener) {
        synchronized (mEventListeners) {
            mEventListeners.add(listener);
        }
    }

    private void notifyListItemAligned(final int relativePosition,
            final ExtensionListAdapter adapter,
            final ListWindow listWindow) {
        // Alignment ends the press as well, so a later action 2 cannot be taken as a short click.
        mLastPressState = NO_PRESS;

        notifyEvent(new EventNotifier() {
            @Override
            public void notify(TouchEventListener listener) {
                listener.onListItemAligned(relativePosition, listWindow, adapter);
            }
        });
    }

    private void notifyRelease() {
        if (Dbg.v()) {
            Dbg.v("Notified release listeners.");
        }
        mLastPressState = NO_PRESS;

        notifyEvent(new EventNotifier() {
            @Override
            public void notify(TouchEventListener listener) {
                listener.onReleased();
            }
        });
    }

    private void notifyMenuClickedOrDismissed() {
        notifyEvent(new EventNotifier() {
            @Override
            public void notify(TouchEventListener listener) {
                listener.onMenuClickedOrDismissed();
            }
        });
    }

    /**
     * Listeners are called while the list lock is held. A one-time listener is removed through the
     * iterator right after its callback, once it reports itself as one-time.
     */
    private void notifyEvent(EventNotifier eventNotifier) {
        synchronized (mEventListeners) {
            Iterator<TouchEventListener> iterator = mEventListeners
                    .iterator();
            while (iterator.hasNext()) {
                TouchEventListener listener = iterator.next();
                eventNotifier.notify(listener);
                // isOneTimeListener is asked after the callback, so a listener can decide during
                // the callback whether it stays.
                if (listener.isOneTimeListener()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns true if last recorded indication was pressed (key down).
     */
    public boolean isPressed() {
        return mLastPressState == 0;
    }

    @Override
    public void onRendered() {
        // Every completed render drops any half-finished press, list press position and pending
        // swipe.
        reset();
    }

    @Override
    public void onResuming(Extension extension) {
    }

    @Override
    public void onPaused(Extension extension) {
        reset();
    }

    /**
     * Resets all fields to initial state.
     */
    public void reset() {
        // Clears the pending swipe as well as the press data, so a swipe-key action 2 that comes
        // after a reset sends no swipe.
        mLastPressState = NO_PRESS;
        mLastShortPressX = 0;
        mLastShortPressY = 0;
        mLastSwipe = null;
    }

}
