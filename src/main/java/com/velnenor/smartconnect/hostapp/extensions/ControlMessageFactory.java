/*
 * Builds RequestCtrl control messages, each stamped with a new id from the MessageIdProvider
 * through newMessageId, so every create call uses up one id. Start, stop, screen state and render
 * messages address the given cid, while the confirmation message always uses 0.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.protocol.RequestCtrl;

public class ControlMessageFactory {

    private final MessageIdProvider mMsgIdProvider;

    /**
     * Construct the {@link ControlMessageFactory}.
     *
     * @param msgProvider is a {@link MessageIdProvider}.
     */
    public ControlMessageFactory(MessageIdProvider msgProvider) {
        mMsgIdProvider = msgProvider;
    }

    public RequestCtrl createStartMsg(int cid) {
        return new RequestCtrl(newMessageId(),
                RequestCtrl.ACTION_START,
                cid);
    }

    public RequestCtrl createStopMsg(int cid) {
        RequestCtrl req = new RequestCtrl(newMessageId(),
                RequestCtrl.ACTION_STOP,
                cid);
        return req;
    }

    public RequestCtrl createScreenStateMsg(int cid, int screenState) {
        RequestCtrl req;
        // Map the screen state to the matching control type.
        switch (screenState) {
            case 0:
                req = new RequestCtrl(newMessageId(),
                        RequestCtrl.ACTION_SCREEN_STATE_OFF,
                        cid);
                break;
            case 1:
                req = new RequestCtrl(newMessageId(),
                        RequestCtrl.ACTION_SCREEN_STATE_DIM,
                        cid);
                break;
            case 2:
                req = new RequestCtrl(newMessageId(),
                        RequestCtrl.ACTION_SCREEN_STATE_ON,
                        cid);
                break;
            default:
                req = new RequestCtrl(newMessageId(),
                        RequestCtrl.ACTION_SCREEN_STATE_AUTO,
                        cid);
                break;
        }
        return req;
    }

    public RequestCtrl createRenderMsg(int masterCid) {
        return new RequestCtrl(newMessageId(), RequestCtrl.ACTION_RENDER, masterCid);
    }

    public RequestCtrl createConfirmationMsg() {
        return new RequestCtrl(newMessageId(), RequestCtrl.ACTION_CONFIRM_TRANSITION, 0);
    }

    /**
     * Every factory method gets its id here, so overriding this in a subclass changes the id
     * source for all messages built by this class.
     */
    protected int newMessageId() {
        return mMsgIdProvider.getNewMessageId();
    }
}
