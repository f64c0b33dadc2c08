/*
 * Keeps a resource tree for the running control extension in step with that extension's Android
 * view hierarchy, and turns each change into protocol messages that a RenderingManager shows on
 * the device. Each sync method pushes an empty list onto mMessageQueueStack and builds or updates
 * nodes under mLatestExtensionRootNode through the ResourceBuilder. While a list is pushed, send
 * and sendMessages add to that list instead of transmitting. The method then pops the list, wraps
 * it in a RenderableWithMessages, and those messages go out only in onPreRender. The last package,
 * the root node and the view-id-to-cid map are shared state; reset clears the package and root
 * node, and update calls are then skipped until a full layout is inserted again.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionListAdapter;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.ResourceControl;
import com.velnenor.smartconnect.hostapp.protocol.ResourceMasterScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourcePositionShifter;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionMenu;
import com.velnenor.smartconnect.hostapp.util.StringUtil;
import com.velnenor.smartconnect.hostapp.util.UIUtils;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Controller for the control extension state.
 * This makes sure that we only send data to the device at the right
 * time and we try to merging data to reduce number of frames.
 */
public class ControlExtensionSyncManager extends SyncManager implements CostanzaViewProvider,
        ControlExtensionStack.ControlExtensionStateChangeListener {

    private final int ANIMATION_PROGRESS_MASTERSCREEN = 0x16f;

    /**
     * A single shared instance, so syncLoadingScreen can test by identity whether it is already
     * the last renderable and avoid posting it twice.
     */
    private final RenderingManager.Renderable mLoadingScreenRenderable = new RenderingManager.Renderable(0x16f);

    /**
     * Runs posted resets, list onRendered callbacks and base-class runnables; reset drops all of
     * its pending work.
     */
    private final Handler mHandler;
    private final SyncCommunicationListener mSyncCommunicationListener;
    /**
     * Package whose tree is held in mLatestExtensionRootNode; reset sets it to the empty string,
     * so a later sync from a named package does not compare equal to it.
     */
    private String mLastExtensionPackage;
    /**
     * Root of the current tree, and null when there is none; once setupMasterScreen has run, its
     * data is cast to ResourceMasterScreen throughout. Update methods skip their work while it is
     * null.
     */
    private Node mLatestExtensionRootNode;
    private final ResourceBuilder mResourceBuilder;
    private final RenderingManager mRenderingManager;
    /**
     * Maps an extension view's resource id to the cid of the resource built for it, and is filled
     * by the ResourceBuilder calls. Lookups use it to find the shifter or list node to replace; a
     * missing id reads as 0, because that is SparseIntArray's default.
     */
    private SparseIntArray mLatestLayoutDataMap;
    /**
     * While non-empty, the top list collects outgoing messages. Each sync method pushes exactly
     * one list and pops it again, so pushes and pops must pair or a later pop throws
     * EmptyStackException.
     */
    private final Stack<List<CostanzaMessage>> mMessageQueueStack = new Stack<List<CostanzaMessage>>();

    public ControlExtensionSyncManager(final Context context, final CommunicationManager communicationManager,
            final CidProvider cidProvider, final MessageIdProvider msgIdProvider, final Handler handler,
            final RenderingManager renderingManager) {

        super(context, communicationManager, cidProvider, msgIdProvider);
        mHandler = handler;
        mSyncCommunicationListener = new SyncCommunicationListener();
        // Registers the listener, so that an onReady from the connection resets the control state.
        communicationManager.addCommunicationListener(mSyncCommunicationListener);
        mResourceBuilder = getResourceBuilder();
        mRenderingManager = renderingManager;
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the control state synchronously here, unlike resetControlExtensionState, which
        // posts the reset to the handler.
        internalResetControlExtensionState();
        // Removes every pending handler runnable, so queued resets and list callbacks from before
        // the reset do not run afterwards.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void internalResetControlExtensionState() {
        if (Dbg.v()) {
            Dbg.v("Clearing control state...");
        }
        mRenderingManager.reset();
        mLastExtensionPackage = "";
        // With the root node null, syncUpdatedTextOrImage and syncUpdatedList return early until a
        // full layout builds a new tree.
        mLatestExtensionRootNode = null;
        if (Dbg.v()) {
            Dbg.v("Cleared control state.");
        }
    }

    /**
     * Resets the state so that the next sync will send fresh resources to the device.
     */
    public void resetControlExtensionState() {
        // Posted rather than run inline, so the reset runs on the handler's thread in order with
        // other posted work.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                internalResetControlExtensionState();
            }
        });
    }

    /**
     * Finds the view given the resourceCid.
     *
     * @param resourceCid The cid that used for the resource.
     * @return the view or null if not found
     */
    @Override
    public CostanzaView getCostanzaViewByKey(final int resourceCid) {
        Node n = mResourceBuilder.getControlNodeByKey(resourceCid);
        // Wraps the node found by the builder; returns null when no control node has that cid.
        return n != null ? new CostanzaView(n) : null;
    }

    /**
     * Inserts a menu into the current resource tree and renders it.
     */
    public void syncInsertedMenu(final String packageName, final ViewGroup captureView,
            final SparseArray<LayoutData> mLastLayoutValues) {

        // Captures everything insertControlLayoutMenu sends. That call returns -1 when no tree for
        // this package exists, and the renderable is still posted with that cid.
        pushNewOutgoingMessageQueue();
        final int resourceCid = insertControlLayoutMenu(packageName, captureView,
                mLastLayoutValues);
        postRenderable(new RenderableWithMessages(resourceCid, popOutgoingMessageQueue()));
    }

    /**
     * Handle the layout received from the extension.
     * This warrants logic to decide whether the layout is new or just an update to an existing one.
     */
    public void syncInsertedDisplayDataControlLayout(final String packageName, final int layoutId,
            final View rootView, final SparseArray<LayoutData> mLastLayoutValues) {
        // The extension's layout must contain an R.id.bitmap view; its LayoutData supplies the
        // image and the device screen translation used below.
        final View captureView = rootView.findViewById(R.id.bitmap);

        final LayoutData captureLayoutData = mLastLayoutValues.get(R.id.bitmap);
        pushNewOutgoingMessageQueue();
        // Resource reuse is off only while the image is inserted and is turned back on straight
        // after, so the rest of the sync still reuses resources.
        disableResourceReuse();
        final int resourceCid = insertImageWithMostFitFormat(captureLayoutData);
        enableResourceReuse();

        final Node newShifterNode = new Node();
        newShifterNode.view = captureView;
        // Created with cid -1 and given a real cid below: a new cid on a first run, or the old
        // shifter's cid on an update so that the master screen's reference to it stays valid.
        final ResourcePositionShifter shifter = new ResourcePositionShifter(-1,
                getNewMessageId());
        shifter.setX(UIUtils.getAbsoluteLeft(captureView));
        shifter.setY(UIUtils.getAbsoluteTop(captureView));
        shifter.setResource(resourceCid);
        // The shifter places the image at the capture view's absolute left and top on screen.
        shifter.markRenderOnce();
        newShifterNode.data = shifter;

        // Handle case when extension has not yet sent a layout or a new extension is running.
        boolean isFirstRun = false;
        // A different package throws away the previous tree, so the branch below builds a new one.
        if (!packageName.equals(mLastExtensionPackage)) {
            mLatestExtensionRootNode = null;
            mLastExtensionPackage = packageName;
        }
        if (mLatestExtensionRootNode == null) {
            isFirstRun = true;
            if (Dbg.v()) {
                Dbg.v("Creating new resource tree.");
            }
            mLatestLayoutDataMap = new SparseIntArray();
            mLatestExtensionRootNode = new Node();
            mLatestExtensionRootNode.view = rootView;
            insertSideBorders(mLatestExtensionRootNode,
                    captureLayoutData.getScreen());
            Node swipeCapabilityNode = mResourceBuilder.createSwipeResourceControlNode(rootView);
            // Both capability nodes are added with addChildFirst, so the touch node, added last,
            // ends up before the swipe node.
            mLatestExtensionRootNode.addChildFirst(swipeCapabilityNode);
            Node touchActionCapabilityNode = mResourceBuilder
                    .createTouchResourceControlNode(rootView);
            mLatestExtensionRootNode.addChildFirst(touchActionCapabilityNode);
            newShifterNode.data.setCid(getNewCid());
            mLatestExtensionRootNode.addChild(newShifterNode);

            // Turns the root into a master screen node; the cast on the next line depends on this
            // call.
            mResourceBuilder.setupMasterScreen(mLatestExtensionRootNode);

            // Set default values for master screen.
            final ResourceMasterScreen masterScreenMsg = ((ResourceMasterScreen) mLatestExtensionRootNode.data);
            masterScreenMsg.keepPreviousResult(true);
            // Touch updates start enabled; the touch-lock renderable posted at the end of a first
            // run sends the same master screen again with them disabled.
            masterScreenMsg.setTouchUpdatable(true);
            send(mLatestExtensionRootNode);
        } else {
            // Reuse previous data tree and just update some information.
            final Node shifterNode = mLatestExtensionRootNode.findShifter();
            if (shifterNode != null) {
                newShifterNode.data.setCid(shifterNode.data.getCid());
                shifterNode.replace(newShifterNode);
                send(newShifterNode);
            }
        }

        final List<CostanzaMessage> requiredResources = popOutgoingMessageQueue();
        // The renderable always targets the master screen's cid, whether the tree is new or
        // reused.
        final int resourceCid2 = mLatestExtensionRootNode.data.getCid();
        postRenderable(new RenderableWithMessages(resourceCid2, requiredResources));

        if (isFirstRun) {
            postTouchLockRenderable(resourceCid2);
        }
    }

    @Override
    protected void send(final Node node) {
        // Raises send priority to HIGH for this send only and restores it afterwards, including
        // when messages are only queued.
        mCostanzaMessageSender.pushSendPriority(CostanzaMessageSender.SendPriority.HIGH);
        if (mMessageQueueStack.isEmpty()) {
            super.send(node);
        } else {
            // The second argument is true while resource reuse is disabled, as it is during the
            // image insertion above.
            node.writeToQueue(mMessageQueueStack.peek(), !mIsResourceReuseEnabled);
        }
        mCostanzaMessageSender.popSendPriority();
    }

    private List<CostanzaMessage> popOutgoingMessageQueue() {
        return mMessageQueueStack.pop();
    }

    private void pushNewOutgoingMessageQueue() {
        final List<CostanzaMessage> requiredResources = new LinkedList<CostanzaMessage>();
        mMessageQueueStack.push(requiredResources);
    }

    public void syncLoadingScreen() {
        // Skips the post when the loading screen is already the last thing rendered, so repeated
        // resumes do not queue it again.
        if (!isRenderableDisplayed(mLoadingScreenRenderable)) {
            postRenderable(mLoadingScreenRenderable);
        }
    }

    private boolean isRenderableDisplayed(final RenderingManager.Renderable renderable) {
        return mRenderingManager.getLastRenderable() == renderable;
    }

    public void syncInsertedControlLayout(final String packageName,
            final int layoutId, final View rootView,
            final SparseArray<LayoutData> mLastLayoutValues) {

        // Sync layout.
        pushNewOutgoingMessageQueue();
        // Returns -1 if the extension's resources cannot be loaded; the renderable is still
        // posted, but the touch lock is not.
        final int resourceCid = insertControlLayout(packageName, layoutId, rootView,
                mLastLayoutValues);
        postRenderable(new RenderableWithMessages(resourceCid, popOutgoingMessageQueue()));

        if (resourceCid != -1) {
            postTouchLockRenderable(rootView, resourceCid);
        }
    }

    private void postTouchLockRenderable(final View rootView, final int resourceCid) {
        // Layouts that hold an AdapterView at any depth get no touch lock.
        if (!containsAdapterView(rootView)) {
            postTouchLockRenderable(resourceCid);
        }
    }

    /**
     * Post a touch lock message in order to correct the touch state on the device.
     */
    private void postTouchLockRenderable(final int renderableResourceCid) {
        postRenderable(new RenderingManager.Renderable(renderableResourceCid) {

            // Runs at render time, not at post time, so it acts on whatever root node is current
            // when the renderable is shown.
            @Override
            protected void onPreRender() {
                final ResourceMasterScreen masterScreenMsg = ((ResourceMasterScreen) mLatestExtensionRootNode.data);
                // Drops the cached serialized form so the changed flag is packed again, and gives
                // the message a new id before sending it directly.
                masterScreenMsg.clearCachedPack();
                masterScreenMsg.setMessageId(mMsgIdProvider.getNewMessageId());
                masterScreenMsg.setTouchUpdatable(false);
                mCostanzaMessageSender.sendPrioritized(masterScreenMsg);
                Dbg.d("Sent master screen touch lock message.");
            }
        });
    }

    /**
     * Returns true if the view is an AdapterView or has one at any depth. For example, a
     * LinearLayout holding a ListView returns true through the loop, while a FrameLayout of
     * TextViews falls through and sets false.
     */
    private boolean containsAdapterView(final View view) {
        boolean containsAdapterView = true;
        if (!(view instanceof AdapterView)) {
            if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                for (int i = 0, nChilds = group.getChildCount(); i < nChilds; i++) {
                    final View child = group.getChildAt(i);
                    if (containsAdapterView(child)) {
                        return containsAdapterView;
                    }
                }
            }
            containsAdapterView = false;
        }
        return containsAdapterView;
    }

    public void syncMenuDismiss() {
        pushNewOutgoingMessageQueue();
        // Removes the menu subtree and then sends the master screen again under its old cid, all
        // into one queued renderable.
        removeMenu();
        int resourceCid = resyncLastMasterScreen();
        postRenderable(new RenderableWithMessages(resourceCid, popOutgoingMessageQueue()));
    }

    public void syncUpdatedTextOrImage(final String packageName,
            final int updatedViewResId, final View updatedView,
            final SparseArray<LayoutData> mLastLayoutValues) {
        if (mLatestExtensionRootNode == null) {
            Dbg.d("Skipped update, no root node, probably due to reset.");
            return;
        }

        // True only when a sliding menu was just changed to start visible; the touch lock below
        // depends on it.
        boolean hasMenu = preventMenuToSlideFromStart();

        pushNewOutgoingMessageQueue();
        int resourceCid = mLatestExtensionRootNode.data.getCid();
        updateControlLayoutTextOrImage(packageName, updatedViewResId,
                updatedView, mLastLayoutValues);
        final ResourceMasterScreen masterScreenMsg = ((ResourceMasterScreen) mLatestExtensionRootNode.data);
        masterScreenMsg.setCid(resourceCid);

        // Make sure we skip touch lock of non-adapter updates.
        if (!hasMenu && !containsAdapterView(updatedView.getRootView())) {
            masterScreenMsg.setTouchUpdatable(false);
        }
        postRenderable(new RenderableWithMessages(resourceCid, popOutgoingMessageQueue()));

        if (masterScreenMsg.isTouchUpdatable()) {
            postTouchLockRenderable(updatedView.getRootView(), resourceCid);
        }
    }

    public void syncUpdatedList(final ExtensionListAdapter adapter,
            final SparseArray<LayoutData> lastValues, final Runnable onRenderedCallback) {
        if (mLatestExtensionRootNode == null) {
            Dbg.d("Skipped update, no root node, probably due to reset.");
            return;
        }

        preventMenuToSlideFromStart();
        pushNewOutgoingMessageQueue();
        final int resourceCid = updateControlLayoutAdapterView(adapter, lastValues);
        // The first update of a window is rendered, and its callback is posted to the handler once
        // rendering finishes. Later updates of an already synced window only send resources, with
        // no render.
        if (!adapter.isActiveWindowSynced()) {
            postRenderable(new ListRenderableWithMessages(resourceCid, popOutgoingMessageQueue(),
                    adapter.getSelection()) {
                @Override
                protected void onRendered() {
                    mHandler.post(onRenderedCallback);
                }
            });
            adapter.markActiveWindowAsSynched();
        } else {
            mCostanzaMessageSender.sendPrioritized(popOutgoingMessageQueue());
            if (Dbg.v()) {
                Dbg.v("Skipped syncing rendering list view, just updated resources.");
            }
        }
    }

    /**
     * @return The most recently inserted resource cid.
     */
    public int insertControlLayout(final String packageName,
            final int layoutId, final View rootView, final SparseArray<LayoutData> mLastLayoutValues) {

        // Sync.
        Resources resources;
        try {
            // Resources are read from the extension's own package. A null context or an unknown
            // package returns -1 and leaves the current tree untouched.
            final Context context = mContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            if (context == null) {
                Dbg.e("OtherAppcontext was null, returning NO_CID");
                return -1;
            }
            final PackageManager packageManager = context.getPackageManager();
            resources = packageManager.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Dbg.e("", e);
            return -1;
        }

        // Handle case when extension has not yet sent a layout or a new extension is running.
        if (!packageName.equals(mLastExtensionPackage)) {
            mLastExtensionPackage = packageName;
        }

        // Do sync.
        mLatestLayoutDataMap = new SparseIntArray();
        Node root = mResourceBuilder.createMessageTree(layoutId, rootView,
                mLastLayoutValues, resources, mLatestLayoutDataMap, true);
        Node tntNode = mResourceBuilder.createTouchResourceControlNode(rootView);
        root.addChildFirst(tntNode);
        Node swipeActionCapabilityNode = mResourceBuilder.createSwipeResourceControlNode(rootView);
        // Both nodes are added with addChildFirst, so the swipe node, added second, comes first;
        // this is the reverse of the display-data path.
        root.addChildFirst(swipeActionCapabilityNode);
        Dbg.d("==== Created message tree: %s", root);

        mResourceBuilder.setupMasterScreen(root);

        mLatestExtensionRootNode = root;
        send(mLatestExtensionRootNode);

        // Returns the cid of the master screen created by setupMasterScreen.
        return mLatestExtensionRootNode.data.getCid();
    }

    /**
     * @return the most recently inserted resourcecid
     */
    public int updateControlLayoutAdapterView(final ExtensionListAdapter adapter,
            final SparseArray<LayoutData> mLastLayoutValues) {
        int returnResourceCid = -1;
        if (Dbg.v()) {
            Dbg.v("Updating list view.");
        }
        // Updates happen only for the package that owns the current tree; otherwise the method
        // returns -1 and sends nothing.
        if (!adapter.getPackageName().equals(mLastExtensionPackage)) {
            // New package name or
            // no layout has been sent for a new extension yet, nothing to update.
        } else if (mLatestExtensionRootNode != null) {
            // Only do single resource update, not whole tree.
            updateSelectedListResources(adapter, mLastLayoutValues);
            // Rebuilds the master screen after the list subtree changed, and sends the whole tree.
            // With reuse enabled, send may leave out resources that were already sent.
            mResourceBuilder.setupMasterScreen(mLatestExtensionRootNode);
            send(mLatestExtensionRootNode);
            returnResourceCid = mLatestExtensionRootNode.data.getCid();
        }
        return returnResourceCid;
    }

    /**
     * @return the most recently inserted resourcecid
     */
    public int updateControlLayoutTextOrImage(final String packageName,
            final int updatedViewResId, final View updatedView,
            final SparseArray<LayoutData> mLastLayoutValues) {
        int returnResourceCid = -1;
        if (packageName.equals(mLastExtensionPackage) && mLatestExtensionRootNode != null) {
            // Only do single resource update, not whole tree.
            try {
                final Context otherAppContext = mContext.createPackageContext(packageName,
                        Context.CONTEXT_IGNORE_SECURITY);
                final PackageManager otherAppPm = otherAppContext.getPackageManager();
                final Resources resources = otherAppPm.getResourcesForApplication(packageName);

                // Replace old sub tree.
                int oldRootCid = mLatestLayoutDataMap.get(updatedViewResId);
                Node shifterNode = mLatestExtensionRootNode.findShifterNodeByCid(oldRootCid);
                if (shifterNode != null) {

                    Node newShifterNode = mResourceBuilder.createMessageTree(updatedView, resources,
                            mLatestLayoutDataMap);
                    // Only the updated view's shifter subtree is swapped; the rest of the tree is
                    // kept.
                    shifterNode.replace(newShifterNode);
                } else {
                    throw new IllegalArgumentException(StringUtil.format(
                            "Shifter with resCid=0x%08x missing.", oldRootCid));
                }
                mResourceBuilder.setupMasterScreen(mLatestExtensionRootNode);
                send(mLatestExtensionRootNode);
                returnResourceCid = mLatestExtensionRootNode.data.getCid();
            } catch (PackageManager.NameNotFoundException e) {
                Dbg.e("", e);
            } catch (IllegalArgumentException e) {
                Dbg.e("", e);
            }
        }
        return returnResourceCid;
    }

    /**
     * @return the most recently inserted resource cid.
     */
    public int insertControlLayoutMenu(final String packageName,
            final ViewGroup captureView, final SparseArray<LayoutData> mLastLayoutValues) {
        int returnResourceCid = -1;
        if (packageName.equals(mLastExtensionPackage) && mLatestExtensionRootNode != null) {
            // Only do single resource update, not whole tree.
            try {
                final Context otherAppContext = mContext.createPackageContext(packageName,
                        Context.CONTEXT_IGNORE_SECURITY);
                final PackageManager otherAppPm = otherAppContext.getPackageManager();
                final Resources resources = otherAppPm.getResourcesForApplication(packageName);

                // Insert menu.
                final Node menuNode = mResourceBuilder.createMenuNode(captureView,
                        mLastLayoutValues,
                        resources,
                        mLatestLayoutDataMap);
                // Adds the menu under the root unless one is already there, then sends the master
                // screen again so it includes the menu.
                mLatestExtensionRootNode.addChildIfMissing(menuNode);

                mResourceBuilder.setupMasterScreen(mLatestExtensionRootNode);
                send(mLatestExtensionRootNode);
                returnResourceCid = mLatestExtensionRootNode.data.getCid();
            } catch (PackageManager.NameNotFoundException e) {
                Dbg.e("", e);
            } catch (IllegalArgumentException e) {
                Dbg.e("", e);
            }
        }
        return returnResourceCid;
    }

    private int resyncLastMasterScreen() {
        int returnResourceCid = -1;
        if (mLatestExtensionRootNode != null) {
            final ResourceMasterScreen oldMasterScreen = (ResourceMasterScreen) mLatestExtensionRootNode.data;
            // setupMasterScreen may put new data on the root; the old message is kept so its cid
            // can be copied to the new one.
            mResourceBuilder.setupMasterScreen(mLatestExtensionRootNode);
            // Keep the cid of the previous master screen.
            mLatestExtensionRootNode.data.setCid(oldMasterScreen.getCid());
            send(mLatestExtensionRootNode);
            returnResourceCid = mLatestExtensionRootNode.data.getCid();
        }
        return returnResourceCid;
    }

    private boolean preventMenuToSlideFromStart() {
        boolean returnVal = false;
        if (mLatestExtensionRootNode != null) {
            Node oldMenuNode = mLatestExtensionRootNode.findMenuNode();
            if (oldMenuNode != null) {
                // Assumes the menu node holds a ResourceControl whose online touch action is a
                // ResourceTouchActionMenu.
                final ResourceControl oldMenuControl = (ResourceControl) oldMenuNode.data;
                final ResourceTouchActionMenu menuTouchAction = (ResourceTouchActionMenu) oldMenuControl
                        .getOnlineTouchAction();
                // A menu that slid in is switched to be visible from the start without sliding, so
                // an update redraws it in place rather than replaying the slide.
                if (menuTouchAction.isSlideEffectUsed()) {
                    menuTouchAction.setUseSlideEffect(false);
                    menuTouchAction.setStartVisible(true);
                    // The node gets a new cached ResourceControl copied from the changed one, and
                    // the next send of the tree queues it.
                    final ResourceControl newMenuControl = (ResourceControl) cache(new ResourceControl(
                            oldMenuControl, -1, -1));
                    oldMenuNode.data = newMenuControl;
                    if (Dbg.v()) {
                        Dbg.v("Replaced menu control to not show from start, %s", newMenuControl);
                    }
                    returnVal = true;
                }
            }
        }
        return returnVal;
    }

    private boolean removeMenu() {
        boolean returnVal = false;
        if (mLatestExtensionRootNode != null) {
            Node oldMenuNode = mLatestExtensionRootNode.findMenuNode();
            if (oldMenuNode != null) {
                // Detaches the menu from its parent; returns false when there is no tree or no
                // menu.
                oldMenuNode.parent.remove(oldMenuNode);
                returnVal = true;
            }
        }
        return returnVal;
    }

    private void insertSideBorders(final Node rootNode,
            final LayoutData.DeviceScreenTranslation translationValues) {
        // Borders are added only when the screen translation is not the identity
        // COSTANZA_TO_COSTANZA.
        if (LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA != translationValues) {

            // Left strip runs from the full screen's left and top edges to one past the translated
            // left and bottom edges; the +1 reaches the edge pixel, because Android Rect right and
            // bottom bounds are exclusive.
            final Rect leftRect = new Rect(LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA.leftX,
                    LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA.topY,
                    translationValues.leftX + 1,
                    translationValues.bottomY + 1);
            // Fill and border are both opaque black in ARGB.
            final Node leftNode = mResourceBuilder.createBoxNode(0xff000000, 0xff000000, leftRect);
            rootNode.addChild(leftNode);
            // Right strip runs from the translated right and top edges to one past the full
            // screen's right and bottom edges.
            final Rect rightRect = new Rect(translationValues.rightX,
                    translationValues.topY,
                    LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA.rightX + 1,
                    LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA.bottomY + 1);
            final Node rightNode = mResourceBuilder.createBoxNode(0xff000000, 0xff000000,
                    rightRect);
            rootNode.addChild(rightNode);
        }
    }

    private class SyncCommunicationListener implements
            CommunicationManager.CommunicationListener {

        @Override
        public void onConnect() {
        }

        @Override
        public void onOldFirmwareAccessoryConnected() {
        }

        @Override
        public void onNewFirmwareAccessoryConnected() {
        }

        @Override
        public void onReady() {
            // Of all connection events, only onReady changes state: it posts a control state
            // reset.
            resetControlExtensionState();
        }

        @Override
        public void onDisconnect() {
        }
    }

    private void postRenderable(final RenderingManager.Renderable renderable) {
        mRenderingManager.render(renderable);
    }

    /**
     * This is used to send out messages that are not part of the tree, i.e.
     * don't support caching/resource reusage.
     */
    @Override
    public void sendMessages(final CostanzaMessage... msgs) {
        // With no queue pushed, the messages go out at once with priority; otherwise they join the
        // current sync's queue in the order given.
        if (mMessageQueueStack.isEmpty()) {
            mCostanzaMessageSender.sendPrioritized(msgs);
        } else {
            final List<CostanzaMessage> queue = mMessageQueueStack.peek();
            for (CostanzaMessage msg : msgs) {
                queue.add(msg);
            }
        }
    }

    @Override
    public void onResuming(Extension extension) {
        // A resumed extension starts from an empty tree, and the loading screen is shown until its
        // first layout arrives.
        internalResetControlExtensionState();
        syncLoadingScreen();
    }

    @Override
    public void onPaused(Extension extension) {
        // NO-OP
    }

    @Override
    protected void postRunnable(Runnable r) {
        mHandler.post(r);
    }

    /**
     * Send messages to the accessory that will update the list item at the selection.
     */
    public void syncListItem(final Bundle eventBundle, final ExtensionListAdapter adapter) {
        try {
            // Builds the updated item against the current id-to-cid map; an unknown package is
            // logged and skipped.
            Context context = mContext.createPackageContext(adapter.getPackageName(),
                    Context.CONTEXT_IGNORE_SECURITY);
            PackageManager packageManager = context.getPackageManager();
            final Resources resources = packageManager.getResourcesForApplication(adapter
                    .getPackageName());
            adapter.updateItem(eventBundle, mResourceBuilder, resources, mLatestLayoutDataMap);
        } catch (PackageManager.NameNotFoundException e) {
            Dbg.e(e, "Skipped updating list item.");
        }
    }

    /**
     * Updates the resources of a specific list control.
     * Handles the case of when an adapterview has moved in a layout (e.g.
     * sibling added below) by removing the
     * old and inserting a new one at the new position.
     */
    public void updateSelectedListResources(final ExtensionListAdapter adapter,
            final SparseArray<LayoutData> mLastLayoutValues) {
        if (Dbg.v()) {
            Dbg.v("Updating list selection.");
        }
        if (mLatestExtensionRootNode != null) {
            try {
                final String packageName = adapter.getPackageName();
                final Context context = mContext.createPackageContext(packageName,
                        Context.CONTEXT_IGNORE_SECURITY);
                final PackageManager packageManager = context.getPackageManager();
                final Resources resources = packageManager.getResourcesForApplication(packageName);

                ListNode adapterViewNode;
                // Finds the list node through the cid recorded for the AdapterView's id. If it is
                // missing, an exception is thrown, then caught and logged, and the tree is left
                // unchanged.
                final int adapterViewResId = adapter.getAdapterView().getId();
                final int oldCid = mLatestLayoutDataMap.get(adapterViewResId);
                adapterViewNode = (ListNode) mLatestExtensionRootNode.findResourceControlNodeByCid(oldCid);
                if (adapterViewNode == null) {
                    throw new IllegalArgumentException(StringUtil.format(
                            "Control with cid=0x%08x missing in tree.", oldCid));
                }

                // The new subtree is built against the current map and replaces the old node in
                // place, which also handles an AdapterView that moved within the layout.
                final ListNode newAdapterViewNode = mResourceBuilder.createListMessageTree(
                        adapter.getAdapterView(), resources, mLatestLayoutDataMap);

                adapterViewNode.replace(newAdapterViewNode);
            } catch (PackageManager.NameNotFoundException e) {
                Dbg.e("", e);
            } catch (IllegalArgumentException e) {
                Dbg.e("", e);
            }
        }
    }

    public class RenderableWithMessages extends RenderingManager.Renderable {

        /**
         * The messages queued during one sync; merging may prepend more to this same list.
         */
        private final List<CostanzaMessage> mRequiredResources;

        public RenderableWithMessages(final int resourceCid,
                List<CostanzaMessage> requiredResources) {
            super(resourceCid);
            this.mRequiredResources = requiredResources;
        }

        protected List<CostanzaMessage> getRequiredResources() {
            return mRequiredResources;
        }

        @Override
        protected void onPreRender() {
            // The queued resources are sent just before this renderable is shown, so the device
            // has them when the master screen is rendered.
            mCostanzaMessageSender.sendPrioritized(mRequiredResources);
        }
    }

    class ListRenderableWithMessages extends RenderableWithMessages {

        public ListRenderableWithMessages(final int resourceCid,
                List<CostanzaMessage> requiredResources, int selectedItemPosition) {
            super(resourceCid, requiredResources);
            mSelectedItemPosition = selectedItemPosition;
        }

        private final int mSelectedItemPosition;

        @Override
        public boolean mergeIfAppropriate(RenderingManager.Renderable renderable) {
            if (Dbg.v()) {
                Dbg.v("Merged renderable.");
            }
            boolean merged = false;
            // Any other ListRenderableWithMessages is merged, whether its selection is the same or
            // not; renderables of other types are never merged.
            if (renderable instanceof ListRenderableWithMessages) {
                // Check so we don't send both master screen and touchlock.
                final ListRenderableWithMessages listRenderableWithMessage = ((ListRenderableWithMessages) renderable);
                if (listRenderableWithMessage.mSelectedItemPosition == mSelectedItemPosition) {
                    mergeListRenderable(listRenderableWithMessage);
                    if (Dbg.v()) {
                        Dbg.v("Merged renderable with same selection.");
                    }
                } else {
                    mergeListRenderable(listRenderableWithMessage);
                    if (Dbg.v()) {
                        Dbg.v("Merged renderable with different selection.");
                    }
                }
                merged = true;
            }
            return merged;
        }

        private void mergeListRenderable(ListRenderableWithMessages renderable) {
            final List<CostanzaMessage> requiredResources = renderable.getRequiredResources();
            final List<CostanzaMessage> messagesToRemove = new LinkedList<CostanzaMessage>();
            for (CostanzaMessage costanzaMessage : requiredResources) {
                // The other renderable's master screen messages are dropped from its own list, so
                // after merging only this renderable's master screen remains.
                if (costanzaMessage instanceof ResourceMasterScreen) {
                    messagesToRemove.add(costanzaMessage);
                }
            }
            for (CostanzaMessage messageToRemove : messagesToRemove) {
                requiredResources.remove(messageToRemove);
                if (Dbg.v()) {
                    Dbg.v("Skipped %s.", messageToRemove);
                }
            }
            // The other renderable's remaining messages go ahead of this renderable's own, so its
            // resources are sent first.
            getRequiredResources().addAll(0, requiredResources);
            if (Dbg.v()) {
                Dbg.v("Prepended messages, %s.", requiredResources);
            }
        }
    }
}
