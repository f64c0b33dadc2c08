/*
 * Root control of an extension screen. It queues renderables and hands them to a RenderingManager
 * oldest first, and it emits a touch control and a swipe control that both cover its whole
 * rectangle. Touch-processor lookup by resource cid resolves those two cids to this control and
 * otherwise searches the group tree.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.view.View;

import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.extensions.control.InputDelegator;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class MasterControl extends GroupControl implements InputDelegator.TouchListenerProvider {

    /**
     * Both cids come from the latest generateBackgroundTouchControls call and are matched in
     * findUiControlByKey.
     */
    private int mTouchControl;
    private int mSwipeControl;
    private final Queue<RenderingManager.ControlExtensionRenderable> mRenderables =
            new LinkedList<RenderingManager.ControlExtensionRenderable>();

    public MasterControl(View view) {
        super(view, true);
    }

    protected void offerNewRenderable(RenderingManager.ControlExtensionRenderable renderable) {
        mRenderables.offer(renderable);
    }

    /**
     * Empties the queue, so each offered renderable is rendered exactly once, in offer order.
     */
    public void render(RenderingManager renderingManager) {
        while (!mRenderables.isEmpty()) {
            RenderingManager.ControlExtensionRenderable renderable = mRenderables.poll();
            renderingManager.render(renderable);
        }
    }

    /**
     * Stores the two new cids before appending them, so that touch routing in findUiControlByKey
     * follows the resources just emitted.
     */
    protected void generateBackgroundTouchControls(
            CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources,
            List<Integer> cids) {

        mTouchControl = resProvider.getTouchResourceControl(
                newResources,
                getRectangle(),
                true, // opaque
                true, // draw scalabe bitmap
                getViewId(),
                0,
                0,
                -1, // finger size
                -1); // target size

        // Add the generate rect to the array of parent touch controls
        mSwipeControl = resProvider.getSwipeResourceControl(
                newResources,
                getRectangle());
        cids.add(mTouchControl); // Always put this first in the array
        cids.add(mSwipeControl); // Just below TuchControl
    }

    @Override
    public InputDelegator.TouchProcessor getTouchProcessor(int rCid) {
        UiControl uiControl = findUiControlByKey(rCid);
        return (uiControl != null) ? uiControl.getTouchProcessor() : null;
    }

    @Override
    public UiControl findUiControlByKey(int rCid) {
        return (rCid == mTouchControl || rCid == mSwipeControl) ? this : super.findUiControlByKey(rCid);
    }

}
