/*
 * Builds a tree of UiControl nodes that mirrors an Android view hierarchy, choosing the control
 * type from each view's class. It also creates list and menu controls. createUiControlTree walks
 * the views depth-first and adds each new control to the given parent GroupControl. Only plain
 * ViewGroups are recursed into; an AdapterView becomes a single ListControl, which receives the
 * layout id and this factory. The updatable flag is passed unchanged to every node in the subtree.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionMenuLayout;
import com.velnenor.smartconnect.hostapp.extensions.widget.TimeLayout;
import com.velnenor.smartconnect.hostapp.extensions.widget.TimeView;

public class ControlFactory {
    private final Context mContext;

    /**
     * Only the context is kept, and it is passed to each ImageControl; the resource provider is
     * not stored.
     */
    @SuppressWarnings("unused")
    public ControlFactory(CostanzaResourceProvider resourceProvider,
            Context context) {
        mContext = context;
    }

    public void createUiControlTree(
            GroupControl parentNode,
            View root,
            int xmlLayoutId) {
        // This form marks the whole subtree as updatable.
        createUiControlTree(parentNode, root, xmlLayoutId, true);
    }

    public void createUiControlTree(
            GroupControl parent,
            View parentView,
            int xmlLayoutId,
            boolean isParentViewUpdatable) {
        // AdapterView is itself a ViewGroup, so it must be tested first, or a list would be
        // expanded child by child. TimeView is likewise checked ahead of TextView and ImageView,
        // so it gets a TimeControl whatever else it extends.
        if (parentView instanceof AdapterView) {
            AdapterView<?> parentAdapterView = (AdapterView<?>) parentView;
            ListControl listControl = createListControl(parentAdapterView, xmlLayoutId);
            parent.addChild(listControl);
        } else if (parentView instanceof ViewGroup) {
            // The group is attached to its parent before its children are built under it. For
            // example, a layout holding a TextView and an ImageView yields a GroupControl with a
            // TextControl followed by an ImageControl.
            GroupControl groupControl = createGroupNode(parentView, isParentViewUpdatable);
            parent.addChild(groupControl);

            ViewGroup childGroupView = (ViewGroup) parentView;
            int nChilds = childGroupView.getChildCount();
            for (int i = 0; i < nChilds; i++) {
                View childView = childGroupView.getChildAt(i);
                createUiControlTree(groupControl, childView, xmlLayoutId,
                        isParentViewUpdatable);
            }
        } else if (parentView instanceof TimeView) {
            parent.addChild(createTimeControl((TimeView) parentView, isParentViewUpdatable));
        } else if (parentView instanceof TextView) {
            parent.addChild(createTextControl((TextView) parentView, isParentViewUpdatable));
        } else if (parentView instanceof ImageView) {
            parent.addChild(createImageControl((ImageView) parentView, isParentViewUpdatable));
        } else {
            // Any other view still gets a bare UiControl, so every child view has a node in view
            // order.
            parent.addChild(createNode(parentView, isParentViewUpdatable));
            Dbg.d("Created empty node for view: %s.", parentView.toString());
        }
    }

    private UiControl createNode(View view, boolean isUpdatable) {
        return new UiControl(view, isUpdatable);
    }

    private GroupControl createGroupNode(View view, boolean isUpdatable) {
        // A TimeLayout becomes a TimeGroupControl; any other ViewGroup becomes a plain
        // GroupControl.
        return view instanceof TimeLayout
                ? new TimeGroupControl((TimeLayout) view, isUpdatable)
                : new GroupControl(view, isUpdatable);
    }

    private UiControl createTimeControl(TimeView view, boolean isUpdatable) {
        return new TimeControl(view, isUpdatable);
    }

    /**
     * Protected so a subclass can supply its own text or image control.
     */
    protected TextControl createTextControl(TextView view, boolean isUpdatable) {
        return new TextControl(view, isUpdatable);
    }

    protected ImageControl createImageControl(ImageView view, boolean isUpdatable) {
        return new ImageControl(view, isUpdatable, mContext);
    }

    public ListControl createListControl(
            AdapterView<?> parentAdapterView,
            int xmlLayoutId) {
        // The list keeps the layout id and this factory; no child controls are built for it here.
        return new ListControl(parentAdapterView, xmlLayoutId, this);
    }

    public MenuControl createMenuControl(
            ExtensionMenuLayout menuLayout,
            boolean isOfflineMode,
            int sourceCid) {
        return new MenuControl(menuLayout, this, isOfflineMode, sourceCid);
    }
}
