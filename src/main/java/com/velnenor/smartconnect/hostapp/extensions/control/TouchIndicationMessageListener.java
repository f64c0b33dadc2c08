/*
 * Receives touch indications from the communication manager and hands each one, unchanged, to the
 * input delegator, first logging its position, action and key when verbose logging is on. The cast
 * in onMessage holds only while messages reaching it match the type this listener reports.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationTouch;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Simple CostanzaMessage listener which will log and deliver a {@link IndicationTouch} to the
 * {@link InputDelegator}.
 */
public class TouchIndicationMessageListener implements
        CommunicationManager.CostanzaMessageListener {

    /**
     * Set once in the constructor; it is the listener's only state and receives every touch.
     */
    private final InputDelegator mInputDelegator;

    /**
     * Create a new listener instance.
     *
     * @param inputProcessor InputDelegator
     */
    public TouchIndicationMessageListener(
            final InputDelegator inputProcessor) {
        mInputDelegator = inputProcessor;
    }

    @Override
    public int getMessageTypeToListenFor() {
        // Touch indication message type
        return Types.TYPE_TOUCH_IND;
    }

    @Override
    public void onMessage(final CostanzaMessage msg) {
        // A message of any other class would throw ClassCastException here.
        IndicationTouch touchIndication = (IndicationTouch) msg;
        // Guarding the call skips the getters and argument boxing when verbose logging is off.
        if (Dbg.v()) {
            Dbg.v("Touch received: x=%d, y=%d, action=%d, key=0x%08x.", touchIndication.getX(),
                    touchIndication.getY(),
                    touchIndication.getAction(), touchIndication.getKey()
            );
        }
        mInputDelegator.delegateInput(touchIndication);
    }
}
