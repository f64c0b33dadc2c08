/*
 * Receives watch-face indications from the watch and records them in WatchFaceStorage. A set
 * action stores the watch face chosen on the accessory, and a get-current action stores the
 * currently selected one; both use the indication's CID, and other actions are ignored.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationWatchFace;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Handle WatchFace indication from watch
 */
public class WatchFaceIndicationListener implements CommunicationManager.CostanzaMessageListener {

    private final WatchFaceStorage mWatchFaceStorage;

    public WatchFaceIndicationListener(WatchFaceStorage watchFaceStorage) {
        mWatchFaceStorage = watchFaceStorage;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_CLOCK_IND;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // The cast relies on the CommunicationManager passing only TYPE_CLOCK_IND messages to this
        // listener; any other message class would throw ClassCastException.
        IndicationWatchFace indication = (IndicationWatchFace)msg;
        switch (indication.getAction()) {
        case IndicationWatchFace.ACTION_CODE_SET:
            mWatchFaceStorage.setWatchFaceSelectionFromAccessory(indication.getCid());
            break;
        case IndicationWatchFace.ACTION_GET_CURRENT:
            mWatchFaceStorage.setCurrentSelectedWatchFace(indication.getCid());
            break;
        default:
            break;
        }
    }

}
