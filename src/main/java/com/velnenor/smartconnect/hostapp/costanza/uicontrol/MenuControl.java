/*
 * Turns a menu layout into a menu resource with one MenuItemControl child per item view.
 * generateResources gathers the children's cids and sub-screens and places the menu against the
 * right edge of the root view at full height. The first dirty render asks for a slide effect and
 * later ones do not; markAsClean keeps the control dirty until a version without the effect
 * exists. onMenuAction turns a chosen offset into a click on that item's MenuItem tag, then
 * removes the menu from its parent.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionMenuLayout;
import com.velnenor.smartconnect.hostapp.extensions.control.InputDelegator;
import com.velnenor.smartconnect.hostapp.extensions.control.MenuItem;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;

import java.util.LinkedList;
import java.util.List;

public class MenuControl extends GroupControl implements InputDelegator.MenuListener {

    private final ExtensionMenuLayout mMenuView;
    private final boolean mIsOfflineMode;
    private final int mKey;

    private int mMenuCid = -1;
    protected AefEventListener mAefEventListener;
    /**
     * Array copy of the item sub-screens from the last dirty pass, returned by getMenuSubCids.
     */
    private ResourceSubCid[] mSubScreens;
    private boolean mIsMenuWithSlideEffectGenerated;

    private boolean mIsMenuWithoutSlideEffectGenerated;

    public MenuControl(ExtensionMenuLayout menuView,
                       ControlFactory controlFactory,
                       boolean isOfflineMode,
                       int key) {
        super(menuView, false);
        mMenuView = menuView;
        mIsOfflineMode = isOfflineMode;
        mKey = key;

        // Each child is cast to ViewGroup. The item is moved to start at zero while keeping its
        // height: an item at top 120 with height 60 becomes 0..60. The height is read before
        // setTop, because setTop(0) alone would stretch the item to 0..180.
        int numberOfMenuItems = mMenuView.getChildCount();
        for (int i = 0; i < numberOfMenuItems; i++) {
            // Fix the coordinates of the menu items...
            ViewGroup menuItemView = (ViewGroup)menuView.getChildAt(i);
            int baseHeight = menuItemView.getHeight();
            menuItemView.setTop(0);
            menuItemView.setBottom(baseHeight);
            // Add the menu item as a child...
            addChild(new MenuItemControl(menuItemView, this, controlFactory));
        }
    }

    public void setAefEventListener(AefEventListener aefEventListener) {
        mAefEventListener = aefEventListener;
    }

    @Override
    public void generateResources(CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources,
            List<Integer> cids,
            List<ResourceSubCid> subScreens) {
        // Children always write into local lists; the menu forwards its own cid and their
        // sub-screens to the caller on every pass.
        List<Integer> myCids = new LinkedList<Integer>();
        List<ResourceSubCid> mySubScreens = new LinkedList<ResourceSubCid>();
        super.generateResources(resProvider, newResources, myCids, mySubScreens);
        if (mIsDirty) {
            Rect rect = getRectangle();
            int screenWidth = mMenuView.getRootView().getWidth();
            int screenHeight = mMenuView.getRootView().getHeight();
            // Example: with a 320x240 root view and a menu 100 wide, the rectangle is (220, 0,
            // 320, 240).
            Rect rectLandscape = new Rect(
                    screenWidth - rect.width(), 0, screenWidth, screenHeight);
            boolean generateSlideEffect =
                    !mIsMenuWithSlideEffectGenerated;
            mMenuCid = resProvider.replaceMenu(newResources,
                    rectLandscape,
                    myCids,
                    generateSlideEffect, // generate slide effect
                    mIsOfflineMode);

            // The first dirty pass records the slide version and the second records the plain one;
            // that second flag is what lets markAsClean finally clean.
            if (generateSlideEffect) {
                mIsMenuWithSlideEffectGenerated = true;
            } else {
                mIsMenuWithoutSlideEffectGenerated = true;
            }

            mSubScreens = mySubScreens.toArray(
                    new ResourceSubCid[mySubScreens.size()]);

            scheduleTouchUpdate();
        }
        cids.add(mMenuCid);
        subScreens.addAll(mySubScreens);
    }

    @Override
    protected void markAsClean() {
        // Stay dirty until the menu has also been generated without the slide effect.
        if (mIsMenuWithoutSlideEffectGenerated) {
            super.markAsClean();
        }
    }

    public int getCid() {
        return mMenuCid;
    }

    @Override
    public void onMenuAction(int offset) {
        // Nothing happens without a listener. An offset at or beyond the item count sends no
        // click, but the menu still closes; the item view's tag must be a MenuItem.
        if (mAefEventListener != null) {
            if (offset < mMenuView.getChildCount()) {
                View v = mMenuView.getChildAt(offset);
                MenuItem menuItem = (MenuItem) v.getTag();
                mAefEventListener.onMenuItemClick(menuItem.getId());
                if (Dbg.v()) {
                    Dbg.v("Sent menu item pressed intent, menuItem=%s.", menuItem);
                }
            }
            // Close the menu once an action has been handled.
            removeFromParent();
            invalidate();
        }
    }

    public ResourceSubCid[] getMenuSubCids() {
        return mSubScreens;
    }

    @Override
    public void getHierarchicalHint(ResourceDigester digester) {
        // The offline flag and key join the digest, so otherwise identical menus differ.
        super.getHierarchicalHint(digester);
        digester.update(mIsOfflineMode);
        digester.update(mKey);
    }

}
