/*
 * Render request bundling an array of RenderConfig targets with a render type, tag and extension
 * cid, tagged TYPE_RENDER_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestRender extends CostanzaMessage {

    private RenderConfig[] mRenderConfigurations;
    /**
     * Separate from the inherited type field: holds the RenderType ordinal, 0 for Control and 1
     * for Widget, so reordering the enum changes the stored value.
     */
    private int mType;
    private int mTag;
    private int mExtensionCid;

    public RequestRender(int msgId) {
        super(msgId);

        this.type = Types.TYPE_RENDER_REQ;
    }

    public void setRenderConfigurations(RenderConfig[] configurations) {
        // Stored by reference, so later changes the caller makes to the array show through
        // getRenderConfigurations.
        this.mRenderConfigurations = configurations;
    }

    public RenderConfig[] getRenderConfigurations() {
        return this.mRenderConfigurations;
    }

    public void setType(RenderType type) {
        // A null argument throws NullPointerException on ordinal().
        this.mType = type.ordinal();
    }

    public int getTag() {
        return mTag;
    }

    public void setTag(int tag) {
        this.mTag = tag;
    }

    public int getExtensionCid() {
        return mExtensionCid;
    }

    public void setExtensionCid(int extensionCid) {
        this.mExtensionCid = extensionCid;
    }

    public enum RenderType {
        Control,
        Widget
    }

}
