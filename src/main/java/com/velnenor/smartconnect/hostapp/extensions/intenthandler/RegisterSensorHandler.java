package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Intent;

import com.velnenor.smartconnect.hostapp.sensor.SensorManager;

/**
 * Handles {@code com.sonyericsson.extras.aef.sensor.REGISTER_LISTENER}
 */
public class RegisterSensorHandler extends BaseExtensionIntentHandler {

    /** The sensor manager to be used. */
    private final SensorManager mSensorManager;

    /**
     * Constructor.
     * 
     * @param sensorManager
     *            The sensor manager to be used.
     */
    public RegisterSensorHandler(final SensorManager sensorManager) {
        mSensorManager = sensorManager;
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.sensor.REGISTER_LISTENER";
    }

    @Override
    protected void extractRelevantIntentInfo(final Intent sourceIntent,
            final ExtensionIntentInfo target) {
        target.mSensorId = sourceIntent.getIntExtra("sensor_id", 0);
        target.mLocalServerSocketName = sourceIntent
                .getStringExtra("local_server_socket_name");
        target.mInterruptMode = sourceIntent.getIntExtra("interrupt_mode",
                0);
        target.mRequestedRate = sourceIntent.getIntExtra("requested_rate",
                3);
    }

    @Override
    public void handleIntent(final ExtensionIntentInfo intentInfo) {
        mSensorManager.setLastExtensionPackageName(intentInfo.mPackageName);
        mSensorManager.setLastSensorId(intentInfo.mSensorId);
        sendSensorDataConfigRequest(intentInfo.mPackageName, intentInfo.mSensorId,
                intentInfo.mInterruptMode, intentInfo.mRequestedRate,
                intentInfo.mLocalServerSocketName);
    }

    /**
     * Converts intent parameter associated with registering sensor type, interrupt mode and
     * sensor frequency to the corresponding in integer type as the request of registering sensor
     * to the smart watch, and then sends the request.
     * 
     * @param extensionPackageName
     *            The extension package name.
     * @param extSensorType
     *            The type of registering sensor passed by the intent.
     * @param interruptMode
     *            The interrupt mode passed by the intent.
     * @param rate
     *            The sensor event rate passed by the intent.
     * @param socketName
     *            The socket name for getting sensor data over JNI layer.
     */
    private void sendSensorDataConfigRequest(final String extensionPackageName,
            final int extSensorType, final int interruptMode, final int rate,
            final String socketName) {
        final int type = mSensorManager.getRequestSensorId(extSensorType);
        final int requestRate = mSensorManager.getRequestRate(rate);
        final boolean isOnChange =
                (interruptMode == 1) ? true : false;
        if (type != -1
                && requestRate != -1 && socketName != null
                && !mSensorManager.isSensorTypeUsed(type)) {
            mSensorManager.registerSensor(extensionPackageName, type, isOnChange, requestRate,
                    socketName);
        } else if (mSensorManager.getLastExtensionPackageName() != null) {
            mSensorManager.sendSensorErrorIntent(mSensorManager.getLastExtensionPackageName(),
                    mSensorManager.getLastSensorId(),
                    0);
        }
    }

}
