/*
 * Holds a watch face resource: a preview image cid and three arrays of ResourceWatchFaceComponent,
 * one each for the offline, low-power and normal states. The constructor sets the cid type to
 * CidTypes.RESOURCE_WATCHFACE.
 */
package com.velnenor.smartconnect.hostapp.protocol;

public class ResourceWatchFace extends CostanzaResource {
    private int mPreviewImageCid;
    /**
     * Each component array is stored and returned by reference without copying. Each stays null
     * until its setter is called, and the three arrays are set independently of one another.
     */
    private ResourceWatchFaceComponent[] mOfflineComponents;
    private ResourceWatchFaceComponent[] mLowPowerComponents;
    private ResourceWatchFaceComponent[] mNormalComponents;

    public ResourceWatchFace(int newcid, int messageId) {
        super(newcid, messageId);
        cidType = CidTypes.RESOURCE_WATCHFACE;
    }

    public int getPreviewImageCid() {
        return mPreviewImageCid;
    }

    public void setPreviewImageCid(int previewImageCid) {
        this.mPreviewImageCid = previewImageCid;
    }

    public ResourceWatchFaceComponent[] getOfflineComponents() {
        return mOfflineComponents;
    }

    public void setOfflineComponents(ResourceWatchFaceComponent[] offlineComponents) {
        this.mOfflineComponents = offlineComponents;
    }

    public ResourceWatchFaceComponent[] getLowPowerComponents() {
        return mLowPowerComponents;
    }

    public void setLowPowerComponents(ResourceWatchFaceComponent[] lowPowerComponents) {
        this.mLowPowerComponents = lowPowerComponents;
    }

    public ResourceWatchFaceComponent[] getNormalComponents() {
        return mNormalComponents;
    }

    public void setNormalComponents(ResourceWatchFaceComponent[] normalComponents) {
        this.mNormalComponents = normalComponents;
    }
}
