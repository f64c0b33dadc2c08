/*
 * Immutable holder for one render target: a display cid, a render mode taken from the RENDER_MODE
 * constants, and an update interval.
 */
package com.velnenor.smartconnect.hostapp.protocol;

public class RenderConfig {

    // mRenderMode Values:
    public static int RENDER_MODE_ONLINE_NORMAL_POWER = 1;
    public static int RENDER_MODE_ONLINE_NORMAL_POWER_NO_TOUCH = 2;
    public static int RENDER_MODE_ONLINE_LOW_POWER = 4;
    public static int RENDER_MODE_OFFLINE_NORMAL_POWER_NO_TOUCH = 16;
    public static int RENDER_MODE_OFFLINE_LOW_POWER = 32;

    /**
     * The constructor's parameter names differ from these fields: mRenderDispCid fills mDisplayCid
     * and mRenderMode fills mDisplayMode.
     */
    private final int mDisplayCid;
    private final int mDisplayMode;
    private final int mUpdateInterval;

    public RenderConfig(int mRenderDispCid, int mRenderMode, int mUpdateInterval) {
        this.mDisplayCid = mRenderDispCid;
        this.mDisplayMode = mRenderMode;
        this.mUpdateInterval = mUpdateInterval;
    }
}
