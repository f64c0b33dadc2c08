/*
 * Records a view's absolute on-screen position and turns the control into two resources, a
 * positioned content resource from the subclass and a shifter that wraps it. The position is read
 * at construction and again on every layout change. generateResources first builds the touch
 * control. It rebuilds both cids only while the control is dirty, and otherwise reuses the cached
 * ones. Each pass publishes only the shifter cid at top level.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.view.View;

import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;
import com.velnenor.smartconnect.hostapp.util.UIUtils;

import java.util.List;

public abstract class PositionedControl extends UiControl {

    /**
     * Both cids are -1 until the first dirty generateResources pass fills them in.
     */
    private int mPositionedCid = -1;
    private int mShifterCid = -1;

    /**
     * Absolute left and top in pixels, taken from UIUtils and exposed through getX and getY.
     */
    private int mX;
    private int mY;

    public PositionedControl(View view, boolean isClickable) {
        super(view, isClickable);
        setPosition(view);
    }

    private void setPosition(View view) {
        mX = UIUtils.getAbsoluteLeft(view);
        mY = UIUtils.getAbsoluteTop(view);
    }

    @Override
    protected void generateResources(CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources, List<Integer> outCids,
            List<ResourceSubCid> outSubCids) {
        generateTouchControl(resProvider, newResources, outCids, outSubCids);

        // When the control is not dirty, the cids from an earlier pass are reused, so the shifter
        // is still published on every pass. mPositionedCid is assigned before getShifter is
        // called, so the provider sees the new value through getPositionedCid().
        if (mIsDirty) {
            mPositionedCid = getPositionedCid(newResources, resProvider);
            mShifterCid = resProvider.getShifter(newResources, this);
        }

        // The positioned cid does not go at the top level. Instead the shifter should be
        // presented at the top level.
        outCids.add(mShifterCid);
    }

    /**
     * Subclass hook that appends any resources it creates to newResources and returns the cid of
     * the control's content.
     */
    protected abstract int getPositionedCid(
            List<CostanzaResource> newResources, CostanzaResourceProvider resProvider);

    public int getPositionedCid() {
        return mPositionedCid;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        super.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

        // Re-reads the absolute position after the superclass handling, so getX and getY follow
        // the view when it moves.
        setPosition(v);
    }
}
