/*
 * Receives control response messages from the accessory link and calls the render listener's
 * onRendered when a response reports a finished render; every other response is only logged.
 * getMessageTypeToListenFor declares the single message type this listener handles, and onMessage
 * relies on it.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.ResponseCtrl;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Listens for costanza ControlResponse messages.
 * Signals when ControlRender:s have been rendered.
 */
public class ControlResponseMessageListener implements CommunicationManager.CostanzaMessageListener {

    private final RenderListener mRenderListener;

    public ControlResponseMessageListener(RenderListener renderListener) {
        this.mRenderListener = renderListener;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_CONTROL_RSP;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // The cast assumes only messages of the declared control response type reach this method;
        // any other type would throw ClassCastException.
        ResponseCtrl ctrlResponse = (ResponseCtrl) msg;
        if (Dbg.v()) {
            Dbg.d("Received ControlResponse (action=%d, value=%d).", ctrlResponse.getAction(),
                    ctrlResponse.getValue());
        }
        // Action 6 reports a finished render.
        if (ctrlResponse.getAction() == 6) {
            mRenderListener.onRendered();
        }
    }
}
