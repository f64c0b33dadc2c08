package com.velnenor.smartconnect.hostapp.sensor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.protocol.IndicationSensorData;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The sensor manager responsible to register/unregister
 * sensors and send sensor data to the client/sensor extension.
 */
public class SensorManager {
    private final Context mContext;
    private final CostanzaMessageSender mMsgSender;
    private final SensorMessageFactory mSensorMsgFactory;
    private final AhaIntentSender mAhaIntentSender;

    /**
     * Stores information about used sensors.
     */
    private final Set<SensorExtension> mSensorExtensions;

    /**
     * Stores information about all sockets.
     */
    private final Map<String, SensorSocket> mSockets;

    /**
     * Set by callers. SensorResponseMessageListener sends configuration errors to this package and
     * sensor id.
     */
    private String mLastExtensionPackageName;
    private int mLastSensorId;

    /**
     * For sensor type 0, each value is divided by this before it is written. For example,
     * 1019.7162 becomes 10.0.
     */
    public static final float GRAVITY_FACTOR = 101.97162f;

    public SensorManager(Context context, CostanzaMessageSender msgSender,
            SensorMessageFactory sensorMsgFactory,
            AhaIntentSender ahaIntentSender) {
        mContext = context;
        mMsgSender = msgSender;
        mSensorMsgFactory = sensorMsgFactory;
        mAhaIntentSender = ahaIntentSender;

        // SensorExtension has no equals, so every registration adds a new entry, even for a
        // repeated package and type.
        mSensorExtensions = new HashSet<>();
        mSockets = new HashMap<>();
    }

    /**
     * Returns the live set, not a copy. Changes made through it bypass the synchronized methods.
     */
    public Set<SensorExtension> getSensorExtensions() {
        return mSensorExtensions;
    }

    public Map<String, SensorSocket> getSockets() {
        return mSockets;
    }

    public String getLastExtensionPackageName() {
        return mLastExtensionPackageName;
    }

    public void setLastExtensionPackageName(String lastExtensionPackageName) {
        mLastExtensionPackageName = lastExtensionPackageName;
    }

    public int getLastSensorId() {
        return mLastSensorId;
    }

    public void setLastSensorId(int lastSensorId) {
        mLastSensorId = lastSensorId;
    }

    /**
     * Register given sensor.
     *
     * @param extensionPackageName The name of the extension.
     * @param sensorType The sensor to register.
     * @param interruptOn If true the sensor will report changes as they occur,
     *                                if false the requested rate, or a lower one already registered for the sensor type, is used.
     * @param sensorRate The requested sensor rate.
     * @param socketName The name of the socket to send sensor events to.
     */
    public synchronized void registerSensor(String extensionPackageName, int sensorType,
            boolean interruptOn, int sensorRate, String socketName) {
        // With interruptOn the service is asked for rate 0. Otherwise the rate is the requested
        // one, or a lower one already registered for this type.
        int tempSensorRate = 0;

        // if interruptOn is false, use the lowest of the requested rate and the rates already
        // registered for this sensor type
        if (!interruptOn) {
            // This runs before the add, so the requested rate is compared here.
            tempSensorRate = getLowestRateForSensor(sensorType);
            if (tempSensorRate == 0 || sensorRate < tempSensorRate) {
                tempSensorRate = sensorRate;
            }
        }

        // add the sensor to the extension sensor list
        mSensorExtensions.add(new SensorExtension(extensionPackageName, sensorType, interruptOn,
                tempSensorRate, socketName));

        // send a request to service to enable a new sensor
        mMsgSender.send(mSensorMsgFactory.createRegisterSensorMsg(sensorType, tempSensorRate));

        // There is one SensorSocket per name, shared by every registration that names it, and it
        // is opened only on first use.
        if (mSockets.get(socketName) == null) {
            final SensorSocket socket = new SensorSocket(socketName);
            socket.openStream();
            mSockets.put(socketName, socket);
        }
    }

    /**
     * Unregister given sensor.
     *
     * @param extensionPackageName The name of the extension.
     * @param sensorType The sensor to unregister.
     */
    public synchronized void unregisterSensor(String extensionPackageName, int sensorType) {
        String socketName = null;
        // iterate through the configuration list to close the correct
        // sensor-socket stream
        for (final SensorExtension sensor : mSensorExtensions) {
            // Only the first match is removed. The break also stops iterating the set right after
            // removing from it, which would otherwise throw ConcurrentModificationException.
            if (extensionPackageName.equals(sensor.getExtensionPackageName()) &&
                    sensorType == sensor.getSensorType()) {
                socketName = sensor.getSocketName();
                mSensorExtensions.remove(sensor);
                break;
            }
        }
        // Unregister in SW stub only if sensor type not used anymore, and close socket-stream
        // only if no registration uses the socket anymore
        if (socketName != null) {
            if (!isSensorTypeUsed(sensorType)) {
                mMsgSender.send(mSensorMsgFactory.createUnregisterSensorMsg(sensorType));
            }
            final SensorSocket sensorSocket = mSockets.get(socketName);
            if (sensorSocket != null && !isSocketUsed(socketName)) {
                sensorSocket.closeStream();
                mSockets.remove(socketName);
            }
        }
    }

    /**
     * Send the sensor data to the client/sensor extension.
     *
     * @param sensorData The sensor data.
     */
    public synchronized void sendSensorData(final IndicationSensorData sensorData) {
        // A failed write ends the whole pass, so the remaining matching registrations get nothing
        // for this event.
        for (final SensorExtension sensor : mSensorExtensions) {
            if (sensor.getSensorType() == sensorData.getSensorType()
                    && sensor.isTimeToUpdate(sensorData.getTimestamp())) {
                if (!sendData(sensorData, sensor.getSocketName())) {
                    break;
                }
                // This is recorded only after a successful write, so a throttled registration
                // tries again on the next event.
                sensor.setOldTimeStamp(sensorData.getTimestamp());
            }
        }
    }

    /**
     * Write the sensor event to the given socket. On failure all sensors
     * using that socket are unregistered.
     *
     * @param sensorData The sensor event.
     * @param socketName The socket stream.
     * @return {@code true} if sending data worked.
     */
    private boolean sendData(IndicationSensorData sensorData, String socketName) {
        int type = sensorData.getSensorType();

        if (Dbg.d()) {
            Dbg.d(
                    "SensorManager sendData: type= %d, accuracy= %d, timestamp= %d, size= %d",
                    type, sensorData.getAccuracy(), sensorData.getTimestamp(),
                    sensorData.getDataSize());
        }
        SensorSocket socket = mSockets.get(socketName);

        // Locking on the socket keeps one event's fields from interleaving with another thread's
        // writes to the same stream.
        synchronized (socket) {
            // get the stream from the socket
            final DataOutputStream os = socket.getOutStream();

            // The frame is: int size, int accuracy, long timestamp, int size again, then size
            // floats. The timestamp is multiplied by 1e6, so 2 becomes 2000000.
            try {
                // Write the first array length
                os.writeInt(sensorData.getDataSize());

                // Write the sensors accuracy
                os.writeInt(sensorData.getAccuracy());

                // Write the timestamp to the
                // stream (convert to nanoseconds)
                os.writeLong((long)(sensorData.getTimestamp() * 1e6));

                // Write the second array length
                os.writeInt(sensorData.getDataSize());

                // Write the data array to the stream
                for (int index = 0; index < sensorData.getDataSize(); index++) {
                    // Only sensor type 0 is scaled by GRAVITY_FACTOR. Other types are written as
                    // received.
                    if (sensorData.getSensorType() == 0) {
                        os.writeFloat(sensorData.getData()[index] / GRAVITY_FACTOR);
                    } else {
                        os.writeFloat(sensorData.getData()[index]);
                    }
                    if (Dbg.d()) {
                        Dbg.d("SensorManager sendData: data%d=%d", index,
                                sensorData.getData()[index]);
                    }
                }

            } catch (IOException e) {
                if (Dbg.d()) {
                    Dbg.e(e.getMessage(), e);
                }
                // Matches are collected first because unregisterSensor removes from
                // mSensorExtensions, which would break a loop iterating it directly.
                Set<SensorExtension> removeSensors = new HashSet<>();
                for (final SensorExtension sensor : mSensorExtensions) {
                    if (socketName.equals(sensor.getSocketName())) {
                        removeSensors.add(sensor);
                    }
                }
                for (SensorExtension sensor : removeSensors) {
                    unregisterSensor(sensor.getExtensionPackageName(), sensor.getSensorType());
                }
                // Something is wrong, quit the loop
                return false;
            }
            return true;
        }
    }

    /**
     * Convert from API id to XJET id.
     *
     * @param sensorId the API sensor id.
     * @return the xjet id, or -1 if unknown.
     */
    public int getRequestSensorId(int sensorId) {
        // If the lookup fails it returns -1, which falls to the default case, so the result is -1.
        int type = getSensorTypeId(sensorId);

        int id = -1;
        switch (type) {
            case 1:
                id = 0;
                break;
            case 2:
                id = 5;
                break;
            case 3:
                id = 1;
                break;
            default:
                // Failed to get sensor type id please try again.
                break;
        }

        return id;
    }

    /**
     * Convert of rate for jet.
     *
     * @param rate The requested rate constant.
     * @return the rate in milliseconds used by jet, or -1 if unknown.
     */
    public int getRequestRate(int rate) {
        int rateResult = -1;
        // Rates 1 and 2 both map to 100 ms. Any other value gives -1.
        switch (rate) {
            case 1:
                rateResult = 100;
                break;
            case 2:
                rateResult = 100;
                break;
            case 3:
                rateResult = 500;
                break;
            case 4:
                rateResult = 1000;
                break;
            default:
                break;
        }
        return rateResult;
    }

    /**
     * Retrieves the sensor type id.
     *
     * @param sensorId the sensor id.
     * @return the id which is used internally.
     */
    public int getSensorTypeId(int sensorId) {
        int returnValue = -1;
        Cursor cursor = null;
        try {
            // Only the first row is read if several share this sensorId.
            cursor = mContext.getContentResolver()
                    .query(Registration.Sensor.URI, null, "sensorId= ?",
                            new String[] {
                                Integer.toString(sensorId)
                            },
                            null);
            if (cursor != null && cursor.moveToFirst()) {
                returnValue = cursor
                        .getInt(cursor.getColumnIndexOrThrow("sensorTypeId"));

            }
        } catch (SQLException e) {
            if (Dbg.d()) {
                Dbg.e("Failed to query sensor type id", e);
            }
        } catch (SecurityException e) {
            if (Dbg.d()) {
                Dbg.e("Failed to query sensor type id", e);
            }
        } catch (IllegalArgumentException e) {
            if (Dbg.d()) {
                Dbg.e("Failed to query sensor type id", e);
            }
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnValue;
    }

    /**
     * Retrieve the lowest sensorRate registered for a target sensor type.
     */
    public int getLowestRateForSensor(int sensorType) {
        int sensorRate = 0;

        for (final SensorExtension sensor : mSensorExtensions) {
            if (sensorType == sensor.getSensorType()) {
                // 0 also means "no rate yet". A 0 seen first is replaced by the next rate, while a
                // 0 seen later wins through min. For example, 0, 200, 100 gives 100, and 200, 0
                // gives 0. The result is 0 when no entry has this type.
                if (sensorRate == 0) {
                    sensorRate = sensor.getSensorRate();
                } else {
                    sensorRate = Math.min(sensorRate, sensor.getSensorRate());
                }
            }
        }

        return sensorRate;
    }

    /**
     * Checks if a certain sensor type is used.
     *
     * @param sensorType the type to check.
     * @return {@code true} if registered.
     */
    public synchronized boolean isSensorTypeUsed(int sensorType) {
        for (final SensorExtension sensor : mSensorExtensions) {
            if (sensorType == sensor.getSensorType()) {
                return true;
            }
        }
        return false;
    }

    private boolean isSocketUsed(String socketName) {
        for (final SensorExtension sensor : mSensorExtensions) {
            if (socketName.equals(sensor.getSocketName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a sensor error intent.
     *
     * @param packageName the package.
     * @param sensorId the id of the error source.
     * @param errorCode the errorcode.
     */
    public void sendSensorErrorIntent(String packageName, int sensorId,
            int errorCode) {
        Intent intent = new Intent(
                "com.sonyericsson.extras.aef.sensor.ERROR_MESSSAGE");
        // Setting the package delivers the intent only to that package.
        intent.setPackage(packageName);
        intent.putExtra("sensor_id", sensorId);
        intent.putExtra("error_code", errorCode);
        mAhaIntentSender.sendIntent(intent);
    }
}
