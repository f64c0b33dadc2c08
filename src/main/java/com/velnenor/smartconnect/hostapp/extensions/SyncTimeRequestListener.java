package com.velnenor.smartconnect.hostapp.extensions;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;
import com.velnenor.smartconnect.hostapp.service.TimeAndLocaleSender;

/**
 * Listens to host time requests and sends up to date time information.
 */
public class SyncTimeRequestListener implements CommunicationManager.CostanzaMessageListener {

    private final TimeAndLocaleSender mTimeSender;

    /**
     * Constructor that sets the time sender instance.
     * @param timeAndLocaleSender Object for sending host time.
     */
    public SyncTimeRequestListener(TimeAndLocaleSender timeAndLocaleSender) {
        mTimeSender = timeAndLocaleSender;
    }

    @Override
    public int getMessageTypeToListenFor() {
        // Only type 130 is routed here. The message content is ignored.
        return Types.TYPE_SYNC_TIME_IND;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // Every request is answered with the current time and time zone.
        mTimeSender.sendTimeAndTimeZone();
    }

}
