package com.velnenor.smartconnect.hostapp.protocol;

import java.util.Arrays;

/**
 * Screen box, sub cids and master screen are stored as given, with no range or ordering check, so
 * right below left is accepted.
 */
public class ResourceMasterScreen extends CostanzaResource {

    /**
     * defines X coordinate of the master screen.
     */
    private int mScreenBoxLeft;

    /**
     * defines Y coordinate of the master screen.
     */
    private int mScreenBoxTop;

    /**
     * defines right-most X coordinate of the master screen.
     */
    private int mScreenBoxRight;

    /**
     * defines bottom-most Y coordinate of the master screen.
     */
    private int mScreenBoxBottom;
    /**
     * Array of sub CIDs
     */
    private ResourceSubCid[] mScreens;
    /**
     * The master screen.
     */
    private ResourceScreen mMaster;

    /**
     * If set to true, update of the ResourceMasterScreen keeps MasterResult from the previous ResourceMasterScreen.
     */
    private boolean mKeepPreviousMasterResult;

    /**
     * False until setTouchUpdatable is called.
     */
    private boolean mIsTouchUpdatable;

    public ResourceMasterScreen(int cid, int newMessageIdentity) {
        super(cid, newMessageIdentity);
        cidType = CidTypes.RESOURCE_MASTER_SCREEN;
    }

    /**
     * Update of the ResourceMasterScreen keeps MasterResult from the previous ResourceMasterScreen.
     */
    public void keepPreviousResult(boolean keep) {
        mKeepPreviousMasterResult = keep;
    }

    /**
     * Is keeping the most previous result when updating the master.
     */
    public boolean isKeepingPreviousResult() {
        return mKeepPreviousMasterResult;
    }

    public int getScreenBoxLeft() {
        return mScreenBoxLeft;
    }

    public void setScreenBoxLeft(int screenBoxLeft) {
        this.mScreenBoxLeft = screenBoxLeft;
    }

    public int getScreenBoxTop() {
        return mScreenBoxTop;
    }

    public void setScreenBoxTop(int screenBoxTop) {
        this.mScreenBoxTop = screenBoxTop;
    }

    public int getScreenBoxRight() {
        return mScreenBoxRight;
    }

    public void setScreenBoxRight(int screenBoxRight) {
        this.mScreenBoxRight = screenBoxRight;
    }

    public int getScreenBoxBottom() {
        return mScreenBoxBottom;
    }

    public void setScreenBoxBottom(int screenBoxBottom) {
        this.mScreenBoxBottom = screenBoxBottom;
    }

    /**
     * Returns the stored array itself. It is null until setScreens runs, and changes the caller
     * makes to it show here.
     */
    public ResourceSubCid[] getScreens() {
        return mScreens;
    }

    public void setScreens(ResourceSubCid[] screens) {
        this.mScreens = screens;
    }

    public ResourceScreen getMaster() {
        return mMaster;
    }

    public void setMaster(ResourceScreen master) {
        this.mMaster = master;
    }

    /**
     * Set if this master screen allows touch gesture to activate other screens or not. Defaults to <code>false</code>.
     */
    public void setTouchUpdatable(boolean isTouchUpdatable) {
        mIsTouchUpdatable = isTouchUpdatable;
    }

    public boolean isTouchUpdatable() {
        return mIsTouchUpdatable;
    }

    /**
     * Arrays.toString prints "null" when no screens were set, so this works before setScreens.
     */
    @Override
    public String toString() {
        return StringUtil.format("%s [cid=0x%08x screens=%s masterScreen=%s]", getClass().getSimpleName(), getCid(),
                Arrays.toString(mScreens), mMaster);
    }
}
