/*
 * Defines integer codes for resource content kinds, numbered consecutively from 0x01 to 0x12 with
 * no gaps. Each value is distinct, so a code can be matched with a plain equality test or a
 * switch.
 */
package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Constant class with Resource Content IDentifier types.
 */
public class CidTypes {
    public static final int RESOURCE_STRING = 0x01;
    public static final int RESOURCE_MASTER_STRING = 0x02;
    public static final int RESOURCE_BUTTON = 0x03;
    public static final int RESOURCE_SCREEN = 0x04;
    public static final int RESOURCE_MASTER_SCREEN = 0x05;
    public static final int RESOURCE_COMPRESSED_IMAGE = 0x06;
    public static final int RESOURCE_NOTIFICATION = 0x07;
    public static final int RESOURCE_IMAGE = 0x08;
    public static final int RESOURCE_DELETE_RESOURCE = 0x09;
    public static final int RESOURCE_POSITION_SHIFTER = 0x0A;
    public static final int RESOURCE_EXTENSION = 0x0B;
    public static final int RESOURCE_FOTA_BLOCK = 0x0C;
    /**
     * Lacks the RESOURCE_ prefix but belongs to the same numbering sequence, so a new code must
     * not reuse 0x0D.
     */
    public static final int FOTA_FIRMWARE_INFO = 0x0D;
    public static final int RESOURCE_BOX = 0x0E;
    public static final int RESOURCE_CONTROL = 0x0F;
    public static final int RESOURCE_ANIMATION = 0x10;
    public static final int RESOURCE_WATCHFACE = 0x11;
    public static final int RESOURCE_CLOCK = 0x12;
}
