/*
 * Maps each CidKey constant to an integer id supplied by the native "protocol" library. The static
 * initializer loads the library and fetches one int array from getNativeCids. It pairs that
 * array's entries with the enum constants by position, so the native array must list ids in the
 * exact order the constants are declared. get then answers lookups from the filled map.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import java.util.HashMap;

public class NativeCids {
    /**
     * Filled only by the static initializer and never changed afterward.
     */
    private static HashMap<CidKey, Integer> sNativeCids = new HashMap<CidKey, Integer>();

    /**
     * Declaration order matters: adding, removing or reordering a constant shifts which native id
     * each constant receives.
     */
    public static enum CidKey {
        WIDGET_CLOCK,
        WIDGET_NOTIFICATIONS,
        WIDGET_SYSTEMINFO,
        WIDGET_ALARMS,

        WIDGET_CLOCK_HERO_5x4_TAG,
        WIDGET_CLOCK_DIGITAL1_5x1_TAG,
        WIDGET_CLOCK_DIGITAL2_5x3_TAG,
        WIDGET_CLOCK_DIGITAL3_2x1_TAG,
        WIDGET_CLOCK_DIGITAL4_5x2_TAG,
        WIDGET_CLOCK_ANALOGUE1_3x3_TAG,
        WIDGET_CLOCK_ANALOGUE2_3x3_TAG,
        WIDGET_CLOCK_ANALOGUE3_3x3_TAG,
        WIDGET_CLOCK_DATE_WEEKDAY_3x1_TAG,
        WIDGET_CLOCK_DATE_DAY_MONTH_4x1_TAG,
        WIDGET_CLOCK_DATE_WEEKDAY_DAY_MONTH_4x1_TAG,
        WIDGET_CLOCK_DATE_3x1_TAG,

        WIDGET_NOTIFICATIONS_1x1_TAG,
        WIDGET_NOTIFICATIONS_5x1_TAG,

        WIDGET_SYSTEMINFO_BATTERY_TAG,
        WIDGET_SYSTEMINFO_BLUETOOTH_TAG,
        WIDGET_SYSTEMINFO_DO_NOT_DISTURB_1X2_TAG,

        WIDGET_ALARMS_NEXT_ALARM_3x1_TAG,

        STANDBY_APP_HERO,
        STANDBY_APP_DIGITAL1,
        STANDBY_APP_DIGITAL2,
        STANDBY_APP_ANALOGUE1_BLACK,
        STANDBY_APP_ANALOGUE1_WHITE,
        STANDBY_APP_ANALOGUE2_BLACK,
        STANDBY_APP_ANALOGUE2_WHITE,
        STANDBY_APP_ANALOGUE3,
        STANDBY_APP_ANALOGUE4,
        STANDBY_APP_ANALOGUE5,
        STANDBY_APP_ANALOGUE6,
        STANDBY_APP_DIGITAL_YELLOW,
        STANDBY_APP_ANALOGUE7,
        STANDBY_APP_DIGITAL_PINK,

        WALLPAPER_00,
        WALLPAPER_01,
        WALLPAPER_02,
        WALLPAPER_03,
        WALLPAPER_04,
        WALLPAPER_05,
        WALLPAPER_06,
    }

    static {
        System.loadLibrary("protocol");
        // Index i of the native array goes to the i-th constant of values(); an array shorter than
        // the enum throws ArrayIndexOutOfBoundsException during class initialization, and extra
        // trailing entries are ignored.
        int cids[] = getNativeCids();
        int cidIndex = 0;
        for (CidKey cid : CidKey.values()) {
            sNativeCids.put(cid, cids[cidIndex++]);
        }
    }

    public static int get(CidKey cid) {
        // After initialization every constant has a mapping, so only a null key yields a null
        // Integer, and unboxing that throws NullPointerException.
        return sNativeCids.get(cid);
    }

    private static native int[] getNativeCids();
}
