/*
 * Defines the integer codes that tag each protocol message by type, so a listener such as the
 * sensor ones can name the single type it handles by returning one of these values from
 * getMessageTypeToListenFor. The codes are plain ints rather than an enum, so routing depends
 * entirely on the values being distinct, and each value in this class is.
 */
package com.velnenor.smartconnect.hostapp.protocol.shared;

public final class Types {
    public static final int TYPE_RESOURCE = 0x01;
    /**
     * Request and response codes come in consecutive pairs, with the request even and the response
     * odd, as in 0x04 and 0x05 here.
     */
    public static final int TYPE_VERSION_REQ = 0x04;
    public static final int TYPE_VERSION_RSP = 0x05;
    public static final int TYPE_FOTA_REQ = 0x06;
    public static final int TYPE_FOTA_RSP = 0x07;
    public static final int TYPE_EVENT_UNKNOWN_MESSAGE_TYPE = 0x08;
    public static final int TYPE_EVENT_MSG_ACK = 0x09;
    public static final int TYPE_EVENT_MSG_NACK = 0x0A;
    public static final int TYPE_MESSAGE_FRAGMENT = 0x0B;
    public static final int TYPE_BACKUP_SETTINGS_REQ = 0x0C;
    public static final int TYPE_BACKUP_SETTINGS_RSP = 0x0D;
    public static final int TYPE_RESTORE_SETTINGS_REQ = 0x0E;
    public static final int TYPE_RESTORE_SETTINGS_RSP = 0x0F;
    public static final int TYPE_SET_LANGUAGE_REQ = 0x10;
    public static final int TYPE_SET_LANGUGAE_RSP = 0x11;
    /**
     * Indication and confirmation pairs follow the same pattern, with the indication even and the
     * confirmation odd, as in 0x12 and 0x13.
     */
    public static final int TYPE_BATTERY_LEVEL_IND = 0x12;
    public static final int TYPE_BATTERY_LEVEL_CNF = 0x13;
    public static final int TYPE_FACTORY_RESET_REQ = 0x14;
    public static final int TYPE_FACTORY_RESET_RSP = 0x15;
    public static final int TYPE_SET_TIME_REQ = 0x16;
    public static final int TYPE_SET_TIME_RSP = 0x17;
    /**
     * This constant is grouped with the time messages, but its value 0x85 falls in the 0x80 block,
     * between TYPE_OPEN_RESOURCE_CNF (0x84) and TYPE_NOTIFICATION_READ_IND (0x86). No response
     * code is defined for it.
     */
    public static final int TYPE_SET_TIME_ZONE_REQ = 0x85;
    public static final int TYPE_GET_ANALYTICS_REQ = 0x66;
    public static final int TYPE_GET_ANALYTICS_RSP = 0x67;
    public static final int TYPE_EXTENSION_REQ = 0x68;
    public static final int TYPE_EXTENSION_RSP = 0x69;
    public static final int TYPE_CONTROL_REQ = 0x6A;
    public static final int TYPE_CONTROL_RSP = 0x6B;
    public static final int TYPE_CONTROL_IND = 0x6C;
    public static final int TYPE_CONTROL_CNF = 0x6D;
    public static final int TYPE_NOTIFICATION_REQ = 0x6E;
    public static final int TYPE_NOTIFICATION_RSP = 0x6F;
    public static final int TYPE_NOTIFICATION_IND = 0x70;
    public static final int TYPE_NOTIFICATION_CNF = 0x71;
    public static final int TYPE_KEY_IND = 0x72;
    public static final int TYPE_TOUCH_IND = 0x73;
    public static final int TYPE_SWIPE_IND = 0x74;
    public static final int TYPE_DELETE_RESOURCE_REQ = 0x75;
    public static final int TYPE_REQUEST_RESOURCE_IND = 0x76;
    public static final int TYPE_REQUEST_RESOURCE_CNF = 0x77;
    public static final int TYPE_SHUTDOWN_IND = 0x78;
    public static final int TYPE_SHUTDOWN_CNF = 0x79;
    /**
     * The values 0x7A and 0x7B are not assigned, so the codes jump from 0x79 to 0x7C here.
     */
    public static final int TYPE_EVENT_DEBUG = 0x7C;
    /**
     * SensorResponseMessageListener listens for the response code 0x7E, and
     * SensorIndicationMessageListener listens for the indication code 0x7F.
     */
    public static final int TYPE_SENSOR_DATA_CONFIG_REQ = 0x7D;
    public static final int TYPE_SENSOR_DATA_CONFIG_RSP = 0x7E;
    public static final int TYPE_SENSOR_DATA_IND = 0x7F;
    public static final int TYPE_SENSOR_DATA_CNF = 0x80;
    public static final int TYPE_VIBRATION_REQ = 0x81;
    public static final int TYPE_SYNC_TIME_IND = 0x82;
    public static final int TYPE_OPEN_RESOURCE_IND = 0x83;
    public static final int TYPE_OPEN_RESOURCE_CNF = 0x84;
    public static final int TYPE_NOTIFICATION_READ_IND = 0x86;
    public static final int TYPE_NOTIFICATION_LIST_REQ = 0x87;
    public static final int TYPE_NOTIFICATION_LIST_RESP = 0x88;
    public static final int TYPE_ERROR_IND = 0x89;
    public static final int TYPE_FLICK_IND = 0x8A;
    public static final int TYPE_CLOCK_REQ = 0x8B;
    public static final int TYPE_CLOCK_RSP = 0x8C;
    public static final int TYPE_NOTIFICATION_ALL_READ_IND = 0x8D;
    public static final int TYPE_RENDER_REQ = 0x8E;
    public static final int TYPE_WIDGET_IND = 0x8F;
    public static final int TYPE_WIDGET_TOUCH_IND = 0x90;
    public static final int TYPE_DELETE_RESOURCES_REQ = 0x91;
    public static final int TYPE_DELETE_RESOURCES_RSP = 0x92;
    public static final int TYPE_GET_LAST_MSG_ID_REQ = 0x93;
    public static final int TYPE_GET_LAST_MSG_RSP = 0x94;
    public static final int TYPE_CLOCK_IND = 0x95;
    public static final int TYPE_WALLPAPER_REQ = 0x96;
    public static final int TYPE_WALLPAPER_RSP = 0x97;
    public static final int TYPE_WALLPAPER_IND = 0x98;
    public static final int TYPE_SORTINGAPP_REQ = 0x99;
    public static final int TYPE_SORTINGAPP_RSP = 0x9A;
    public static final int TYPE_SORTINGAPP_IND = 0x9B;

    /**
     * At 0x29A this code needs more than eight bits, unlike every message code above it, which is
     * at most 0x9B.
     */
    public static final int TYPE_FORCE_CRASH_REQ = 0x29A;

    /**
     * This is a protocol version value rather than a message type, even though it shares the TYPE_
     * prefix.
     */
    public static final int TYPE_PROTOCOL_VERSION_NUMBER = 0x00100067;
}
