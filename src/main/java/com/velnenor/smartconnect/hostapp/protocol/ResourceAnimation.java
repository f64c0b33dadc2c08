/*
 * Animation resource listing ResourceAnimationFrame entries, with an animation type and a
 * done-event flag; the constructor sets its cid type to RESOURCE_ANIMATION.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import java.util.Arrays;

public class ResourceAnimation extends CostanzaResource {

    private int mType;
    private boolean mDoneEvent;
    private ResourceAnimationFrame[] mFrames;

    public static enum AnimationType {
        ONE_SHOT_END_REMOVED,
        ONE_SHOT,
        CONTINOUS_LOOP,
    }

    public ResourceAnimation(int newcid, int messageId) {
        super(newcid, messageId);
        cidType = CidTypes.RESOURCE_ANIMATION;
    }

    public void enableDoneEvent(boolean enable) {
        this.mDoneEvent = enable;
    }

    public boolean isDoneEventEnabled() {
        return mDoneEvent;
    }

    public void setType(AnimationType type) {
        // Stores the ordinal, 0 ONE_SHOT_END_REMOVED, 1 ONE_SHOT, 2 CONTINOUS_LOOP; a null
        // argument throws NullPointerException.
        mType = type.ordinal();
    }

    @Override
    public int getType() {
        return mType;
    }

    public ResourceAnimationFrame[] getFrames() {
        return mFrames;
    }

    public void setFrames(ResourceAnimationFrame[] frames) {
        this.mFrames = frames;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each frame through its own toString, or "null" when no frames
        // were set.
        return StringUtil.format("%s [type=%d frames=%s doneEvent=%b]", getClass().getSimpleName(),
                mType, Arrays.toString(mFrames), mDoneEvent);
    }
}
