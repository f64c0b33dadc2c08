/*
 * Connects the communication layer to DebugEventManager. It declares interest in the debug-event
 * message type, and each delivered message is cast to DebugEvent, traced through Dbg when debug
 * logging is on, and passed to handleDebugEvent.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.DebugEvent;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class DebugEventMessageListener implements CommunicationManager.CostanzaMessageListener {

    private final DebugEventManager mDebugEventManager;

    public DebugEventMessageListener(final DebugEventManager debugEventManager) {
        mDebugEventManager = debugEventManager;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_EVENT_DEBUG;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // The cast relies on only TYPE_EVENT_DEBUG messages reaching this listener, as
        // getMessageTypeToListenFor declares; any other message type would throw
        // ClassCastException.
        DebugEvent debugEvent = (DebugEvent)msg;
        // Checking Dbg.d() first avoids building the trace string when debug logging is off.
        if (Dbg.d()) Dbg.d("Communications manager: Got DebugEvent action: " + debugEvent
                .getAction() + ", type: " + debugEvent.getType());

        mDebugEventManager.handleDebugEvent(debugEvent);
    }

}
