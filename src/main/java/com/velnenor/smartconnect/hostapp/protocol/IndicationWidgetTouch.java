package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 *
 * INDICATION_WIDGET_TOUCH MESSAGE: The accessory will send this INDICATION whenever the user uses
 * touch to interact (press, long press, release) with a widget on the accessory. The widget will be
 * identified by the tag which will be associated with the extension.
 */
public class IndicationWidgetTouch extends CostanzaMessage {

    /**
     * Same values as the first three IndicationTouch actions.
     */
    public static final int ACTION_PRESS = 0;
    public static final int ACTION_LONG_PRESS = 1;
    public static final int ACTION_RELEASE = 2;

    private int mAction;
    private long mTimestamp;
    private int mX;
    private int mY;
    private int mTag;
    private int mExtensionCid;
    private int mKey;

    /**
     * Creates a new IndicationWidgetTouch object.
     *
     * @param newMessageId Used to identify the message.
     */
    public IndicationWidgetTouch(int newMessageId) {
        super(newMessageId);
        // Type code 144.
        type = Types.TYPE_WIDGET_TOUCH_IND;
    }

    /**
     * Get the action type of the touch event. The action type can be either press, long press
     * or release.
     *
     * @return The action type of the touch event.
     */
    public int getAction() {
        return mAction;
    }

    /**
     * Get the timestamp of the touch action.
     *
     * @return The timestamp of the touch action.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Get the current x coordinate of the touch event.
     *
     * @return X.
     */
    public int getX() {
        return mX;
    }

    /**
     * Get the current y coordinate of the touch event.
     *
     * @return Y.
     */
    public int getY() {
        return mY;
    }

    /**
     * Get the tag of the widget.
     *
     * @return The tag of the widget.
     */
    public int getTag() {
        return mTag;
    }

    /**
     * Get the extension Cid.
     *
     * @return The extension Cid.
     */
    public int getExtensionCid() {
        return mExtensionCid;
    }

    /**
     * Get the key code of the touch event.
     *
     * @return Key code for the touch event
     */
    public int getKey() {
        return mKey;
    }

    /**
     * Set the extension Cid.
     *
     * @param mExtensionCid The extension Cid.
     */
    public void setExtensionCid(int mExtensionCid) {
        this.mExtensionCid = mExtensionCid;
    }

    /**
     * Prints every field in decimal, including the extension CID, which IndicationWidget shows in
     * hex.
     */
    @Override
    public void toString(StringBuilder sb) {
        super.toString(sb);
        appendProperty(sb, "mAction", mAction);
        appendProperty(sb, "mExtensionCid", mExtensionCid);
        appendProperty(sb, "mTimestamp", mTimestamp);
        appendProperty(sb, "mTag", mTag);
        appendProperty(sb, "mX", mX);
        appendProperty(sb, "mY", mY);
        appendProperty(sb, "mKey", mKey);
    }
}
