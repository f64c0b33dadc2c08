/*
 * Wraps one menu row. Each child view of the row becomes a control subtree through the factory. On
 * a dirty render, the children's cids are combined into one menu-item resource, wrapped in a
 * non-opaque sub-screen the size of the row. Clean passes re-add the stored cid and sub-screen, so
 * the parent menu always gets one entry per item.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;

import java.util.LinkedList;
import java.util.List;

public class MenuItemControl extends GroupControl {

    private int mMenuItemCid;
    private ResourceSubCid mSubCid;

    public MenuItemControl(ViewGroup menuItemView,
                           MenuControl menuControl,
                           ControlFactory controlFactory) {
        super(menuItemView, false);
        int childCount = menuItemView.getChildCount();
        for(int i = 0; i < childCount; i++) {
            View child = menuItemView.getChildAt(i);
            // Children are built with layout -1 and change detection off, matching the false
            // passed to the group constructor.
            controlFactory.createUiControlTree(this,
                    child,
                    -1,
                    false);
        }
    }

    @Override
    protected void generateResources(CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources,
            List<Integer> cids,
            List<ResourceSubCid> subScreens) {
        // Children's cids stay local and become part of the menu-item resource, while their
        // sub-screens pass straight through to the caller.
        List<Integer> myCids = new LinkedList<Integer>();
        super.generateResources(resProvider,
                newResources,
                myCids,
                subScreens);
        // Generate sub screen for this menu item.
        if (mIsDirty) {
            mMenuItemCid = resProvider.getMenuItem(newResources, myCids);
            Rect rect = getRectangle();

            ResourceSubCid subScreenResource = new ResourceSubCid();
            subScreenResource.setScreenBoxLeft(0);
            subScreenResource.setScreenBoxTop(0);
            // The edges are inclusive and relative to the row: a 100x40 item gives right 99 and
            // bottom 39.
            subScreenResource.setScreenBoxRight(rect.width() - 1);
            subScreenResource.setScreenBoxBottom(rect.height() - 1);
            subScreenResource.setScreenOpaque(false);
            subScreenResource.setResourceCid(mMenuItemCid);
            mSubCid = subScreenResource;
        }
        cids.add(mMenuItemCid);
        subScreens.add(mSubCid);
    }
}
