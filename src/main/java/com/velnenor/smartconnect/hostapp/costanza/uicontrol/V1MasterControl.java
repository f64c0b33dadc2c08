/*
 * Drives a remote display from one bitmap rather than from separate view resources. Each update
 * compresses the bitmap found under R.id.bitmap into a single image and places it with a shared
 * position-shifter resource. generateInitialResources first builds the background touch controls,
 * a shifter and two master-screen variants, one touch-updatable and one touch-locked, and offers
 * each as a renderable. update and clearScreen then offer image or black-box renderables that
 * reuse reserved cids from the CidProvider. The merge overrides let a newer renderable stand in
 * for an older one it covers, and V1TouchProcessor maps device touches back to the source bitmap's
 * coordinates.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.control.InputDelegator;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceBox;
import com.velnenor.smartconnect.hostapp.protocol.ResourceCompressedImage;
import com.velnenor.smartconnect.hostapp.protocol.ResourceMasterScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourcePositionShifter;
import com.velnenor.smartconnect.hostapp.protocol.ResourceScreen;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;
import com.velnenor.smartconnect.hostapp.util.UIUtils;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.LinkedList;
import java.util.List;

public class V1MasterControl extends MasterControl {

    /**
     * An inner class because it reads mCidProvider from the enclosing control; every instance
     * pairs the extension cid with the reserved master cid.
     */
    class V1Renderable extends RenderingManager.ControlExtensionRenderable {
        public V1Renderable(int extensionCid, List<CostanzaResource> requiredResources) {
            super(extensionCid, mCidProvider.getReserved(CidProvider.ReservedCid.DISPLAY_DATA_MASTER),
                    requiredResources);
        }
    }

    private class V1TouchProcessor extends InputDelegator.BaseTouchProcessor {

        @Override
        protected void onTouch(AefEventListener.TouchAction action, int x, int y, long timestampMillis) {
            // Only NEWMAN_TO_COSTANZA narrows the horizontal range. A release is clamped into
            // range instead of dropped, so a press that began inside still gets its release, while
            // other actions outside the box are ignored.
            if (mTargetScreen == LayoutData.DeviceScreenTranslation.NEWMAN_TO_COSTANZA) {
                if (action == AefEventListener.TouchAction.Release) {
                    if (x < mTargetScreen.leftX) {
                        x = mTargetScreen.leftX;
                    } else if (x > mTargetScreen.rightX) {
                        x = mTargetScreen.rightX;
                    }

                } else {
                    if (x < mTargetScreen.leftX || x > mTargetScreen.rightX) {
                        // Ignore touch actions outside of visibility
                        if (Dbg.d()) {
                            Dbg.d("Ignored touch, outside valid region.");
                        }
                        return;
                    }
                }

            }

            // Maps the screen's target box, where the image is shown, onto the source size. For
            // NEWMAN_TO_COSTANZA the box is x 22..197 (176 wide) for 128: x 22 becomes 0 and 197
            // becomes 127. The int cast truncates.
            Rect r = new Rect(mTargetScreen.leftX, mTargetScreen.topY, mTargetScreen.rightX + 1,
                    mTargetScreen.bottomY + 1);
            float scaleFactorX = (float) mTargetScreen.sourceWidth / r.width();
            float scaleFactorY = (float) mTargetScreen.sourceHeight / r.height();

            int translatedX = (int) ((x - r.left) * scaleFactorX);
            // y is never clamped or filtered, so a touch above or below the box maps outside
            // 0..sourceHeight-1.
            int translatedY = (int) ((y - r.top) * scaleFactorY);

            if (Dbg.v()) {
                Dbg.v("Touch translated x: %d.", translatedX);
            }
            if (Dbg.v()) {
                Dbg.v("Touch translated y: %d.", translatedY);
            }

            notifyTouchEvent(action, translatedX, translatedY, timestampMillis);
        }
    }

    /**
     * Resource 0 is the compressed image and resource 1 is the shifter, matching the order in
     * which update adds them; merge casts on that order.
     */
    private class V1ImageRenderable extends V1Renderable {
        public V1ImageRenderable(int extensionCid, List<CostanzaResource> requiredResources) {
            super(extensionCid, requiredResources);
        }

        @Override
        public boolean merge(RenderingManager.BaseRenderable olderRenderable) {
            // Only another image renderable is compared; any other older renderable makes merge
            // return false.
            if (olderRenderable instanceof V1ImageRenderable) {
                ResourceCompressedImage olderImage = (ResourceCompressedImage) olderRenderable
                        .getResource(0);
                ResourcePositionShifter olderShifter = (ResourcePositionShifter) olderRenderable
                        .getResource(1);

                ResourceCompressedImage newerImage = (ResourceCompressedImage) getResource(0);
                ResourcePositionShifter newerShifter = (ResourcePositionShifter) getResource(1);

                ImageRect olderRect = new ImageRect(olderShifter, olderImage);
                ImageRect newerRect = new ImageRect(newerShifter, newerImage);

                // The older image is fully covered by the newer one
                if (newerRect.contains(olderRect)) {
                    if (Dbg.v()) {
                        Dbg.v("Skipped %s.", olderRenderable);
                    }
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Rectangle from the shifter position and the image size: shifter (10, 20) with a 100x50 image
     * gives (10, 20, 110, 70).
     */
    private static class ImageRect {
        private final int mX;

        private final int mY;

        private final int mWidth;

        private final int mHeight;

        private final Rect mRect;

        public ImageRect(ResourcePositionShifter shifter, ResourceCompressedImage image) {
            mX = shifter.getX();
            mY = shifter.getY();
            mWidth = image.getWidth();
            mHeight = image.getHeight();

            mRect = new Rect(mX, mY, mX + mWidth, mY + mHeight);
        }

        /**
         * Rect.contains also holds for equal rectangles, so an image of the same size at the same
         * spot counts as covering the older one.
         */
        public boolean contains(ImageRect olderRect) {
            return mRect.contains(olderRect.mRect);
        }
    }

    /**
     * merge always returns true, so any older renderable is treated as covered by a clear.
     */
    private class V1ClearScreenRenderable extends V1Renderable {
        public V1ClearScreenRenderable(int extensionCid,
                List<CostanzaResource> requiredResources) {
            super(extensionCid, requiredResources);
        }

        @Override
        public boolean merge(RenderingManager.BaseRenderable olderRenderable) {
            return true;
        }
    }

    /**
     * Cids listed by the main screen, filled in generateInitialResources.
     */
    private final LinkedList<Integer> mCids = new LinkedList<Integer>();

    private final CidProvider mCidProvider;

    private final Context mContext;

    private final int mExtensionCid;

    private final V1TouchProcessor mTouchListener;

    private final LayoutData.DeviceScreenTranslation mTargetScreen;

    /**
     * The touch processor is wired at construction to an AefEventAdaptor around intentSender, so
     * translated touches go out through that sender.
     */
    public V1MasterControl(
            int extensionCid,
            LayoutData.DeviceScreenTranslation targetScreen,
            CidProvider cidProvider,
            Context appContext,
            Resources resources,
            View renderedView,
            ExtensionIntentSender intentSender) {

        super(renderedView);

        mExtensionCid = extensionCid;
        mContext = appContext;
        mCidProvider = cidProvider;
        mTargetScreen = targetScreen;
        mTouchListener = new V1TouchProcessor();
        mTouchListener.setAefEventListener(new AefEventAdaptor(intentSender));
    }

    public void generateInitialResources(CostanzaResourceProvider resProvider) {
        List<CostanzaResource> initialResources = new LinkedList<CostanzaResource>();

        generateBackgroundTouchControls(resProvider, initialResources, mCids);

        // The shifter cid is listed after the background and touch cids. The shifter starts out
        // pointing at resource -1 at 0,0 until update or clearScreen points it at content.
        mCids.add(mCidProvider.getReserved(CidProvider.ReservedCid.DISPLAY_DATA_SHIFTER));
        createShifter(initialResources, -1, 0, 0);

        ResourceScreen mainScreen = new ResourceScreen(-1, -1);
        mainScreen.setCids(ArrayUtils.intArrayFromList(mCids));

        // Both master screens share mainScreen and the reserved master cid; they differ only in
        // touch updatability and in keeping the previous result, and the unlocked one is offered
        // first.
        ResourceMasterScreen unlockedMasterScreen = createMasterScreen(false);
        unlockedMasterScreen.setTouchUpdatable(true);
        unlockedMasterScreen.setMaster(mainScreen);
        initialResources.add(unlockedMasterScreen);

        offerNewRenderable(new V1Renderable(mExtensionCid, initialResources));

        List<CostanzaResource> resourcesForTouchLock = new LinkedList<CostanzaResource>();

        ResourceMasterScreen lockedMasterScreen = createMasterScreen(true);
        lockedMasterScreen.setTouchUpdatable(false);
        lockedMasterScreen.setMaster(mainScreen);
        resourcesForTouchLock.add(lockedMasterScreen);

        offerNewRenderable(new V1Renderable(mExtensionCid, resourcesForTouchLock));
    }

    /**
     * The screen box always uses the COSTANZA_TO_COSTANZA extents, whatever mTargetScreen is; left
     * and top keep their defaults.
     */
    private ResourceMasterScreen createMasterScreen(boolean keepPreviousResult) {
        ResourceMasterScreen masterScreenMsg;
        masterScreenMsg = new ResourceMasterScreen(
                mCidProvider.getReserved(CidProvider.ReservedCid.DISPLAY_DATA_MASTER),
                -1);

        masterScreenMsg.setScreenBoxRight(LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA.rightX);
        masterScreenMsg.setScreenBoxBottom(LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA.bottomY);
        masterScreenMsg.keepPreviousResult(keepPreviousResult);
        return masterScreenMsg;
    }

    /**
     * If values holds no entry for R.id.bitmap, layoutData is null and getBitmap throws a
     * NullPointerException. The image always uses the reserved DISPLAY_DATA_IMAGE cid, so each
     * update replaces the same image resource.
     */
    public void update(
            CostanzaResourceProvider resProvider,
            View rootView,
            SparseArray<LayoutData> values) {

        View view = rootView.findViewById(R.id.bitmap);
        LayoutData layoutData = values.get(R.id.bitmap);

        invalidate();
        List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();

        ResourceCompressedImage imageRes = resProvider.getUncachedDeflatedImage(
                mCidProvider.getReserved(CidProvider.ReservedCid.DISPLAY_DATA_IMAGE),
                layoutData.getBitmap(mContext));

        newResources.add(imageRes);

        // The shifter places the image at the bitmap view's absolute top-left corner.
        createShifter(newResources, imageRes.getCid(), UIUtils.getAbsoluteLeft(view),
                      UIUtils.getAbsoluteTop(view));

        offerNewRenderable(new V1ImageRenderable(mExtensionCid, newResources));
    }

    /**
     * The black box covers mTargetScreen's inclusive bounds, which are already absolute, so the
     * shifter stays at 0,0.
     */
    public void clearScreen() {
        invalidate();
        List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();

        ResourceBox emptyBox = new ResourceBox(
                mCidProvider.getReserved(CidProvider.ReservedCid.DISPLAY_DATA_EMPTY_BOX),
                -1);
        emptyBox.setBoxLeft(mTargetScreen.leftX);
        emptyBox.setBoxTop(mTargetScreen.topY);
        emptyBox.setBoxRight(mTargetScreen.rightX);
        emptyBox.setBoxBottom(mTargetScreen.bottomY);
        emptyBox.setOutlineColor(Color.BLACK);
        emptyBox.setFillColor(Color.BLACK);

        newResources.add(emptyBox);
        createShifter(newResources, emptyBox.getCid(), 0, 0);
        offerNewRenderable(new V1ClearScreenRenderable(mExtensionCid, newResources));
    }

    /**
     * Always uses the reserved DISPLAY_DATA_SHIFTER cid, so the initial, image and clear
     * renderables all redirect the same shifter to resCid.
     */
    private void createShifter(List<CostanzaResource> newResources, int resCid, int x, int y) {
        ResourcePositionShifter shifter = new ResourcePositionShifter(
                mCidProvider.getReserved(CidProvider.ReservedCid.DISPLAY_DATA_SHIFTER),
                -1);
        shifter.setX(x);
        shifter.setY(y);
        shifter.setResource(resCid);
        newResources.add(shifter);
    }

    /**
     * Returns the translating V1 processor instead of the ClickProcessor kept in UiControl.
     */
    @Override
    public InputDelegator.TouchProcessor getTouchProcessor() {
        return mTouchListener;
    }
}
