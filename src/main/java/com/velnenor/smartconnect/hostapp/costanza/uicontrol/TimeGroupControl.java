/*
 * Builds a clock resource for a TimeLayout group. The group's own resources are generated first.
 * While the control is dirty, a list of clock items is then assembled and passed to the provider's
 * getClock. The list opens with a group header holding the bounding box, child count, alignment
 * and time offset, followed by the clock item of each TimeControl child. The resulting cid is
 * cached and appended to outCids on each pass once it exists.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.graphics.Rect;

import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.extensions.widget.TimeLayout;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceClockItem;
import com.velnenor.smartconnect.hostapp.protocol.ResourceClockItem.ClockItemTypes;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;

import java.util.ArrayList;
import java.util.List;

public class TimeGroupControl extends GroupControl {

    private final TimeLayout mTimeLayout;
    /**
     * Stays -1 until a dirty pass has built the clock.
     */
    private int mClockCid = -1;

    public TimeGroupControl(TimeLayout view, boolean isClickable) {
        super(view, isClickable);
        mTimeLayout = view;
    }

    @Override
    protected void generateResources(CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources, List<Integer> outCids,
            List<ResourceSubCid> outSubCids) {
        super.generateResources(resProvider, newResources, outCids, outSubCids);
        if (mIsDirty) {
            final List<ResourceClockItem> clockItems = new ArrayList<ResourceClockItem>();
            generateClockItems(clockItems);
            mClockCid = resProvider.getClock(newResources, this, clockItems);
        }

        // A cid is appended only once one has been built, so a group that has never been dirty
        // contributes no clock cid.
        if (mClockCid != -1) {
            outCids.add(mClockCid);
        }
    }

    private void generateClockItems(List<ResourceClockItem> outClockItems) {
        // Generate group item for clock
        final ResourceClockItem clockItemGroup = new ResourceClockItem();
        clockItemGroup.setType(ClockItemTypes.eCLOCK_ITEM_GROUP_IMAGES);

        final Rect rect = getRectangle();

        // Top and left are passed unchanged. For example, a rect from (10,20) to (110,60) gives a
        // box spanning 10 to 109 across and 20 to 59 down.
        clockItemGroup.setGroupBoxTop(rect.top);
        clockItemGroup.setGroupBoxLeft(rect.left);

        // Bottom/right bounds are passed as the last pixel inside the box.
        clockItemGroup.setGroupBoxBottom(rect.bottom - 1);
        clockItemGroup.setGroupBoxRight(rect.right - 1);

        // The count takes children.size(), so it includes every child whatever its type.
        clockItemGroup.setGroupItemCount(children.size());
        clockItemGroup.setAlignment(mTimeLayout.getGravity());
        clockItemGroup.setTimeOffset(mTimeLayout.getTimeOffset());
        outClockItems.add(clockItemGroup);

        // Child items follow the header in the order of children. Each TimeControl child adds
        // whatever getClockItem returns at this point.
        for (UiControl control : children) {
            if (control instanceof TimeControl) {
                outClockItems.add(((TimeControl)control).getClockItem());
            }
        }
    }

    public TimeLayout getTimeLayout() {
        return mTimeLayout;
    }

}
