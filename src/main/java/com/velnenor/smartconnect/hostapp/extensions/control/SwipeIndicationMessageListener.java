/*
 * Receives touch-free swipe indications from the communication manager and hands each one,
 * unchanged, to the input delegator, first logging its position, direction and key when verbose
 * logging is on. The cast in onMessage holds only while messages reaching it match the type this
 * listener reports.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationSwipe;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Simple CostanzaMessage listener which will log and deliver a {@link IndicationSwipe} to the
 * {@link InputDelegator}.
 */
public class SwipeIndicationMessageListener implements
        CommunicationManager.CostanzaMessageListener {

    /**
     * Set once in the constructor; it is the listener's only state and receives every swipe.
     */
    private final InputDelegator mInputDelegator;

    /**
     * Create a new listener instance.
     *
     * @param inputProcessor InputDelegator
     */
    public SwipeIndicationMessageListener(final InputDelegator inputProcessor) {
        mInputDelegator = inputProcessor;
    }

    @Override
    public int getMessageTypeToListenFor() {
        // Swipe indication message type
        return Types.TYPE_SWIPE_IND;
    }

    @Override
    public void onMessage(final CostanzaMessage msg) {
        // A message of any other class would throw ClassCastException here.
        IndicationSwipe swipeIndication = (IndicationSwipe) msg;
        // Guarding the call skips the getters and argument boxing when verbose logging is off.
        if (Dbg.v()) {
            Dbg.v("Swipe received: x=%d, y=%d, direction=%d, key=0x%08x.", swipeIndication.getX(),
                    swipeIndication.getY(),
                    swipeIndication.getDirection(),
                    swipeIndication.getKey()
            );
        }
        mInputDelegator.delegateInput(swipeIndication);
    }
}
