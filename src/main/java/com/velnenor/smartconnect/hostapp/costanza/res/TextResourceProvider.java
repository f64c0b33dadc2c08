/*
 * Turns a string into Costanza string resources, optionally wrapped in a master string that gives
 * it a window on screen. insertString takes fresh cids from getNewCid on every call with no cache
 * lookup, so repeated text produces new resources each time. It appends the string resource to the
 * caller's list. For a master, it then appends the master and records the master-to-string
 * reference in the tracker. The returned cid is the master's when one is made, otherwise the
 * string's, and -1 for a null string.
 */
package com.velnenor.smartconnect.hostapp.costanza.res;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceMasterString;
import com.velnenor.smartconnect.hostapp.protocol.ResourceString;

import java.util.List;

public class TextResourceProvider extends ImageResourceProvider {

    /**
     * Used by insertString to record the master-to-string reference directly, since string
     * resources here are built without a creator object.
     */
    private final CidReferenceTracker mCidRefTracker;

    public TextResourceProvider(String name,
                                ResourceCache rc,
                                CidProvider cidProvider,
                                CidReferenceTracker cidRefTracker,
                                ImageBufferPool pool,
                                Context c) {

        super(name, rc, cidProvider, cidRefTracker, pool, c);
        mCidRefTracker = cidRefTracker;
    }


    public int getText(List<CostanzaResource> newResources, String resourceString) {
        return insertString(newResources, resourceString);
    }

    public int getText(List<CostanzaResource> newResources,
                   String resourceString,
                   int width,
                   int height,
                   Rect tRect,
                   int textSize,
                   int alignment,
                   int textColor,
                   int backgroundColor,
                   boolean isMaster) {
        return
                insertString(newResources,
                        resourceString,
                        width,
                        height,
                        tRect,
                        textSize,
                        alignment,
                        textColor,
                        backgroundColor,
                        isMaster);
    }

    /**
     * With alignment 0, both masks yield 0, which lands in the two fallbacks: vertical bottom and
     * horizontal left. The empty Rect is never read because isMaster is false.
     */
    protected int insertString(List<CostanzaResource> newResources, String resourceString) {
        return insertString(newResources,
                resourceString,
                0,
                0,
                new Rect(),
                0,
                0,
                0,
                0,
                false);
    }

    protected int insertString(List<CostanzaResource> newResources,
                               String resourceString,
                               int width,
                               int height,
                               Rect tRect,
                               int textSize,
                               int alignment,
                               int textColor,
                               int backgroundColor,
                               boolean isMaster) {

        // Stays -1, and nothing is added to newResources, when resourceString is null.
        int refCid = -1;

        if (resourceString != null) {

            int stringCid = getNewCid();
            ResourceString stringMsg = new ResourceString(stringCid, -1);
            stringMsg.setText(resourceString);
            stringMsg.setWidth(width);
            stringMsg.setHeight(height);
            stringMsg.setTextSize(textSize);
            stringMsg.setTextColor(textColor);
            // vertical alignment: 0 = top, 1 = center, 2 = bottom
            int verticalIndex = alignment & Gravity.VERTICAL_GRAVITY_MASK;
            // Example: Gravity.CENTER is 0x11. Masked with the vertical mask 0x70 it gives 0x10,
            // which is CENTER_VERTICAL, so the text is centered. Masked below with the horizontal
            // mask 0x07 it gives 0x01, which is CENTER_HORIZONTAL.
            if (verticalIndex == Gravity.TOP) {
                stringMsg.setVerticalAlignment(ResourceString.VERTICAL_ALIGN_TOP_INDEX);
            } else if (verticalIndex == Gravity.CENTER_VERTICAL) {
                stringMsg.setVerticalAlignment(ResourceString.VERTICAL_ALIGN_CENTER_INDEX);
            } else if (verticalIndex == Gravity.BOTTOM) {
                stringMsg.setVerticalAlignment(ResourceString.VERTICAL_ALIGN_BOTTOM_INDEX);
            } else {
                // default behavior is the same as with a vertical alignment = bottom. This is
                // applied to Gravity.FILL, Gravity.FILL_HORIZONTAL and Gravity.CLIP_HORIZONTAL
                stringMsg.setVerticalAlignment(ResourceString.VERTICAL_ALIGN_BOTTOM_INDEX);
            }

            // horizontal alignment: 0 = left, 1 = center, 2 = right
            int horizontalIndex = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            // Gravity.START and Gravity.END carry a relative flag above the mask, so masking
            // leaves 0x03 and 0x05. Those equal LEFT and RIGHT, so they map to left and right
            // regardless of layout direction.
            if (horizontalIndex == Gravity.LEFT) {
                stringMsg.setHorizontalAlignment(ResourceString.HORIZONTAL_ALIGN_LEFT_INDEX);
            } else if (horizontalIndex == Gravity.CENTER_HORIZONTAL) {
                stringMsg.setHorizontalAlignment(ResourceString.HORIZONTAL_ALIGN_CENTER_INDEX);
            } else if (horizontalIndex == Gravity.RIGHT) {
                stringMsg.setHorizontalAlignment(ResourceString.HORIZONTAL_ALIGN_RIGHT_INDEX);
            } else {
                // default behavior is the same as with a horizontal alignment = left. This is
                // applied to Gravity.FILL, Gravity.FILL_VERTICAL and Gravity.CLIP_VERTICAL
                stringMsg.setHorizontalAlignment(ResourceString.HORIZONTAL_ALIGN_LEFT_INDEX);
            }

            // The string is added before any master, so the list holds it ahead of the master that
            // refers to it.
            newResources.add(stringMsg);

            if (isMaster) {

                // This cid is separate from stringCid, so a master call uses up two cids.
                refCid = getNewCid();
                ResourceMasterString masterMsg =
                        new ResourceMasterString(refCid, -1);
                // The view and virtual windows get the same four edges from tRect, so the visible
                // window and the content window coincide.
                masterMsg.setViewWindowLeft(tRect.left);
                masterMsg.setViewWindowTop(tRect.top);
                masterMsg.setViewWindowRight(tRect.right);
                masterMsg.setViewWindowBottom(tRect.bottom);
                masterMsg.setVirtualWindowLeft(tRect.left);
                masterMsg.setVirtualWindowTop(tRect.top);
                masterMsg.setVirtualWindowRight(tRect.right);
                masterMsg.setVirtualWindowBottom(tRect.bottom);
                masterMsg.setBackgroundColor(backgroundColor);
                masterMsg.setStringCids(new int[]{stringCid});
                newResources.add(masterMsg);

                // Only the master path records a reference; a plain string returned below gets no
                // tracker entry.
                mCidRefTracker.put(refCid, stringCid);

            } else {
                refCid = stringCid;
            }
        }

        return refCid;
    }

}
