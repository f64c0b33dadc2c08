package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.ControlFactory;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.ListControl;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.UiControl;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.V2MasterControl;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.extensions.MenuFactory;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.layout.ExtensionLayoutInflater;

/**
 * Processes XML layouts received via intents. This class will inflate the layout and attach
 * it to a V2MasterControl.
 */
public class LayoutProcessor implements ControlExtensionStack.ControlExtensionStateChangeListener,
        UiControl.InvalidateListener {

    private final Context mContext;
    private final ExtensionLayoutInflater mInflater;
    private final AhaIntentSender mIntentSender;
    private final MenuFactory mMenuFactory;
    /**
     * Shared with the input path. processLayout sets the current master node as its touch
     * provider, and showMenu sets that node's menu as its menu listener.
     */
    private final InputDelegator mInputProcessor;

    /**
     * The last inflated layout view.
     */
    private View mLastInflatedView;

    /**
     * The last inflated extension control root.
     */
    private V2MasterControl mLastMasterNode;

    /**
     * The handler on which work is posted.
     */
    private final Handler mHandler;

    /**
     * The factory used when creating extension layout nodes.
     */
    private final ControlFactory mNodeFactory;

    /**
     * The RenderingManager used to render extension layout nodes.
     */
    private final RenderingManager mRenderingManager;

    /**
     * The resource provider from which extension layout nodes can retrieve resources.
     */
    private final CostanzaResourceProvider mResProvider;

    /**
     * A runnable for resetting some fields.
     */
    private final Runnable mResetRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted instead of run directly, so work already queued on the handler runs before
            // the master node is dropped.
            reset();
        }
    };

    /**
     * A runnable for updating the layout and rendering it.
     */
    private final Runnable mUpdateAndRenderRunnable = new Runnable() {
        @Override
        public void run() {
            // reset may have cleared the master node after this task was posted; the task then
            // does nothing.
            if (mLastMasterNode != null) {
                Dbg.d("Updating master node resources and rendering.");
                mLastMasterNode.updateResources(mResProvider);
                mLastMasterNode.render(mRenderingManager);
            }
        }
    };

    /**
     * Creates a Layout processor using the provided resources.
     *
     * @param context      The context.
     * @param inflater     The inflater used to inflate layouts.
     * @param intentSender Used to send intents to applications.
     * @param handler      The handler on which work is posted.
     * @param inputProcessor This class is responsible for delivering input, i.e touches, to the
     *                       correct target.
     * @param renderingMgr The rendering manager used to draw layout nodes that change in response to
     *                     extension interaction or updates.
     * @param nodeFactory  Creates configured extension layout nodes.
     * @param resProvider  Provides extension layout nodes with abstract resources.
     */
    public LayoutProcessor(Context context, ExtensionLayoutInflater inflater,
            AhaIntentSender intentSender, Handler handler, InputDelegator inputProcessor,
            RenderingManager renderingMgr, ControlFactory nodeFactory,
            CostanzaResourceProvider resProvider) {
        mContext = context;
        mInflater = inflater;
        mIntentSender = intentSender;
        mMenuFactory = new MenuFactory();
        mHandler = handler;
        mInputProcessor = inputProcessor;
        mNodeFactory = nodeFactory;
        mRenderingManager = renderingMgr;
        mResProvider = resProvider;
    }

    /**
     * Processes an intent containing layout data.
     *
     * @param layoutData      The layout data.
     * @param runningExtension The running extension associated with the incoming layout data.
     */
    public void processLayout(LayoutIntentData layoutData, RunningControlExtension runningExtension) {
        runningExtension.setTargetScreen(LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA);
        // The layout id and extra data both come from the intent bundle; the view is inflated with
        // no parent.
        mLastInflatedView = mInflater.inflateView(layoutData.getXmlLayoutId(),
                layoutData.getExtraLayoutData(), null);

        mLastMasterNode = new V2MasterControl(layoutData.getXmlLayoutId(), mLastInflatedView,
                mNodeFactory, runningExtension);

        // Connect the layout nodes to touch processors, so that touch and swipe input reaches them.
        mLastMasterNode.connectToTouchProcessors();
        mLastMasterNode.setInvalidateListener(this);
        mLastMasterNode.updateResources(mResProvider, true);

        // Input handled after this line goes to the new master node; until here the previous node
        // keeps receiving it.
        mInputProcessor.setTouchListenerProvider(mLastMasterNode);
        mLastMasterNode.render(mRenderingManager);
    }

    /**
     * Processes an intent containing list-specific data.
     *
     * @param layoutData      The data.
     * @param runningExtension The running extension associated with the incoming list-specific data.
     */
    public void processUpdatedListCount(LayoutIntentData layoutData,
            RunningControlExtension runningExtension) {
        // Updates are ignored until processLayout has run, and again once reset clears the master
        // node. The inflated view is kept, so the master node check is the one that blocks updates
        // after a pause.
        if (isLayoutStateValidForUpdate()) {
            Bundle extraLayoutData = layoutData.getExtraBundle();
            // A missing "layout_reference" reads as 0.
            int layoutReference = extraLayoutData.getInt("layout_reference");
            if (Dbg.d()) {
                Dbg.d("List count update targeted listview with id=%d.", layoutReference);
            }
            // The referenced view id must belong to a ListControl; another control type throws
            // ClassCastException.
            ListControl listControl =
                    (ListControl) mLastMasterNode.findUiControlByViewId(layoutReference);
            if (listControl != null) {
                // A missing count or position defaults to 0, so the list starts empty at position
                // 0.
                int listSize = extraLayoutData.getInt("list_count", 0);
                int selectedPosition = extraLayoutData
                        .getInt("list_item_position", 0);

                // Every count update replaces the list's adapter with a new one; state held by the
                // old adapter is not carried over.
                ExtensionListAdapter extensionListAdapter = new ExtensionListAdapter(
                        mContext, listControl.getAdapterView(), listControl.getXmlLayoutId(),
                        listSize, selectedPosition, runningExtension,
                        new ExtensionIntentSender(mIntentSender, runningExtension));
                listControl.setAdapter(extensionListAdapter);
                updateListItems(listControl, extraLayoutData
                        .getParcelableArray("list_content"));
            }
        }
    }

    private void updateListItems(ListControl listControl, Parcelable[] listItems) {
        // A null "list_content" array means the new adapter starts with no items filled in.
        if (listItems != null) {
            for (Parcelable item : listItems) {
                // Each entry is assumed to be a Bundle; another Parcelable type throws
                // ClassCastException.
                listControl.updateItem((Bundle) item);
            }
        }
    }

    /**
     * Shows a new menu.
     *
     * @param menuData The menu data.
     */
    public void showMenu(MenuIntentData menuData) {
        if (isLayoutStateValidForUpdate()) {
            mLastMasterNode.addMenu(menuData.getPackageName(),
                    mMenuFactory.createOnline(mContext, mInflater, menuData.getMenuItems()));
            // Each new menu replaces the menu listener with the master node's current menu.
            mInputProcessor.setMenuListener(mLastMasterNode.findMenu());
        }
    }

    /**
     * Processes an intent containing an updated list item.
     *
     * @param layoutData The layout data.
     */
    public void processUpdatedListItem(LayoutIntentData layoutData) {
        if (isLayoutStateValidForUpdate()) {
            Bundle extraLayoutData = layoutData.getExtraBundle();
            int layoutReference = extraLayoutData.getInt("layout_reference");
            final ListControl listControl =
                    (ListControl) mLastMasterNode.findUiControlByViewId(layoutReference);

            if (listControl != null) {
                listControl.updateItem(extraLayoutData);
                // Posted, so missing items are requested only after the current handler work,
                // including this update, has finished.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listControl.requestMissingItem();
                    }
                });
            } else {
                if (Dbg.d()) {
                    Dbg.d("Skipped list item update, targeted missing listview with id=%d.",
                            layoutReference);
                }
            }
        }
    }

    /**
     * Processes an intent containing an item position move.
     *
     * @param layoutData The layout data.
     */
    public void processListPositionMove(LayoutIntentData layoutData) {
        if (isLayoutStateValidForUpdate()) {
            Bundle extraLayoutData = layoutData.getExtraBundle();
            int layoutReference = extraLayoutData.getInt("layout_reference");
            ListControl listControl =
                    (ListControl) mLastMasterNode.findUiControlByViewId(layoutReference);
            if (listControl != null) {
                listControl.setSelectedPosition(extraLayoutData);
            }
        }
    }

    /**
     * Processes an intent containing an image or text update.
     *
     * @param layoutData The layout data.
     */
    public void processImageOrTextUpdate(LayoutIntentData layoutData) {
        if (isLayoutStateValidForUpdate()) {
            // Update the layout data of the referenced view.
            View updatedView = mInflater.updateLayoutData(mLastInflatedView,
                    layoutData.getExtraBundle());
            if (updatedView == null) {
                if (Dbg.e()) {
                    Dbg.e("Skipped the update, the referenced view was not found.");
                }
            } else {
                // Only a view marked dirty by the update triggers a re-layout from its root and a
                // refresh; an unchanged view costs nothing.
                if (updatedView.isDirty()) {
                    // Re-layout the relevant view.
                    mInflater.layout(updatedView.getRootView());
                    // Refresh the changed view in the layout tree.
                    mLastMasterNode.refreshView(updatedView);
                }
            }
        }
    }

    private boolean isLayoutStateValidForUpdate() {
        boolean validUpdate = false;
        if (mLastInflatedView == null) {
            if (Dbg.d()) {
                Dbg.d("Ignored layout data, missing previous layout.");
            }
        } else if (mLastMasterNode == null) {
            if (Dbg.d()) {
                Dbg.d("Ignored layout data, mLastMasterNode was null.");
            }
        } else {
            validUpdate = true;
        }
        return validUpdate;
    }

    /**
     * Used to reset fields in the class.
     */
    public void reset() {
        // Only the master node is cleared. That is enough to make isLayoutStateValidForUpdate
        // reject updates until the next processLayout.
        mLastMasterNode = null;
    }

    @Override
    public void onResuming(Extension ex) {
    }

    @Override
    public void onPaused(Extension ex) {
        mHandler.post(mResetRunnable);
    }

    @Override
    public void onInvalidate(UiControl ctrl) {
        // Removing first merges any number of invalidations into one update-and-render pass per
        // handler turn.
        mHandler.removeCallbacks(mUpdateAndRenderRunnable);
        mHandler.post(mUpdateAndRenderRunnable);
    }
}
