package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * INDICATION_BATTERY_LEVEL MESSAGE: This MESSAGE is used to send the current battery level to the
 * accessory.
 */
public class IndicationBatteryLevel extends CostanzaMessage {

    /**
     * Battery level in percent. No range check is done, so callers must keep it within 0..100.
     */
    private int mPercentage;

    /**
     * Creates a new IndicationBatteryLevel object.
     *
     * @param newMessageId
     *            Used to identify the message
     */
    public IndicationBatteryLevel(int newMessageId) {
        super(newMessageId);
        // Type code 18.
        type = Types.TYPE_BATTERY_LEVEL_IND;
    }

    /**
     * Get the Percentage part of the INDICATION_BATTERY_LEVEL MESSAGE.
     *
     * @return The Percentage part of the INDICATION_BATTERY_LEVEL MESSAGE.
     */
    public int getPercentage() {
        return mPercentage;
    }

    /**
     * Set current battery level.
     *
     * @param percentage
     *            The battery level in percent.
     */
    public void setPercentage(int percentage) {
        mPercentage = percentage;
    }
}
