package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * INDICATION_WIDGET MESSAGE: This INDICATION will notify the extensionCid that the
 * smartwatch screen containing the widget identified by the tag is either on (ACTION_START)
 * or off (ACTION_STOP).
 */
public class IndicationWidget extends CostanzaMessage {

    /**
     * Start means the screen holding the widget is on, and stop means it is off. The widget is
     * identified by extension CID plus tag.
     */
    public static final int ACTION_START = 0;
    public static final int ACTION_STOP = 1;

    private int mAction;
    private int mExtensionCid;
    private int mTag;

    /**
     * Creates a new IndicationWidget object.
     *
     * @param newMessageId Used to identify the message.
     */
    public IndicationWidget(int newMessageId) {
        super(newMessageId);
        // Type code 143.
        type = Types.TYPE_WIDGET_IND;
    }

    /**
     * Get the action part of the INDICATION_WIDGET MESSAGE that indicates if the widget is
     * supposed to be rendered (ACTION_START) or stopped (ACTION_STOP).
     *
     * @return The action part of the INDICATION_WIDGET MESSAGE.
     */
    public int getAction() {
        return mAction;
    }

    /**
     * Get the extension Cid that refers to which extension (See RESOURCE_EXTENSION) that the
     * indication is meant for.
     *
     * @return The extension Cid part for the INDICATION_WIDGET MESSAGE.
     */
    public int getExtensionCid() {
        return mExtensionCid;
    }

    /**
     * Get the tag part of the INDICATION_WIDGET MESSAGE that identifies the widget.
     *
     * @return The tag part of the INDICATION_WIDGET MESSAGE.
     */
    public int getTag() {
        return mTag;
    }

    /**
     * Labels use the field names, for example mAction=0 mExtensionCid=0x00000010 mTag=3.
     */
    @Override
    public void toString(StringBuilder sb) {
        super.toString(sb);
        appendProperty(sb, "mAction", mAction);
        appendHexProperty(sb, "mExtensionCid", mExtensionCid);
        appendProperty(sb, "mTag", mTag);
    }
}
