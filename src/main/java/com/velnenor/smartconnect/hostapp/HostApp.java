/*
 * Mirrors host application registration records held by a content provider, as an in-memory tree
 * of one host app owning devices that in turn own displays, LEDs, inputs and sensors. Reading goes
 * top down: getHostAppByPackage loads the host app row, then addDevices queries each device, and
 * each device's children are fetched by its row id. Writing goes through registerHostApp, which
 * turns the whole tree into one batch of insert operations in a fixed order and later copies the
 * generated row ids back in that same order. The static maps of sensor type and keypad ids are
 * filled by initData and read by the string overloads of Device.addSensor and Device.addInput. A
 * row id of 0 marks an object that is not stored; removeHostApp deletes only positive ids.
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
import java.util.List;

/**
 * Holds one host application row plus its devices; the row id is 0 until the object is loaded from
 * or inserted into the provider.
 */
public class HostApp {

    /**
     * Owned list of devices, in insertion order; that order fixes both the batch layout in
     * registerHostApp and the id mapping in unwrapContentProviderInsertResults.
     */
    private ArrayList<Device> mDevices = new ArrayList<Device>();

    /**
     * Row id of the host app entry; setId pushes it into every device as its host app id, and
     * removeHostApp resets it to 0 after deleting the row.
     */
    private int mId;

    private String mPackageName;

    private String mVersion;

    private int mWidgetApiVersion;

    private int mControlApiVersion;

    private int mSensorApiVersion;

    private int mNotificationApiVersion;

    private int mWidgetRefreshRate;

    /**
     * Create a HostApp instance.
     * 
     * @param id
     *            entry row id in database
     * @param packageName
     *            The package name of the application.
     * @param version
     *            The version of the application.
     * @param widgetApiVersion
     *            The version of the widget API that the HostApp includes.
     * @param controlApiVersion
     *            The version of the control API that the HostApp includes.
     * @param sensorApiVersion
     *            The version of the sensor API that the HostApp includes.
     * @param notificationApiVersion
     *            The version of the notification API that the HostApp includes.
     * @param widgetRefreshRate
     *            The widget refresh rate.
     */
    public HostApp(int id, String packageName, String version,
            int widgetApiVersion, int controlApiVersion, int sensorApiVersion,
            int notificationApiVersion, int widgetRefreshRate) {
        // Devices are not passed in; they are attached afterwards through addDevice, either by the
        // caller or by addDevices when loading.
        mId = id;
        mPackageName = packageName;
        mVersion = version;
        mWidgetApiVersion = widgetApiVersion;
        mControlApiVersion = controlApiVersion;
        mSensorApiVersion = sensorApiVersion;
        mNotificationApiVersion = notificationApiVersion;
        mWidgetRefreshRate = widgetRefreshRate;
    }

    /**
     * Two host apps are equal when every scalar field matches and each device of this instance has
     * a device with the same row id among other's devices; device fields other than the id are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HostApp)) {
            return false;
        }
        HostApp other = (HostApp) o;
        if (mId != other.mId) {
            return false;
        }
        // Null package names or versions compare equal only to null, so two unregistered objects
        // with null strings can still be equal.
        if (mPackageName == null) {
            if (other.mPackageName != null) {
                return false;
            }
        } else if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        if (mVersion == null) {
            if (other.mVersion != null) {
                return false;
            }
        } else if (!mVersion.equals(other.mVersion)) {
            return false;
        }
        if (mWidgetApiVersion != other.mWidgetApiVersion) {
            return false;
        }
        if (mControlApiVersion != other.mControlApiVersion) {
            return false;
        }
        if (mSensorApiVersion != other.mSensorApiVersion) {
            return false;
        }
        if (mNotificationApiVersion != other.mNotificationApiVersion) {
            return false;
        }
        if (mWidgetRefreshRate != other.mWidgetRefreshRate) {
            return false;
        }
        // Devices
        boolean exists;
        // For each local device, scan other's devices for an equal id; the first device with no
        // match ends the method with false. With no local devices the loop is skipped and the
        // result rests on the scalar fields alone.
        for (Device d : mDevices) {
            exists = false;
            for (Device od : other.getDevices()) {
                if (od.getId() == d.getId()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws on any call, so a HostApp must not be used as a key in a HashMap or a member of a
     * HashSet.
     */
    @Override
    public int hashCode() {
        throw new AssertionError("hashCode not implemented for: "
                + getClass());
    }

    /**
     * Keeps each device's host app id in step with this row id, so devices added before
     * registration end up pointing at the generated host app row.
     */
    void setId(int id) {
        mId = id;
        for (Device device : mDevices) {
            device.setHostAppId(mId);
        }
    }

    public int getId() {
        return mId;
    }

    public String getVersion() {
        return mVersion;
    }

    public int getWidgetApiVersion() {
        return mWidgetApiVersion;
    }

    public int getControlApiVersion() {
        return mControlApiVersion;
    }

    public int getSensorApiVersion() {
        return mSensorApiVersion;
    }

    public int getNotificationApiVersion() {
        return mNotificationApiVersion;
    }

    public int getWidgetRefreshRate() {
        return mWidgetRefreshRate;
    }

    /**
     * New devices start with row id 0 and take the current host app id; synchronized on this
     * instance so concurrent adds do not corrupt the device list.
     */
    public synchronized Device addDevice(String model, String type, String subType,
                                         String marketingName, String vendor,
                                         int firmwareVersion, int widgetImageHeight,
                                         int widgetImageWidth,
                                         boolean vibrator, int layoutSupport) {
        Device device = new Device(0, mId, model, type, subType, marketingName, vendor,
                                   firmwareVersion, widgetImageHeight, widgetImageWidth,
                                   vibrator, layoutSupport);
        mDevices.add(device);
        return device;
    }

    /**
     * Returns the live list, so callers that add to or remove from it change this host app
     * directly.
     */
    public List<Device> getDevices() {
        return mDevices;
    }

    /**
     * Writes the connected flag as 1 or 0 into every device row whose marketing name equals that
     * of the first device, so all rows sharing that name are updated, not only this host app's.
     */
    public void setAccessoryConnectionStatus(ContentResolver contentResolver, boolean connected) {

        try {
            ContentValues val = new ContentValues();
            // Update using marketing name
            StringBuilder where = new StringBuilder();
            // With an empty device list get(0) throws IndexOutOfBoundsException, which the
            // RuntimeException catch absorbs, so the call then changes nothing.
            String marketingName = mDevices.get(0).getMarketingName();
            where.append("marketingName").append("=?");

            if (connected) {
                val.put("accessory_connected", 1);
            } else {
                val.put("accessory_connected", 0);
            }
            // The marketing name goes in as a selection argument, not into the where text, so
            // quotes in the name cannot alter the clause.
            contentResolver.update(Registration.Device.URI, val, where.toString(), new String[] {
                marketingName
            });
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
     * Get the HostApp from the AEF that has the given package name. Includes
     * all the devices and features for all devices.
     *
     * @param ctx The context to use.
     * @param packageName The package name of the registered host application.
     * @return The HostApp or null if not found.
     */
    public static synchronized HostApp getHostAppByPackage(Context ctx, String packageName) {
        // Static synchronized, so it shares the HostApp class lock with registerHostApp and
        // isRegistered and never runs concurrently with them.
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cur = null;
        HostApp hostApp = null;
        try {
            String selection = "packageName= ?";
            cur = resolver.query(Registration.HostApp.URI,
                                 null,
                                 selection,
                                 new String[] {
                                     packageName
                                 }, null);
            // Only the first matching row is used; the break after building it means any further
            // rows with the same package name are ignored. A null cursor or no rows leaves hostApp
            // null.
            while ((cur != null) && cur.moveToNext()) {
                hostApp = new HostApp(
                        cur.getInt(cur.getColumnIndexOrThrow("_id")),
                        cur.getString(cur.getColumnIndexOrThrow(
                                "packageName")),
                        cur.getString(cur.getColumnIndexOrThrow(
                                "version")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "widgetApiVersion")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "controlApiVersion")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "sensorApiVersion")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "notificationApiVersion")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "widgetRefreshrate")));
                // Devices and all their children are loaded while the host app cursor is still
                // open, then that cursor is closed in the finally block.
                addDevices(resolver, hostApp);
                break;
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return hostApp;
    }

    /**
     * Loads every device row whose hostAppId equals the host app's row id, so hostApp must already
     * carry its database id, not 0.
     */
    private static void addDevices(ContentResolver resolver, HostApp hostApp) {
        Cursor cur = null;
        try {
            String selection = "hostAppId= ?";
            cur = resolver.query(Registration.Device.URI,
                                 null,
                                 selection,
                                 new String[] {
                                     Integer.toString(hostApp.getId())
                                 }, null);
            while ((cur != null) && cur.moveToNext()) {
                // addDevice stamps the device with the host app id; the flag columns are stored as
                // integers, so any non-zero vibrator value reads as true.
                Device dev = hostApp.addDevice(cur.getString(
                        cur.getColumnIndexOrThrow(
                                "model")),
                        cur.getString(cur.getColumnIndexOrThrow(
                                "type")),
                        cur.getString(cur.getColumnIndexOrThrow(
                                "subType")),
                        cur.getString(cur.getColumnIndexOrThrow(
                                "marketingName")),
                        cur.getString(cur.getColumnIndexOrThrow(
                                "vendor")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "firmwareVersion")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "widgetImageHeight")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "widgetImageWidtht")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "vibrator")) != 0,
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "layoutSupport")));
                // The device id must be set before the child lookups below, because each child
                // query filters on device.getId() and each added child copies the device's current
                // id as its device id.
                dev.setId(cur.getInt(cur.getColumnIndexOrThrow(
                        "_id")));
                // Child tables are loaded in the order display, LED, sensor, input; each call
                // opens and closes its own cursor.
                addDisplay(resolver, dev);
                addLed(resolver, dev);
                addSensor(resolver, dev);
                addInput(resolver, dev);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Reads every display row of the device; the boolean columns are decoded with != 0, so 1 or
     * any other non-zero value means true.
     */
    private static void addDisplay(ContentResolver resolver, Device device) {
        Cursor cur = null;
        try {
            String selection = "deviceId= ?";
            cur = resolver.query(Registration.Display.URI,
                                 null,
                                 selection,
                                 new String[] {
                                     Integer.toString(device.getId())
                                 }, null);
            while ((cur != null) && cur.moveToNext()) {
                Device.Display display = device.addDisplay(
                        cur.getInt(
                                cur.getColumnIndexOrThrow("width")),
                        cur.getInt(
                                cur.getColumnIndexOrThrow("height")),
                        cur.getInt(
                                cur.getColumnIndexOrThrow("colors")),
                        cur.getInt(
                                cur.getColumnIndexOrThrow("refreshRate")),
                        cur.getInt(
                                cur.getColumnIndexOrThrow("latency")),
                        cur.getInt(
                                cur.getColumnIndexOrThrow("tapTouch")) != 0,
                        cur.getInt(
                                cur.getColumnIndexOrThrow("motionTouch")) != 0,
                        cur.getInt(
                                cur.getColumnIndexOrThrow("isEmulated")) != 0,
                        cur.getInt(
                                cur.getColumnIndexOrThrow("menuItems")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                        "supportsLowPowerMode")) != 0);
                // The row id is applied after construction because Device.addDisplay always
                // creates displays with id 0.
                display.setId(cur.getInt(
                        cur.getColumnIndexOrThrow("_id")));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Reads each LED row of the device, keeping only its colors value and row id.
     */
    private static void addLed(ContentResolver resolver, Device device) {
        Cursor cur = null;
        try {
            cur = resolver.query(Registration.Led.URI,
                                 null,
                                 "deviceId= ?",
                                 new String[] {
                                     Integer.toString(device.getId())
                                 }, null);
            while ((cur != null) && cur.moveToNext()) {
                Device.Led led = device.addLed(
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "colors")));
                led.setId(cur.getInt(cur.getColumnIndexOrThrow("_id")));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Reads each input row of the device using the keypad id stored in the row, so the keypad map
     * filled by initData is not needed here.
     */
    private static void addInput(ContentResolver resolver, Device device) {
        Cursor cur = null;
        try {
            cur = resolver.query(Registration.Input.URI,
                                 null,
                                 "deviceId= ?",
                                 new String[] {
                                     Integer.toString(device.getId())
                                 }, null);

            while ((cur != null) && cur.moveToNext()) {
                // Unlike the other boolean columns, enabled counts as true only when it is exactly
                // 1; a stored 2 would read as false.
                Device.Input input = device.addInput(
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "keyPadId")),
                        1 == cur.getInt(cur.getColumnIndexOrThrow(
                                "enabled")));
                input.setId(cur.getInt(cur.getColumnIndexOrThrow("_id")));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

    }

    /**
     * Reads every sensor row of the device through the int type id overload of addSensor, so
     * unknown sensor types are still loaded rather than dropped.
     */
    private static void addSensor(ContentResolver resolver, Device device) {
        Cursor cur = null;
        try {
            cur = resolver.query(Registration.Sensor.URI,
                    null,
                    "deviceId= ?",
                    new String[] {
                            Integer.toString(device.getId())
                    },
                    null);
            while ((cur != null) && cur.moveToNext()) {
                // resolution and maximumRange are read as doubles, matching the double values
                // written by Sensor.getInsertContentValues.
                Device.Sensor sensor = device.addSensor(
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "sensorTypeId")),
                        cur.getDouble(cur.getColumnIndexOrThrow(
                                "resolution")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "minimumDelay")),
                        cur.getDouble(cur.getColumnIndexOrThrow(
                                "maximumRange")),
                        cur.getString(cur.getColumnIndexOrThrow(
                                "name")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "sensorId")),
                        cur.getInt(cur.getColumnIndexOrThrow(
                                "sensorInterrupt")) != 0);
                sensor.setId(cur.getInt(cur.getColumnIndexOrThrow(
                        "_id")));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Pre-insert the default sensor types that are not yet registered.
     */
    private static void preRegisterTypes(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor c = null;
        try {
            // One ContentValues object is reused for all three inserts, so it must be cleared
            // between them or keys from the previous type would carry over.
            ContentValues val = new ContentValues();
            // Accelerometer
            String where = "type= 'Accelerometer'";
            c = resolver.query(Registration.SensorType.URI, null, where, null, null);
            // An insert happens only when the query returned a cursor holding no row of that type,
            // which keeps repeated calls from adding duplicates; a null cursor skips the insert.
            if (c != null && c.getCount() < 1) {
                val.put("type", "Accelerometer");
                val.put("delicate_data", Boolean.FALSE);
                resolver.insert(Registration.SensorType.URI, val);
            }
            val.clear();
            // Each cursor is closed before the variable is reused for the next query; the finally
            // block closes only the cursor left from the last query.
            if (c != null) {
                c.close();
            }
            // Light
            where = "type= 'Light'";
            c = resolver.query(Registration.SensorType.URI, null, where, null, null);
            if (c != null && c.getCount() < 1) {
                val.put("type", "Light");
                val.put("delicate_data", Boolean.FALSE);
                resolver.insert(Registration.SensorType.URI, val);
            }
            val.clear();
            if (c != null) {
                c.close();
            }
            // Magnetic field
            where = "type= 'MagneticField'";
            c = resolver.query(Registration.SensorType.URI, null, where, null, null);
            if (c != null && c.getCount() < 1) {
                val.put("type", "MagneticField");
                val.put("delicate_data", Boolean.FALSE);
                resolver.insert(Registration.SensorType.URI, val);
            }
        } catch (Exception e) {
            Analytics.getInstance().sendCaughtException(e);
            if (Dbg.e()) {
                Dbg.e("Error in sensor pre-registration.", e);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Get sensor type ids. */
    private static void getPreRegisteredTypes(Context ctx) {
        // Loads every sensor type row into the static name to id map, including rows inserted by
        // preRegisterTypes just before.
        ContentResolver resolver = ctx.getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(Registration.SensorType.URI, null, null, null, null);
            while ((c != null) && c.moveToNext()) {
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                String type = c.getString(c.getColumnIndexOrThrow("type"));
                // Rows with a repeated type name overwrite earlier entries, so the map keeps the
                // id of the last such row the cursor returns.
                sSensorTypes.put(type, id);
            }
        } catch (Exception e) {
            Analytics.getInstance().sendCaughtException(e);
            if (Dbg.e()) {
                Dbg.e("Error when reading pre-registered sensor data.", e);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Pre-insert the default keypads that are not yet registered.
     */
    private static void preRegisterKeyPads(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor c = null;
        try {
            ContentValues val = new ContentValues();
            // Back
            String where = "type= 'Back'";
            // Same check-then-insert pattern as preRegisterTypes, for the two default keypad
            // types; no row is inserted when the type already exists.
            c = resolver.query(Registration.KeyPad.URI, null, where, null, null);
            if (c != null && c.getCount() < 1) {
                val.put("type", "Back");
                resolver.insert(Registration.KeyPad.URI, val);
            }
            val.clear();
            if (c != null) {
                c.close();
            }
            // Action
            where = "type= 'Action'";
            c = resolver.query(Registration.KeyPad.URI, null, where, null, null);
            if (c != null && c.getCount() < 1) {
                val.put("type", "Action");
                resolver.insert(Registration.KeyPad.URI, val);
            }
        } catch (Exception e) {
            Analytics.getInstance().sendCaughtException(e);
            if (Dbg.e()) {
                Dbg.e("Error in sensor pre-registration.", e);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Get keypad ids. */
    private static void getPreRegisteredKeyPads(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor c = null;
        try {
            // Reads all keypad rows into the static map used by Device.addInput(String, boolean).
            c = resolver.query(Registration.KeyPad.URI, null, null, null, null);
            while ((c != null) && c.moveToNext()) {
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                String type = c.getString(c.getColumnIndexOrThrow("type"));
                // As with sensor types, a repeated type name keeps the id of the last row read.
                sKeyPads.put(type, id);
            }
        } catch (Exception e) {
            Analytics.getInstance().sendCaughtException(e);
            if (Dbg.e()) {
                Dbg.e("Error when reading pre-registered keypad data.", e);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Mapping between sensor type and database id.
     */
    private static HashMap<String, Integer> sSensorTypes = new HashMap<String, Integer>();

    /**
     * Mapping between keypad type and database id.
     */
    private static HashMap<String, Integer> sKeyPads = new HashMap<String, Integer>();

    /**
     * Must run before Device.addSensor(String, ...) or Device.addInput(String, ...) is used,
     * because those look up ids in the static maps filled here.
     */
    public static void initData(Context ctx) {
        // Each insert step runs before its matching read so that types inserted on this call are
        // already present when the map is filled.
        preRegisterTypes(ctx);
        getPreRegisteredTypes(ctx);

        preRegisterKeyPads(ctx);
        getPreRegisteredKeyPads(ctx);
    }

    /**
     * Register a host application with one or many devices in AEF using a
     * {@link ContentProviderOperation}
     *
     * @param ctx Valid application context.
     * @param hostApp Properly filled host app object, which should be added to AEF.
     * @return The hostApp if the registration was successful and with the correct
     *         registration ids.
     *         otherwise null.
     */
    public static synchronized HostApp registerHostApp(Context ctx, HostApp hostApp) {
        final ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        // The host app insert is always operation 0, which is why every device operation below
        // uses back reference 0 for its hostAppId.
        ContentProviderOperation op = hostApp.getInsertOperation();
        operations.add(op);
        if (operations.size() > 0) {
            // Add devices
            List<Device> devices = hostApp.getDevices();
            for (Device dev : devices) {
                // Device insert takes its hostAppId from the id generated by operation 0.
                op = dev.getInsertOperation(0);
                operations.add(op);
                // Index of the device's own insert; its children take their deviceId from that
                // result. Example: host app at 0, first device at 1 with one display (2) and one
                // LED (3), then a second device lands at 4, so its children refer back to 4.
                int backNum = operations.size() - 1;
                List<Device.Display> displays = dev.getDisplays();
                // Children are appended in the order displays, LEDs, inputs, sensors;
                // unwrapContentProviderInsertResults walks them in exactly this order, so both
                // must change together.
                for (Device.Display display : displays) {
                    op = display.getInsertOperation(backNum);
                    operations.add(op);
                    Dbg.w("Adding display: " + display.toString() + " Operation: "
                            + op.toString());
                }
                List<Device.Led> leds = dev.getLeds();
                for (Device.Led led : leds) {
                    op = led.getInsertOperation(backNum);
                    operations.add(op);
                }
                List<Device.Input> inputs = dev.getInputs();
                for (Device.Input input : inputs) {
                    op = input.getInsertOperation(backNum);
                    operations.add(op);
                }
                List<Device.Sensor> sensors = dev.getSensors();
                for (Device.Sensor sensor : sensors) {
                    op = sensor.getInsertOperation(backNum);
                    operations.add(op);
                }
            }
            ContentProviderResult[] results = null;
            boolean ok = false;
            try {
                // All operations go to one authority in a single batch, so back references between
                // them resolve against results from the same call.
                results = ctx.getContentResolver()
                        .applyBatch("com.sonyericsson.extras.liveware.aef.registration", operations);
            } catch (OperationApplicationException e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Error when adding a device", e);
                }
            } catch (RemoteException e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Error when adding a device", e);
                }
            } catch (SQLException e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Error when adding a device", e);
                }
            } finally {
                // Success needs a result array, one result per operation, and a non-null URI in
                // each; any caught exception leaves results null and so fails the first test.
                ok = results != null;
                if (ok) {
                    ok = (results.length == operations.size());
                    if (ok) {
                        for (ContentProviderResult res : results) {
                            if (null == res.uri) {
                                ok = false;
                                break;
                            }
                        }
                    }
                }
                // On failure the method deletes the rows whose ids are already positive and
                // returns null from inside finally, so the unwrap step below is never reached.
                if (!ok) {
                    // We failed to register the host application and its
                    // devices, so remove whatever was registered to avoid
                    // leaving junk in the AEF DB
                    hostApp.removeHostApp(ctx);
                    hostApp = null;
                    return hostApp;
                }
            }
            // Copies generated ids from the results into the tree, starting at the host app result
            // at index 0.
            hostApp.unwrapContentProviderInsertResults(results, 0);
        }
        return hostApp;
    }

    /**
     * Check whether this host application is registered or not.
     *
     * @param ctx the application context.
     * @param hostAppPackageName package name for the host application, in the
     *        service to be checked for a registration.
     * @return true if the host application is registered, otherwise false.
     */
    public synchronized static boolean isRegistered(
            Context ctx, String hostAppPackageName) {
        boolean reg = false;
        ContentResolver resolver = ctx.getContentResolver();
        final String selection =
                "packageName =?";
        final String[] selectionArgs = new String[] {
            hostAppPackageName
        };

        // Only the _id column is projected since just the row count is needed.
        Cursor cursor = resolver.query(Registration.HostApp.URI,
                new String[] {
                    "_id"
                },
                selection,
                selectionArgs, null);
        // A null cursor leaves the result false; otherwise any matching row, even more than one,
        // counts as registered.
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    reg = true;
                }
            } finally {
                cursor.close();
            }
        }

        return reg;
    }

    /**
     * Update the version string of the host application in AEF registration.
     * <p>
     * This method will NOT do the update if the host application is not registered.
     *
     * @param context Valid application context.
     * @param hostAppPackageName Package name of the host application to check for
     *        an updated version string, in the service.
     * @return Number of rows affected in AEF; zero if the version was already up to date
     *         or if the host application does not exist in AEF.
     */
    public static int updateHostAppVersion(final Context context, final String hostAppPackageName) {
        int count = 0;
        String newVersion;
        try {
            // The installed package's versionName is the value compared against the stored
            // version.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(hostAppPackageName,
                    0 /* flags */);
            newVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (Dbg.w()) {
                Dbg.w("Unable to read host application version, cannot update registration");
            }
            return count;
        }
        final String selection = "packageName=?";
        final String[] selectionArgs = new String[] {
            hostAppPackageName
        };
        final ContentResolver resolver = context.getContentResolver();
        // Only the version column is fetched for the given package name.
        Cursor cursor = resolver.query(Registration.HostApp.URI,
                new String[] {
                    "version"
                },
                selection,
                selectionArgs, null);
        if (cursor != null) {
            try {
                // Only the first matching row's version is compared; an empty cursor leaves the
                // count at 0.
                if (cursor.moveToFirst()) {
                    String registeredVersion = cursor.getString(
                            cursor.getColumnIndexOrThrow("version"));
                    // TextUtils.equals treats two nulls as equal; for example a stored "1.0"
                    // against an installed "1.1" differs and leads to an update.
                    if (!TextUtils.equals(registeredVersion, newVersion)) {
                        ContentValues values = new ContentValues();
                        values.put("version", newVersion);
                        // The update reuses the same selection, so every row with this package
                        // name gets the new version and count is the number of such rows.
                        count = resolver.update(
                                Registration.HostApp.URI,
                                values, selection, selectionArgs);
                        if (count > 0 && Dbg.d()) {
                            Dbg.d("Updated registered host application version from %s to %s",
                                    registeredVersion, newVersion);
                        }
                    } else if (Dbg.d()) {
                        Dbg.d("No need to update registered host application version, "
                                + "at: %s", registeredVersion);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Builds the insert for the host app row; it holds no back references, so it must stay first
     * in the batch.
     */
    private ContentProviderOperation getInsertOperation() {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(Registration.HostApp.URI);
        ContentValues values = getInsertContentValues();
        builder.withValues(values);
        return builder.build();
    }

    /**
     * No _id is sent, so the provider generates the row id; the column keys here must match those
     * read in getHostAppByPackage.
     */
    private ContentValues getInsertContentValues() {
        ContentValues values = new ContentValues();
        values.put("packageName", mPackageName);
        values.put("controlApiVersion", mControlApiVersion);
        values.put("widgetApiVersion", mWidgetApiVersion);
        values.put("sensorApiVersion", mSensorApiVersion);
        values.put("notificationApiVersion", mNotificationApiVersion);
        values.put("widgetRefreshrate", mWidgetRefreshRate);
        values.put("version", mVersion);
        return values;
    }

    /**
     * Assumes results were produced from the layout built in registerHostApp, so
     * results[startIndex] is the host app insert and its URI ends in the new row id.
     */
    private int unwrapContentProviderInsertResults(ContentProviderResult[] results,
            int startIndex) {
        // The last path segment of an insert URI is taken as the numeric row id; setId then pushes
        // it into every device's host app id.
        int id = Integer.parseInt(results[startIndex].uri.getLastPathSegment());
        setId(id);

        // Results come in the same order as the insert operations were added
        int resultIndex = startIndex + 1;
        // For each device, one result for the device itself, then one per display, LED, input and
        // sensor, matching the batch order.
        for (Device d : mDevices) {
            // Each loop stops once the results run out, so a short array leaves the remaining
            // objects with their previous ids.
            if (resultIndex >= results.length) {
                break;
            }
            id = Integer.parseInt(results[resultIndex].uri.getLastPathSegment());
            d.setId(id);
            resultIndex++;
            for (Device.Display disp : d.getDisplays()) {
                if (resultIndex >= results.length) {
                    break;
                }
                id = Integer.parseInt(results[resultIndex].uri.getLastPathSegment());
                disp.setId(id);
                resultIndex++;
            }
            for (Device.Led led : d.getLeds()) {
                if (resultIndex >= results.length) {
                    break;
                }
                id = Integer.parseInt(results[resultIndex].uri.getLastPathSegment());
                led.setId(id);
                resultIndex++;
            }
            for (Device.Input input : d.getInputs()) {
                if (resultIndex >= results.length) {
                    break;
                }
                id = Integer.parseInt(results[resultIndex].uri.getLastPathSegment());
                input.setId(id);
                resultIndex++;
            }
            for (Device.Sensor sensor : d.getSensors()) {
                if (resultIndex >= results.length) {
                    break;
                }
                id = Integer.parseInt(results[resultIndex].uri.getLastPathSegment());
                sensor.setId(id);
                resultIndex++;
            }
        }

        // Returns the index just past the last consumed result, where any following results would
        // start.
        return resultIndex;
    }

    /**
     * Public wrapper over the private removal so callers outside the class can trigger it.
     */
    public void testRemoveHostApp(Context ctx) {
        removeHostApp(ctx);
    }

    /**
     * Deletes children before their device and devices before the host app, and only objects with
     * a positive id, resetting each id to 0 after its delete so a second call deletes nothing.
     */
    private void removeHostApp(Context ctx) {
        for (Device dev : mDevices) {
            List<Device.Display> displays = dev.getDisplays();
            for (Device.Display disp : displays) {
                // An id of 0 means the object was never stored or was already removed, so no
                // delete is issued.
                if (disp.getId() > 0) {
                    Uri uri = Uri.withAppendedPath(Registration.Display.URI,
                            Integer.toString(disp.getId()));
                    ctx.getContentResolver().delete(uri, null, null);
                    // Resetting to 0 marks the display as no longer stored; the device's own id is
                    // left untouched until its row is deleted below.
                    disp.setId(0);
                }
            }
            List<Device.Led> leds = dev.getLeds();
            for (Device.Led led : leds) {
                if (led.getId() > 0) {
                    Uri uri = Uri.withAppendedPath(Registration.Led.URI,
                            Integer.toString(led.getId()));
                    ctx.getContentResolver().delete(uri, null, null);
                    led.setId(0);
                }
            }
            List<Device.Sensor> sensors = dev.getSensors();
            for (Device.Sensor sensor : sensors) {
                if (sensor.getId() > 0) {
                    Uri uri = Uri.withAppendedPath(Registration.Sensor.URI,
                            Integer.toString(sensor.getId()));
                    ctx.getContentResolver().delete(uri, null, null);
                    sensor.setId(0);
                }
            }
            List<Device.Input> inputs = dev.getInputs();
            for (Device.Input input : inputs) {
                if (input.getId() > 0) {
                    Uri uri = Uri.withAppendedPath(Registration.Input.URI,
                            Integer.toString(input.getId()));
                    int deleted = ctx.getContentResolver().delete(uri, null, null);
                    if (Dbg.d()) {
                        Dbg.d("Inputs deleted: " + deleted);
                    }
                    input.setId(0);
                }
            }
            // The device row goes only after all its child rows have been removed.
            if (dev.getId() > 0) {
                Uri uri = Uri.withAppendedPath(Registration.Device.URI,
                        Integer.toString(dev.getId()));
                int deleted = ctx.getContentResolver().delete(uri, null, null);
                if (Dbg.d()) {
                    Dbg.d("Devices deleted: " + deleted);
                }
                dev.setId(0);
            }
        }
        // The host app row is deleted last, once every device row has been handled.
        if (mId > 0) {
            Uri uri = Uri.withAppendedPath(
                    Registration.HostApp.URI, Integer.toString(mId));
            int deleted = ctx.getContentResolver().delete(uri, null, null);
            if (Dbg.d()) {
                Dbg.d("HostApps deleted: " + deleted);
            }
            mId = 0;
        }
    }

    /*
     * Device
     */
    public static class Device {

        /**
         * Child lists owned by the device; their order sets the order of inserts and of id
         * assignment during registration.
         */
        private ArrayList<Display> mDisplays = new ArrayList<Display>();

        private ArrayList<Led> mLeds = new ArrayList<Led>();

        private ArrayList<Input> mInputs = new ArrayList<Device.Input>();

        private ArrayList<Sensor> mSensors = new ArrayList<Sensor>();

        /**
         * Row id of the device, 0 until stored; setId also updates every child's device id.
         */
        private int mId;

        /**
         * Id of the owning host app row, kept in step by HostApp.setId.
         */
        private int mHostAppId;

        private String mModel;

        private String mType;

        private String mSubType;

        private String mMarketingName;

        private String mVendor;

        private int mFirmwareVersion;

        private int mWidgetImageHeight;

        private int mWidgetImageWidth;

        private boolean mVibrator;

        private int mLayoutSupport;

        /**
         * Create a Device instance.
         *
         * @param id
         *            The entry row id in the database.
         * @param hostAppId
         *            The id of the host application.
         * @param model
         *            The model of the device.
         * @param type
         *            The type of the device.
         * @param subType
         *            The sub type of the device.
         * @param marketingName
         *            The user presentable brand name for the device.
         * @param vendor
         *            The name of the accessory vendor.
         * @param firmwareVersion
         *            The current version of the firmware on the device.
         * @param widgetImageHeight
         *            maximum height of the widget image
         * @param widgetImageWidth
         *            maximum width of the widget image
         * @param vibrator
         *            true if the device can vibrate
         * @param layoutSupport
         *            the widget layout supported by this device
         *
         */
        public Device(int id, int hostAppId, String model, String type, String subType,
                      String marketingName, String vendor, int firmwareVersion,
                      int widgetImageHeight, int widgetImageWidth,
                      boolean vibrator, int layoutSupport) {
            // Children are added later through the add methods, each taking the device id current
            // at that moment.
            mId = id;
            mHostAppId = hostAppId;
            mModel = model;
            mType = type;
            mSubType = subType;
            mMarketingName = marketingName;
            mVendor = vendor;
            mFirmwareVersion = firmwareVersion;
            mWidgetImageHeight = widgetImageHeight;
            mWidgetImageWidth = widgetImageWidth;
            mVibrator = vibrator;
            mLayoutSupport = layoutSupport;
        }

        /**
         * Propagates the new device id to every display, LED, sensor and input, so children added
         * before registration point at the generated device row.
         */
        void setId(int id) {
            mId = id;
            for (Display display : mDisplays) {
                display.setDeviceId(mId);
            }
            for (Led led : mLeds) {
                led.setDeviceId(mId);
            }
            for (Sensor sensor : mSensors) {
                sensor.setDeviceId(mId);
            }
            for (Input input : mInputs) {
                input.setDeviceId(mId);
            }
        }

        /**
         * Package-private, so only code in this package, such as HostApp.setId, changes the owner
         * link.
         */
        void setHostAppId(int hostAppId) {
            mHostAppId = hostAppId;
        }

        public int getId() {
            return mId;
        }

        public int getHostAppId() {
            return mHostAppId;
        }

        public String getModel() {
            return mModel;
        }

        public String getType() {
            return mType;
        }

        public String getMarketingName() {
            return mMarketingName;
        }

        public String getVendor() {
            return mVendor;
        }

        public int getFirmwareVersion() {
            return mFirmwareVersion;
        }

        public int getWidgetImageHeight() {
            return mWidgetImageHeight;
        }

        public int getWidgetImageWidth() {
            return mWidgetImageWidth;
        }

        public boolean hasVibrator() {
            return mVibrator;
        }

        public int getLayoutSupport() {
            return mLayoutSupport;
        }

        /**
         * The new display starts with row id 0 and copies this device's current id; it is also
         * returned so the caller can set its row id.
         */
        public Display addDisplay(int displayWidth, int displayHeight,
                                  int colors, int refreshRate, int latency, boolean tapTouch,
                                  boolean motionTouch, boolean isEmulated, int menuItems,
                                  boolean supportsLowPower) {
            Display display =
                    new Display(0, mId, displayWidth, displayHeight,
                            colors, refreshRate, latency, tapTouch, motionTouch, isEmulated,
                            menuItems, supportsLowPower);
            mDisplays.add(display);
            return display;
        }

        /**
         * Live list; registerHostApp and removeHostApp iterate it directly.
         */
        public List<Display> getDisplays() {
            return mDisplays;
        }

        public Led addLed(int colors) {
            Led led = new Led(0, mId, colors);
            mLeds.add(led);
            return led;
        }

        public List<Led> getLeds() {
            return mLeds;
        }

        /**
         * Add an {@link Input} for this device. This version takes a string
         * representing the keypad type, which must be one of the pre-registered
         * keypad types.
         *
         * @param type - the keypad type, e.g. "Back" or "Action"
         * @param isEnabled if this keypad can currently be used
         * @return the added {@link Input}.
         */
        public Input addInput(String type, boolean isEnabled) {
            // type must be a key loaded by initData; a missing key makes get return null, and
            // unboxing that null throws NullPointerException.
            int keyPadId = HostApp.sKeyPads.get(type);
            Input input = new Input(0, mId, keyPadId, isEnabled);
            mInputs.add(input);
            return input;
        }

        /**
         * Add {@link Input} for this device. This version takes the keypad id
         * directly.
         *
         * @param keyPadId - the id to associate with this keypad
         * @param isEnabled if this keypad can currently be used
         * @return a {@link Input}.
         */
        public Input addInput(int keyPadId, boolean isEnabled) {
            // Same as the string overload but skips the map lookup, which lets stored rows be
            // loaded without initData.
            Input sensor = new Input(0, mId, keyPadId, isEnabled);
            mInputs.add(sensor);

            return sensor;
        }

        public List<Input> getInputs() {
            return mInputs;
        }

        /***
         * Adds a sensor supported by the device.
         * This version of the call translates the sensorType to an ID.
         *
         * @param sensorType
         *        The type of the sensor, given as a String.
         * @param resolution
         *        the resolution of the sensor
         * @param minimumDelay
         *        the minimum delay between measurements
         * @param maximumRange
         *        maximum range of the sensor
         * @param name
         *        name string of the sensor
         * @param sensorId
         *        the sensor's own id
         * @param sensorInterrupt
         *        This sensor triggers an interrupt
         * @return the added sensor, or null if the sensor type was not found.
         */
        public Sensor addSensor(String sensorType, double resolution, int minimumDelay,
                                double maximumRange, String name, int sensorId, boolean sensorInterrupt) {
            Sensor returnSensor = null;

            // Returns null and adds nothing when sensorType is null or absent from the map filled
            // by initData, so callers must check the result.
            if (sensorType != null && HostApp.sSensorTypes.get(sensorType) != null) {
                int sensorTypeId = HostApp.sSensorTypes.get(sensorType);
                returnSensor = new Sensor(0, mId, sensorTypeId, resolution, minimumDelay,
                        maximumRange, name, sensorId, sensorInterrupt);
                mSensors.add(returnSensor);
            } else {
                if (Dbg.w()) {
                    Dbg.w("Sensor type " + sensorType + " was not found.");
                }
            }

            return returnSensor;
        }

        /***
         * Adds a sensor supported by the device.
         * This version of the call expects the sensorTypeId to be set.
         * @param sensorTypeId
         *        The type of the sensor, given as an ID.
         * @param resolution
         *        the resolution of the sensor
         * @param minimumDelay
         *        the minimum delay between measurements
         * @param maximumRange
         *        maximum range of the sensor
         * @param name
         *        name string of the sensor
         * @param sensorId
         *        the sensor's own id
         * @param sensorInterrupt
         *        This sensor triggers an interrupt
         */
        public Sensor addSensor(int sensorTypeId, double resolution, int minimumDelay,
                                double maximumRange, String name, int sensorId, boolean sensorInterrupt) {
            // No check is made that sensorTypeId exists in the provider; the value is stored as
            // given.
            Sensor sensor = new Sensor(0, mId, sensorTypeId, resolution, minimumDelay,
                                        maximumRange, name, sensorId, sensorInterrupt);
            mSensors.add(sensor);
            return sensor;
        }

        public List<Sensor> getSensors() {
            return mSensors;
        }

        /**
         * hostAppIndex is the batch position of the host app insert; its generated id becomes this
         * row's hostAppId.
         */
        private ContentProviderOperation getInsertOperation(int hostAppIndex) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(Registration.Device.URI);
            ContentValues values = getInsertContentValues();
            // The back reference is set apart from the values, which carry no hostAppId key, so
            // the two do not overlap.
            builder.withValueBackReference("hostAppId", hostAppIndex);
            builder.withValues(values);
            return builder.build();
        }

        /**
         * Keys must match the column names read in HostApp.addDevices, or loaded devices would
         * fail on getColumnIndexOrThrow.
         */
        private ContentValues getInsertContentValues() {
            ContentValues values = new ContentValues();
            values.put("model", mModel);
            values.put("type", mType);
            values.put("subType", mSubType);
            values.put("marketingName", mMarketingName);
            values.put("vendor", mVendor);
            values.put("firmwareVersion", mFirmwareVersion);
            values.put("widgetImageHeight", mWidgetImageHeight);
            // This key is spelled the same as the column read in addDevices; changing one without
            // the other breaks loading.
            values.put("widgetImageWidtht", mWidgetImageWidth);
            // Stored as a Boolean and read back in addDevices as an int compared with 0.
            values.put("vibrator", mVibrator);
            values.put("layoutSupport", mLayoutSupport);
            return values;
        }

        /**
         * One sensor row of a device; the device id is assigned through Device.setId or the back
         * reference during registration.
         */
        public static class Sensor {
            private int mId;

            private int mDeviceId;

            private int mSensorTypeId;

            private double mResolution;

            private int mMinimumDelay;

            private double mMaximumRange;

            private String mName;

            private int mSensorId;

            private boolean mSensorInterrupt;

            /***
             * @param id
             *        The entry row id in the database.
             * @param deviceId
             *        The device id.
             * @param sensorTypeId
             *        The type id of the sensor
             * @param resolution
             *        the resolution of the sensor
             * @param minimumDelay
             *        the minimum delay between measurements
             * @param maximumRange
             *        maximum range of the sensor
             * @param name
             *        name string of the sensor
             * @param sensorId
             *        the sensor's own id
             * @param sensorInterrupt
             *        This sensor triggers an interrupt
             */
            public Sensor(int id, int deviceId, int sensorTypeId, double resolution,
                          int minimumDelay, double maximumRange,
                          String name, int sensorId, boolean sensorInterrupt) {
                mId = id;
                mDeviceId = deviceId;
                mSensorTypeId = sensorTypeId;
                mResolution = resolution;
                mMinimumDelay = minimumDelay;
                mMaximumRange = maximumRange;
                mName = name;
                mSensorId = sensorId;
                mSensorInterrupt = sensorInterrupt;
            }

            /**
             * Only the own row id changes here; the sensor has no children to update.
             */
            void setId(int id) {
                mId = id;
            }

            void setDeviceId(int deviceId) {
                mDeviceId = deviceId;
            }

            public int getId() {
                return mId;
            }

            public int getDeviceId() {
                return mDeviceId;
            }

            public int getSensorTypeId() {
                return mSensorTypeId;
            }

            public double getResolution() {
                return mResolution;
            }

            public int getMinimumDelay() {
                return mMinimumDelay;
            }

            public double getMaximumRange() {
                return mMaximumRange;
            }

            public String getName() {
                return mName;
            }

            public int getSensorId() {
                return mSensorId;
            }

            public boolean getSensorInterrupt() {
                return mSensorInterrupt;
            }

            /**
             * deviceIndex is the batch position of the owning device's insert, whose generated id
             * fills deviceId.
             */
            private ContentProviderOperation getInsertOperation(int deviceIndex) {
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(Registration.Sensor.URI);
                ContentValues values = getInsertContentValues();
                builder.withValueBackReference("deviceId", deviceIndex);
                builder.withValues(values);
                return builder.build();
            }

            /**
             * Keys must match the columns read in HostApp.addSensor.
             */
            private ContentValues getInsertContentValues() {
                ContentValues values = new ContentValues();
                values.put("sensorTypeId", mSensorTypeId);
                values.put("resolution", mResolution);
                values.put("minimumDelay", mMinimumDelay);
                values.put("maximumRange", mMaximumRange);
                values.put("name", mName);
                values.put("sensorId", mSensorId);
                values.put("sensorInterrupt", mSensorInterrupt);
                return values;
            }
        }

        /**
         * One input row linking a device to a keypad id, with an enabled flag.
         */
        public static class Input {
            private int mId;

            private int mDeviceId;

            private int mKeypadId;

            private boolean mIsEnabled;

            /***
             * @param id
             *        The entry row id in the database.
             * @param deviceId
             *        The device id.
             * @param keyPadId
             *        The id of the keypad
             * @param isEnabled
             *        If this keypad can currently be used
             */
            public Input(int id, int deviceId, int keyPadId, boolean isEnabled) {
                mId = id;
                mDeviceId = deviceId;
                mKeypadId = keyPadId;
                mIsEnabled = isEnabled;
            }

            void setId(int id) {
                mId = id;
            }

            public int getId() {
                return mId;
            }

            void setDeviceId(int deviceId) {
                mDeviceId = deviceId;
            }

            public int getDeviceId() {
                return mDeviceId;
            }

            public int getKeypadId() {
                return mKeypadId;
            }

            /**
             * Same back reference scheme as the other child types: deviceId comes from the device
             * insert at deviceIndex.
             */
            private ContentProviderOperation getInsertOperation(int deviceIndex) {
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(Registration.Input.URI);
                ContentValues values = getInsertContentValues();
                builder.withValueBackReference("deviceId", deviceIndex);
                builder.withValues(values);
                return builder.build();
            }

            private ContentValues getInsertContentValues() {
                ContentValues values = new ContentValues();
                values.put("keyPadId", mKeypadId);
                // Written as a Boolean; addInput reads it back as true only when the stored int
                // equals 1.
                values.put("enabled", mIsEnabled);
                return values;
            }
        }

        /**
         * One LED row of a device, holding only its colors value.
         */
        public static class Led {
            private int mId;

            private int mDeviceId;

            private int mColors;

            public Led(int id, int deviceId, int colors) {
                mId = id;
                mDeviceId = deviceId;
                mColors = colors;
            }

            void setId(int id) {
                mId = id;
            }

            void setDeviceId(int deviceId) {
                mDeviceId = deviceId;
            }

            public int getId() {
                return mId;
            }

            public int getDeviceId() {
                return mDeviceId;
            }

            public int getColors() {
                return mColors;
            }

            /**
             * deviceId is filled from the device insert result at deviceIndex.
             */
            private ContentProviderOperation getInsertOperation(int deviceIndex) {
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(Registration.Led.URI);
                ContentValues values = getInsertContentValues();
                builder.withValueBackReference("deviceId", deviceIndex);
                builder.withValues(values);
                return builder.build();
            }

            private ContentValues getInsertContentValues() {
                ContentValues values = new ContentValues();
                values.put("colors", mColors);
                return values;
            }
        }

        /**
         * One display row of a device with its size, timing and touch capabilities.
         */
        public static class Display {
            private int mId;

            private int mDeviceId;

            private int mDisplayWidth;

            private int mDisplayHeight;

            private int mColors;

            private int mRefreshRate;

            private int mLatency;

            private boolean mTapTouch;

            private boolean mMotionTouch;

            private boolean mIsEmulated;

            private int mMenuItems;

            private boolean mSupportsLowPower;

            public Display(int id, int deviceId, int displayWidth,
                           int displayHeight, int colors, int refreshRate, int latency,
                           boolean tapTouch, boolean motionTouch, boolean isEmulated,
                           int menuItems, boolean supportsLowPower) {
                mId = id;
                mDeviceId = deviceId;
                mDisplayWidth = displayWidth;
                mDisplayHeight = displayHeight;
                mColors = colors;
                mRefreshRate = refreshRate;
                mLatency = latency;
                mTapTouch = tapTouch;
                mMotionTouch = motionTouch;
                mIsEmulated = isEmulated;
                mMenuItems = menuItems;
                mSupportsLowPower = supportsLowPower;
            }

            void setId(int id) {
                mId = id;
            }

            void setDeviceId(int deviceId) {
                mDeviceId = deviceId;
            }

            public int getId() {
                return mId;
            }

            public int getDeviceId() {
                return mDeviceId;
            }

            public int getDisplayWidth() {
                return mDisplayWidth;
            }

            public int getDisplayHeight() {
                return mDisplayHeight;
            }

            public int getColors() {
                return mColors;
            }

            public int getRefreshRate() {
                return mRefreshRate;
            }

            public int getLatency() {
                return mLatency;
            }

            public boolean hasTapTouch() {
                return mTapTouch;
            }

            public boolean hasMotionTouch() {
                return mMotionTouch;
            }

            /**
             * @return true if low power mode is supported, otherwise false.
             */
            public boolean supportsLowPower() {
                return mSupportsLowPower;
            }

            /**
             * @return true if this is an emulated display, otherwise false.
             */
            public boolean isEmulated() {
                return mIsEmulated;
            }

            public int getMenuItems() {
                return mMenuItems;
            }

            /**
             * The display row's deviceId comes from the result of the device insert at
             * deviceIndex.
             */
            private ContentProviderOperation getInsertOperation(int deviceIndex) {
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(Registration.Display.URI);
                ContentValues values = getInsertContentValues();
                builder.withValueBackReference("deviceId", deviceIndex);
                builder.withValues(values);
                return builder.build();
            }

            /**
             * Keys must match the columns read in HostApp.addDisplay; the Boolean flags are read
             * back there as ints compared with 0.
             */
            private ContentValues getInsertContentValues() {
                ContentValues values = new ContentValues();
                values.put("colors", mColors);
                values.put("width", mDisplayWidth);
                values.put("height", mDisplayHeight);
                values.put("refreshRate", mRefreshRate);
                values.put("latency", mLatency);
                values.put("tapTouch", mTapTouch);
                values.put("motionTouch", mMotionTouch);
                values.put("isEmulated", mIsEmulated);
                values.put("menuItems", mMenuItems);
                values.put("supportsLowPowerMode", mSupportsLowPower);
                return values;
            }
        }
    }
}
