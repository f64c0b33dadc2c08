package com.velnenor.smartconnect.hostapp.costanza.res;

import android.content.ContentProviderOperation;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.ResourceDeleter;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.ListControl;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.PositionedControl;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.TimeControl;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.TimeGroupControl;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceClockItem;
import com.velnenor.smartconnect.hostapp.protocol.ResourceCompressedImage;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides resources for costanza.
 */
public class CostanzaResourceProvider {

    /**
     * The single-cid delete below removes from both this cache and mCidRefTracker, keeping the two
     * in step.
     */
    private final ResourceCache mResCache;

    private final CidReferenceTracker mCidRefTracker;

    private final TextResourceProvider mTextResourceProvider;

    private final ControlResourceProvider mControlResourceProvider;

    private final ImageResourceProvider mImageResProvider;

    private final ShifterResourceProvider mShifterResourceProvider;

    private final BoxResourceProvider mBoxResourceProvider;

    private final MasterResourceProvider mMasterResourceProvider;

    private final ListItemResourceProvider mListItemResourceProvider;

    private final MenuItemResourceProvider mMenuItemResourceProvider;

    private final WidgetScreenResourceProvider mWidgetScreenResourceProvider;

    private final ClockResourceProvider mClockWidgetResourceProvider;

    /**
     * Every sub-provider is injected and none is null-checked. A missing one fails only when its
     * method is first called.
     */
    public CostanzaResourceProvider(final ResourceCache resCache,
            final CidReferenceTracker cidRefTracker,
            final TextResourceProvider textResourceProvider,
            final ImageResourceProvider imageResProvider,
            final ControlResourceProvider controlResourceProvider,
            final ShifterResourceProvider shifterResProvider,
            final BoxResourceProvider boxResProvider,
            final MasterResourceProvider masterResProvider,
            final ListItemResourceProvider listItemResourceProvider,
            final MenuItemResourceProvider menuItemResourceProvider,
            final WidgetScreenResourceProvider widgetScreenResourceProvider,
            final ClockResourceProvider clockWidgetResourceProvider) {
        mResCache = resCache;
        mCidRefTracker = cidRefTracker;
        mTextResourceProvider = textResourceProvider;
        mControlResourceProvider = controlResourceProvider;
        mImageResProvider = imageResProvider;
        mShifterResourceProvider = shifterResProvider;
        mBoxResourceProvider = boxResProvider;
        mMasterResourceProvider = masterResProvider;
        mListItemResourceProvider = listItemResourceProvider;
        mMenuItemResourceProvider = menuItemResourceProvider;
        mWidgetScreenResourceProvider = widgetScreenResourceProvider;
        mClockWidgetResourceProvider = clockWidgetResourceProvider;
    }

    /**
     * Creates resources for a shifter and returns its resource control id.
     *
     * @param resourcesOutput The list of resources for this scene
     * @param eventId The event ID
     * @param positionedCid the cid of the positioned resource
     * @param x the x position
     * @param y the y position
     * @return The resource control id for the shifter.
     */
    public int getShifter(final List<CostanzaResource> resourcesOutput, final int eventId,
            final int positionedCid, final int x, final int y) {
        // The two shifter overloads differ only in whether position and ids come as separate
        // values or in a PositionedControl.
        return mShifterResourceProvider.getShifter(resourcesOutput, eventId, positionedCid,
                x, y);
    }

    /**
     * Creates resources for a shifter and returns its resource control id.
     *
     * @param resourcesOutput The list of resources for this scene
     * @param positionedControl A PositionedControl object holding the information needed for the
     * resources
     * @return The resources control id for the shifter.
     */
    public int getShifter(final List<CostanzaResource> resourcesOutput,
            final PositionedControl positionedControl) {
        return mShifterResourceProvider.getShifter(resourcesOutput, positionedControl);
    }

    /**
     * Caches an image and returns the resource id.
     *
     * @param resourcesOutput the resources for this screen
     * @param layoutData a {@link LayoutData} object that contains information for the image that
     * should be reused/created
     * @param mode the mode to convert the image to.
     * @return the resource id.
     */
    public int getImage(final List<CostanzaResource> resourcesOutput, final LayoutData layoutData,
            final ImageResourceProvider.TargetColorMode mode) {
        return mImageResProvider.getImage(resourcesOutput, layoutData, mode);
    }

    /**
     * Caches an image and returns the resource id.
     *
     * @param resourcesOutput the resources for this screen
     * @param uri the uri for the image
     * @param fitWidth the width
     * @param fitHeight the height
     * @param imageFilter the conversion to perform
     * @param returnNulledImageOnError True if an empty image should be used if an error occurs
     * @param mode a {@link ImageResourceProvider.TargetColorMode} to use
     * @return the resource id.
     */
    public int getImage(final List<CostanzaResource> resourcesOutput, final String uri,
            final int fitWidth, final int fitHeight,
            final ImageResourceProvider.ImageFilter imageFilter,
            final boolean returnNulledImageOnError,
            final ImageResourceProvider.TargetColorMode mode) {
        return mImageResProvider.getImage(resourcesOutput, uri, fitWidth, fitHeight, imageFilter,
                returnNulledImageOnError, mode);
    }

    /**
     * Reuses a TextLine image resource and returns its resource id.
     *
     * @param resourcesOutput The resource list output
     * @param textLineBitmap The bitmap
     * @param mode the mode to convert the image to.
     * @return resource Id.
     */
    public int getTextLineImage(final List<CostanzaResource> resourcesOutput,
            final Bitmap textLineBitmap, final ImageResourceProvider.TargetColorMode mode) {
        return mImageResProvider.getTextLineImage(resourcesOutput, textLineBitmap, mode);
    }

    /**
     * Returns a id for an ImageRange image.
     *
     * @param resourcesOutput The output for the current screen.
     * @param timeControl the time control
     * @param mode the mode to convert the image to.
     * @return The resource id.
     */
    public int getImageRange(final List<CostanzaResource> resourcesOutput,
            final TimeControl timeControl, final ImageResourceProvider.TargetColorMode mode) {
        return mImageResProvider.getImageRange(resourcesOutput, timeControl, mode);
    }

    /**
     * Only rect and eventId decide whether an existing touch control is returned. Colors, press
     * flags and default cids do not.
     */
    public int getTouchResourceControl(final List<CostanzaResource> resourcesOutput,
            final Rect rect, final boolean detectShortPress, final boolean detectLongPress,
            final int eventId, final int shortPressColor, final int longPressColor,
            final int shortPressDefaultCid, final int longPressDefaultCid) {
        return mControlResourceProvider.getTouchResourceControl(resourcesOutput, rect,
                detectShortPress, detectLongPress, eventId, shortPressColor, longPressColor,
                shortPressDefaultCid, longPressDefaultCid);
    }

    public int getSwipeResourceControl(final List<CostanzaResource> resourcesOutput,
            final Rect rect) {
        return mControlResourceProvider.getSwipeResourceControl(resourcesOutput, rect);
    }

    public int getBox(final List<CostanzaResource> resourcesOutput, final int borderColor,
            final int fillColor, final Rect rect) {
        return mBoxResourceProvider.getBox(resourcesOutput, borderColor, fillColor, rect);
    }

    /**
     * Provides an image as a deflated image resource.
     *
     * @param resId The resource Id.
     * @param bitmap The bitmap to convert.
     * @return The compressed image resource.
     */
    public ResourceCompressedImage getUncachedDeflatedImage(final int resId, final Bitmap bitmap) {
        return mImageResProvider.getUncachedDeflatedImage(resId, bitmap);
    }

    /**
     * resourceId and the blocking flag go straight to the master provider. This method adds no
     * caching of its own.
     */
    public int getMaster(final List<CostanzaResource> resourcesOutput, final int resourceId,
            final int eventId, final List<Integer> cids,
            final List<ResourceSubCid> cidMappingOut, final boolean blocking) {
        return mMasterResourceProvider.getMaster(resourcesOutput, resourceId, eventId, cids,
                cidMappingOut, blocking);
    }

    /**
     * masterCid and eventId are accepted but not passed on. The screen is looked up by its cids
     * alone.
     */
    public int getWidgetScreen(final List<CostanzaResource> resourcesOutput, final int masterCid,
            final int eventId, final List<Integer> cids) {
        return mWidgetScreenResourceProvider.reuseScreenResource(resourcesOutput, cids);
    }

    /**
     * List controls are replaced, not reused. The returned id can be the first of a whole cid
     * range.
     */
    public int getListControl(final List<CostanzaResource> resourcesOutput,
            final ListControl listControl) {
        return mControlResourceProvider.getListResourceControl(resourcesOutput, listControl);
    }

    public int getListItem(final List<CostanzaResource> resourcesOutput, final List<Integer> cids,
            final int listId, final int elementIndex) {
        return mListItemResourceProvider.reuseListItemResource(resourcesOutput, cids, listId,
                elementIndex);
    }

    /**
     * reuseMenu and replaceMenu build the same hash. They differ only in the reuse or replace path
     * in ControlResourceProvider.
     */
    public int reuseMenu(final List<CostanzaResource> resourcesOutput, final Rect rect,
            final List<Integer> cids, final boolean slideEffectEnabled, final boolean isOffline) {
        return mControlResourceProvider.reuseMenuResourceControl(resourcesOutput, rect, cids,
                slideEffectEnabled, isOffline);
    }

    public int replaceMenu(final List<CostanzaResource> resourcesOutput, final Rect rect,
            final List<Integer> cids, final boolean slideEffectEnabled, final boolean isOffline) {
        return mControlResourceProvider.replaceMenuResourceControl(resourcesOutput, rect, cids,
                slideEffectEnabled, isOffline);
    }

    public int getMenuItem(final List<CostanzaResource> resourcesOutput,
            final List<Integer> itemCids) {
        return mMenuItemResourceProvider.reuseMenuItemResource(resourcesOutput, itemCids);
    }

    /**
     * Gets the resource cache.
     *
     * @return the resource cache.
     */
    public ResourceCache getResourceCache() {
        return mResCache;
    }

    /**
     * Gets the cid reference tracker.
     *
     * @return the cid reference tracker.
     */
    public CidReferenceTracker getCidTracker() {
        return mCidRefTracker;
    }

    /**
     * Deletes a resource.
     *
     * @param resourceCid The resource cid.
     */
    public void delete(final int resourceCid) {
        // The cid is dropped from the cache first, then from the reference tracker.
        mResCache.removeCid(resourceCid);
        mCidRefTracker.remove(resourceCid);
        // The level check skips formatting the message when verbose logging is off.
        if (Dbg.v()) {
            Dbg.v("Deleted resource, 0x%08x from cache and ref tracker.", resourceCid);
        }
    }

    public int getClock(final List<CostanzaResource> resourcesOutput,
            final TimeGroupControl timeGroupControl, final List<ResourceClockItem> clockItems) {
        return mClockWidgetResourceProvider.getResources(resourcesOutput, timeGroupControl,
                clockItems);
    }

    public int getText(final List<CostanzaResource> resourcesOutput, final String text) {
        return mTextResourceProvider.getText(resourcesOutput, text);
    }

    public int getText(final List<CostanzaResource> resourcesOutput, final String text,
            final int width, final int height, final Rect masterBox, final int textSize,
            final int gravity, final int textColor, final int backgroundColor,
            final boolean useMaster) {
        return mTextResourceProvider.getText(resourcesOutput, text, width, height, masterBox,
                textSize, gravity, textColor, backgroundColor, useMaster);
    }

    /**
     * @return The nof resources
     */
    public int resourceCount() {
        return mResCache.size();
    }

    /**
     * @return The resource CidReferenceTracker
     */
    public CidReferenceTracker cidRefTracker() {
        return mCidRefTracker;
    }

    /**
     * @param resourceDeleter The ResourceDeleter class that will perform the deletion.
     * @param cidToDelete cid to remove
     * @param batch The batch to append operations to
     */
    public void delete(final ResourceDeleter resourceDeleter, final int cidToDelete,
            final ArrayList<ContentProviderOperation> batch) {
        // This variant only appends operations to batch and applies nothing itself. The deleter
        // receives this cache and tracker to update.
        resourceDeleter.deleteResource(cidToDelete, mResCache, mCidRefTracker, batch);
    }

}
