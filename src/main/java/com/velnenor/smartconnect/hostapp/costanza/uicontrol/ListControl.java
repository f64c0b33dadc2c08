/*
 * Mirrors an Android AdapterView as a list resource for the remote display, keeping one
 * ListItemControl per loaded item position in a size-bounded cache. An ExtensionListAdapter
 * supplies views, items and the selection. updateItem builds item controls from incoming bundles
 * and caches them by position. generateResources then emits the list cid plus one sub-screen for
 * the default item and one for each cached item in the adapter's active window. Touch input goes
 * through the inner ListTouchProcessor, which turns press, long press, release and alignment
 * actions into item clicks and selection changes. setAdapter must run before a render with items,
 * because it builds the default item control.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionListAdapter;
import com.velnenor.smartconnect.hostapp.extensions.control.InputDelegator;
import com.velnenor.smartconnect.hostapp.extensions.control.ListWindow;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;
import com.velnenor.smartconnect.hostapp.util.UIUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

public class ListControl extends GroupControl implements ExtensionListAdapter.ActiveWindowChangeListener {

    /**
     * Upper bound on item controls held strongly; controls evicted beyond it are kept only weakly,
     * in the cache's side map.
     */
    private static final int MAX_CACHED_LIST_ITEMS = 100;

    /**
     * Stays -1 until the first dirty render with a non-empty adapter gets a cid from the resource
     * provider; clean passes re-add the stored value.
     */
    private int mListCid = -1;

    private final AdapterView<?> mAdapterView;
    private ExtensionListAdapter mAdapter;
    private ListItemControl mDefaultListItemControl;
    private final int mXmlLayoutId;

    private final ListTouchProcessor mTouchProcessor;
    private final ControlFactory mControlFactory;
    /**
     * Keyed by adapter position and filled only by updateItem; generateListItemsInActiveWindow
     * reads it for each position in the active window.
     */
    private final LruCache<Integer,ListItemControl> mListItems
            = new ListItemControlLruCache(MAX_CACHED_LIST_ITEMS);

    // The list cids for list items & the corresponding rectangles:
    private List<ResourceSubCid> mItemSubScreens = new LinkedList<ResourceSubCid>();

    private ListWindow mWindow;

    /**
     * Exposed through keepCurrentIndex. setSelectedPosition resets it to false, and markAsClean
     * sets it back to true on the next pass, which costs one extra dirty render.
     */
    private boolean mKeepCurrentIndex;

    /**
     * Set by the first generateResources call that finds a non-empty adapter; until then
     * markAsClean cleans normally.
     */
    private boolean mIsRenderedFullyAtleastOnce;

    /**
     * An LRU cache of item controls that parks each evicted control in a weak map. If that control
     * has not been garbage collected, a later get can recover it and put it back into the LRU.
     */
    class ListItemControlLruCache extends LruCache<Integer,ListItemControl>{

        private final WeakHashMap<Integer, ListItemControl> mWeaklyReferencedListItems =
                new WeakHashMap<Integer, ListItemControl>();

        public ListItemControlLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * LruCache.get calls this on a miss. A non-null result is stored in the LRU again; a null
         * result (never cached or already collected) makes get return null.
         */
        @Override
        protected ListItemControl create(Integer key) {
            return mWeaklyReferencedListItems.get(key);
        }

        /**
         * newValue is null for an eviction or remove and non-null when put replaces a key. Only
         * evicted or removed controls are kept weakly, so a control replaced by updateItem is
         * dropped.
         */
        @Override
        protected void entryRemoved(boolean evicted, Integer key,
                ListItemControl oldValue, ListItemControl newValue) {
            if (newValue == null) {
                mWeaklyReferencedListItems.put(key, oldValue);
            }
        }
    }

    /**
     * The touch processor is created here once; connectTouchProcessors later supplies its event
     * listener.
     */
    public ListControl(AdapterView<?> list, int xmlLayoutId, ControlFactory controlFactory) {
        super(list, true);
        mAdapterView = list;
        mXmlLayoutId = xmlLayoutId;
        mControlFactory = controlFactory;
        mTouchProcessor = new ListTouchProcessor();
    }

    /**
     * Registers for window and selection callbacks, then asks the adapter for the view at position
     * -1. That view becomes the default item control with layout -1 and position -1, and it
     * renders ahead of the real items on every pass.
     */
    public void setAdapter(ExtensionListAdapter adapter) {
        mAdapter = adapter;
        mAdapter.addWindowChangeListener(this);
        View defaultView = mAdapter.getView(-1,
                mAdapterView);
        mDefaultListItemControl = new ListItemControl(
                defaultView, -1,
                this, -1,
                mControlFactory, true);

        invalidate();
    }

    /**
     * Does nothing for a null or empty adapter. Clearing mKeepCurrentIndex makes markAsClean hold
     * the control dirty for one extra pass after the new selection is rendered.
     */
    public void setSelectedPosition(int position) {
        if (isAdapterValid()) {
            mAdapter.setSelection(position);
            mKeepCurrentIndex = false;
            invalidate();
        }
    }

    private boolean isAdapterValid() {
        return mAdapter != null && mAdapter.getCount() > 0;
    }

    /**
     * Order matters. The default item's sub-screen is added first and the active-window items
     * follow, so isMissingSubScreens can subtract one for it. The list cid is requested only on
     * dirty passes and appended after the sub-screens. With a null or empty adapter, only the
     * group's own resources are emitted.
     */
    @Override
    protected void generateResources(CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources,
            List<Integer> cids,
            List<ResourceSubCid> subScreens) {
        super.generateResources(resProvider, newResources, cids, subScreens);
        if (isAdapterValid()) {
            if (mIsDirty) {
                updateListControl(resProvider, newResources);
                scheduleTouchUpdate();
            }

            // A fresh list on each pass, so its size can be compared with the previous pass's
            // mItemSubScreens.
            List<ResourceSubCid> itemSubScreens = new LinkedList<ResourceSubCid>();
            mDefaultListItemControl.generateResources(
                    resProvider, newResources, cids, itemSubScreens);
            generateListItemsInActiveWindow(resProvider, newResources, itemSubScreens, mAdapter);

            // A changed number of item sub-screens also needs new touch data; for example, 3
            // becomes 5 when two more items of the window arrive.
            if (!isTouchUpdateNeeded() && itemSubScreens.size() != mItemSubScreens.size()) {
                scheduleTouchUpdate();
            }

            mItemSubScreens = itemSubScreens;
            subScreens.addAll(mItemSubScreens);
            cids.add(mListCid);

            mIsRenderedFullyAtleastOnce = true;
        }
    }

    private void updateListControl(CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources) {
        mListCid = resProvider.getListControl(newResources, this);
    }

    /**
     * Walks the positions from min to max inclusive. A position with no control (never received,
     * or evicted and then collected) is skipped, leaving its sub-screen out, and
     * isMissingSubScreens then reports true.
     */
    private void generateListItemsInActiveWindow(CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources, List<ResourceSubCid> subScreens,
            ExtensionListAdapter adapter) {
        ListWindow activeWindow = adapter.getActiveWindow();
        for (int i = activeWindow.mMinItemPosition; i <= activeWindow.mMaxItemPosition; i++) {
            ListItemControl item = mListItems.get(i);
            if (item != null) {
                // ListItemControl appends only to the sub-screen list, so this cid list is a
                // discarded local.
                List<Integer> cids = new LinkedList<Integer>();
                item.generateResources(resProvider, newResources, cids, subScreens);
                // Cleaned right after rendering, so the next pass reuses the item's stored
                // sub-screen unless updateItem replaces the control.
                item.markAsClean();
            }
        }
    }

    public void setWindow(ListWindow latestWindow) {
        mWindow = latestWindow;
    }

    public ListWindow getWindow() {
        return mWindow;
    }

    /**
     * Runs only when the adapter accepts the bundle. The layout comes from "data_xml_layout"
     * (default -1) and the position from "list_item_position" (default 0). The new control
     * replaces any cached one at that position. A re-render is requested only when the position
     * lies in the active window; other items wait until the window covers them.
     */
    public void updateItem(Bundle b) {
        if (isAdapterValid()) {
            if (mAdapter.updateItem(b)) {
                int viewXmlLayoutReference = b.getInt("data_xml_layout", -1);
                int position = b.getInt("list_item_position", 0);

                View view = mAdapter.getView(position, mAdapterView);
                ListItemControl listItem = new ListItemControl(
                        view, viewXmlLayoutReference, this, position, mControlFactory);
                mListItems.put(position, listItem);
                if (mAdapter.getActiveWindow().contains(position)) {
                    invalidate(false);
                }
            }

        }
    }

    @Override
    public void activeWindowChanged(ExtensionListAdapter adapter) {
        // Nothing to do here...
    }

    /**
     * A selection change is handled by requesting a re-render.
     */
    @Override
    public void selectionChanged(ExtensionListAdapter adapterForm) {
        invalidate(false);
    }

    public AdapterView<?> getAdapterView() {
        return mAdapterView;
    }

    public void requestMissingItem() {
        if(isAdapterValid()) {
            mAdapter.requestMissingItem();
        }
    }

    /**
     * Returns 0 for a null adapter as well as an empty one.
     */
    public int getItemCount() {
        if (!isAdapterValid()) {
            return 0;
        } else {
            return mAdapter.getCount();
        }
    }

    public int getXmlLayoutId() {
        return mXmlLayoutId;
    }

    public int getListCid() {
        return mListCid;
    }

    /**
     * Returns the position of a ListItemControl and -1 for any other control type. The default
     * item control also yields -1, because its position is -1.
     */
    @Override
    public int indexOf(UiControl uiControl) {
        int index = -1;
        try {
            ListItemControl listItemControl = (ListItemControl)uiControl;
            index = listItemControl.getPosition();
        } catch (ClassCastException e) {
            index = -1;
        }
        return index;
    }

    @Override
    public boolean hasChildren() {
        return isAdapterValid() && mAdapter.getCount() > 0;
    }

    public ExtensionListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Only a Gallery counts as horizontal; every other AdapterView is treated as vertical.
     */
    public boolean isHorizontal() {
        return mAdapterView instanceof Gallery;
    }

    /**
     * Only the list's own cid resolves to this control, so touches on the list reach
     * ListTouchProcessor.
     */
    @Override
    public UiControl findUiControlByKey(int rCid) {
        return (rCid == mListCid) ? this : null;
    }

    @Override
    protected InputDelegator.TouchProcessor getTouchProcessor() {
        return mTouchProcessor;
    }

    @Override
    protected void connectTouchProcessors(AefEventListener aefEventListener) {
        mTouchProcessor.setAefEventListener(aefEventListener);
    }

    /**
     * Acts only when "layout_reference" matches the list view's id. The position comes either
     * directly from "list_item_position" or through the adapter from "list_item_id"; if neither
     * key is present, nothing happens.
     */
    public void setSelectedPosition(Bundle eventBundle) {
        int listReference = eventBundle.getInt("layout_reference");
        if (mAdapterView.getId() == listReference) {
            if (eventBundle.containsKey("list_item_position")) {
                int position = eventBundle.getInt("list_item_position");
                setSelectedPosition(position);
            } else if (eventBundle.containsKey("list_item_id")) {
                int position = mAdapter.getPositionFromItemId(
                        eventBundle.getInt("list_item_id"));
                setSelectedPosition(position);
            }
        }
    }

    @Override
    protected boolean isTouchLockAppropriate() {
        // Allowed only when every item in the active window has produced a sub-screen.
        return isAdapterValid() && !isMissingSubScreens();
    }

    private boolean isMissingSubScreens() {
        // Note: minus one for the default item
        return mAdapter.getActiveWindow().size() != (mItemSubScreens.size() - 1);
    }

    /**
     * Trace: with mIsRenderedFullyAtleastOnce true and mKeepCurrentIndex false, the first call
     * only sets the flag, so the control stays dirty. The next call reaches super and cleans it.
     * Before any full render, the call cleans immediately.
     */
    @Override
    protected void markAsClean() {
        // Always re-render once,
        // in order to make sure that the list-control has been produced at least once.
        if (mIsRenderedFullyAtleastOnce && !mKeepCurrentIndex) {
            // The rendering engine has ensured that the list-control has been produced at this
            // point.
            mKeepCurrentIndex = true;
        } else {
            super.markAsClean();
        }
    }

    public boolean keepCurrentIndex() {
        return mKeepCurrentIndex;
    }

    /**
     * Remembers the coordinates of the last Press. Later Release, LongPress and alignment events
     * are reported at that point rather than at their own, and the clicked child view is found
     * there.
     */
    private class ListTouchProcessor extends InputDelegator.BaseTouchProcessor {

        protected int mLastShortPressX;
        protected int mLastShortPressY;

        @Override
        protected void onTouch(AefEventListener.TouchAction pressState, int x, int y, long timeStamp) {
            if (isAdapterValid()) {
                if (pressState == AefEventListener.TouchAction.Press) {
                    mLastShortPressX = x;
                    mLastShortPressY = y;
                }

                switch (pressState) {
                    case Press:
                    case LongPress:
                    case Release:
                        notifyTouchEvent(pressState, mLastShortPressX, mLastShortPressY, timeStamp);
                        break;
                    // An alignment is passed to listeners as a Release at the last press point.
                    case ListItemAlignment:
                        notifyTouchEvent(
                                AefEventListener.TouchAction.Release, mLastShortPressX, mLastShortPressY,
                                timeStamp);
                        break;
                    default:
                        break;
                }

                // Let extension/user handle ListItemAlignment
                if (pressState == AefEventListener.TouchAction.ListItemAlignment) {
                    // For ListItemAlignment, the y argument carries an item position, not a
                    // coordinate.
                    int position = y;
                    // This press event should not cause a list item click event...
                    // ... the press event should be handled differently than usual this time.
                    mLastPressState = AefEventListener.TouchAction.None;
                    Bundle alignmentListItem = mAdapter.getItem(position);
                    if (alignmentListItem != null) {
                        notifyListItemAlignment(alignmentListItem);
                    }
                    mAdapter.setSelection(position);
                } else if (pressState == AefEventListener.TouchAction.Release) {
                    if (mLastPressState == AefEventListener.TouchAction.Press) {
                        onListItemPress(mLastPressState, y);
                    }
                } else if (mLastPressState == AefEventListener.TouchAction.LongPress) {
                    onListItemPress(mLastPressState, y);
                }
            }
        }

        /**
         * If the adapter has no item bundle at the position, no event is sent. viewId is the
         * deepest clickable view under the last press point inside the adapter's selected view, or
         * -1.
         */
        private void onListItemPress(AefEventListener.TouchAction action, int position) {
            Bundle listItem = mAdapter.getItem(position);
            if (listItem != null) {
                int viewId = findTopClickableViewIdByCoordinates(
                        mAdapter.getSelectedView(), mLastShortPressX, mLastShortPressY);
                notifyListItemClick(listItem, action, viewId);
            }
        }

        /**
         * Recursive hit test on absolute rectangles. If the point lies inside v, v's id is taken
         * when v is clickable or long-clickable, and each child that matches overrides it, later
         * children over earlier ones. A point outside a parent skips its whole subtree.
         */
        private int findTopClickableViewIdByCoordinates(View v, int x, int y) {
            int viewId = -1;
            int absViewTop = UIUtils.getAbsoluteLeft(v);
            int absViewLeft = UIUtils.getAbsoluteTop(v);
            Rect rect = new Rect(absViewTop, absViewLeft,
                    absViewTop + v.getWidth(), absViewLeft + v.getHeight());
            if (Dbg.v()) {
                Dbg.v("Testing if %d,%d is within %s.", x, y, rect);
            }
            if (rect.contains(x, y)) {
                if (v.isClickable() || v.isLongClickable()) {
                    if (Dbg.v()) {
                        Dbg.v("%d,%d is within %s with id %d.",
                                x, y, v.getClass().getSimpleName(), v.getId());
                    }
                    viewId = v.getId();
                }
                if (v instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)v;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View child = vg.getChildAt(i);
                        int childViewId = findTopClickableViewIdByCoordinates(child, x, y);
                        if (childViewId != -1) {
                            viewId = childViewId;
                        }
                    }
                }
            }
            return viewId;
        }

    }
}
