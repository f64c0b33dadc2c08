/*
 * Builds a confirmation message with the injected factory and passes it to the sender's
 * prioritized send, one message per confirmTransition call; the two collaborators are its only
 * state.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;

/**
 * Class that confirms transitions by sending confirmation messages.
 *
 */
public class TransitionConfirmer {

    private final ControlMessageFactory mMsgFactory;

    private final CostanzaMessageSender mMsgSender;

    /**
     * Both collaborators are stored as given, without null checks, and used on every
     * confirmTransition call.
     */
    public TransitionConfirmer(ControlMessageFactory msgFactory, CostanzaMessageSender msgSender) {
        mMsgFactory = msgFactory;
        mMsgSender = msgSender;
    }

    /**
     * Sends a transition confirmation message with priority.
     */
    public void confirmTransition() {
        CostanzaMessage msg = mMsgFactory.createConfirmationMsg();
        mMsgSender.sendPrioritized(msg);
    }
}
