/*
 * Stand-in for the extension manager app's registration content provider
 * (content://com.sonyericsson.extras.liveware.aef.registration): host applications with their
 * devices, displays, widgets, LEDs, inputs and sensors, sensor types and keypads, extensions,
 * their API and widget registrations and the manager's version, in SQLite. The path
 * "raw_query" runs the selection as SQL with the selection arguments. Deleting an extension
 * deletes its API registrations and their widget registrations. Register with
 * Robolectric.buildContentProvider(RegistrationProvider.class).create(Registration.AUTHORITY).
 */
package com.sonyericsson.extras.liveware.extensionmanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.registration.Registration;

import java.util.HashMap;
import java.util.Map;

public class RegistrationProvider extends AefProvider {

    /**
     * The manager's registration API version; widget registration came with version 3.
     */
    private static final int VERSION = 3;

    private static final String RAW_QUERY_PATH = "raw_query";

    private static final String EXTENSION_PATH = Registration.Extension.URI.getLastPathSegment();

    private static final String REGISTRATION_PATH =
            Registration.ApiRegistration.URI.getLastPathSegment();

    private static final String WIDGET_REGISTRATION_PATH =
            Registration.WidgetRegistration.URI.getLastPathSegment();

    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    private static final String[] SCHEMA = {
        "CREATE TABLE HostApplication (" + ID + "packageName TEXT, version TEXT, "
                + "widgetApiVersion INTEGER, controlApiVersion INTEGER, sensorApiVersion INTEGER, "
                + "notificationApiVersion INTEGER, widgetRefreshrate INTEGER)",
        "CREATE TABLE Device (" + ID + "hostAppId INTEGER, model TEXT, type TEXT, subType TEXT, "
                + "marketingName TEXT, vendor TEXT, firmwareVersion INTEGER, "
                + "widgetImageHeight INTEGER, widgetImageWidtht INTEGER, vibrator INTEGER, "
                + "layoutSupport INTEGER, accessory_connected INTEGER)",
        "CREATE TABLE Display (" + ID + "deviceId INTEGER, width INTEGER, height INTEGER, "
                + "colors INTEGER, refreshRate INTEGER, latency INTEGER, tapTouch INTEGER, "
                + "motionTouch INTEGER, menuItems INTEGER, isEmulated INTEGER, "
                + "supportsLowPowerMode INTEGER)",
        "CREATE TABLE Widget (" + ID + "displayId INTEGER, type TEXT, maxWidth INTEGER, "
                + "maxHeight INTEGER, cellWidth INTEGER, cellHeight INTEGER, displayMode INTEGER, "
                + "themeSupport INTEGER)",
        "CREATE TABLE Led (" + ID + "deviceId INTEGER, colors INTEGER)",
        "CREATE TABLE Input (" + ID + "deviceId INTEGER, keyPadId INTEGER, enabled INTEGER)",
        "CREATE TABLE Sensor (" + ID + "deviceId INTEGER, sensorId INTEGER, sensorTypeId INTEGER, "
                + "name TEXT, resolution REAL, minimumDelay INTEGER, maximumRange REAL, "
                + "sensorInterrupt INTEGER)",
        "CREATE TABLE SensorType (" + ID + "type TEXT, delicate_data INTEGER)",
        "CREATE TABLE KeyPad (" + ID + "type TEXT)",
        "CREATE TABLE Extension (" + ID + "packageName TEXT, name TEXT, extension_key TEXT, "
                + "configurationActivity TEXT, configurationText TEXT, iconLargeUri TEXT, "
                + "extensionIconUri TEXT, extension48PxIconUri TEXT, "
                + "extensionIconUriBlackWhite TEXT, notificationApiVersion INTEGER, "
                + "launchMode INTEGER)",
        "CREATE TABLE Registration (" + ID
                + "extensionId INTEGER REFERENCES Extension(_id) ON DELETE CASCADE, "
                + "hostAppPackageName TEXT, widgetApiVersion INTEGER, controlApiVersion INTEGER, "
                + "sensorApiVersion INTEGER, controlBackIntercept INTEGER, lowPowerSupport INTEGER)",
        "CREATE TABLE WidgetRegistration (" + ID
                + "apiRegistrationId INTEGER REFERENCES Registration(_id) ON DELETE CASCADE, "
                + "name TEXT, key TEXT, width INTEGER, height INTEGER, previewImageUri TEXT, "
                + "category INTEGER)",
        "CREATE TABLE Version (" + ID + "version INTEGER)",
    };

    private static final Map<String, String> TABLES = new HashMap<String, String>();
    static {
        TABLES.put(Registration.HostApp.URI.getLastPathSegment(), "HostApplication");
        TABLES.put(Registration.Device.URI.getLastPathSegment(), "Device");
        TABLES.put(Registration.Display.URI.getLastPathSegment(), "Display");
        TABLES.put(Registration.Widget.URI.getLastPathSegment(), "Widget");
        TABLES.put(Registration.Led.URI.getLastPathSegment(), "Led");
        TABLES.put(Registration.Input.URI.getLastPathSegment(), "Input");
        TABLES.put(Registration.Sensor.URI.getLastPathSegment(), "Sensor");
        TABLES.put(Registration.SensorType.URI.getLastPathSegment(), "SensorType");
        TABLES.put(Registration.KeyPad.URI.getLastPathSegment(), "KeyPad");
        TABLES.put(EXTENSION_PATH, "Extension");
        TABLES.put(REGISTRATION_PATH, "Registration");
        TABLES.put(WIDGET_REGISTRATION_PATH, "WidgetRegistration");
        TABLES.put(Registration.Version.URI.getLastPathSegment(), "Version");
    }

    public RegistrationProvider() {
        super(Registration.AUTHORITY, TABLES, "aef_registration.db", SCHEMA);
    }

    @Override
    void onDatabaseCreated(SQLiteDatabase db) {
        db.execSQL("INSERT INTO Version (version) VALUES (?)", new Object[] {VERSION});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (RAW_QUERY_PATH.equals(uri.getLastPathSegment())) {
            return getDatabase().rawQuery(selection, selectionArgs);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    void notifyChange(String path, String change) {
        super.notifyChange(path, change);
        // Rows the foreign keys deleted along with an extension or an API registration
        if ("deleted".equals(change)) {
            if (path.equals(EXTENSION_PATH)) {
                super.notifyChange(REGISTRATION_PATH, change);
            }
            if (path.equals(EXTENSION_PATH) || path.equals(REGISTRATION_PATH)) {
                super.notifyChange(WIDGET_REGISTRATION_PATH, change);
            }
        }
    }
}
