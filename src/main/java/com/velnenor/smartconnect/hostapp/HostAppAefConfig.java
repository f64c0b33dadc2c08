/*
 * Mirrors one host application's registration rows in a content provider as an in-memory tree:
 * host app, then devices, then each device's displays (with their widgets), LEDs, inputs and
 * sensors. getHostAppByPackage reads the tree by querying the host app row and then each child
 * table, filtered by the parent's row id. registerHostApp goes the other way. It flattens the tree
 * into one batch of inserts in which each child takes its parent's id by back reference to the
 * parent's operation index. It then copies the returned row ids onto the objects in the same
 * order, or deletes what it can through removeHostApp if the batch fails. initData seeds
 * sensor-type and keypad rows and caches their ids in two static maps, which the name-based
 * addSensor and addInput overloads depend on, so initData has to run before those are used.
 */
package com.velnenor.smartconnect.hostapp;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HostAppAefConfig {
    /**
     * Provider row id of the host app, or 0 when not stored; setId pushes it into every device,
     * and removeHostApp resets it to 0 after deleting the row.
     */
    private int mId;
    private final String mPackageName;
    private final String mVersion;
    private final int mWidgetApiVersion;
    private final int mControlApiVersion;
    private final int mSensorApiVersion;
    private final int mNotificationApiVersion;
    private final int mWidgetRefreshRate;
    /**
     * Insertion order matters: registerHostApp emits device inserts in this order and
     * unwrapContentProviderInsertResults walks the same order to pair each result with its object.
     */
    private final ArrayList<Device> mDevices = new ArrayList<>();
    /**
     * Sensor type name to SensorType row id, filled by getPreRegisteredTypes and shared by all
     * instances; Device.addSensor(String, ...) resolves names only through this map.
     */
    private static HashMap<String, Integer> sSensorTypes = new HashMap<>();
    /**
     * Keypad type name to KeyPad row id, filled by getPreRegisteredKeyPads;
     * Device.addInput(String, ...) resolves names only through this map.
     */
    private static HashMap<String, Integer> sKeyPads = new HashMap<>();

    /**
     * Pass 0 as id for a config not yet stored: registerHostApp replaces it with the inserted row
     * id, and removeHostApp deletes only when the id is positive.
     */
    public HostAppAefConfig(int id, String packageName, String version, int widgetApiVersion, int controlApiVersion, int sensorApiVersion, int notificationApiVersion, int widgetRefreshRate) {
        this.mId = id;
        this.mPackageName = packageName;
        this.mVersion = version;
        this.mWidgetApiVersion = widgetApiVersion;
        this.mControlApiVersion = controlApiVersion;
        this.mSensorApiVersion = sensorApiVersion;
        this.mNotificationApiVersion = notificationApiVersion;
        this.mWidgetRefreshRate = widgetRefreshRate;
    }

    /**
     * Equal when every scalar field matches and each device of this config has a device with the
     * same id in the other; devices are matched by id alone. The check runs one way only: if this
     * holds devices with ids {3} and the other holds {3, 4}, the result is true, but swapping the
     * two gives false because 4 is not found. Unregistered devices all have id 0, so they match
     * each other.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof HostAppAefConfig) {
            HostAppAefConfig hostApp = (HostAppAefConfig) o;
            // Package name and version are compared null-safely: two nulls count as equal, and one
            // null against a value does not.
            if (this.mId != hostApp.mId || (this.mPackageName == null ? hostApp.mPackageName != null : !this.mPackageName.equals(hostApp.mPackageName)) || ((this.mVersion == null ? hostApp.mVersion != null : !this.mVersion.equals(hostApp.mVersion)) || this.mWidgetApiVersion != hostApp.mWidgetApiVersion || this.mControlApiVersion != hostApp.mControlApiVersion || this.mSensorApiVersion != hostApp.mSensorApiVersion || this.mNotificationApiVersion != hostApp.mNotificationApiVersion || this.mWidgetRefreshRate != hostApp.mWidgetRefreshRate)) {
                return false;
            }
            Iterator<Device> deviceIterator = this.mDevices.iterator();
            while (deviceIterator.hasNext()) {
                Device d = deviceIterator.next();
                boolean foundDevice = false;
                Iterator<Device> otherIterator = hostApp.getDevices().iterator();
                while (true) {
                    if (!otherIterator.hasNext()) {
                        break;
                    }
                    Device od = otherIterator.next();
                    if (od.getId() == d.getId()) {
                        foundDevice = true;
                        break;
                    }
                }
                if (!foundDevice) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Always throws, so instances cannot serve as keys in hash-based collections even though
     * equals is overridden.
     */
    public int hashCode() {
        throw new AssertionError("hashCode not implemented for: " + getClass());
    }

    /**
     * Also copies the new id into each device's host app id, so the devices stay consistent with
     * their parent after unwrapContentProviderInsertResults assigns the inserted id.
     */
    void setId(int id) {
        this.mId = id;
        Iterator<Device> deviceIterator = this.mDevices.iterator();
        while (deviceIterator.hasNext()) {
            Device device = deviceIterator.next();
            device.setHostAppId(this.mId);
        }
    }

    public int getId() {
        return this.mId;
    }

    public String getVersion() {
        return this.mVersion;
    }

    public int getWidgetApiVersion() {
        return this.mWidgetApiVersion;
    }

    public int getControlApiVersion() {
        return this.mControlApiVersion;
    }

    public int getSensorApiVersion() {
        return this.mSensorApiVersion;
    }

    public int getNotificationApiVersion() {
        return this.mNotificationApiVersion;
    }

    public int getWidgetRefreshRate() {
        return this.mWidgetRefreshRate;
    }

    /**
     * The new device starts with row id 0 and takes the current host app id; its place at the end
     * of the list fixes where its insert falls in the registerHostApp batch.
     */
    public synchronized Device addDevice(String model, String type, String subType, String marketingName, String vendor, int firmwareVersion, int widgetImageHeight, int widgetImageWidth, boolean vibrator, int layoutSupport) {
        Device device;
        device = new Device(0, this.mId, model, type, subType, marketingName, vendor, firmwareVersion, widgetImageHeight, widgetImageWidth, vibrator, layoutSupport);
        this.mDevices.add(device);
        return device;
    }

    /**
     * Returns the backing list itself, so changes made through it alter what equals compares and
     * what registerHostApp inserts.
     */
    public List<Device> getDevices() {
        return this.mDevices;
    }

    /**
     * Writes the accessory_connected flag (1 or 0) to device rows matched by the marketing name of
     * the first device. Any RuntimeException, including the one thrown when there are no devices,
     * is caught and only logged, so callers get no signal that the update failed.
     */
    public void setAccessoryConnectionStatus(ContentResolver contentResolver, boolean connected) {
        try {
            ContentValues val = new ContentValues();
            StringBuilder where = new StringBuilder();
            // Only the first device is consulted; an empty list throws IndexOutOfBoundsException
            // here, and the catch below absorbs it.
            String marketingName = this.mDevices.get(0).getMarketingName();
            where.append("marketingName").append("=?");
            if (connected) {
                val.put("accessory_connected", 1);
            } else {
                val.put("accessory_connected", 0);
            }
            // The marketing name is bound as a selection argument, so every device row with that
            // name is updated, whichever host app it belongs to.
            contentResolver.update(Registration.Device.URI, val, where.toString(), new String[]{marketingName});
            if (Dbg.d()) {
                Dbg.d("Set accessory connection status. Connected: " + connected);
            }
        } catch (RuntimeException e) {
            if (Dbg.d()) {
                Dbg.d("Failed setting accessory connection status.", e);
            }
        }
    }

    /**
     * Returns null when the cursor is null or no row matches; otherwise it builds the config and
     * loads its whole child tree through addDevices. The finally block closes the cursor even when
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column. It is
     * synchronized on the class, like registerHostApp and isRegistered.
     */
    public static synchronized HostAppAefConfig getHostAppByPackage(Context ctx, String packageName) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor c = null;
        HostAppAefConfig hostApp = null;
        try {
            c = resolver.query(Registration.HostApp.URI, null, "packageName= ?", new String[]{packageName}, null);
            // Only the first matching row is used; further rows with the same package name are
            // ignored.
            if (c != null && c.moveToNext()) {
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                String pkg = c.getString(c.getColumnIndexOrThrow("packageName"));
                String version = c.getString(c.getColumnIndexOrThrow("version"));
                int controlApiVersion = c.getInt(c.getColumnIndexOrThrow("controlApiVersion"));
                int widgetApiVersion = c.getInt(c.getColumnIndexOrThrow("widgetApiVersion"));
                int sensorApiVersion = c.getInt(c.getColumnIndexOrThrow("sensorApiVersion"));
                int notificationApiVersion = c.getInt(c.getColumnIndexOrThrow("notificationApiVersion"));
                // The column key must match the one written by getInsertContentValues, including
                // its case, or getColumnIndexOrThrow fails here.
                int widgetRefreshRate = c.getInt(c.getColumnIndexOrThrow("widgetRefreshrate"));
                hostApp = new HostAppAefConfig(id, pkg, version, widgetApiVersion, controlApiVersion, sensorApiVersion, notificationApiVersion, widgetRefreshRate);
                // Runs after the config exists, because the device query filters on
                // hostApp.getId().
                addDevices(resolver, hostApp);
            }
            return hostApp;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Each device row linked through hostAppId becomes a Device. The device's displays, LEDs,
     * sensors and inputs are then loaded by their own queries, so one host app costs one query per
     * device plus four per device and one per display.
     */
    private static void addDevices(ContentResolver resolver, HostAppAefConfig hostApp) {
        Cursor c = null;
        try {
            c = resolver.query(Registration.Device.URI, null, "hostAppId= ?", new String[]{Integer.toString(hostApp.getId())}, null);
            while (c != null && c.moveToNext()) {
                String model = c.getString(c.getColumnIndexOrThrow("model"));
                String type = c.getString(c.getColumnIndexOrThrow("type"));
                String subType = c.getString(c.getColumnIndexOrThrow("subType"));
                String marketingName = c.getString(c.getColumnIndexOrThrow("marketingName"));
                String vendor = c.getString(c.getColumnIndexOrThrow("vendor"));
                int firmwareVersion = c.getInt(c.getColumnIndexOrThrow("firmwareVersion"));
                int widgetImageHeight = c.getInt(c.getColumnIndexOrThrow("widgetImageHeight"));
                // This key is spelled exactly as Device.getInsertContentValues writes it; the two
                // must change together.
                int widgetImageWidth = c.getInt(c.getColumnIndexOrThrow("widgetImageWidtht"));
                // Any nonzero stored value reads as true; for example, 2 gives a vibrator.
                boolean vibrator = c.getInt(c.getColumnIndexOrThrow("vibrator")) != 0;
                int layoutSupport = c.getInt(c.getColumnIndexOrThrow("layoutSupport"));
                Device device = hostApp.addDevice(model, type, subType, marketingName, vendor, firmwareVersion, widgetImageHeight, widgetImageWidth, vibrator, layoutSupport);
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                // The row id has to be set before the child loaders run, because they filter on
                // device.getId(), and new children copy the device's id as their deviceId.
                device.setId(id);
                addDisplay(resolver, device);
                addLed(resolver, device);
                addSensor(resolver, device);
                addInput(resolver, device);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads each display row of the device; the display's id is set before addWidget, which
     * filters widgets on display.getId().
     */
    private static void addDisplay(ContentResolver resolver, Device device) {
        Cursor c = null;
        try {
            c = resolver.query(Registration.Display.URI, null, "deviceId= ?", new String[]{Integer.toString(device.getId())}, null);
            while (c != null && c.moveToNext()) {
                int width = c.getInt(c.getColumnIndexOrThrow("width"));
                int height = c.getInt(c.getColumnIndexOrThrow("height"));
                int colors = c.getInt(c.getColumnIndexOrThrow("colors"));
                int refreshRate = c.getInt(c.getColumnIndexOrThrow("refreshRate"));
                int latency = c.getInt(c.getColumnIndexOrThrow("latency"));
                boolean tapTouch = c.getInt(c.getColumnIndexOrThrow("tapTouch")) != 0;
                boolean motionTouch = c.getInt(c.getColumnIndexOrThrow("motionTouch")) != 0;
                // Flags are read as nonzero-is-true, matching the other boolean columns except the
                // input enabled flag.
                boolean isEmulated = c.getInt(c.getColumnIndexOrThrow("isEmulated")) != 0;
                int menuItems = c.getInt(c.getColumnIndexOrThrow("menuItems"));
                boolean supportsLowPowerMode = c.getInt(c.getColumnIndexOrThrow("supportsLowPowerMode")) != 0;
                // The display takes the device's already-assigned row id as its deviceId.
                Device.Display display = device.addDisplay(width, height, colors, refreshRate, latency, tapTouch, motionTouch, isEmulated, menuItems, supportsLowPowerMode);
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                display.setId(id);
                addWidget(resolver, display);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The stored displayMode column feeds the Widget's accessoryState parameter; the themeSupport
     * value written on insert is not read back.
     */
    private static void addWidget(ContentResolver resolver, Device.Display display) {
        Cursor c = null;
        try {
            c = resolver.query(Registration.Widget.URI, null, "displayId= ?", new String[]{Integer.toString(display.getId())}, null);
            while (c != null && c.moveToNext()) {
                int cellWidth = c.getInt(c.getColumnIndexOrThrow("cellWidth"));
                int cellHeight = c.getInt(c.getColumnIndexOrThrow("cellHeight"));
                int maxWidth = c.getInt(c.getColumnIndexOrThrow("maxWidth"));
                int maxHeight = c.getInt(c.getColumnIndexOrThrow("maxHeight"));
                int displayMode = c.getInt(c.getColumnIndexOrThrow("displayMode"));
                String type = c.getString(c.getColumnIndexOrThrow("type"));
                Device.Display.Widget widget = display.addWidget(cellWidth, cellHeight, maxWidth, maxHeight, displayMode, type);
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                widget.setId(id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * LEDs carry only a color count besides their ids.
     */
    private static void addLed(ContentResolver resolver, Device device) {
        Cursor c = null;
        try {
            c = resolver.query(Registration.Led.URI, null, "deviceId= ?", new String[]{Integer.toString(device.getId())}, null);
            while (c != null && c.moveToNext()) {
                int colors = c.getInt(c.getColumnIndexOrThrow("colors"));
                Device.Led led = device.addLed(colors);
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                led.setId(id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Loads input rows for the device; keypads arrive as stored KeyPad row ids, so this path does
     * not depend on the sKeyPads cache.
     */
    private static void addInput(ContentResolver resolver, Device device) {
        Cursor c = null;
        try {
            c = resolver.query(Registration.Input.URI, null, "deviceId= ?", new String[]{Integer.toString(device.getId())}, null);
            while (c != null && c.moveToNext()) {
                int keyPadId = c.getInt(c.getColumnIndexOrThrow("keyPadId"));
                // Unlike the other flags, only a stored value of exactly 1 counts as enabled; 2
                // reads as false here even though it reads as true for vibrator.
                boolean isEnabled = 1 == c.getInt(c.getColumnIndexOrThrow("enabled"));
                Device.Input input = device.addInput(keyPadId, isEnabled);
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                input.setId(id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Uses the int overload of addSensor with the stored sensorTypeId, so loading works even when
     * initData has not filled sSensorTypes.
     */
    private static void addSensor(ContentResolver resolver, Device device) {
        Cursor c = null;
        try {
            c = resolver.query(Registration.Sensor.URI, null, "deviceId= ?", new String[]{Integer.toString(device.getId())}, null);
            while (c != null && c.moveToNext()) {
                int sensorTypeId = c.getInt(c.getColumnIndexOrThrow("sensorTypeId"));
                double resolution = c.getDouble(c.getColumnIndexOrThrow("resolution"));
                int minDelay = c.getInt(c.getColumnIndexOrThrow("minimumDelay"));
                double maxRange = c.getDouble(c.getColumnIndexOrThrow("maximumRange"));
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                int sensorId = c.getInt(c.getColumnIndexOrThrow("sensorId"));
                boolean interrupt = c.getInt(c.getColumnIndexOrThrow("sensorInterrupt")) != 0;
                Device.Sensor sensor = device.addSensor(sensorTypeId, resolution, minDelay, maxRange, name, sensorId, interrupt);
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                sensor.setId(id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Ensures SensorType rows exist for Accelerometer, Light and MagneticField, inserting one with
     * delicate_data false only when a query for that type returns zero rows. Running it again
     * inserts nothing new. A null cursor skips that type's insert but not the later types.
     * Exceptions are reported to Analytics and logged instead of propagating.
     */
    private static void preRegisterTypes(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor c = null;
        try {
            try {
                ContentValues val = new ContentValues();
                String where = "type= 'Accelerometer'";
                c = resolver.query(Registration.SensorType.URI, null, where, null, null);
                // getCount() < 1 means the type is absent; when the cursor itself is null the
                // insert is skipped as well.
                if (c != null && c.getCount() < 1) {
                    val.put("type", "Accelerometer");
                    val.put("delicate_data", false);
                    resolver.insert(Registration.SensorType.URI, val);
                }
                // Emptied so each insert starts from a fresh set of values.
                val.clear();
                // Each cursor is closed before c is reassigned; only the last one is left for the
                // close at the end.
                if (c != null) {
                    c.close();
                }
                where = "type= 'Light'";
                c = resolver.query(Registration.SensorType.URI, null, where, null, null);
                if (c != null && c.getCount() < 1) {
                    val.put("type", "Light");
                    val.put("delicate_data", false);
                    resolver.insert(Registration.SensorType.URI, val);
                }
                val.clear();
                if (c != null) {
                    c.close();
                }
                where = "type= 'MagneticField'";
                c = resolver.query(Registration.SensorType.URI, null, where, null, null);
                if (c != null && c.getCount() < 1) {
                    val.put("type", "MagneticField");
                    val.put("delicate_data", false);
                    resolver.insert(Registration.SensorType.URI, val);
                }
                // A null last cursor leaves nothing to close, so the method returns early.
                if (c == null) {
                    return;
                }
            } catch (Exception e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Error in sensor pre-registration.", e);
                }
                if (c == null) {
                    return;
                }
            }
            // Reached both after normal completion and after a caught Exception, so the last
            // cursor is closed on both paths.
            c.close();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
    }

    /**
     * Copies every SensorType row into sSensorTypes as name to id. The map is not cleared first,
     * so earlier entries persist, and a later row with the same name replaces an earlier one
     * through HashMap.put.
     */
    private static void getPreRegisteredTypes(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor c = null;
        try {
            try {
                c = resolver.query(Registration.SensorType.URI, null, null, null, null);
                while (c != null && c.moveToNext()) {
                    int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                    String type = c.getString(c.getColumnIndexOrThrow("type"));
                    // For example, a Light row with _id 7 lets addSensor("Light", ...) store
                    // sensorTypeId 7.
                    sSensorTypes.put(type, Integer.valueOf(id));
                }
                if (c == null) {
                    return;
                }
            } catch (Exception e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Error when reading pre-registered sensor data.", e);
                }
                if (c == null) {
                    return;
                }
            }
            c.close();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
    }

    /**
     * Same seeding pattern as preRegisterTypes, for the Back and Action keypad types; the keypad
     * rows carry only a type value.
     */
    private static void preRegisterKeyPads(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor c = null;
        try {
            try {
                ContentValues val = new ContentValues();
                String where = "type= 'Back'";
                c = resolver.query(Registration.KeyPad.URI, null, where, null, null);
                if (c != null && c.getCount() < 1) {
                    val.put("type", "Back");
                    resolver.insert(Registration.KeyPad.URI, val);
                }
                // Cleared before reuse; the cursor for Back is closed below before c points at the
                // Action query.
                val.clear();
                where = "type= 'Action'";
                if (c != null) {
                    c.close();
                }
                c = resolver.query(Registration.KeyPad.URI, null, where, null, null);
                if (c != null && c.getCount() < 1) {
                    val.put("type", "Action");
                    resolver.insert(Registration.KeyPad.URI, val);
                }
                if (c == null) {
                    return;
                }
            } catch (Exception e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Error in sensor pre-registration.", e);
                }
                if (c == null) {
                    return;
                }
            }
            c.close();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
    }

    /**
     * Fills sKeyPads from all KeyPad rows; a null cursor or an exception leaves the map with
     * whatever it already held.
     */
    private static void getPreRegisteredKeyPads(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor c = null;
        try {
            try {
                c = resolver.query(Registration.KeyPad.URI, null, null, null, null);
                while (c != null && c.moveToNext()) {
                    int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                    String type = c.getString(c.getColumnIndexOrThrow("type"));
                    sKeyPads.put(type, Integer.valueOf(id));
                }
                if (c == null) {
                    return;
                }
            } catch (Exception e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Error when reading pre-registered keypad data.", e);
                }
                if (c == null) {
                    return;
                }
            }
            c.close();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
    }

    /**
     * Each seeding step runs before its matching read, so freshly inserted rows are already in the
     * caches. Name-based addSensor and addInput return null for every name until this has run.
     */
    public static void initData(Context ctx) {
        preRegisterTypes(ctx);
        getPreRegisteredTypes(ctx);
        preRegisterKeyPads(ctx);
        getPreRegisteredKeyPads(ctx);
    }

    /**
     * Builds one batch of inserts in tree order. The host app comes first, and each device follows
     * with its displays (each display followed by its widgets), then LEDs, inputs and sensors.
     * Children take their parent's id by back reference to the parent's operation index. Example:
     * one device with one display holding two widgets plus one LED gives host 0, device 1, display
     * 2 (back-referencing 1), widgets 3 and 4 (back-referencing 2), and LED 5 (back-referencing
     * 1), six operations in all.
     */
    public static synchronized HostAppAefConfig registerHostApp(Context ctx, HostAppAefConfig hostApp) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation op = hostApp.getInsertOperation();
        operations.add(op);
        // The host app insert is always the first operation, so devices back-reference index 0.
        int hostAppIndex = 0;
        // Always true, since the host app insert was added just above.
        if (operations.size() > 0) {
            Iterator<Device> deviceIterator = hostApp.getDevices().iterator();
            while (deviceIterator.hasNext()) {
                Device dev = deviceIterator.next();
                ContentProviderOperation deviceOp = dev.getInsertOperation(hostAppIndex);
                operations.add(deviceOp);
                // Captured right after the device insert is added, so this device's children refer
                // to its result and not to an earlier device's.
                int deviceOperationIndex = operations.size() - 1;
                Iterator<Device.Display> displayIterator = dev.getDisplays().iterator();
                while (displayIterator.hasNext()) {
                    Device.Display display = displayIterator.next();
                    ContentProviderOperation displayOp = display.getInsertOperation(deviceOperationIndex);
                    operations.add(displayOp);
                    Dbg.w("Adding display: " + display.toString() + " Operation: " + displayOp.toString());
                    // Index of this display's insert; its widgets back-reference it so they
                    // receive this display's new id.
                    int displayOperationIndex = operations.size() - 1;
                    Iterator<Device.Display.Widget> widgetIterator = display.getWidgets().iterator();
                    while (widgetIterator.hasNext()) {
                        Device.Display.Widget widget = widgetIterator.next();
                        ContentProviderOperation widgetOp = widget.getInsertOperation(displayOperationIndex);
                        operations.add(widgetOp);
                        Dbg.w("Adding widget: " + widget.toString() + " Operation: " + widgetOp.toString());
                    }
                }
                Iterator<Device.Led> ledIterator = dev.getLeds().iterator();
                while (ledIterator.hasNext()) {
                    Device.Led led = ledIterator.next();
                    ContentProviderOperation ledOp = led.getInsertOperation(deviceOperationIndex);
                    operations.add(ledOp);
                }
                Iterator<Device.Input> inputIterator = dev.getInputs().iterator();
                while (inputIterator.hasNext()) {
                    Device.Input input = inputIterator.next();
                    ContentProviderOperation inputOp = input.getInsertOperation(deviceOperationIndex);
                    operations.add(inputOp);
                }
                Iterator<Device.Sensor> sensorIterator = dev.getSensors().iterator();
                while (sensorIterator.hasNext()) {
                    Device.Sensor sensor = sensorIterator.next();
                    ContentProviderOperation sensorOp = sensor.getInsertOperation(deviceOperationIndex);
                    operations.add(sensorOp);
                }
            }
            // The three caught exceptions are reported to Analytics and logged. In every failure
            // path results stays null, and the success check below then rejects the registration.
            boolean success = false;
            ContentProviderResult[] results = null;
            try {
                try {
                    results = ctx.getContentResolver().applyBatch("com.sonyericsson.extras.liveware.aef.registration", operations);
                } catch (OperationApplicationException e) {
                    Analytics.getInstance().sendCaughtException(e);
                    if (Dbg.e()) {
                        Dbg.e("Error when adding a device", e);
                    }
                } catch (RemoteException e2) {
                    Analytics.getInstance().sendCaughtException(e2);
                    if (Dbg.e()) {
                        Dbg.e("Error when adding a device", e2);
                    }
                } catch (SQLException e3) {
                    Analytics.getInstance().sendCaughtException(e3);
                    if (Dbg.e()) {
                        Dbg.e("Error when adding a device", e3);
                    }
                }
            } catch (Throwable th) {
                // Any other failure leaves no results, so the registration is rolled back below
            }
            // Every operation must have produced an inserted row
            if (results != null && results.length == operations.size()) {
                // Marks success only after the length check; the loop below still rejects it if
                // any single result lacks a URI.
                success = true;
                for (ContentProviderResult res : results) {
                    if (res.uri == null) {
                        success = false;
                        break;
                    }
                }
            }
            // On success the returned ids are written back onto the tree, starting at
            // hostAppIndex. Otherwise removeHostApp deletes rows only for objects whose ids are
            // already positive, and the caller gets null.
            if (success) {
                hostApp.unwrapContentProviderInsertResults(results, hostAppIndex);
            } else {
                hostApp.removeHostApp(ctx);
                hostApp = null;
            }
        }
        return hostApp;
    }

    /**
     * True when at least one host app row has the package name; a null cursor counts as not
     * registered.
     */
    public static synchronized boolean isRegistered(Context ctx, String packageName) {
        boolean isRegistered;
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = resolver.query(Registration.HostApp.URI, new String[]{"_id"}, "packageName =?", new String[]{packageName}, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    isRegistered = true;
                } else {
                    isRegistered = false;
                }
            } finally {
                cursor.close();
            }
        } else {
            isRegistered = false;
        }
        return isRegistered;
    }

    /**
     * Compares the installed versionName from PackageManager with the stored version, using
     * TextUtils.equals so that nulls compare safely. It writes the new value only when the two
     * differ. The return value is the number of rows updated, not a version: 0 when the package is
     * not installed, the cursor is null, no row exists or the versions already match.
     */
    public static int updateHostAppVersion(Context ctx, String packageName) {
        String newVersion;
        int version = 0;
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo pInfo = manager.getPackageInfo(packageName, 0);
            newVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (Dbg.w()) {
                Dbg.w("Unable to read host application version, cannot update registration");
            }
            return version;
        }
        String selection = "packageName=?";
        String[] selectionArgs = {packageName};
        ContentResolver resolver = ctx.getContentResolver();
        Uri hostAppUri = Registration.HostApp.URI;
        Cursor cursor = resolver.query(hostAppUri, new String[]{"version"}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // Only the first row's version is compared, but the update applies to every row
                // with the package name.
                if (cursor.moveToFirst()) {
                    String registeredVersion = cursor.getString(cursor.getColumnIndexOrThrow("version"));
                    if (!TextUtils.equals(registeredVersion, newVersion)) {
                        ContentValues values = new ContentValues();
                        values.put("version", newVersion);
                        // For example, stored "1.0" and installed "1.1" update one row and return
                        // 1.
                        version = resolver.update(hostAppUri, values, selection, selectionArgs);
                        if (version > 0 && Dbg.d()) {
                            Dbg.d("Updated registered host application version from %s to %s", registeredVersion, newVersion);
                        }
                    } else if (Dbg.d()) {
                        Dbg.d("No need to update registered host application version, at: %s", registeredVersion);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return version;
    }

    /**
     * The host app insert has no back reference because it is the root of the batch.
     */
    private ContentProviderOperation getInsertOperation() {
        ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(Registration.HostApp.URI);
        ContentValues values = getInsertContentValues();
        return contentBuilder.withValues(values).build();
    }

    /**
     * No _id is put, so the provider assigns it; the keys must match those read in
     * getHostAppByPackage.
     */
    private ContentValues getInsertContentValues() {
        ContentValues values = new ContentValues();
        values.put("packageName", this.mPackageName);
        values.put("controlApiVersion", Integer.valueOf(this.mControlApiVersion));
        values.put("widgetApiVersion", Integer.valueOf(this.mWidgetApiVersion));
        values.put("sensorApiVersion", Integer.valueOf(this.mSensorApiVersion));
        values.put("notificationApiVersion", Integer.valueOf(this.mNotificationApiVersion));
        values.put("widgetRefreshrate", Integer.valueOf(this.mWidgetRefreshRate));
        values.put("version", this.mVersion);
        return values;
    }

    // Results are read in the order registerHostApp added the insert operations
    private int unwrapContentProviderInsertResults(ContentProviderResult[] results, int index) {
        // The row id is taken from the last path segment of the result URI, so a URI ending in /42
        // gives 42; a non-numeric segment throws NumberFormatException.
        int id = Integer.parseInt(results[index].uri.getLastPathSegment());
        // setId also copies the new id into every device's host app id.
        setId(id);
        int nextIndex = index + 1;
        for (Device d : this.mDevices) {
            // These bounds checks stop when results run out, leaving later objects with their old
            // ids; registerHostApp calls this only when the counts are equal.
            if (nextIndex >= results.length) {
                break;
            }
            int deviceId = Integer.parseInt(results[nextIndex].uri.getLastPathSegment());
            // Device.setId also copies the new id into each display, LED, sensor and input as its
            // deviceId.
            d.setId(deviceId);
            // Children follow the device result in the order registerHostApp emitted them. In the
            // six-operation example the device is at 1, the display at 2, the widgets at 3 and 4
            // and the LED at 5, so nextIndex ends at 6.
            int childIndex = nextIndex + 1;
            Iterator<Device.Display> displayIterator = d.getDisplays().iterator();
            while (displayIterator.hasNext()) {
                Device.Display disp = displayIterator.next();
                if (childIndex >= results.length) {
                    break;
                }
                int displayId = Integer.parseInt(results[childIndex].uri.getLastPathSegment());
                disp.setId(displayId);
                childIndex++;
                // Each display's widgets were inserted right after it
                for (Device.Display.Widget widget : disp.getWidgets()) {
                    if (childIndex >= results.length) {
                        break;
                    }
                    widget.setId(Integer.parseInt(results[childIndex].uri.getLastPathSegment()));
                    childIndex++;
                }
            }
            Iterator<Device.Led> ledIterator = d.getLeds().iterator();
            while (ledIterator.hasNext()) {
                Device.Led led = ledIterator.next();
                if (childIndex >= results.length) {
                    break;
                }
                int ledId = Integer.parseInt(results[childIndex].uri.getLastPathSegment());
                led.setId(ledId);
                childIndex++;
            }
            for (Device.Input input : d.getInputs()) {
                if (childIndex >= results.length) {
                    break;
                }
                input.setId(Integer.parseInt(results[childIndex].uri.getLastPathSegment()));
                childIndex++;
            }
            Iterator<Device.Sensor> sensorIterator = d.getSensors().iterator();
            while (sensorIterator.hasNext()) {
                Device.Sensor sensor = sensorIterator.next();
                if (childIndex >= results.length) {
                    break;
                }
                int sensorId = Integer.parseInt(results[childIndex].uri.getLastPathSegment());
                sensor.setId(sensorId);
                childIndex++;
            }
            // The next device's result comes right after this device's last child.
            nextIndex = childIndex;
        }
        return nextIndex;
    }

    /**
     * Public entry point that exposes the private removeHostApp.
     */
    public void testRemoveHostApp(Context ctx) {
        removeHostApp(ctx);
    }

    /**
     * Deletes bottom-up, one row per request by id appended to each table's URI. Each display's
     * widgets go before the display, then the device's LEDs, sensors and inputs, then the device,
     * and the host app last. Every deleted object's id is reset to 0, so a second call sends no
     * deletes.
     */
    private void removeHostApp(Context ctx) {
        Iterator<Device> deviceIterator = this.mDevices.iterator();
        while (deviceIterator.hasNext()) {
            Device dev = deviceIterator.next();
            Iterator<Device.Display> displayIterator = dev.getDisplays().iterator();
            while (displayIterator.hasNext()) {
                Device.Display disp = displayIterator.next();
                // Widgets are visited only under displays with a positive id; widgets under an
                // unsaved display are left alone.
                if (disp.getId() > 0) {
                    Iterator<Device.Display.Widget> widgetIterator = disp.getWidgets().iterator();
                    while (widgetIterator.hasNext()) {
                        Device.Display.Widget widget = widgetIterator.next();
                        // Widget has no id getter, so its field is read directly.
                        if (widget.mId > 0) {
                            Uri uri = Uri.withAppendedPath(Registration.Widget.URI, Integer.toString(widget.mId));
                            ContentResolver resolver = ctx.getContentResolver();
                            int count = resolver.delete(uri, null, null);
                            if (Dbg.d()) {
                                Dbg.d("Widgets deleted: " + count);
                            }
                            widget.mId = 0;
                        }
                    }
                    Uri uri = Uri.withAppendedPath(Registration.Display.URI, Integer.toString(disp.getId()));
                    ctx.getContentResolver().delete(uri, null, null);
                    disp.setId(0);
                }
            }
            Iterator<Device.Led> ledIterator = dev.getLeds().iterator();
            while (ledIterator.hasNext()) {
                Device.Led led = ledIterator.next();
                if (led.getId() > 0) {
                    Uri uri = Uri.withAppendedPath(Registration.Led.URI, Integer.toString(led.getId()));
                    ctx.getContentResolver().delete(uri, null, null);
                    led.setId(0);
                }
            }
            Iterator<Device.Sensor> sensorIterator = dev.getSensors().iterator();
            while (sensorIterator.hasNext()) {
                Device.Sensor sensor = sensorIterator.next();
                if (sensor.getId() > 0) {
                    Uri uri = Uri.withAppendedPath(Registration.Sensor.URI, Integer.toString(sensor.getId()));
                    ctx.getContentResolver().delete(uri, null, null);
                    sensor.setId(0);
                }
            }
            Iterator<Device.Input> inputIterator = dev.getInputs().iterator();
            while (inputIterator.hasNext()) {
                Device.Input input = inputIterator.next();
                if (input.getId() > 0) {
                    Uri uri = Uri.withAppendedPath(Registration.Input.URI, Integer.toString(input.getId()));
                    ContentResolver resolver = ctx.getContentResolver();
                    int count = resolver.delete(uri, null, null);
                    if (Dbg.d()) {
                        Dbg.d("Inputs deleted: " + count);
                    }
                    input.setId(0);
                }
            }
            // The device row is deleted after all of its children.
            if (dev.getId() > 0) {
                Uri uri = Uri.withAppendedPath(Registration.Device.URI, Integer.toString(dev.getId()));
                ContentResolver resolver = ctx.getContentResolver();
                int count = resolver.delete(uri, null, null);
                if (Dbg.d()) {
                    Dbg.d("Devices deleted: " + count);
                }
                dev.setId(0);
            }
        }
        // The host app row goes last, after every device below it.
        if (this.mId > 0) {
            Uri uri = Uri.withAppendedPath(Registration.HostApp.URI, Integer.toString(this.mId));
            ContentResolver resolver = ctx.getContentResolver();
            int count = resolver.delete(uri, null, null);
            if (Dbg.d()) {
                Dbg.d("HostApps deleted: " + count);
            }
            this.mId = 0;
        }
    }

    /**
     * One device row plus its child lists. mId stays 0 until it is read from the provider or
     * assigned after a batch insert, and setId passes the id down to the children.
     */
    public static class Device {
        /**
         * The order of these lists fixes the order of the child inserts and the order in which
         * their result ids are assigned.
         */
        private final ArrayList<Display> mDisplays = new ArrayList<>();
        private final ArrayList<Led> mLeds = new ArrayList<>();
        private final ArrayList<Input> mInputs = new ArrayList<>();
        private final ArrayList<Sensor> mSensors = new ArrayList<>();
        private int mId;
        /**
         * Row id of the owning host app; it is not written on insert, where the back reference
         * supplies it.
         */
        private int mHostAppId;
        private final String mModel;
        private final String mType;
        private final String mSubType;
        private final String mMarketingName;
        private final String mVendor;
        private final int mFirmwareVersion;
        private final int mWidgetImageHeight;
        private final int mWidgetImageWidth;
        private final boolean mVibrator;
        private final int mLayoutSupport;

        public Device(int id, int hostAppId, String model, String type, String subType, String marketingName, String vendor, int firmwareVersion, int widgetImageHeight, int widgetImageWidth, boolean vibrator, int layoutSupport) {
            this.mId = id;
            this.mHostAppId = hostAppId;
            this.mModel = model;
            this.mType = type;
            this.mSubType = subType;
            this.mMarketingName = marketingName;
            this.mVendor = vendor;
            this.mFirmwareVersion = firmwareVersion;
            this.mWidgetImageHeight = widgetImageHeight;
            this.mWidgetImageWidth = widgetImageWidth;
            this.mVibrator = vibrator;
            this.mLayoutSupport = layoutSupport;
        }

        /**
         * Widgets are not updated here, because they link to displays and keep no device id.
         */
        void setId(int id) {
            this.mId = id;
            Iterator<Display> displayIterator = this.mDisplays.iterator();
            while (displayIterator.hasNext()) {
                Display display = displayIterator.next();
                display.setDeviceId(this.mId);
            }
            Iterator<Led> ledIterator = this.mLeds.iterator();
            while (ledIterator.hasNext()) {
                Led led = ledIterator.next();
                led.setDeviceId(this.mId);
            }
            Iterator<Sensor> sensorIterator = this.mSensors.iterator();
            while (sensorIterator.hasNext()) {
                Sensor sensor = sensorIterator.next();
                sensor.setDeviceId(this.mId);
            }
            Iterator<Input> inputIterator = this.mInputs.iterator();
            while (inputIterator.hasNext()) {
                Input input = inputIterator.next();
                input.setDeviceId(this.mId);
            }
        }

        void setHostAppId(int hostAppId) {
            this.mHostAppId = hostAppId;
        }

        public int getId() {
            return this.mId;
        }

        public int getHostAppId() {
            return this.mHostAppId;
        }

        public String getModel() {
            return this.mModel;
        }

        public String getType() {
            return this.mType;
        }

        public String getMarketingName() {
            return this.mMarketingName;
        }

        public String getVendor() {
            return this.mVendor;
        }

        public int getFirmwareVersion() {
            return this.mFirmwareVersion;
        }

        public int getWidgetImageHeight() {
            return this.mWidgetImageHeight;
        }

        public int getWidgetImageWidth() {
            return this.mWidgetImageWidth;
        }

        public boolean hasVibrator() {
            return this.mVibrator;
        }

        public int getLayoutSupport() {
            return this.mLayoutSupport;
        }

        /**
         * The new display copies the device's current id, which is 0 before registration; setId
         * later corrects it.
         */
        public Display addDisplay(int displayWidth, int displayHeight, int colors, int refreshRate, int latency, boolean tapTouch, boolean motionTouch, boolean isEmulated, int menuItems, boolean supportsLowPower) {
            Display display = new Display(0, this.mId, displayWidth, displayHeight, colors, refreshRate, latency, tapTouch, motionTouch, isEmulated, menuItems, supportsLowPower);
            this.mDisplays.add(display);
            return display;
        }

        public List<Display> getDisplays() {
            return this.mDisplays;
        }

        public Led addLed(int colors) {
            Led led = new Led(0, this.mId, colors);
            this.mLeds.add(led);
            return led;
        }

        public List<Led> getLeds() {
            return this.mLeds;
        }

        /**
         * Resolves the keypad name through sKeyPads. A null or unknown name adds nothing and
         * returns null, so every name fails until initData has filled the cache; for example,
         * "Back" resolves only after the keypad seeding and reading steps.
         */
        public Input addInput(String keyPad, boolean isEnabled) {
            if (keyPad == null || HostAppAefConfig.sKeyPads.get(keyPad) == null) {
                if (Dbg.w()) {
                    Dbg.w("Key pad " + keyPad + " was not found.");
                    return null;
                }
                return null;
            }
            int keyPadId = HostAppAefConfig.sKeyPads.get(keyPad).intValue();
            Input input = new Input(0, this.mId, keyPadId, isEnabled);
            this.mInputs.add(input);
            return input;
        }

        /**
         * Takes a KeyPad row id directly, bypassing the name cache.
         */
        public Input addInput(int keyPadId, boolean isEnabled) {
            Input input = new Input(0, this.mId, keyPadId, isEnabled);
            this.mInputs.add(input);
            return input;
        }

        public List<Input> getInputs() {
            return this.mInputs;
        }

        /**
         * Same lookup rule as addInput(String): a null or unknown type name logs a warning, adds
         * nothing and returns null, and "Light" resolves only once initData has cached the
         * SensorType rows.
         */
        public Sensor addSensor(String sensorType, double resolution, int minimumDelay, double maximumRange, String name, int sensorId, boolean sensorInterrupt) {
            if (sensorType == null || HostAppAefConfig.sSensorTypes.get(sensorType) == null) {
                if (Dbg.w()) {
                    Dbg.w("Sensor type " + sensorType + " was not found.");
                }
                return null;
            }
            int sensorTypeId = HostAppAefConfig.sSensorTypes.get(sensorType).intValue();
            Sensor sensor = new Sensor(0, this.mId, sensorTypeId, resolution, minimumDelay, maximumRange, name, sensorId, sensorInterrupt);
            this.mSensors.add(sensor);
            return sensor;
        }

        /**
         * Takes a SensorType row id directly; addSensor in the loader uses this overload with
         * stored ids.
         */
        public Sensor addSensor(int sensorTypeId, double resolution, int minimumDelay, double maximumRange, String name, int sensorId, boolean sensorInterrupt) {
            Sensor sensor = new Sensor(0, this.mId, sensorTypeId, resolution, minimumDelay, maximumRange, name, sensorId, sensorInterrupt);
            this.mSensors.add(sensor);
            return sensor;
        }

        public List<Sensor> getSensors() {
            return this.mSensors;
        }

        /**
         * hostAppId is not among the values; it is filled at apply time from the result of the
         * operation at hostAppIndex.
         */
        private ContentProviderOperation getInsertOperation(int hostAppIndex) {
            ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(Registration.Device.URI);
            ContentValues values = getInsertContentValues();
            return contentBuilder.withValueBackReference("hostAppId", hostAppIndex).withValues(values).build();
        }

        /**
         * The keys must match those read in addDevices, including the widgetImageWidtht spelling.
         */
        private ContentValues getInsertContentValues() {
            ContentValues values = new ContentValues();
            values.put("model", this.mModel);
            values.put("type", this.mType);
            values.put("subType", this.mSubType);
            values.put("marketingName", this.mMarketingName);
            values.put("vendor", this.mVendor);
            values.put("firmwareVersion", Integer.valueOf(this.mFirmwareVersion));
            values.put("widgetImageHeight", Integer.valueOf(this.mWidgetImageHeight));
            values.put("widgetImageWidtht", Integer.valueOf(this.mWidgetImageWidth));
            values.put("vibrator", Boolean.valueOf(this.mVibrator));
            values.put("layoutSupport", Integer.valueOf(this.mLayoutSupport));
            return values;
        }

        /**
         * One sensor row; mSensorTypeId holds a SensorType row id, either looked up by name or
         * read from a stored row.
         */
        public static class Sensor {
            private int mId;
            private int mDeviceId;
            private final int mSensorTypeId;
            private final double mResolution;
            private final int mMinimumDelay;
            private final double mMaximumRange;
            private final String mName;
            private final int mSensorId;
            private final boolean mSensorInterrupt;

            public Sensor(int id, int deviceId, int sensorTypeId, double resolution, int minimumDelay, double maximumRange, String name, int sensorId, boolean sensorInterrupt) {
                this.mId = id;
                this.mDeviceId = deviceId;
                this.mSensorTypeId = sensorTypeId;
                this.mResolution = resolution;
                this.mMinimumDelay = minimumDelay;
                this.mMaximumRange = maximumRange;
                this.mName = name;
                this.mSensorId = sensorId;
                this.mSensorInterrupt = sensorInterrupt;
            }

            void setId(int id) {
                this.mId = id;
            }

            void setDeviceId(int deviceId) {
                this.mDeviceId = deviceId;
            }

            public int getId() {
                return this.mId;
            }

            public int getDeviceId() {
                return this.mDeviceId;
            }

            public int getSensorTypeId() {
                return this.mSensorTypeId;
            }

            public double getResolution() {
                return this.mResolution;
            }

            public int getMinimumDelay() {
                return this.mMinimumDelay;
            }

            public double getMaximumRange() {
                return this.mMaximumRange;
            }

            public String getName() {
                return this.mName;
            }

            public int getSensorId() {
                return this.mSensorId;
            }

            public boolean getSensorInterrupt() {
                return this.mSensorInterrupt;
            }

            /**
             * The back reference fills deviceId from the result of the device insert at
             * deviceIndex.
             */
            private ContentProviderOperation getInsertOperation(int deviceIndex) {
                ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(Registration.Sensor.URI);
                ContentValues values = getInsertContentValues();
                return contentBuilder.withValueBackReference("deviceId", deviceIndex).withValues(values).build();
            }

            /**
             * deviceId is left out because the back reference supplies it; the keys mirror those
             * read in addSensor.
             */
            private ContentValues getInsertContentValues() {
                ContentValues values = new ContentValues();
                values.put("sensorTypeId", Integer.valueOf(this.mSensorTypeId));
                values.put("resolution", Double.valueOf(this.mResolution));
                values.put("minimumDelay", Integer.valueOf(this.mMinimumDelay));
                values.put("maximumRange", Double.valueOf(this.mMaximumRange));
                values.put("name", this.mName);
                values.put("sensorId", Integer.valueOf(this.mSensorId));
                values.put("sensorInterrupt", Boolean.valueOf(this.mSensorInterrupt));
                return values;
            }
        }

        /**
         * One input row; mKeypadId holds a KeyPad row id.
         */
        public static class Input {
            private int mId;
            private int mDeviceId;
            private final int mKeypadId;
            private final boolean mIsEnabled;

            public Input(int id, int deviceId, int keyPadId, boolean isEnabled) {
                this.mId = id;
                this.mDeviceId = deviceId;
                this.mKeypadId = keyPadId;
                this.mIsEnabled = isEnabled;
            }

            void setId(int id) {
                this.mId = id;
            }

            public int getId() {
                return this.mId;
            }

            void setDeviceId(int deviceId) {
                this.mDeviceId = deviceId;
            }

            public int getDeviceId() {
                return this.mDeviceId;
            }

            public int getKeypadId() {
                return this.mKeypadId;
            }

            /**
             * The back reference fills deviceId from the result of the device insert at
             * deviceIndex.
             */
            private ContentProviderOperation getInsertOperation(int deviceIndex) {
                ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(Registration.Input.URI);
                ContentValues values = getInsertContentValues();
                return contentBuilder.withValueBackReference("deviceId", deviceIndex).withValues(values).build();
            }

            /**
             * Only the keypad id and the enabled flag are written; deviceId comes from the back
             * reference.
             */
            private ContentValues getInsertContentValues() {
                ContentValues values = new ContentValues();
                values.put("keyPadId", Integer.valueOf(this.mKeypadId));
                values.put("enabled", Boolean.valueOf(this.mIsEnabled));
                return values;
            }
        }

        /**
         * One LED row holding its color count.
         */
        public static class Led {
            private int mId;
            private int mDeviceId;
            private final int mColors;

            public Led(int id, int deviceId, int colors) {
                this.mId = id;
                this.mDeviceId = deviceId;
                this.mColors = colors;
            }

            void setId(int id) {
                this.mId = id;
            }

            void setDeviceId(int deviceId) {
                this.mDeviceId = deviceId;
            }

            public int getId() {
                return this.mId;
            }

            public int getDeviceId() {
                return this.mDeviceId;
            }

            public int getColors() {
                return this.mColors;
            }

            /**
             * The back reference fills deviceId from the result of the device insert at
             * deviceIndex.
             */
            private ContentProviderOperation getInsertOperation(int deviceIndex) {
                ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(Registration.Led.URI);
                ContentValues values = getInsertContentValues();
                return contentBuilder.withValueBackReference("deviceId", deviceIndex).withValues(values).build();
            }

            private ContentValues getInsertContentValues() {
                ContentValues values = new ContentValues();
                values.put("colors", Integer.valueOf(this.mColors));
                return values;
            }
        }

        /**
         * One display row with its widgets. The widgets keep no display id, so their link to this
         * display exists only through the back reference at insert time.
         */
        public static class Display {
            /**
             * Key for a widget column that Widget always writes as 0.
             */
            private static final String THEME_SUPPORT = "themeSupport";
            private final ArrayList<Widget> mWidgets = new ArrayList<>();
            private int mId;
            private int mDeviceId;
            private final int mDisplayWidth;
            private final int mDisplayHeight;
            private final int mColors;
            private final int mRefreshRate;
            private final int mLatency;
            private final boolean mTapTouch;
            private final boolean mMotionTouch;
            private final boolean mIsEmulated;
            private final int mMenuItems;
            private final boolean mSupportsLowPower;

            public Display(int id, int deviceId, int displayWidth, int displayHeight, int colors, int refreshRate, int latency, boolean tapTouch, boolean motionTouch, boolean isEmulated, int menuItems, boolean supportsLowPower) {
                this.mId = id;
                this.mDeviceId = deviceId;
                this.mDisplayWidth = displayWidth;
                this.mDisplayHeight = displayHeight;
                this.mColors = colors;
                this.mRefreshRate = refreshRate;
                this.mLatency = latency;
                this.mTapTouch = tapTouch;
                this.mMotionTouch = motionTouch;
                this.mIsEmulated = isEmulated;
                this.mMenuItems = menuItems;
                this.mSupportsLowPower = supportsLowPower;
            }

            public List<Widget> getWidgets() {
                return this.mWidgets;
            }

            void setId(int id) {
                this.mId = id;
            }

            void setDeviceId(int deviceId) {
                this.mDeviceId = deviceId;
            }

            public int getId() {
                return this.mId;
            }

            public int getDeviceId() {
                return this.mDeviceId;
            }

            public int getDisplayWidth() {
                return this.mDisplayWidth;
            }

            public int getDisplayHeight() {
                return this.mDisplayHeight;
            }

            public int getColors() {
                return this.mColors;
            }

            public int getRefreshRate() {
                return this.mRefreshRate;
            }

            public int getLatency() {
                return this.mLatency;
            }

            public boolean hasTapTouch() {
                return this.mTapTouch;
            }

            public boolean hasMotionTouch() {
                return this.mMotionTouch;
            }

            public boolean supportsLowPower() {
                return this.mSupportsLowPower;
            }

            public boolean isEmulated() {
                return this.mIsEmulated;
            }

            public int getMenuItems() {
                return this.mMenuItems;
            }

            /**
             * deviceOperationIndex is the device insert's index in the batch, and its result
             * supplies this row's deviceId.
             */
            private ContentProviderOperation getInsertOperation(int deviceOperationIndex) {
                ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(Registration.Display.URI);
                ContentValues values = getInsertContentValues();
                return contentBuilder.withValueBackReference("deviceId", deviceOperationIndex).withValues(values).build();
            }

            /**
             * The keys must match those read in addDisplay; deviceId is omitted because the back
             * reference supplies it.
             */
            private ContentValues getInsertContentValues() {
                ContentValues values = new ContentValues();
                values.put("colors", Integer.valueOf(this.mColors));
                values.put("width", Integer.valueOf(this.mDisplayWidth));
                values.put("height", Integer.valueOf(this.mDisplayHeight));
                values.put("refreshRate", Integer.valueOf(this.mRefreshRate));
                values.put("latency", Integer.valueOf(this.mLatency));
                values.put("tapTouch", Boolean.valueOf(this.mTapTouch));
                values.put("motionTouch", Boolean.valueOf(this.mMotionTouch));
                values.put("isEmulated", Boolean.valueOf(this.mIsEmulated));
                values.put("menuItems", Integer.valueOf(this.mMenuItems));
                values.put("supportsLowPowerMode", Boolean.valueOf(this.mSupportsLowPower));
                return values;
            }

            /**
             * The new widget's id stays 0 until it is read from the provider or assigned after a
             * batch insert; accessoryState is stored in the displayMode column.
             */
            public Widget addWidget(int cellWidth, int cellHeight, int maxWidth, int maxHeight, int accessoryState, String type) {
                Widget widget = new Widget(cellWidth, cellHeight, maxWidth, maxHeight, accessoryState, type);
                this.mWidgets.add(widget);
                return widget;
            }

            /**
             * One widget row. It has no id getter and no parent id, so removeHostApp reads mId
             * directly and the parent link comes only from the insert's back reference.
             */
            public static class Widget {
                private int mId;
                private final int mCellWidth;
                private final int mCellHeight;
                private final int mMaxWidth;
                private final int mMaxHeight;
                private final int mAccessoryState;
                private final String mType;

                /**
                 * mId is not set, so it starts at 0 and removeHostApp skips the widget until an id
                 * is assigned.
                 */
                public Widget(int cellWidth, int cellHeight, int maxWidth, int maxHeight, int accessoryState, String type) {
                    this.mCellWidth = cellWidth;
                    this.mCellHeight = cellHeight;
                    this.mMaxWidth = maxWidth;
                    this.mMaxHeight = maxHeight;
                    this.mAccessoryState = accessoryState;
                    this.mType = type;
                }

                public void setId(int id) {
                    this.mId = id;
                }

                /**
                 * displayOperationIndex points at the owning display's insert, whose result
                 * supplies displayId.
                 */
                private ContentProviderOperation getInsertOperation(int displayOperationIndex) {
                    ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(Registration.Widget.URI);
                    ContentValues values = getInsertContentValues();
                    return contentBuilder.withValueBackReference("displayId", displayOperationIndex).withValues(values).build();
                }

                private ContentValues getInsertContentValues() {
                    ContentValues values = new ContentValues();
                    values.put("cellWidth", Integer.valueOf(this.mCellWidth));
                    values.put("cellHeight", Integer.valueOf(this.mCellHeight));
                    values.put("maxWidth", Integer.valueOf(this.mMaxWidth));
                    values.put("maxHeight", Integer.valueOf(this.mMaxHeight));
                    values.put("displayMode", Integer.valueOf(this.mAccessoryState));
                    // themeSupport is always written as 0 whatever the widget holds, and addWidget
                    // does not read it back.
                    values.put(THEME_SUPPORT, (Integer) 0);
                    values.put("type", this.mType);
                    return values;
                }
            }
        }
    }
}
