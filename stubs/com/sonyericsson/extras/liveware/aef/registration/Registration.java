/*
 * Stand-in for the extension manager's registration API constants (AEF API): only the content
 * URIs and the one column name this app uses. The authority is the one the app's code gives;
 * the path segments are this stand-in's own.
 */
package com.sonyericsson.extras.liveware.aef.registration;

import android.net.Uri;

public class Registration {
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.registration";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private static Uri uri(String path) {
        return Uri.withAppendedPath(BASE_URI, path);
    }

    public interface ExtensionColumns {
        String PACKAGE_NAME = "packageName";
    }

    public static final class HostApp { public static final Uri URI = uri("host_application"); }
    public static final class Device { public static final Uri URI = uri("device"); }
    public static final class Display { public static final Uri URI = uri("display"); }
    public static final class Sensor { public static final Uri URI = uri("sensor"); }
    public static final class SensorType { public static final Uri URI = uri("sensor_type"); }
    public static final class KeyPad { public static final Uri URI = uri("keypad"); }
    public static final class Input { public static final Uri URI = uri("input"); }
    public static final class Led { public static final Uri URI = uri("led"); }
    public static final class Widget { public static final Uri URI = uri("widget"); }
    public static final class Extension { public static final Uri URI = uri("extension"); }
    public static final class ApiRegistration { public static final Uri URI = uri("registration"); }
    public static final class WidgetRegistration { public static final Uri URI = uri("widget_registration"); }
    public static final class Version { public static final Uri URI = uri("version"); }
}
