package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.view.View;

import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.touch.ClickProcessor;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.control.InputDelegator;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;

import java.util.LinkedList;
import java.util.List;

/**
 * A group control for one running widget instance that builds a single widget screen resource for
 * its target accessory state.
 */
public class WidgetControl extends GroupControl {

    /**
     * The ordinal of these constants is fed into the hierarchical hint, so reordering them changes
     * every digest.
     */
    public enum AccessoryState {
        DefaultOnline,
        DefaultOffline,
        NightLightOnline,
        LowPowerOnline,
        LowPowerOffline;
    }

    private int mWidgetScreenCid = -1;

    private final AccessoryState mTargetState;

    private final int mXmlLayoutId;

    private final ClickProcessor mTouchProcessor;

    private List<Integer> mLastCids;

    private int mTouchControl;

    private final int mInstanceId;

    private final int mExtensionCid;


    /**
     * Constructs a new {@link WidgetControl} and initializes the UiControl tree structure. This needs to be done
     * in the UI thread.
     *
     * @param resourceId the xml layout resource which has to be used as the constructing basis
     * @param view The view for this widget control
     * @param controlFactory {@link ControlFactory} instance to see the internals
     * @param extensionCid the CID assigned to the extension
     * @param instanceId the unique ID of the running widget
     * @param targetState the target accessory state for this widget
     * @param targetColorMode the target color mode to use
     */
    public WidgetControl(int resourceId, View view, ControlFactory controlFactory,
                         int extensionCid, int instanceId, AccessoryState targetState,
                         ImageResourceProvider.TargetColorMode targetColorMode) {
        super(view, true);
        mXmlLayoutId = resourceId;
        mTargetState = targetState;
        mInstanceId = instanceId;
        controlFactory.createUiControlTree(this, view, resourceId);
        // Touch resources are kept only in DefaultOnline. In every other state,
        // generateWidgetScreen skips the background touch control.
        if (targetState != AccessoryState.DefaultOnline) {
            disableTouchResources();
        }
        setTargetColorMode(targetColorMode);
        setTargetState(targetState);
        mTouchProcessor = new ClickProcessor(view);
        mExtensionCid = extensionCid;
    }


    /**
     * Creates the widget screen resource.
     *
     * @param resProvider
     *            {@link CostanzaResourceProvider} instance to handle the
     *            resources
     * @param newResources
     *            the list which is to be fed with the new {@link CostanzaResource}s to be used
     * @param cids the list which is to received the CIDs of the new resources
     * @return create screen resource CID
     */
    private int getScreenResource(CostanzaResourceProvider resProvider, List<CostanzaResource> newResources,
                        List<Integer> cids) {

        return resProvider.getWidgetScreen(newResources, mExtensionCid, mXmlLayoutId, cids);
    }

    /**
     * Updates the resource corresponding with this {@link UiControl}. Note that both the
     * {@link View} which is set as well as the View to be refreshed need to have the same Id as set in the XML
     * layout
     *
     * @param updatedView The updated view containing the data to be used for refreshing
     */
    @Override
    public void refreshView(View updatedView) {
        // A null view is ignored here rather than dereferenced.
        if (updatedView != null) {
            UiControl control = findUiControlByViewId(updatedView.getId());
            if (control != null) {
                control.refreshView(updatedView);
            }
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
     * @return the View which was used to construct the {@link UiControl} tree
     */
    public View getView() {
        return mView;
    }

    protected void generateBackgroundTouchControls(CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources, List<Integer> cids) {
        // The background touch control spans the whole widget rectangle, and its CID goes first in
        // the list.
        mTouchControl = resProvider.getTouchResourceControl(newResources, getRectangle(), true, true,
                getViewId(), 0, 0, -1, -1);
        cids.add(mTouchControl);
    }

    public int generateWidgetScreen(CostanzaResourceProvider resProvider, List<CostanzaResource> newResources) {
        List<ResourceSubCid> subScreens = new LinkedList<>();
        List<Integer> cids = new LinkedList<>();

        if (mTouchResourcesEnabled) {
            generateBackgroundTouchControls(resProvider, newResources, cids);
        }
        generateResources(resProvider, newResources, cids, subScreens);
        markAsClean();
        // The screen resource is rebuilt only when the CID list changes, compared in order.
        // mLastCids starts null, so the first call always builds. Otherwise the cached screen CID
        // is returned.
        if(!cids.equals(mLastCids)) {
            mLastCids = cids;
            mWidgetScreenCid = getScreenResource(resProvider, newResources, cids);
        }

        return mWidgetScreenCid;
    }

    @Override
    public void getHierarchicalHint(ResourceDigester digester) {
        super.getHierarchicalHint(digester);
        digester.update(mXmlLayoutId);
        // The rectangle, extension CID, instance ID and target state all enter the digest. Two
        // instances of the same layout, or one widget in two states, therefore get different
        // hints.
        digester.update(mRect.toString());
        digester.update(mExtensionCid);
        digester.update(mInstanceId);
        digester.update(mTargetState.ordinal());
    }

    /**
     * Returns the ideal update interval in milliseconds for this widget.
     *
     * If the target state of this widget is "LowPowerOnline" or "LowPowerOffline" and the extension is not marked as
     * allowing secondly updates, the update interval will be set to at least 60 seconds.
     *
     * @return ideal update interval in ms
     */
    @Override
    public int getUpdateInterval() {
        int updateInterval = super.getUpdateInterval();
        if (!mIsSecondlyUpdatesAllowedInLpMode
              && (mTargetState == AccessoryState.LowPowerOnline
                  || mTargetState == AccessoryState.LowPowerOffline)) {
            // Example: an interval of 1000 ms from the superclass becomes 60000 ms in
            // LowPowerOnline or LowPowerOffline, while 120000 ms stays unchanged.
            updateInterval = Math.max(updateInterval, 60000);
        }
        return updateInterval;
    }

    /**
     * Forwards a touch to the widget extension: as a click if the touched control is clickable, otherwise as a
     * plain touch.
     *
     * @param intentSender the sender used to deliver the intent
     * @param widgetKey the key of the widget
     * @param instanceId the instance ID of the widget
     * @param eventType the touch event type
     * @param x the x position of the touch
     * @param y the y position of the touch
     * @param touchKey the key of the touched control
     */
    public void onTouch(ExtensionIntentSender intentSender, String widgetKey, int instanceId,
            int eventType, int x, int y, int touchKey) {
        // An unknown touchKey, or a control that is not clickable, falls back to a touch intent
        // carrying the raw coordinates.
        UiControl ctrl = findUiControlByKey(touchKey);
        if (ctrl != null && ctrl.isClickable()) {

            intentSender.sendWidgetClickIntent(widgetKey, instanceId, eventType, ctrl.getViewId());
        } else {
            intentSender.sendWidgetTouchIntent(widgetKey, instanceId, x, y, eventType);
        }
    }
}
