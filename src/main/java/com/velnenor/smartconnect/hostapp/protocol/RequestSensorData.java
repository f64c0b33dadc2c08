/*
 * Sensor configuration request choosing a sensor, switching it on or off and giving an update
 * rate, all passed to the constructor through the setters and tagged TYPE_SENSOR_DATA_CONFIG_REQ.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestSensorData extends CostanzaMessage {

    /**
     * These TYPE_ values fill mSensorType and are unrelated to the message type field inherited
     * from CostanzaMessage.
     */
    public static final int TYPE_ACCELEROMETER = 0;
    public static final int TYPE_COMPASS = 1;
    public static final int TYPE_TEMPERATURE = 2;
    public static final int TYPE_BATTERY = 3;
    public static final int TYPE_SINGLE_TAP = 4;
    public static final int TYPE_SENSOR_LIGHT = 5;

    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;

    /**
     * Rates rank by number: RATE_FASTEST and RATE_GAME are both 100, RATE_NORMAL 500 and RATE_UI
     * 1000, while RATE_USE_INTERRUPT is 0, outside that scale.
     */
    public static final int RATE_FASTEST = 100;
    /** Use rate for game. The same as {@link #RATE_FASTEST} */
    public static final int RATE_GAME = RATE_FASTEST;
    /** Rate for normal update. It is between {@link #RATE_FASTEST} and {@link #RATE_UI} */
    public static final int RATE_NORMAL = 500;
    public static final int RATE_UI = 1000;
    public static final int RATE_USE_INTERRUPT = 0;


    /**
     * No range check is made on any field; each int is stored as given.
     */
    private int mSensorType;
    private int mMode;
    private int mRate;

    public RequestSensorData(int newMessageId, int sensorType, int mode, int rate) {
        super(newMessageId);
        type = Types.TYPE_SENSOR_DATA_CONFIG_REQ;

        setSensorType(sensorType);
        setMode(mode);
        setRate(rate);
    }

    public int getSensorType() {
        return mSensorType;
    }

    public void setSensorType(int sensorType) {
        this.mSensorType = sensorType;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    public int getRate() {
        return mRate;
    }

    public void setRate(int rate) {
        this.mRate = rate;
    }

}
