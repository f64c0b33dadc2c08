/*
 * Turns debug events into debug log entries and crash reports, and sends typed debug commands to
 * the device. handleDebugEvent filters events by build type and decodes the payload by action. It
 * passes error, fatal and MTBF dump payloads to MTBFReporter, then stores any resulting LogMessage
 * through LogProvider. sendDebugCommand wraps command bytes in a DebugEvent, sends it through the
 * application's CommunicationManager and then feeds it to handleDebugEvent so the outgoing command
 * is logged too. Collaborators are fetched from the application context on each call, so the
 * context's application must be a CostanzaHostApplication.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import android.content.Context;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.DebugEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DebugEventManager {

    private final Context mContext;

    public DebugEventManager(final Context context) {
        mContext = context;
    }

    /**
     * Called for incoming events by DebugEventMessageListener and for outgoing commands by
     * sendDebugCommand.
     */
    public void handleDebugEvent(DebugEvent debugEvent) {
        int action = debugEvent.getAction();

        // outside debug builds only report (1), fatal (2) and dump (4) events are handled
        if (!isDebugBuild()
                && action != DebugEvent.ACTION_ERROR
                && action != DebugEvent.ACTION_FATAL
                && action != DebugEvent.ACTION_DUMP)
            return;

        byte[] data = debugEvent.getData();

        // logMessage stays null for dump events, so those are never inserted into the log.
        LogMessage logMessage = null;
        LogMessage.Type type;

        switch (action) {
            case DebugEvent.ACTION_INFO:
                type = LogMessage.Type.INFO;
                try {
                    // Text payloads are decoded as UTF-8.
                    String str = new String(data, "UTF-8");
                    logMessage =
                            new LogMessage(str, type);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case DebugEvent.ACTION_ERROR:
                type = LogMessage.Type.ERROR;
                try {
                    String str = new String(data, "UTF-8");
                    logMessage =
                            new LogMessage(str, type);
                    // Errors go to both the log table and MTBFReporter.
                    MTBFReporter.addDropboxEntry(mContext, str);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case DebugEvent.ACTION_FATAL:
                type = LogMessage.Type.FATAL;
                try {
                    String str = new String(data, "UTF-8");
                    logMessage =
                            new LogMessage(str, type);
                    MTBFReporter.addDropboxEntry(mContext, str);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case DebugEvent.ACTION_COMMAND:
                type = LogMessage.Type.COMMAND;
                try {
                    String str = new String(data, "UTF-8");
                    logMessage =
                            new LogMessage(str, type);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case DebugEvent.ACTION_DUMP:
                type = LogMessage.Type.DUMP;
                try {
                    // A malformed dump makes DumpSection throw; the trace is printed and the event
                    // is dropped.
                    DumpSection ds = new DumpSection(data);
                    // This is an exact comparison, not a bit test, so a section with type 0x9
                    // carries the MTBF bit but is not forwarded.
                    if (ds.getType() == DumpSection.TDbgEvH_DumpSelMTBF)
                        MTBFReporter.addDropboxEntry(mContext, ds.getDataAsString());
                } catch (DumpSection.DumpFormatException e) {
                    e.printStackTrace();
                }
                break;
            // Unknown actions reach this branch only when isDebugBuild returns true; otherwise the
            // filter above returns first.
            default:
                type = LogMessage.Type.INFO;
                logMessage = new LogMessage("Unknown debug event action", type);
                break;
        }

        if (logMessage != null) {
            LogProvider.insertLogMessage(mContext, logMessage);
        }
    }
    
    /**
     * Debug-only features are switched off; always returns false.
     */
    private boolean isDebugBuild(){
        return false;
    }
    
    void sendDebugCommand(byte[] cmd){
        // As isDebugBuild is written, this returns at once and nothing is sent or logged.
        if(!isDebugBuild()) return;
        
        MessageIdProvider msgIdProvider = getMessageIdProvider();
        List<CostanzaMessage> messages = new ArrayList<CostanzaMessage>();
        // The same new id serves as both message id and event id.
        int messageId = msgIdProvider.getNewMessageId();
        DebugEvent m = new DebugEvent(messageId);
        m.setAction(DebugEvent.ACTION_COMMAND);
        m.setData(cmd);
        m.setEventId(messageId);
        
        messages.add(m);
        getCommunicationManager().send(messages);
        
        // The local copy is logged as a COMMAND entry containing the sent bytes.
        handleDebugEvent(m);
    }

    private CommunicationManager getCommunicationManager() {
        return ((CostanzaHostApplication) mContext.getApplicationContext())
                .getCommunicationManager();
    }

    private MessageIdProvider getMessageIdProvider() {
        return ((CostanzaHostApplication) mContext.getApplicationContext())
                .getMessageIdProvider();
    }
}
