package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Indication carrying the extension CID for the all-read message.
 */
public class IndicationNotificationAllRead extends CostanzaMessage {

    private int mExtensionCid;

    /**
     * Creates a new IndicationNotificationAllRead object.
     * 
     * @param newMessageId
     * Used to identify the message
     */
    public IndicationNotificationAllRead(int newMessageId) {
        super(newMessageId);
        // Type code 141.
        type = Types.TYPE_NOTIFICATION_ALL_READ_IND;
    }

    /**
     * Get extension CID of the INDICATION_NOTIFICATION_ALL_READ MESSAGE.
     * 
     * @return the extension CID of the INDICATION_NOTIFICATION_ALL_READ MESSAGE.
     */
    public int getExtensionCid() {
        return mExtensionCid;
    }

    /**
     * Set extension CID of the INDICATION_NOTIFICATION_ALL_READ MESSAGE.
     * 
     * @param extensionCid
     * the extension CID of the INDICATION_NOTIFICATION_ALL_READ MESSAGE
     */
    public void setExtensionCid(int extensionCid) {
        mExtensionCid = extensionCid;
    }
}
