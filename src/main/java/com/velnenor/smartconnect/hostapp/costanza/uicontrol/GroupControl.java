/*
 * Keeps an ordered list of child UiControl nodes. Most tree-wide operations run on the group
 * itself and then on each child in turn, so a call on the root reaches the whole subtree. Searches
 * return the first match in depth-first order. Resource generation appends to lists shared across
 * the recursion and marks each child clean. The update interval is the smallest among the
 * children.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.view.View;

import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageResourceProvider;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;

import java.util.LinkedList;
import java.util.List;

/** Represent a tree structure of the UI that contains subcontrols. */
public class GroupControl extends UiControl {
    /**
     * Order follows addChild insertion, and indexOf reports positions in this list.
     */
    public final LinkedList<UiControl> children = new LinkedList<>();

    public GroupControl() {
    }

    public GroupControl(View view, boolean isUpdateAllowed) {
        super(view, isUpdateAllowed);
    }

    public void addChild(UiControl node) {
        if (node != null) {
            // Null nodes are ignored. The parent link is set before the node joins the list.
            node.mParent = this;
            children.add(node);
        }
    }

    @Override
    public void remove(UiControl subControl) {
        // Removes only a direct child, and the removed node's parent link is left as it was.
        children.remove(subControl);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public void toString(StringBuilder sb, int level) //NOSONAR
    {
        // Each child goes on its own line, indented one space per level: at level 0 a child gets
        // one space and a grandchild two.
        sb.append(getClass().getSimpleName());
        for (UiControl node : children) {
            sb.append('\n');
            for (int i = 0; i < level + 1; ++i) {
                sb.append(' ');
            }
            node.toString(sb, level + 1);
        }
    }

    @Override
    protected void generateResources(
            CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources,
            List<Integer> cids,
            List<ResourceSubCid> subScreenCids)
    {
        // The group's own resources are added first, then each child's in order, all into the same
        // lists.
        super.generateResources(resProvider, newResources, cids, subScreenCids);
        for (UiControl node : children) {
            node.generateResources(resProvider, newResources, cids, subScreenCids);
            // Each child is marked clean right after its resources are generated.
            node.markAsClean();
        }
    }

    @Override
    public UiControl findUiControlByViewId(int id)
    {
        UiControl result = null;

        // The group matches its own id only when it has a rectangle. Otherwise the children are
        // searched, and the first hit depth-first is returned, or null if none matches.
        if (getRectangle() != null && getViewId() == id) {
            return this;
        }

        for (UiControl node : children) {
            result = node.findUiControlByViewId(id);
            if (result != null) {
                return result;
            }
        }

        return result;
    }

    @Override
    public UiControl findUiControlByKey(int key) {
        // If the inherited lookup finds a match, the group itself is returned rather than that
        // result.
        UiControl result = super.findUiControlByKey(key);
        if (result != null) {
            return this;
        }

        for (UiControl node : children) {
            result = node.findUiControlByKey(key);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    @Override
    public int indexOf(UiControl node)
    {
        return children.indexOf(node);
    }

    @Override
    protected void connectTouchProcessors(AefEventListener processor) {
        // Like the other overrides below, this applies to the group first and then to each child
        // recursively.
        super.connectTouchProcessors(processor);
        for (UiControl node : children) {
            node.connectTouchProcessors(processor);
        }
    }

    @Override
    public void setInvalidateListener(InvalidateListener invalidator) {
        super.setInvalidateListener(invalidator);
        for (UiControl node : children) {
            node.setInvalidateListener(invalidator);
        }
    }

    @Override
    public void disableTouchResources() {
        super.disableTouchResources();
        for (UiControl node : children) {
            node.disableTouchResources();
        }
    }

    @Override
    public int getUpdateInterval() {
        // Starting at Integer.MAX_VALUE makes a childless group report that value. Children with
        // intervals 1000 and 60000 give 1000. The group's own interval is not included.
        int interval = Integer.MAX_VALUE;
        for (UiControl node : children) {
            int childInterval = node.getUpdateInterval();
            interval = Math.min(interval, childInterval);
        }
        return interval;
    }

    @Override
    protected void setTargetColorMode(ImageResourceProvider.TargetColorMode mode) {
        super.setTargetColorMode(mode);
        for (UiControl node : children) {
            node.setTargetColorMode(mode);
        }
    }

    @Override
    protected void setTargetState(WidgetControl.AccessoryState accState) {
        super.setTargetState(accState);
        for (UiControl node : children) {
            node.setTargetState(accState);
        }
    }

    @Override
    public void allowUpdatesEverySecondInLowPowerMode(boolean allow) {
        super.allowUpdatesEverySecondInLowPowerMode(allow);
        for (UiControl node : children) {
            node.allowUpdatesEverySecondInLowPowerMode(allow);
        }
    }
}
