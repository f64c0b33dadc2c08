package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Indication on which resource to open on the accessory.
 *
 * @see CostanzaMessage
 */
public class IndicationOpenResource extends CostanzaMessage {

    /**
     * Resource ids for setResourceToOpen. The field is documented as one byte, and both values
     * fit.
     */
    public static final int OPEN_RESOURCE_SUPPORT = 0;
    public static final int OPEN_RESOURCE_LEGAL = 1;

    private int mResourceId;

    /**
     * Creates a new IndicationOpenResource object.
     *
     * @param messageId
     *            Used to identify the message.
     */
    public IndicationOpenResource(int messageId) {
        super(messageId);
        // Type code 131.
        type = Types.TYPE_OPEN_RESOURCE_IND;
    }

    /**
     * Get the resource id part of the Indicate Open Resource message. The resource id is a single
     * byte in length.
     *
     * @return The resource id to be opened.
     */
    public int getResourceToOpen() {
        return mResourceId;
    }

    /**
     * Set the resource id to be opened.
     *
     * @param resourceId
     *            The resource id to be opened.
     */
    public void setResourceToOpen(int resourceId) {
        mResourceId = resourceId;
    }
}
