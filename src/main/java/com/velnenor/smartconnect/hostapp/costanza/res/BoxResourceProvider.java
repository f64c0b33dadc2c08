package com.velnenor.smartconnect.hostapp.costanza.res;

import android.graphics.Rect;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceBox;

import java.util.List;

/**
 * Resource provider for Costanza boxes
 */
public class BoxResourceProvider extends BaseResourceProvider {

    /**
     * Box resource hasher
     */
    class BoxHasher extends BaseResourceHasher {

        private final Rect mScreenBox;
        private final int mOutlineColor;
        private final int mFillColor;

        public BoxHasher(Rect screenBox, int outlineColor, int fillColor) {
            mScreenBox = screenBox;
            mOutlineColor = outlineColor;
            mFillColor = fillColor;
        }

        @Override
        protected void feedDigester(ResourceDigester digester) {
            // The Rect's string form includes all four edges, so boxes that differ in any
            // coordinate hash differently.
            digester.update(mScreenBox.toString().getBytes());
            digester.update(mOutlineColor);
            digester.update(mFillColor);
        }
    }

    /**
     * Box resource creator
     */
    class BoxCreator extends BaseResourceCreator {

        private final Rect mScreenBox;
        private final int mOutlineColor;
        private final int mFillColor;

        public BoxCreator(Rect screenBox, int outlineColor, int fillColor) {
            mScreenBox = screenBox;
            mOutlineColor = outlineColor;
            mFillColor = fillColor;
        }

        @Override
        public CostanzaResource createResource(int cid, CidReferenceTracker cidRefTracker) {
            ResourceBox boxMsg = new ResourceBox(cid, -1);
            boxMsg.setBoxLeft(mScreenBox.left);
            boxMsg.setBoxTop(mScreenBox.top);
            // Rect right and bottom are exclusive. Subtracting 1 gives the last covered column and
            // row, so Rect(0, 0, 10, 20) sends right 9 and bottom 19.
            boxMsg.setBoxRight(mScreenBox.right - 1);
            boxMsg.setBoxBottom(mScreenBox.bottom - 1);

            boxMsg.setOutlineColor(mOutlineColor);
            boxMsg.setFillColor(mFillColor);
            return boxMsg;
        }
    }

    public BoxResourceProvider(String name, ResourceCache resourceCache, CidProvider cidProvider,
            CidReferenceTracker cidRefTracker) {
        super(name, resourceCache, cidProvider, cidRefTracker);
    }

    /**
     * Gets a {@link ResourceBox} with correct settings.
     *
     * @param newResources List that newly created resources are added to.
     * @param outlineColor The outline color of the box.
     * @param fillColor The fill color of the box.
     * @param r The screen rectangle of the box.
     * @return The id of the box to use.
     */
    public int getBox(List<CostanzaResource> newResources, int outlineColor, int fillColor, Rect r) {

        // A box with the same rectangle and colors returns its cached CID and adds nothing to
        // newResources. The hasher and the creator both receive the same Rect instance.
        return reuseResource(newResources, new BoxHasher(r, outlineColor, fillColor), new BoxCreator(r, outlineColor,
                fillColor));
    }
}
