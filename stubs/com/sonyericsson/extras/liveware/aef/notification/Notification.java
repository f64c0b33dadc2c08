/*
 * Stand-in for the extension manager's notification API constants (AEF API): only the authority
 * and the event and source content URIs this app uses. The authority is the one the app's code
 * gives; the path segments are this stand-in's own.
 */
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

public class Notification {
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public static final class Event { public static final Uri URI = Uri.withAppendedPath(BASE_URI, "event"); }
    public static final class Source { public static final Uri URI = Uri.withAppendedPath(BASE_URI, "source"); }
}
