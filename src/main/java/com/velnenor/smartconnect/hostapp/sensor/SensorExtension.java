/*
 * Records one extension's registration of a sensor type, holding the socket its events go to and
 * the rate it was granted. It also keeps in mOldTimeStamp when that socket last received data,
 * which isTimeToUpdate uses to throttle delivery.
 */
package com.velnenor.smartconnect.hostapp.sensor;

public class SensorExtension {

    private String mExtensionPackageName;

    private int mSensorType;

    /**
     * Unlike the other fields, this one is final and has no setter, so the delivery mode is fixed
     * for the life of the registration.
     */
    private final boolean mInterruptOn;

    /**
     * This rate is added directly to timestamps in isTimeToUpdate, so it uses the same unit as the
     * timestamps. SensorManager stores 0 here for interrupt registrations.
     */
    private int mSensorRate;

    private String mSocketName;

    /**
     * This starts at 0, so in rate mode the first event passes only once its timestamp reaches the
     * rate.
     */
    private long mOldTimeStamp;

    public SensorExtension(String extensionPackageName, int sensorType, boolean interruptOn,
            int sensorRate, String socketName) {
        mExtensionPackageName = extensionPackageName;
        mSensorType = sensorType;
        mInterruptOn = interruptOn;
        mSensorRate = sensorRate;
        mSocketName = socketName;
    }

    public String getExtensionPackageName() {
        return mExtensionPackageName;
    }

    public void setExtensionPackageName(String extensionPackageName) {
        mExtensionPackageName = extensionPackageName;
    }

    public int getSensorType() {
        return mSensorType;
    }

    public void setSensorType(int sensorType) {
        mSensorType = sensorType;
    }

    public boolean isInterruptOn() {
        return mInterruptOn;
    }

    public int getSensorRate() {
        return mSensorRate;
    }

    public void setSensorRate(int sensorRate) {
        mSensorRate = sensorRate;
    }

    public String getSocketName() {
        return mSocketName;
    }

    public void setSocketName(String socketName) {
        mSocketName = socketName;
    }

    public long getOldTimeStamp() {
        return mOldTimeStamp;
    }

    public void setOldTimeStamp(long oldTimeStamp) {
        mOldTimeStamp = oldTimeStamp;
    }

    /**
     * Interrupt registrations pass every event. Otherwise an event passes once at least sensorRate
     * has elapsed: with an old stamp of 1000 and a rate of 100, a timestamp of 1100 passes and
     * 1099 does not.
     */
    public boolean isTimeToUpdate(long newTimeStamp) {
        return mInterruptOn || (getOldTimeStamp() + getSensorRate() <= newTimeStamp);
    }
}
