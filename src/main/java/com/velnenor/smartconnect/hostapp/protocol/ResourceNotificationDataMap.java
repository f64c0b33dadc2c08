package com.velnenor.smartconnect.hostapp.protocol;

/**
 * One data field of a notification.
 * <p/>
 * The key is one of the ResourceNotification.NOTIFICATION_KEY_* values, the value the cid of the
 * resource that fills that field (or the rendering bit field for the bitmap rendering key).
 */
public class ResourceNotificationDataMap {
    /** Key of the field. */
    private int mKey;
    /** Value of the field. */
    private int mValue;

    /**
     * @param key the key to set
     */
    public void setKey(final int key) {
        this.mKey = key;
    }

    /**
     * @return the value
     */
    public int getValue() {
        return mValue;
    }

    /**
     * @param value the value to set
     */
    public void setValue(final int value) {
        this.mValue = value;
    }
}
