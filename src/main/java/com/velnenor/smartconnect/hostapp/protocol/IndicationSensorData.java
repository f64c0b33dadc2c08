package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * INDICATION_SENSOR_DATA MESSAGE: This MESSAGE is used by the accessory to send sensor data to the
 * costanza service.
 */
public class IndicationSensorData extends CostanzaMessage {

    /**
     * Accuracy levels from 0 (unreliable) to 3 (high). A higher value means more accurate, so
     * thresholds can compare the numbers directly.
     */
    public static final int STATUS_UNRELIABLE = 0;
    public static final int STATUS_ACCURACY_LOW = 1;
    public static final int STATUS_ACCURACY_MEDIUM = 2;
    public static final int STATUS_ACCURACY_HIGH = 3;

    private int mSensorType;
    private int mAccuracy;
    /**
     * The timestamp unit is not fixed by this class.
     */
    private long mTimestamp;
    /**
     * Kept apart from mData and never derived from it. Callers must keep setDataSize and setData
     * consistent with each other.
     */
    private int mDataSize;
    /**
     * Stored by reference without copying. It is null until setData is called.
     */
    private int[] mData;

    /**
     * Creates a new IndicationSensorData object.
     *
     * @param newMessageId Used to identify the message
     */
    public IndicationSensorData(int newMessageId) {
        super(newMessageId);
        // Type code 127.
        type = Types.TYPE_SENSOR_DATA_IND;
    }

    /**
     * Get the sensor type part of the INDICATION_SENSOR_DATA MESSAGE. It indicates which type of
     * sensor data the indication contain information about.
     *
     * @return The sensor type of the INDICATION_SENSOR_DATA MESSAGE
     */
    public int getSensorType() {
        return mSensorType;
    }

    /**
     * Set sensor type for the sensor event.
     *
     * @param sensorType
     *            The type of sensor.
     */
    public void setSensorType(int sensorType) {
        mSensorType = sensorType;
    }

    /**
     * Get the accuracy part of the INDICATION_SENSOR_DATA MESSAGE.
     *
     * @return The accuracy part of the INDICATION_SENSOR_DATA MESSAGE.
     */
    public int getAccuracy() {
        return mAccuracy;
    }

    /**
     * Set the STATUS according to how accurate the sensor data is.
     *
     * @param accuracy
     *            The status of the sensor data according.
     */
    public void setAccuracy(int accuracy) {
        mAccuracy = accuracy;
    }

    /**
     * Get the timestamp part of the INDICATION_SENSOR_DATA MESSAGE.
     *
     * @return The timestamp of the sensor data.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Timestamp of the sensor data.
     *
     * @param timestamp
     *            Timestamp of the sensor data.
     */
    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Get the data size part of the INDICATION_SENSOR_DATA MESSAGE.
     *
     * @return The data size of the INDICATION_SENSOR_DATA MESSAGE.
     */
    public int getDataSize() {
        return mDataSize;
    }

    /**
     * Set the data size.
     *
     * @param dataSize
     *            The data size.
     */
    public void setDataSize(int dataSize) {
        mDataSize = dataSize;
    }

    /**
     * Get the data part of the INDICATION_SENSOR_DATA MESSAGE.
     *
     * @return The data part of the INDICATION_SENSOR_DATA MESSAGE.
     */
    public int[] getData() {
        return mData;
    }

    /**
     * Set the data of the indication message.
     *
     * @param data
     *            Data for the sensor.
     */
    public void setData(int[] data) {
        mData = data;
    }
}
