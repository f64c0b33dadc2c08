package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * INDICATION_NOTIFICATION_READ MESSAGE: This MESSAGE is sent to an application if a user
 * reads a notification on the accessory.
 */
public class IndicationNotificationRead extends CostanzaMessage {
    private int mNotificationCid;
    /**
     * False after construction until setRead is called.
     */
    private boolean mRead;

    public IndicationNotificationRead(int messageId) {
        super(messageId);
        // Type code 134.
        type = Types.TYPE_NOTIFICATION_READ_IND;
    }

    /**
     * @return CID of the INDICATION_NOTIFICATION_READ MESSAGE.
     */
    public int getNotificationCid() {
        return mNotificationCid;
    }

    /**
     * @param notificationCid the CID of the INDICATION_NOTIFICATION_READ MESSAGE
     */
    public void setNotificationCid(int notificationCid) {
        mNotificationCid = notificationCid;
    }

    /**
     * @return Whether the notification of the INDICATION_NOTIFICATION_READ MESSAGE is read.
     */
    public boolean isRead() {
        return mRead;
    }

    /**
     * @param read status of the Notification
     */
    public void setRead(boolean read) {
        mRead = read;
    }
}
