package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.view.View;

import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.touch.ClickProcessor;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionMenuLayout;
import com.velnenor.smartconnect.hostapp.extensions.control.InputDelegator;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtension;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is responsible to handle the {@link ResourceSubCid} chain and its management. All the UiControls use
 * this class to create or calls its methods.
 */
public class V2MasterControl extends MasterControl {
    /**
     * The layout resource ID is handed to the provider when building master screens and is mixed
     * into the hierarchical hint.
     */
    private final int mXmlLayoutId;

    private final ControlFactory mControlFactory;

    private int mUnlockedMasterScreenCid = -1;
    private int mLockedMasterScreenCid = -1;

    private final ClickProcessor mTouchProcessor;

    private List<Integer> mLastCids;
    private List<ResourceSubCid> mLastSubScreens = new LinkedList<>();

    private final RunningControlExtension mCtrlExtension;

    private final AefEventListener mAefEventListener;

    /**
     * Constructs a new {@link V2MasterControl} and initializes the UiControl tree structure. This needs to be done
     * in the UI thread.
     *
     * @param resourceId the xml layout resource which has to be used as the constructing basis
     * @param view The view for this master control
     * @param controlFactory {@link ControlFactory} instance to see the internals
     * @param ctrlExtension the {@link RunningControlExtension} instance to see the internals
     */
    public V2MasterControl(int resourceId, View view, ControlFactory controlFactory, RunningControlExtension ctrlExtension) {
        super(view);
        mXmlLayoutId = resourceId;
        // Starts true so that the first render always offers the unlocked master screen.
        mTouchUpdateNeededFlag = true;
        // The tree is built while mControlFactory, mTouchProcessor and mCtrlExtension are still
        // unset, so the tree code must not reach back for them.
        controlFactory.createUiControlTree(this, view, resourceId);
        mControlFactory = controlFactory;
        mAefEventListener = new AefEventAdaptor(ctrlExtension.getIntentSender());
        mTouchProcessor = new ClickProcessor(view);
        mTouchProcessor.setAefEventListener(mAefEventListener);
        mCtrlExtension = ctrlExtension;
    }

    public void connectToTouchProcessors() {
        connectTouchProcessors(mAefEventListener);
    }

    /**
     * Makes the resources for the owning {@link RunningControlExtension}.
     *
     * @param resProvider {@link CostanzaResourceProvider} instance to handle the resources
     */
    public void updateResources(CostanzaResourceProvider resProvider) {

        updateResources(resProvider, false);
    }

    public void updateResources(CostanzaResourceProvider resProvider, boolean isForceRendering) {
        List<CostanzaResource> newResources = new LinkedList<>();
        List<ResourceSubCid> subScreens = new LinkedList<>();
        List<Integer> cids = new LinkedList<>();

        // The background touch controls are generated first, so their CIDs come before the
        // children's CIDs in the list.
        generateBackgroundTouchControls(resProvider, newResources, cids);
        generateResources(resProvider, newResources, cids, subScreens);
        // Marked clean only after every child has produced its resources for this pass.
        markAsClean();

        // Master screens are rebuilt only when the CID list or the subscreen list differs from the
        // previous pass. The comparison uses List.equals, so order matters. On the first call
        // mLastCids is null and the check always fails, which forces a build.
        if (!cids.equals(mLastCids) || !subScreens.equals(mLastSubScreens)) {
            mLastCids = cids;
            mLastSubScreens = subScreens;
            // Two master screens are built: the unlocked one with isTouchUpdatable true, and the
            // locked one with false.
            mUnlockedMasterScreenCid = getMasterResource(resProvider, newResources, cids, true, subScreens);
            mLockedMasterScreenCid = getMasterResource(resProvider, newResources, cids, false, subScreens);
        }

        // Nothing is offered when this pass produced no new resources, unless rendering is forced.
        if (newResources.size() > 0 || isForceRendering) {
            offerNewRenderable(resProvider, newResources, isTouchLockAppropriate(), popTouchUpdateNeededFlag());
        }
    }

    private void offerNewRenderable(CostanzaResourceProvider resProvider,
                                    List<CostanzaResource> newResources,
                                    boolean isTouchLockAppropriate,
                                    boolean isTouchUpdateNeeded) {
        // When both renderables are offered, only the first one (unlocked) carries the new
        // resources. For example, with touch lock appropriate and a touch update pending, the
        // unlocked screen gets the resources and the locked screen gets an empty list. With touch
        // lock appropriate and no update pending, only the locked screen is offered, and it
        // carries the resources.
        if (isTouchUpdateNeeded || !isTouchLockAppropriate) {
            offerNewRenderable(new V2Renderable(mCtrlExtension.getCid(), mUnlockedMasterScreenCid, newResources, resProvider));
            // This reassigns the local parameter only; the caller's list is left unchanged.
            newResources = new LinkedList<>();
        }
        if (isTouchLockAppropriate) {
            offerNewRenderable(new V2Renderable(mCtrlExtension.getCid(), mLockedMasterScreenCid, newResources, resProvider));
        } 
    }

    private int getMasterResource(CostanzaResourceProvider resProvider,
                                  List<CostanzaResource> newResources, List<Integer> cids,
                        boolean isTouchUpdatable, List<ResourceSubCid> subscreens) {        
        return resProvider.getMaster(newResources, mCtrlExtension.getCid(), mXmlLayoutId, cids, subscreens, isTouchUpdatable);
    }

    /**
     * Adds a {@link MenuControl} which shall be housed inside the {@link GroupControl}. If there is an
     * existing one, that will be returned instead.
     *
     * @param packageName the name of the package for which this menu shall be created
     * @param menu the menu to be used with the {@link MenuControl}
     * @return an instance of the newly created or found {@link MenuControl}
     */
    public MenuControl addMenu(String packageName, ExtensionMenuLayout menu) {
        // Only one MenuControl is kept per master. An existing one is returned as is, and the menu
        // argument is used only when a new one is created.
        MenuControl menuControl = findMenu();
        if (menuControl == null) {
            menuControl = new MenuControl(menu, mControlFactory, false, mXmlLayoutId);
            menuControl.setInvalidateListener(getInvalidateListener());
            menuControl.setAefEventListener(mAefEventListener);
            addChild(menuControl);
        }
        // Invalidates in both cases, so the next resource update regenerates.
        invalidate();
        return menuControl;
    }

    /**
     * @return the {@link MenuControl} which is a child of this {@link MasterControl}
     */
    public MenuControl findMenu() {
        for (UiControl control : children) {
            if (control instanceof MenuControl) {
                return (MenuControl) control;
            }
        }
        return null;
    }    

    /**
     * Currently, the {@link MasterControl} is not allowed to be updated (like other UiControls)
     */
    @Override
    public void refreshView(View updatedView) {
        // updatedView must not be null. Views with no matching child control are ignored.
        UiControl control = findUiControlByViewId(updatedView.getId());
        if (control != null) {
            control.refreshView(updatedView);
        }
    }

    /**
     * This method returns an instance of the {@link ClickProcessor}. Connect it upon the apps
     * {@link InputDelegator}
     *
     * @return an instance of {@link ClickProcessor}
     */
    @Override
    public InputDelegator.TouchProcessor getTouchProcessor() {
        return mTouchProcessor;
    }

    /**
     * Method pops the flag that represents the status of whether we need a touch update or not
     */
    protected boolean popTouchUpdateNeededFlag() {
        // Returns the flag and clears it, so only the next render after it is set sees true.
        boolean saved = mTouchUpdateNeededFlag;
        mTouchUpdateNeededFlag = false;
        return saved;
    }

    @Override
    public void getHierarchicalHint(ResourceDigester digester) {
        super.getHierarchicalHint(digester);
        // The layout ID is added after the parent's hint, so identical trees built from different
        // layouts digest differently.
        digester.update(mXmlLayoutId);
    }

    /**
     * The {@link V2Renderable} is for rendering the resources readily available in the DB
     */
    static class V2Renderable extends RenderingManager.ControlExtensionRenderable {
        private final CostanzaResourceProvider mResProvider;
    
        public V2Renderable(int extensionCid, int masterCid, List<CostanzaResource> requiredResources, 
                            CostanzaResourceProvider resProvider) {
            super(extensionCid, masterCid, requiredResources);
            mResProvider = resProvider;
        }

        @Override
        public boolean merge(RenderingManager.BaseRenderable olderRenderable) {
            // Merges only when equals() reports the older renderable as equal; differing
            // renderables are never combined.
            return equals(olderRenderable);
        }

        @Override
        public void deleteResources(){
            // Each required resource is deleted from the provider by its own CID.
            for (CostanzaResource res: this.getRequiredResources()) {
                int cid = res.getCid();
                mResProvider.delete(cid);
            }
        }
    }
}
