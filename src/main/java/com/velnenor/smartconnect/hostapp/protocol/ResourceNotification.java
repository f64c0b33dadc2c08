package com.velnenor.smartconnect.hostapp.protocol;

/**
 * CostanzaResource containing information about a notification.
 * <p/>
 * A notification contains information about date, source and content of the
 * text message. Furthermore it has a number of fields of type
 * ResourceNotificationDataMap, which may have effect on how the notification
 * is displayed.
 */
public class ResourceNotification extends CostanzaResource {

    /** Notification key for the TitleText. */
    public static final int NOTIFICATION_KEY_TITLE = 0;
    /** Notification key for the sender (display name). */
    public static final int NOTIFICATION_KEY_DISPLAY_NAME = 1;
    /** Notification key for the ContentText. */
    public static final int NOTIFICATION_KEY_MESSAGE = 2;
    /** Notification key for the CustomMonochromeIcon. */
    public static final int NOTIFICATION_KEY_STATUS_BAR_ICON = 3;
    /** Notification key for the Icon. */
    public static final int NOTIFICATION_KEY_RICH_ICON = 4;
    /** Notification key for the LargeIcon. */
    public static final int NOTIFICATION_KEY_CONTACT_ICON = 5;
    /** Notification key for the BigPicture. */
    public static final int NOTIFICATION_KEY_IMAGE = 6;
    /** Notification key for the WidgetIcon (color). */
    public static final int NOTIFICATION_KEY_WIDGET_COLOR_ICON = 7;
    /** Notification key for the WidgetIcon (grayscale). */
    public static final int NOTIFICATION_KEY_WIDGET_GRAYSCALE_ICON = 8;
    /** Notification key for the TitleText (white image). */
    public static final int NOTIFICATION_KEY_TITLE_WHITE_IMAGE = 9;
    /** Notification key for the TitleText (bold image). */
    public static final int NOTIFICATION_KEY_TITLE_BOLD_IMAGE = 10;
    /** Notification key for the sender (display name) (white image). */
    public static final int NOTIFICATION_KEY_DISPLAY_NAME_WHITE_IMAGE = 11;
    /** Notification key for the sender (display name) (bold image). */
    public static final int NOTIFICATION_KEY_DISPLAY_NAME_BOLD_IMAGE = 12;
    /** Notification key for the sender (display name) for drawer. */
    public static final int NOTIFICATION_KEY_DISPLAY_NAME_DRAWER = 13;
    /** Notification key for the message (white image). */
    public static final int NOTIFICATION_KEY_MESSAGE_WHITE_IMAGE = 14;
    /** Notification key for the message (drawer white image). */
    public static final int NOTIFICATION_KEY_MESSAGE_DRAWER_WHITE_IMAGE = 15;
    /** Notification key for the message (bold image). */
    public static final int NOTIFICATION_KEY_MESSAGE_BOLD_IMAGE = 16;
    /** Notification key for the bitmap rendering references. */
    public static final int NOTIFICATION_KEY_BITMAP_RENDERING = 17;

    /** Identity that identifies the notification should have no menu.*/
    public static final int NO_CID = -1;

    /** True if the message has been read. */
    private boolean mReadStatus;
    /** True if the message is personal. */
    private boolean mPersonal;
    /** Contains the date and time the message arrived. */
    private long mTimeStamp;
    /** Fields holding notification specific data. */
    private ResourceNotificationDataMap[] mFields;
    /** The language and country that strings in previous field is using. */
    private int mLocalization;
    /** Extension for identifying the local notification. */
    private int mNotificationExtensionCid;
    /** Sub screens for thumbnail images. */
    private ResourceSubCid[] mSubScreens;
    /** Cid for the online menu of this notification. */
    private int mOnlineMenuCid = NO_CID;
    /** Sub screens (images and/or touch areas) for the online menu. */
    private ResourceSubCid[] mOnlineMenuScreens;
    /**
     * Cid for the offline menu of this notification, but also used for the no
     * menu case.
     */
    private int mOfflineMenuCid = NO_CID;
    /** Sub screens (images and/or touch areas) for the offline menu. */
    private ResourceSubCid[] mOfflineMenuScreens;

    /**
     * Constructor that creates a ResourceNotification.
     *
     * @param cid
     *            Cid of the resource.
     * @param messageId
     *            Id of the protocol message.
     */
    public ResourceNotification(int cid, int messageId) {
        // The type code is set right after the super call and marks this resource as a
        // notification. The other kinds in this package use different codes: screen 4, string 1,
        // position shifter 10.
        super(cid, messageId);

        // Resource type: notification
        this.cidType = CidTypes.RESOURCE_NOTIFICATION;
    }

    /**
     * Status for the notification.
     *
     * @return True if the message has been read on the device.
     */
    public boolean isRead() {
        // False until setRead is called.
        return mReadStatus;
    }

    /**
     * Set the status for the notification.
     *
     * @param read
     *            True if the message has been read on the device.
     */
    public void setRead(final boolean read) {
        mReadStatus = read;
    }

    /**
     * Checks if the message was personal (sent to only this device) or if it's
     * a broadcast.
     *
     * @return True if the message is a personal message.
     */
    public boolean isPersonal() {
        return mPersonal;
    }

    /**
     * Set if the message was a personal message or if it's a broadcast.
     *
     * @param personal
     *            True if the message is a personal message.
     */
    public void setPersonal(final boolean personal) {
        this.mPersonal = personal;
    }

    /**
     * Get when the message was first received by the phone.
     *
     * @return the timeStamp
     */
    public long getTimeStamp() {
        // Returned as stored, with no unit conversion here. It is 0 if setTimeStamp was never
        // called.
        return mTimeStamp;
    }

    /**
     * Set when the message was first received by the phone.
     *
     * @param timeStamp
     *            the timeStamp to set
     */
    public void setTimeStamp(final long timeStamp) {
        // Stored as given, with no check on sign or range.
        this.mTimeStamp = timeStamp;
    }

    /**
     * Gets the datafields that has been set that override default values.
     *
     * @return the fields
     */
    public ResourceNotificationDataMap[] getFields() {
        // Returns the stored array itself, not a copy, so changes the caller makes to it show up
        // in this notification. It is null until setFields is called.
        return mFields;
    }

    /**
     * Sets the fields, overriding default values.
     *
     * @param fields
     *            the fields to set
     */
    public void setFields(final ResourceNotificationDataMap[] fields) {
        // Keeps the caller's array by reference, so later writes to that array change this
        // notification too. Null is stored as is.
        this.mFields = fields;
    }

    /**
     * Gets the datafields localization.
     *
     * @return the localization
     */
    public int getLocalization() {
        // Stored without validation. It is 0 if never set.
        return mLocalization;
    }

    /**
     * Sets the datafields localization.
     *
     * @param localization
     *            the localization to set
     */
    public void setLocalization(final int localization) {
        this.mLocalization = localization;
    }

    /**
     * @return Get the notification extension cid for local notification.
     */
    public int getNotificationExtensionCid() {
        // Defaults to 0, unlike the two menu cids, which start at NO_CID.
        return mNotificationExtensionCid;
    }

    /**
     * Sets the notification extension cid for local notification.
     *
     * @param notificationExtensionCid
     *            Notification extension cid.
     */
    public void setNotificationExtensionCid(final int notificationExtensionCid) {
        this.mNotificationExtensionCid = notificationExtensionCid;
    }

    /**
     * @return Sub screens for thumbnail images.
     */
    public ResourceSubCid[] getSubScreens() {
        // The same array that was passed in, or null until set.
        return mSubScreens;
    }

    /**
     * Sets a list of screens to use for notification thumbnail image.
     *
     * @param subScreens
     *            ResourceScreen to use for thumbnail images.
     */
    public void setSubScreens(final ResourceSubCid[] subScreens) {
        mSubScreens = subScreens;
    }

    /**
     * @return Cid for the online menu of this notification.
     */
    public int getOnlineMenuCid() {
        // NO_CID (-1) until set, which marks the absence of an online menu.
        return mOnlineMenuCid;
    }

    /**
     * Sets the cid for the online menu of this notification.
     *
     * @param onlineMenuCid
     *            Cid for the online menu of this notification.
     */
    public void setOnlineMenuCid(final int onlineMenuCid) {
        // Stored unchecked. Passing NO_CID puts the field back to its no-menu default.
        this.mOnlineMenuCid = onlineMenuCid;
    }

    /**
     * @return Sub screens for the online menu.
     */
    public ResourceSubCid[] getOnlineMenuScreens() {
        // Null until set, and returned without copying.
        return mOnlineMenuScreens;
    }

    /**
     * Sets sub screens (images and/or touch areas) for the online menu.
     *
     * @param onlineMenuScreens
     *            Sub screens for the online menu.
     */
    public void setOnlineMenuScreens(final ResourceSubCid[] onlineMenuScreens) {
        this.mOnlineMenuScreens = onlineMenuScreens;
    }

    /**
     * @return Cid for the offline menu, also used for no-menu.
     */
    public int getOfflineMenuCid() {
        // Starts at NO_CID (-1). This one field serves both the offline menu and the no-menu case.
        return mOfflineMenuCid;
    }

    /**
     * Sets the cid for the offline menu, also used for no-menu.
     *
     * @param offlineMenuCid
     *            Cid for the offline menu.
     */
    public void setOfflineMenuCid(final int offlineMenuCid) {
        // Not validated. NO_CID restores the default.
        this.mOfflineMenuCid = offlineMenuCid;
    }

    /**
     * @return Sub screens for the offline menu.
     */
    public ResourceSubCid[] getOfflineMenuScreens() {
        // Null until set, and returned without copying.
        return mOfflineMenuScreens;
    }

    /**
     * Sets sub screens (images and/or touch areas) for the offline menu.
     *
     * @param offlineMenuScreens
     *            Sub screens for the offline menu.
     */
    public void setOfflineMenuScreens(final ResourceSubCid[] offlineMenuScreens) {
        // Stored by reference, so later edits to the caller's array change these screens.
        this.mOfflineMenuScreens = offlineMenuScreens;
    }
}
