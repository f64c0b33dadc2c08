/*
 * Holds a rectangular touch box as four independent ints plus the touch action to use while
 * online, under a cid and message identity passed to the base class. The copy constructor lets an
 * existing control be reissued under a new cid and identity with the same box and action.
 */
package com.velnenor.smartconnect.hostapp.protocol;

/**
 * A resource representing a touch area.
 * 
 */
public class ResourceControl extends CostanzaResource {
    private int mTouchBoxLeft;
    private int mTouchBoxTop;
    private int mTouchBoxRight;
    private int mTouchBoxBottom;

    private ResourceTouchAction mOnlineTouchAction;

    public ResourceControl(int newcid, int newMessageIdentity) {
        super(newcid, newMessageIdentity);
        cidType = CidTypes.RESOURCE_CONTROL;
    }

    public ResourceControl(ResourceControl control, int cid, int messageIdentity) {
        // Chaining to the primary constructor sets cidType to RESOURCE_CONTROL before the fields
        // are copied.
        this(cid, messageIdentity);
        mTouchBoxLeft = control.mTouchBoxLeft;
        mTouchBoxTop = control.mTouchBoxTop;
        mTouchBoxRight = control.mTouchBoxRight;
        mTouchBoxBottom = control.mTouchBoxBottom;
        // The action is shared by reference, so changes made later to that action object are seen
        // through both controls.
        mOnlineTouchAction = control.mOnlineTouchAction;
    }

    public int getTouchBoxLeft() {
        return mTouchBoxLeft;
    }

    public void setTouchBoxLeft(int touchBoxLeft) {
        this.mTouchBoxLeft = touchBoxLeft;
    }

    public int getTouchBoxTop() {
        return mTouchBoxTop;
    }

    public void setTouchBoxTop(int touchBoxTop) {
        this.mTouchBoxTop = touchBoxTop;
    }

    public int getTouchBoxRight() {
        return mTouchBoxRight;
    }

    public void setTouchBoxRight(int touchBoxRight) {
        this.mTouchBoxRight = touchBoxRight;
    }

    public int getTouchBoxBottom() {
        return mTouchBoxBottom;
    }

    public void setTouchBoxBottom(int touchBoxBottom) {
        this.mTouchBoxBottom = touchBoxBottom;
    }

    public ResourceTouchAction getOnlineTouchAction() {
        return mOnlineTouchAction;
    }

    public void setOnlineTouchAction(ResourceTouchAction touchAction) {
        this.mOnlineTouchAction = touchAction;
    }

    @Override
    public String toString() {
        // The cid is printed as eight hex digits, so a cid of 255 appears as 0x000000ff.
        return String.format("%s [cid=0x%08x, l=%d, t=%d, r=%d, b=%d, onlineTouchAction=%s]",
                getClass().getSimpleName(), getCid(), mTouchBoxLeft, mTouchBoxTop, mTouchBoxRight, mTouchBoxBottom,
                mOnlineTouchAction);
    }
}
