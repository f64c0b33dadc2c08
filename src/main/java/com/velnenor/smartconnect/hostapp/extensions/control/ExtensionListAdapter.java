package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.UiControl;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.layout.ExtensionLayoutInflater;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The API adapter used to host UI lists on the Control API. It provides methods that reflect
 * android's Adapter-APIs and requests missing list items from the extension.
 */
public class ExtensionListAdapter {

    /**
     * Upper bound on the active window, counted in screens of items. A list showing 2.67 items per
     * screen gets at most 5 * 2 = 10 items.
     */
    private static final int MAX_FULLSCREENS = 5;

    /**
     * Hard cap on the active window, however many items fit on a screen.
     */
    private static final int MAX_ACTIVE_WINDOW_SIZE = 27;

    private static final int MAX_DEFAULT_VIEWS_PER_CONVERT_VIEW = 10;

    private static final int NO_SELECTION = -1;

    private static final int INITIAL_LAYOUTS_PER_ADAPTER = 16;

    /**
     * Nearby requests reach this many window sizes past the end of the active window.
     */
    private static final int NEARBY_WINDOWS_TO_REQUEST_FORWARDS = 3;

    /**
     * Nearby requests reach this many window sizes before the start of the active window.
     * isActiveWindowInvalid also uses it as the edge margin, in screens.
     */
    private static final int NEARBY_WINDOWS_TO_REQUEST_BACKWARDS = 2;

    /**
     * The data sets used by the list to represent data in the UI.
     */
    private final SparseArray<Bundle> mListContent;

    /**
     * The base package name of the extension owning this list.
     */
    private final String mBasePackageName;

    /**
     * The AdapterView holding this Adapter.
     */
    private final AdapterView<?> mAdapterView;

    /**
     * The number of items considered active in the UI.
     */
    private final int mListCount;

    /**
     * Keeps track of which elements that has been requested from the client.
     */
    private final boolean[] mItemRequested;

    /**
     * A default view used when nothing but an empty Adapter View is available.
     */
    private final View mEmptyDefaultView;

    /**
     * The currently active window, tracking which items to fetch from the client.
     */
    private ListWindow mActiveWindow = ListWindow.EmptyWindow;

    /**
     * The selected item position.
     */
    private int mSelectedPosition = NO_SELECTION;

    /**
     * The Context used to access the application's resources.
     */
    private Context mContext = null;

    /**
     * The Layout Inflater used to load layouts and parse data.
     */
    private final ExtensionLayoutInflater mInflater;

    /**
     * A flyweight design that cache views to reuse them.
     */
    private final SparseArray<View> mConvertViews = new SparseArray<View>(INITIAL_LAYOUTS_PER_ADAPTER);

    /**
     * Listeners to notify when the active list window or the selection changes.
     */
    private final List<ActiveWindowChangeListener> mWindowChangeListeners =
            new LinkedList<ActiveWindowChangeListener>();

    /**
     * The Intent Sender to use for sending data to extension.
     */
    private final ExtensionIntentSender mExtensionIntentSender;

    /**
     * The number of items that fit in the visible area of the list.
     */
    private int mMaxVisibleItems;

    /**
     * Caches the default values for a convert view, to apply pre-defined values to data contents
     * that are not transferred.
     */
    private final SparseArray<SparseArray<Object>> mDefaultValues =
            new SparseArray<SparseArray<Object>>(INITIAL_LAYOUTS_PER_ADAPTER);

    /**
     * Helps to determine the best size of the cached list window to request.
     */
    private float mItemsPerListSizeRatio;

    /**
     * Used in combination with constants to get the size of the snapped list window.
     */
    private float mLastChangeDirection;

    /**
     * A default view to use when no layout is available.
     */
    private UiControl mDefaultItemResource;

    /**
     * Constructs a new adapter object.
     *
     * @param context The Context used to access the application's resources.
     * @param adapterView The AdapterView holding this Adapter.
     * @param defaultItemResource The default layout to show waiting for update.
     * @param itemCount The number of items considered active
     * @param clientListPos The initial selection from the client-side.
     * @param extension The extension owning this list.
     * @param extensionIntentSender The sender used to send requests to the extension.
     */
    public ExtensionListAdapter(Context context, AdapterView<?> adapterView,
            int defaultItemResource, int itemCount, int clientListPos, Extension extension,
            ExtensionIntentSender extensionIntentSender) {
        mContext = context;
        mBasePackageName = extension.getBasePackageName();
        mExtensionIntentSender = extensionIntentSender;
        mInflater = new ExtensionLayoutInflater(extension.getBasePackageName(), mContext);
        mAdapterView = adapterView;
        mListContent = new SparseArray<Bundle>();
        mEmptyDefaultView = new LinearLayout(mContext);
        // The placeholder is laid out first so that it has a size before updateActiveWindow
        // divides the list size by it.
        setLayoutParams(mEmptyDefaultView, mAdapterView);
        mInflater.layout(mEmptyDefaultView, mAdapterView);

        // mListCount must be set before updateActiveWindow, which clamps the window to mListCount
        // - 1. A negative itemCount makes the array allocation throw.
        mListCount = itemCount;
        mItemRequested = new boolean[mListCount];
        // The selection is still NO_SELECTION here, so the first window starts at position 0.
        // setSelection below then moves it to the client position.
        if (updateActiveWindow()) {
            requestMissingItem();
        }
        setSelection(clientListPos);

    }

    /**
     * Registers a callback to be invoked for changes to this list adapter's active window.
     *
     * @param listener The callback that will run.
     */
    public void addWindowChangeListener(ActiveWindowChangeListener listener) {
        synchronized (mWindowChangeListeners) {
            mWindowChangeListeners.add(listener);
        }
    }

    /**
     * Called from updateActiveWindow while the adapter lock is held. Listeners run on the caller's
     * thread under both locks.
     */
    private void notifyWindowChanged(ListWindow newPendingWindow) {
        synchronized (mWindowChangeListeners) {
            for (ActiveWindowChangeListener listener : mWindowChangeListeners) {
                listener.activeWindowChanged(this);
            }
        }
    }

    private void notifySelectionChangeListeners() {
        synchronized (mWindowChangeListeners) {
            for (ActiveWindowChangeListener listener : mWindowChangeListeners) {
                listener.selectionChanged(this);
            }
        }
    }

    /**
     * Updates data in this List Adapter. The update value will only trigger changes in here if the
     * received value is different from the current value held by this adapter.
     *
     * @param itemData The data that is requested to be updated in this adapter.
     * @return Whether the item bundle was actually updated.
     */
    public synchronized boolean updateItem(Bundle itemData) {
        boolean updated = false;
        // Updates addressed to another list are logged and dropped.
        int layoutReference = itemData.getInt("layout_reference");
        if (layoutReference != mAdapterView.getId()) {
            Dbg.d("Directed to an incorrect layout, %d, this=%d.", layoutReference,
                    mAdapterView.getId());
        } else {
            int layoutResId = itemData.getInt("data_xml_layout", -1);
            // A missing data_xml_layout reads as -1 and is rejected, as is zero.
            if (layoutResId > 0) {

                // A missing position reads as 0.
                int pos = itemData.getInt("list_item_position", 0);
                Bundle currentItem = mListContent.get(pos);
                // A position with no stored data never compares equal to incoming data, so first
                // content is always stored.
                if (isBundleEqual(itemData, currentItem)){

                    if (Dbg.d()) {
                        Dbg.d("Item was not changed, skipped update, pos %d.", pos);
                    }
                } else {
                    mListContent.put(pos, itemData);

                    // The first stored item gives the placeholder the size of real items. This
                    // changes the items-per-screen estimate that sizes the window.
                    if (mListContent.size() == 1){
                        updateDefaultView(pos);
                    }
                    updated = true;
                    if (Dbg.v()) {
                        Dbg.v("Updated list item pos %d.", pos);
                    }
                }
            } else {
                if (Dbg.d()) {
                    Dbg.d("Specified layout was invalid, %s.", layoutResId);
                }
            }
        }
        return updated;
    }

    public boolean isBundleEqual(Bundle b1, Bundle b2) {
        if (b1 == b2) {
            return true;
        }
        if (b1 == null || b2 == null) {
            return false;
        }
        // Bundles with different key counts are unequal without inspecting any values.
        if (b1.size() != b2.size()) {
            return false;
        }
        Set<String> keys = b1.keySet();
        for (String key : keys) {
            Object item1 = b1.get(key);
            Object item2 = b2.get(key);
            if (item1 instanceof Bundle && item2 instanceof Bundle) {
                if (!isBundleEqual((Bundle) item1, (Bundle) item2)) {
                    return false;
                }
            } else if (item1 == null) {
                if (item2 != null || !b2.containsKey(key)) {
                    return false;
                }
            } else if (!item1.equals(item2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the placeholder the size of the real item at pos and recomputes the window, because
     * the item size ratio feeds the window size.
     */
    private void updateDefaultView(int pos) {
        View convertView = getView(pos, mAdapterView);

        boolean needToUpdate = mEmptyDefaultView.getWidth() != convertView.getWidth() ||
                mEmptyDefaultView.getHeight() != convertView.getHeight();
        if (needToUpdate || mDefaultItemResource == null) {

            mEmptyDefaultView.layout(0, 0, convertView.getWidth(), convertView.getHeight());

            updateActiveWindow();
        }
    }

    /**
     * Returns the number of items considered active for this List Adapter. This value is immutable
     * during the lifetime of the list adapter.
     *
     * @return the number of items considered active.
     */
    public synchronized int getCount() {
        return mListCount;
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's data set.
     * @return The data that was stored at the specified position.
     */
    public synchronized Bundle getItem(int position) {
        if (Dbg.v()) {
            Dbg.v("getItem() - position %d", position);
        }

        // Returns null for positions whose data has not been received or was cleared.
        return mListContent.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return Always 0.
     */
    public long getItemId(int position) {
        return 0L;
    }

    /**
     * Returns the position of an item in the internal data set given a list item id.
     *
     * @param itemId The list item id used to find the position.
     * @return The position of a list item in an in memory data set, or -1 if not found.
     */
    public synchronized int getPositionFromItemId(int itemId) {
        // Keys are scanned in ascending order, so the lowest matching position wins. Items without
        // list_item_id read as 0 and match itemId 0.
        int position = -1;

        for (int i = 0; i < mListContent.size(); ++i) {
            int key = mListContent.keyAt(i);
            Bundle item = mListContent.get(key);
            if (item != null && item.getInt("list_item_id") == itemId) {
                position = key;
                break;
            }
        }

        return position;
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     *
     * @param position The position of the item within the adapter's data set of the item whose view
     *            we want.
     * @param parent The parent that this view will eventually be attached to.
     * @return A View corresponding to the data at the specified position.
     */
    public synchronized View getView(int position, ViewGroup parent) {
        if (Dbg.v()) {
            Dbg.v("getView() - position %d", position);
        }
        // One view is shared per layout id, and the placeholder is shared by all empty positions.
        // A returned view is only valid until the next call.
        View convertView = null;
        Bundle item = mListContent.get(position);

        if (item != null) {
            // A cached convert view may be used to display this contents
            int layoutId = item.getInt("data_xml_layout");

            convertView = getConvertView(layoutId);
        }

        if (convertView == null) {
            // No contents received for this position, just show default view.
            if (mEmptyDefaultView.getWidth() == 0 || mEmptyDefaultView.getHeight() == 0) {
                setLayoutParams(mEmptyDefaultView, parent);
                mInflater.layout(mEmptyDefaultView, parent);
            }
            convertView = mEmptyDefaultView;
        } else {
            // Use the cached convert view.
            Bundle content = mListContent.get(position);
            mInflater.updateLayout(convertView, content.getParcelableArray("layout_data"));
            mInflater.layout(convertView, parent);
        }
        // Pins the top-left corner to the origin. Right and bottom keep their values, because
        // getWidth() and getHeight() are read after left and top become 0.
        convertView.setLeft(0);
        convertView.setTop(0);
        convertView.setRight(convertView.getWidth());
        convertView.setBottom(convertView.getHeight());
        return convertView;
    }

    /**
     * Retrieves a convert view for drawing an extension layout.
     *
     * @param clientLayoutId The layout id used to get a convert view.
     * @return A cached convert view, inflated on first use. The returned views are not
     *         guaranteed to be different on each call.
     */
    private View getConvertView(int clientLayoutId) {

        View convertView;
        // At most one view is cached per client layout id.
        convertView = mConvertViews.get(clientLayoutId);
        if (convertView == null) {
            convertView = mInflater.inflateView(clientLayoutId, mAdapterView);

            SparseArray<Object> defaultValues = new SparseArray<Object>(
                    MAX_DEFAULT_VIEWS_PER_CONVERT_VIEW);
            // Defaults are captured from the freshly inflated view, before any item data is
            // applied to it.
            mInflater.extractDefaultValues(convertView, defaultValues);
            mDefaultValues.put(clientLayoutId, defaultValues);

            mConvertViews.put(clientLayoutId, convertView);
        } else {
            SparseArray<Object> defaultValues = mDefaultValues.get(clientLayoutId);

            if (defaultValues != null) {
                // Resets the view to the captured defaults, so fields that this item's data does
                // not set don't keep the previous item's values.
                mInflater.applyDefaultValues(convertView, defaultValues);
            }
        }

        return convertView;
    }

    /**
     * Sets the LayoutParams for a view. TODO: add support for TableLayout.
     *
     * @param layout The view to set the params for.
     * @param parent The view used to deduce the size.
     */
    private void setLayoutParams(View layout, ViewGroup parent) {
        // The LayoutParams type follows the parent class. The size always equals the whole parent.
        if (parent instanceof Gallery) {
            layout.setLayoutParams(new Gallery.LayoutParams(parent.getWidth(), parent.getHeight()));
        } else if (parent instanceof ListView) {
            layout.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), parent.getHeight()));
        } else {
            layout.setLayoutParams(new ViewGroup.LayoutParams(parent.getWidth(), parent.getHeight()));
        }
    }

    /**
     * Tries to request a single item that is currently missing.
     *
     * @param atPosition The list position to request.
     * @return True if a request was sent.
     */
    private boolean requestItem(int atPosition) {
        // Each position is requested at most once until clearData resets mItemRequested.
        // Out-of-range positions, including NO_SELECTION, are ignored.
        boolean foundMissingItem = atPosition >= 0 && atPosition < mItemRequested.length
                && mListContent.get(atPosition) == null && !mItemRequested[atPosition];

        if (foundMissingItem) {
            mItemRequested[atPosition] = true;
            sendControlListRequest(mAdapterView.getId(), atPosition);
            if (Dbg.v()) {
                Dbg.v("Requested missing item %d.", atPosition);
            }
        }

        return foundMissingItem;
    }

    /**
     * Sends a control list request to the extension through the ExtensionIntentSender.
     *
     * @param layoutReference The ID of the list to request for.
     * @param atPosition The position to request for.
     */
    private void sendControlListRequest(int layoutReference, int atPosition) {
        final Intent intent = new Intent(
                "com.sonyericsson.extras.aef.control.LIST_REQUEST_ITEM");
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("list_item_position", atPosition);
        mExtensionIntentSender.sendIntent(intent);
    }

    /**
     * Tries to fetch one item near the current selection.
     *
     * @return True if a missing item was requested.
     */
    public synchronized boolean requestMissingItem() {
        // Sends at most one request per call. Callers call again to fetch the next missing item.
        return requestMissingItemInActiveWindow() || requestNearbyItem();
    }

    /**
     * Makes an effort to find a missing item within the active window, starting at the
     * selection. The search first looks forwards, then backwards.
     *
     * @return True if a missing item was requested, false if no items are missing in the active
     *         window.
     */
    private synchronized boolean requestMissingItemInActiveWindow() {
        // The forward search includes the selection itself. The backward search covers the window
        // start up to the selection.
        return requestMissingItemInInRangeForwards(mSelectedPosition, mActiveWindow.mMaxItemPosition)
                || requestMissingItemInInRangeBackwards(mActiveWindow.mMinItemPosition,
                        mSelectedPosition);
    }

    /**
     * Looks backwards for missing items in the given positional range.
     *
     * @param startOffset The lowest position to check.
     * @param length The highest position to check, where the search starts.
     * @return If a request was sent.
     */
    private synchronized boolean requestMissingItemInInRangeBackwards(int startOffset, int length) {
        boolean requestedItem = false;
        for (int i = length; i >= startOffset; --i) {
            if (requestItem(i)) {
                requestedItem = true;
                break;
            }
        }
        return requestedItem;
    }

    /**
     * Looks for missing items in the given range of items
     *
     * @param startOffset The first position to check.
     * @param endOffset The last position to check.
     * @return If something was requested.
     */
    private synchronized boolean requestMissingItemInInRangeForwards(int startOffset, int endOffset) {
        boolean requestedItem = false;
        for (int i = startOffset; i <= endOffset; ++i) {
            if (requestItem(i)) {
                requestedItem = true;
                break;
            }
        }
        return requestedItem;
    }

    /**
     * Tries to find a missing item near the active window, radiating forwards, then backwards.
     *
     * @return True if an item was missing and requested, false if no items are missing.
     */
    public synchronized boolean requestNearbyItem() {
        // Example: a window [20,29] of size 10 in a 100-item list gives a nearby range of [0,59],
        // since 20 - 2 * 10 = 0 and 29 + 3 * 10 = 59.
        int mMinNearbyItemPosition = Math.max(0,
                mActiveWindow.mMinItemPosition - (mActiveWindow.size() * NEARBY_WINDOWS_TO_REQUEST_BACKWARDS));

        // Kept at least at the minimum, so an empty or one-item list still gives a non-inverted
        // range.
        int mMaxNearbyItemPosition = Math.max(mMinNearbyItemPosition,
                Math.min(mListCount - 1,
                        mActiveWindow.mMaxItemPosition + (mActiveWindow.size() * NEARBY_WINDOWS_TO_REQUEST_FORWARDS)));
        // The window edges are checked again here; positions inside the window are not.
        return requestMissingItemInInRangeForwards(mActiveWindow.mMaxItemPosition, mMaxNearbyItemPosition)
                || requestMissingItemInInRangeBackwards(mMinNearbyItemPosition,
                        mActiveWindow.mMinItemPosition);
    }

    public synchronized void setSelectionFromExtension(int position) {
        setSelection(position);
    }

    public synchronized boolean setSelection(int position) {
        boolean selectionChanged = true;
        // Positive when moving to a lower position. It is computed from the unclamped position and
        // is updated even when the selection stays the same.
        mLastChangeDirection = Math.signum(mSelectedPosition - position);
        // Only the upper end is clamped. With an empty list this gives -1.
        int newSelectedPos = Math.min(mListCount - 1, position);
        if (mSelectedPosition != newSelectedPos) {
            mSelectedPosition = newSelectedPos;
            onSelectionChanged();
        } else {
            selectionChanged = false;
            if (Dbg.v()) {
                Dbg.v("Skipped setting the selection, same as before, %d.", mSelectedPosition);
            }
        }

        return selectionChanged;
    }

    public synchronized void setSelection(int absolutePosition, ListWindow listWindow) {
        setSelection(absolutePosition);
    }

    private void onSelectionChanged() {

        if (Dbg.v()) {
            Dbg.v("Set the selection to %d.", mSelectedPosition);
        }

        // The window must move before listeners hear of the selection and before requests, which
        // search outward from the new selection within the window.
        updateActiveWindow();

        notifySelectionChangeListeners();
        // Try to request more items if needed.
        requestMissingItem();
    }

    public synchronized int getSelection() {
        return mSelectedPosition;
    }

    /**
     * Adjusts the active window based on the size of the selected item and the last change
     * direction. Two thirds of the window are placed towards the change direction when moving
     * forwards, otherwise one third precedes the selection.
     *
     * @return True if the active window changed.
     */
    private boolean updateActiveWindow() {
        final int currentPosition = mSelectedPosition;

        if (Dbg.d()) {
            Dbg.d("Active list window [min=%d,cur=%d,max=%d]/total=%d.",
                    mActiveWindow.mMinItemPosition,
                    currentPosition,
                    mActiveWindow.mMaxItemPosition,
                    mListCount);
        }


        View convertView = getView(currentPosition, mAdapterView);
        final float itemCountInList;
        if (mAdapterView instanceof ListView) {
            // ListView items are measured vertically. Other views, such as Gallery, are measured
            // horizontally.
            itemCountInList = mAdapterView.getHeight() / (float) convertView.getHeight();
        } else {
            itemCountInList = mAdapterView.getWidth() / (float) convertView.getWidth();
        }
        // A partly visible item counts, so 2.67 items gives 3. Below one item per screen this
        // yields 1.
        if (itemCountInList >= 1f) {

            mMaxVisibleItems = (int) Math.ceil(itemCountInList);
        } else {

            mMaxVisibleItems = (int) Math.floor(itemCountInList + 1f);
        }

        // Make a estimate of the current item size of this list
        final int maxWindowSize;
        final int minItemsInDesiredChangeDirection;
        final int minItemsInWrongChangeDirection;


        // The window only moves when it is invalid or the item size ratio changed, so small moves
        // within the window cost nothing.
        if (isActiveWindowInvalid() || mItemsPerListSizeRatio != itemCountInList){

            mItemsPerListSizeRatio = itemCountInList;

            // Example: 2.67 items per screen gives min(27, 5 * 2) = 10, with 6 items towards the
            // direction of travel and 3 against it. Below one item per screen the size is 0 and
            // the window holds a single position.
            maxWindowSize = Math.min(
                    MAX_ACTIVE_WINDOW_SIZE, MAX_FULLSCREENS * (int) Math.floor(mItemsPerListSizeRatio));
            minItemsInDesiredChangeDirection = maxWindowSize * 2 / 3;
            minItemsInWrongChangeDirection = maxWindowSize / 3;

            final int itemsPreceedingSelection;
            // The direction is old minus new, so a value above 0 means moving to lower positions,
            // and two thirds then precede the selection. Otherwise one third does: selection 20
            // moving forwards with size 10 gives [17,26].
            if (mLastChangeDirection <= 0f) {
                itemsPreceedingSelection = minItemsInWrongChangeDirection;
            } else {
                itemsPreceedingSelection = minItemsInDesiredChangeDirection;
            }

            if (Dbg.v()) {
                Dbg.v("Max allowed items: %d, View: %s, itemRatio: %f, list wh:%d,%d, item wh:%d,%d",
                        maxWindowSize,
                        mAdapterView.getClass().getSimpleName(),
                        mItemsPerListSizeRatio,
                        mAdapterView.getWidth(),
                        mAdapterView.getHeight(),
                        convertView.getWidth(),
                        convertView.getHeight());
            }

            int minItemPosition = Math.max(0,
                    currentPosition - itemsPreceedingSelection);
            // The window is truncated at the list end rather than shifted back, and it never ends
            // before it starts.
            int maxItemPosition = Math.max(minItemPosition,
                    Math.min(mListCount - 1, minItemPosition + maxWindowSize - 1));

            ListWindow pendingWindow =
                    new ListWindow(minItemPosition, maxItemPosition);
            // Listeners are notified, and true is returned, only when the bounds actually differ.
            if (!mActiveWindow.equals(pendingWindow)) {
                if (Dbg.v()) {
                    Dbg.v("Changed active list window [min=%d,cur=%d,max=%d]/total=%d.",
                            minItemPosition,
                            currentPosition,
                            maxItemPosition,
                            mListCount);
                }
                mActiveWindow = pendingWindow;

                notifyWindowChanged(mActiveWindow);
                return true;
            }
        }

        return false;
    }

    /**
     * Indicates if there are missing items between the minimum and maximum item position in the
     * active window.
     *
     * @return True if missing content between the min and max item position.
     */
    public synchronized boolean isActiveWindowMissingData() {
        boolean foundMissingItem = false;
        for (int i = mActiveWindow.mMinItemPosition; i <= mActiveWindow.mMaxItemPosition; ++i) {
            if (mListContent.get(i) == null) {
                foundMissingItem = true;
                break;
            }
        }
        return foundMissingItem;
    }

    /**
     * Returns if the active window does not contain a single item of all the ones requested.
     *
     * @return True if no item in the active window has content.
     */
    public synchronized boolean isActiveWindowMissingAllData() {
        boolean noItems = true;
        for (int i = mActiveWindow.mMinItemPosition; i <= mActiveWindow.mMaxItemPosition; ++i) {
            if (mListContent.get(i) != null) {
                noItems = false;
                break;
            }
        }
        return noItems;
    }

    /**
     * Clears the internal representation of the list content.
     */
    public synchronized void clearData() {
        mListContent.clear();
        Arrays.fill(mItemRequested, false);
    }

    public String getPackageName() {
        return mBasePackageName;
    }

    /**
     * Returns the currently selected view.
     *
     * @return The view at the selected position.
     */
    public View getSelectedView() {
        // With NO_SELECTION this returns the placeholder view.
        return getView(mSelectedPosition, mAdapterView);
    }

    /**
     * Determines whether the active window is invalid based on different heuristics. Criteria for
     * invalid is if the selection is less than two screens of items from an edge of the active
     * window that is not an edge of the source list.
     *
     * @return If the active window should be realigned.
     */
    public boolean isActiveWindowInvalid() {
        // A window of [0,0] counts as unset, so in a one-item list the window is rebuilt on every
        // check.
        final boolean mActiveWindowNotYetSet = mListCount > 0
                && mActiveWindow.mMinItemPosition == 0
                && mActiveWindow.mMaxItemPosition == 0;

        final boolean mActiveWindowAtTop = mActiveWindow.mMinItemPosition == 0;
        final boolean mActiveWindowAtBottom = mActiveWindow.mMaxItemPosition == mListCount - 1;

        final boolean mSelectionOutsideActiveWindow = mSelectedPosition < mActiveWindow.mMinItemPosition
                || mSelectedPosition > mActiveWindow.mMaxItemPosition;

        // Both margins are two screens of items. With 3 visible items, a selection fewer than 6
        // items from an inner edge invalidates the window.
        final boolean mSelectionNearTopEdge = mSelectedPosition
                - mActiveWindow.mMinItemPosition < (mMaxVisibleItems * NEARBY_WINDOWS_TO_REQUEST_BACKWARDS);
        final boolean mSelectionNearBottomEdge = mActiveWindow.mMaxItemPosition
                - mSelectedPosition < (mMaxVisibleItems * NEARBY_WINDOWS_TO_REQUEST_BACKWARDS);

        boolean isActiveWindowInvalid = mActiveWindowNotYetSet
                || mSelectionOutsideActiveWindow
                || (mSelectionNearTopEdge && !mActiveWindowAtTop)
                || (mSelectionNearBottomEdge && !mActiveWindowAtBottom);

        if (Dbg.v()) {
            Dbg.v("mMaxVisibleItems: %d", mMaxVisibleItems);
            Dbg.v("isActiveWindowNotYetSet: %b", mActiveWindowNotYetSet);
            Dbg.v("isActiveWindowAtTop: %b", mActiveWindowAtTop);
            Dbg.v("isActiveWindowAtBottom: %b", mActiveWindowAtBottom);
            Dbg.v("isSelectionOutsideActiveWindow: %b", mSelectionOutsideActiveWindow);
            Dbg.v("isSelectionCloseTopEdge: %b", mSelectionNearTopEdge);
            Dbg.v("isSelectionCloseBottomEdge: %b", mSelectionNearBottomEdge);
            Dbg.v("isWindowInvalid: %b", isActiveWindowInvalid);
        }

        return isActiveWindowInvalid;
    }

    public ListWindow getActiveWindow() {
        return mActiveWindow;
    }

    public int getItemCidRangeStart() {
        return -1;
    }

    /**
     * An interface for listening to active window and selection changes in an ExtensionListAdapter.
     */
    public interface ActiveWindowChangeListener {

        /**
         * Called when the active window position moves or resizes due to selection changes.
         *
         * @param activeWindowSentFromAdapter The adapter whose active window changed.
         */
        public void activeWindowChanged(ExtensionListAdapter activeWindowSentFromAdapter);

        /**
         * Called when the selection position changes.
         *
         * @param selectionSentFromAdapter The adapter whose selection changed.
         */
        public void selectionChanged(ExtensionListAdapter selectionSentFromAdapter);
    }

    public AdapterView<?> getAdapterView() {
        return mAdapterView;
    }
}
