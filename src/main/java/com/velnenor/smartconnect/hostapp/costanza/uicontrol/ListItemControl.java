/*
 * Renders one list row as a sub-screen of its ListControl. The constructor builds the row's
 * control tree from its view through the factory and points the row at the list as its parent. On
 * a dirty render, generateResources packs the children's cids into one list-item resource, keyed
 * by the list's cid and the row position, and wraps it in a sub-screen box the size of the row.
 * Clean passes re-add the stored sub-screen.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.graphics.Rect;
import android.view.View;

import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;
import com.velnenor.smartconnect.hostapp.util.TransparencyChecker;

import java.util.LinkedList;
import java.util.List;

public class ListItemControl extends GroupControl {

    private final ListControl mListControl;
    private final int mPosition;
    private final int mXmlLayout;
    private int mSubScreenCid;
    private ResourceSubCid mSubCid;
    private final boolean mIsOpaque;

    public ListItemControl(
            View view, int xmlLayout, ListControl listControl, int position,
            ControlFactory controlFactory, boolean detectChanges) {
        super(view, detectChanges);
        controlFactory.createUiControlTree(this, view, xmlLayout, detectChanges);
        disableTouchResources();
        mXmlLayout = xmlLayout;
        mListControl = listControl;
        mPosition = position;
        // The parent is set directly, not through addChild, so item controls live in the list's
        // cache rather than among its group children.
        mParent = listControl;
        // Opacity is checked once here and reused for every later sub-screen of this row.
        mIsOpaque = TransparencyChecker.isViewOpaque(view);
    }

    /**
     * Change detection is off by default; only the default item control from
     * ListControl.setAdapter passes true.
     */
    public ListItemControl(
            View view, int xmlLayout, ListControl listControl, int position,
            ControlFactory controlFactory) {
        this(view, xmlLayout, listControl, position, controlFactory, false);
    }

    @Override
    public void generateResources(CostanzaResourceProvider resProvider, List<CostanzaResource> newResources,
            List<Integer> cids, List<ResourceSubCid> subScreens) {
        if (mIsDirty) {
            // Generate all ui controls as usual.
            List<Integer> myCids = new LinkedList<Integer>();
            // Children write their cids into myCids, so they end up inside the list-item resource
            // instead of in the caller's cid list.
            super.generateResources(resProvider,
                    newResources,
                    myCids,
                    subScreens);
            // Generate sub screen for this list item.
            mSubScreenCid = resProvider.getListItem(newResources,
                    myCids,
                    mListControl.getListCid(),  // all list items has the same parent
                    mPosition);

            Rect childCoordinates = getRectangle();

            // The box is relative to the row and its edges are inclusive: a 240x60 row gives right
            // 239 and bottom 59.
            ResourceSubCid subScreenResource = new ResourceSubCid();
            subScreenResource.setScreenBoxLeft(0);
            subScreenResource.setScreenBoxTop(0);
            subScreenResource.setScreenBoxRight(childCoordinates.width() - 1);
            subScreenResource.setScreenBoxBottom(childCoordinates.height() - 1);
            subScreenResource.setScreenOpaque(mIsOpaque);
            subScreenResource.setResourceCid(mSubScreenCid);
            mSubCid = subScreenResource;
        }
        // Added on every pass, including clean ones, so the list always receives one sub-screen
        // per rendered row.
        subScreens.add(mSubCid);
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public void getHierarchicalHint(ResourceDigester digester) {
        super.getHierarchicalHint(digester);
        digester.update(mXmlLayout);
        digester.update(mPosition);
    }
}
