package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.ControlExtensionSyncManager;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.extensions.MenuFactory;
import com.velnenor.smartconnect.hostapp.layout.ExtensionLayoutInflater;

/**
 * Responsible for synchronizing the registered layouts in the accessory with the layouts
 * on the phone.
 * 
 */
public class LayoutSynchronizer implements ExtensionListAdapter.ActiveWindowChangeListener {

    private final Handler mHandler;

    private final ControlExtensionSyncManager mSyncManager;

    private final ExtensionIntentSender mExtensionIntentSender;

    private final Context mContext;

    private final ExtensionLayoutInflater mInflater;

    private final ControlExtensionStack mControlExtensionStack;

    private final InputProcessor mInputProcessor;

    private final MenuFactory mMenuFactory;

    private View mLastInflatedView;

    private SparseArray<LayoutData> mLastLayoutValues;

    /**
     * Registered once in the constructor and kept for the lifetime of this object, because
     * isOneTimeListener returns false.
     */
    private final InputProcessor.TouchEventListener mTouchEventListener =
            new InputProcessor.TouchEventListener() {

        @Override
        public void onReleased() {
        }

        @Override
        public boolean isOneTimeListener() {
            return false;
        }

        @Override
        public void onMenuClickedOrDismissed() {
            // Menu removal is posted to mHandler so that it runs on the handler's thread, like the
            // other update operations, rather than inside the input callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    syncRemoveMenu();
                }
            });
        }

        @Override
        public void onListItemAligned(int relativePosition, final ListWindow listWindow,
            final ExtensionListAdapter adapter) {
            // The absolute position is computed when the alignment is reported, before posting, so
            // the runnable uses the list window as it was at that moment.
            final int absolutePosition = listWindow.getAbsolutePositionFromRelativePosition(
                    relativePosition);
            if (Dbg.v()) {
                Dbg.v("List item aligned, abs=%d.", absolutePosition);
            }

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    adapter.setSelection(absolutePosition, listWindow);
                }
            });
        }
    };

    /**
     * The constructor.
     * 
     * @param context The context to use.
     * @param syncManager The mSyncManager running the synchronizations.
     * @param controlExtensionStack The mControlExtensionStack instance with registered extensions.
     * @param extensionIntentSender The mExtensionIntentSender to send intents to the extensions.
     * @param handler The handler to which update operations should be posted.
     * @param inputProcessor The input processor handling reports from the accessory.
     */
    public LayoutSynchronizer(Context context, ControlExtensionSyncManager syncManager,
            ControlExtensionStack controlExtensionStack, ExtensionIntentSender extensionIntentSender,
            Handler handler, InputProcessor inputProcessor) {
        mContext = context;
        mInflater = new ExtensionLayoutInflater(mContext);
        mSyncManager = syncManager;
        mControlExtensionStack = controlExtensionStack;
        mExtensionIntentSender = extensionIntentSender;
        mMenuFactory = new MenuFactory();
        mHandler = handler;
        mInputProcessor = inputProcessor;

        // The listener is added here and never removed by this class.
        mInputProcessor.addTouchEventListener(mTouchEventListener);
    }

    /**
     * A new layout has been received from an extension. Inflate it to the phone and the accessory
     * if the message it valid and comes from the top extension.
     * 
     * @param layoutIntentData The layout data from the extension.
     */
    public void syncLayoutDataReceived(LayoutIntentData layoutIntentData) {
        if (isControlExtensionStateValid(layoutIntentData)) {
            // The input state is reset before inflating, so a new layout starts with no touch
            // state from the previous one.
            mInputProcessor.reset();
            ControlExtension extension = mControlExtensionStack.getTop();
            extension.setTargetScreen(LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA);
            // Each full layout starts with an empty map that inflateView fills. Later image, list
            // and menu updates read and extend this same map until the next full layout replaces
            // it.
            mLastLayoutValues = new SparseArray<LayoutData>();
            mLastInflatedView = mInflater.inflateView(
                    layoutIntentData.getPackageName(),
                    layoutIntentData.getXmlLayoutId(),
                    mLastLayoutValues, layoutIntentData.getExtraLayoutData(), null);
            // mLastInflatedView is assigned before the sync and stays set even if the sync fails,
            // so later updates are applied to this view.
            mSyncManager.syncInsertedControlLayout(layoutIntentData.getPackageName(),
                    layoutIntentData.getXmlLayoutId(), mLastInflatedView,
                    mLastLayoutValues);

        }
    }

    /**
     * The layout data to update an image has been received. Update the image to the phone and the
     * accessory if the message is valid.
     * 
     * @param layoutIntentData The new layout data to update an image with.
     */
    public void syncImageLayoutDataReceived(LayoutIntentData layoutIntentData) {
        if (isControlExtensionStateValid(layoutIntentData) && isLayoutStateValidForUpdate()) {
            updateLayout(layoutIntentData);
        }
    }

    /**
     * The layout data to update an amount of elements in a list has been received. Update the list
     * on the phone and the accessory if the message is valid.
     * 
     * @param layoutIntentData The new layout data to update a list with.
     */
    public void syncUpdatedListCount(LayoutIntentData layoutIntentData) {
        if (isControlExtensionStateValid(layoutIntentData) && isLayoutStateValidForUpdate()) {
            Bundle eventBundle = layoutIntentData.getExtraBundle();
            // Bundle.getInt returns 0 when "layout_reference" is absent, so a missing key is
            // looked up as view id 0.
            int reference = eventBundle.getInt("layout_reference");
            AdapterView<Adapter> view = getAdapterView(reference);
            if (view != null) {
                ExtensionListAdapter adapter = (ExtensionListAdapter) view.getAdapter();
                // A count update on a list with no adapter only creates and attaches the adapter.
                // The list is synced later, when the adapter reports an active window change to
                // this listener.
                if (adapter != null) {
                    adapter.updateCountOrContent(eventBundle);
                    syncLayout(adapter);
                } else {
                    adapter = new ExtensionListAdapter(mContext, eventBundle, mExtensionIntentSender,
                            mControlExtensionStack.getTop(), mLastLayoutValues, view);
                    view.setAdapter(adapter);
                    adapter.addWindowChangeListener(this);
                }
            }
        }
    }

    /**
     * An online menu has been received from an extension. Inflate it to the accessory if the
     * message it valid and comes from the top extension.
     * 
     * @param menuIntentData The menu data from the extension.
     */
    public void syncMenu(MenuIntentData menuIntentData) {
        if (isControlExtensionStateValid(menuIntentData) && isLayoutStateValidForUpdate()) {
            mSyncManager.syncInsertedMenu(menuIntentData.getPackageName(),
                    mMenuFactory.createOnline(mContext, mInflater, menuIntentData.getMenuItems()),
                    mLastLayoutValues);
        }
    }

    /**
     * Data to update a list item has been received. Inflate the item on the phone and to the
     * accessory if the message is valid.
     * 
     * @param layoutIntentData The new layout data to update a list item with.
     */
    public void syncUpdatedListItem(LayoutIntentData layoutIntentData) {
        if (isControlExtensionStateValid(layoutIntentData) && isLayoutStateValidForUpdate()) {
            Bundle eventBundle = layoutIntentData.getExtraBundle();
            int reference = eventBundle.getInt("layout_reference");
            AdapterView<Adapter> view = getAdapterView(reference);
            if (view != null) {
                ExtensionListAdapter adapter = (ExtensionListAdapter) view.getAdapter();
                // Item updates that arrive before any count update are dropped, because no adapter
                // exists yet to hold them.
                if (adapter != null) {
                    mSyncManager.syncListItem(eventBundle, adapter);
                    syncLayout(adapter);
                    // Requested only after the received item has been stored and synced.
                    adapter.requestMissingItem();
                }
            }
        }
    }

    /**
     * Data to move to a list item has been received. Move the list on the phone and the accessory
     * if the message is valid.
     * 
     * @param layoutIntentData The new layout data to update a list item with.
     */
    public void syncListPositionMove(LayoutIntentData layoutIntentData) {
        if (isControlExtensionStateValid(layoutIntentData) && isLayoutStateValidForUpdate()) {
            Bundle eventBundle = layoutIntentData.getExtraBundle();
            int reference = eventBundle.getInt("layout_reference");
            AdapterView<Adapter> view = getAdapterView(reference);
            if (view != null) {
                ExtensionListAdapter adapter = (ExtensionListAdapter) view.getAdapter();
                if (adapter != null) {
                    moveListItem(adapter, eventBundle);
                }
            }
        }
    }

    private void syncLayout(ExtensionListAdapter adapter) {
        syncLayout(adapter, null);
    }

    private void syncLayout(final ExtensionListAdapter adapter, final Runnable onRenderedCallback) {
        // Nothing is sent while the active window has no item data at all.
        if (!adapter.isActiveWindowMissingAllData()) {
            // A sync is not sent while the accessory reports a press. A one-time listener runs the
            // sync on release instead, posted to mHandler, and the render callback is passed
            // through to it.
            if (mInputProcessor.isPressed()) {
                mInputProcessor.addTouchEventListener(new InputProcessor.TouchEventListener() {

                    @Override
                    public void onReleased() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mSyncManager.syncUpdatedList(adapter, mLastLayoutValues,
                                        onRenderedCallback);
                            }
                        });
                    }

                    @Override
                    public boolean isOneTimeListener() {
                        return true;
                    }

                    @Override
                    public void onMenuClickedOrDismissed() {
                    }

                    @Override
                    public void onListItemAligned(int relativePosition, ListWindow listWindow,
                            ExtensionListAdapter adapter) {

                    }
                });

                if (Dbg.v()) {
                    Dbg.v("Postponed list view sync until touch release.");
                }
            } else {
                mSyncManager.syncUpdatedList(adapter, mLastLayoutValues, onRenderedCallback);
            }
        }
    }

    private void updateLayout(LayoutIntentData layoutIntentData) {
        View view = mInflater.updateLayoutData(mLastInflatedView,
                layoutIntentData.getExtraBundle(),
                mLastLayoutValues);

        // A null result means the reference in the bundle matched no view in the last layout, so
        // nothing is sent.
        if (view == null) {
            if (Dbg.e()) {
                Dbg.e("Skipped the update, the referenced view was not found.");
            }
        } else {
            // The whole tree is laid out again from the root before sending, so the updated view's
            // bounds reflect its new content.
            mInflater.layout(view.getRootView());
            mSyncManager.syncUpdatedTextOrImage(layoutIntentData.getPackageName(), view.getId(),
                    view, mLastLayoutValues);
        }
    }

    /**
     * Move the list to a new item. If "list_item_position" exists, that will be used. Else
     * "list_item_id" will be used to find the item position.
     * 
     * @param adapter The adapter to move in.
     * @param eventBundle The bundle with the list item info.
     */
    private void moveListItem(ExtensionListAdapter adapter, Bundle eventBundle) {
        // -1 stays when neither key is present, or when the id lookup returns -1.
        // "list_item_position" takes precedence over "list_item_id" when both are present.
        int position = -1;
        if (eventBundle.containsKey("list_item_position")) {
            position = eventBundle.getInt("list_item_position");
        } else if (eventBundle.containsKey("list_item_id")) {
            position = adapter.getPositionFromItemId(eventBundle.getInt("list_item_id"));
        }

        if (position != -1) {
            adapter.setSelectionFromExtension(position);
        } else {
            Dbg.e("Failed to move to list item. Correct data in intent bundle?");
        }
    }

    /**
     * Helper method to verify that the raw data points to a reference that exists on the screen and
     * if its referencing a view that is allowed to perform a List operation on.
     * 
     * @param reference The reference to parse.
     * @return The AdapterView of the reference or null if it doesn't point at an AdapterView.
     */
    private AdapterView<Adapter> getAdapterView(int reference) {
        AdapterView<Adapter> view = null;
        // This requires mLastInflatedView to be non-null. Every caller checks
        // isLayoutStateValidForUpdate first.
        View returnedView = mLastInflatedView.findViewById(reference);
        if (returnedView == null) {
            Dbg.e("Layout reference " + reference + " is not correct.");
        } else if (!(returnedView instanceof AdapterView<?>)) {
            Dbg.e("Layout referenced is not a ListView. " +
                    "Type: " + returnedView.getClass());
        } else {
            // This cast is unchecked. Only the instanceof AdapterView test above guards it.
            view = (AdapterView<Adapter>) returnedView;
        }

        return view;
    }

    /**
     * Verify that the there is a control extension that is active.
     * 
     * @param layoutIntentData The layoutIntentData that contains the package name that should be
     *            active.
     * @return True if the control extension with the same package name is active.
     */
    private boolean isControlExtensionStateValid(LayoutIntentData layoutIntentData) {
        boolean isOk = false;
        // The stack is checked for emptiness before getTop is called. Paused state is checked
        // next, so data from the top extension is still ignored while it is paused.
        if (mControlExtensionStack.isEmpty()) {
            if (Dbg.d()) {
                Dbg.d("Ignored display data, no extension registered as started.");
            }
        }  else  if (mControlExtensionStack.isPaused()) {
            if (Dbg.d()) {
                Dbg.d("Ignored layout data, extension paused, %s.",
                        layoutIntentData.getPackageName());
            }
        } else if (!mControlExtensionStack.getTop().getBasePackageName()
                .equals(layoutIntentData.getPackageName())) {
            if (Dbg.d()) {
                Dbg.d("Ignored display data, extension with package name is not at top.");
            }
        } else {
            isOk = true;
        }

        return isOk;
    }

    /**
     * Verify that the last inflated view holder exists and that we have something to refresh.
     * 
     * @return True if the last inflated view holder exists.
     */
    private boolean isLayoutStateValidForUpdate() {
        boolean isOk = true;
        // Both fields are set together only when a full layout is received, so until then every
        // partial update is ignored.
        if (mLastInflatedView == null || mLastLayoutValues == null) {
            if (Dbg.d()) {
                Dbg.d("Ignored layout data, missing previous layout.");
            }

            isOk = false;
        }

        return isOk;
    }

    private void syncRemoveMenu() {
        if (Dbg.v()) {
            Dbg.v("Dismissed menu.");
        }

        mSyncManager.syncMenuDismiss();
    }

    @Override
    public void activeWindowChanged(final ExtensionListAdapter adapter) {
        // Posted to mHandler, because the adapter may report the change from another thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                syncLayout(adapter, null);
            }
        });
    }

    @Override
    public void selectionChanged(final ExtensionListAdapter adapter) {
        // If the active window is already on the accessory, only the selection resources are
        // updated and the extension is told at once. Otherwise, the window is synced first and the
        // extension is notified from the render callback, after the sync.
        if (adapter.isActiveWindowSynced()) {
            mSyncManager.updateSelectedListResources(adapter, mLastLayoutValues);
            notifyExtensionAboutSelectionChange(adapter);
        } else {
            syncLayout(adapter, new Runnable() {
                @Override
                public void run() {
                    notifyExtensionAboutSelectionChange(adapter);
                }
            });
        }
    }

    private void notifyExtensionAboutSelectionChange(final ExtensionListAdapter adapter) {
        ControlExtension ctrlExtension = mControlExtensionStack.getTop();
        // With no top extension, or no item at the selected position, no intent is sent.
        if (ctrlExtension != null) {
            Bundle value = (Bundle) adapter.getItem(adapter.getSelection());
            if (value != null) {
                mExtensionIntentSender.sendListItemSelectedIntent(ctrlExtension, value);
            }
        }
    }
}
