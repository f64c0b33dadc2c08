package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class DebugEvent extends CostanzaMessage {

    /**
     * Codes for the action field. setAction does not check that it receives one of them.
     */
    public static final int ACTION_INFO = 0;
    public static final int ACTION_ERROR = 1;
    public static final int ACTION_FATAL = 2;
    public static final int ACTION_COMMAND = 3;
    public static final int ACTION_DUMP = 4;

    private int mAction;
    private int mEventId;
    /**
     * Stored by reference without copying, so later changes to the caller's array show up here. It
     * is null until setData is called.
     */
    private byte[] mData;

    /**
     * @param newMessageId
     *            Used to identify the message.
     */
    public DebugEvent(int newMessageId) {
        super(newMessageId);
        // Type code 124.
        type = Types.TYPE_EVENT_DEBUG;
    }

    /**
     * @return The action code part of the DEBUG_EVENT MESSAGE. It indicates how to handle the
     *         debug data received.
     */
    public int getAction() {
        return mAction;
    }

    /**
     * Set the action code.
     *
     * @param action
     *            Defines how to handle the event information.
     */
    public void setAction(int action) {
        mAction = action;
    }

    /**
     * The event ID is used to more clearly specify information/error or command.
     *
     * @return The eventId part of the DEBUG_EVENT MESSAGE.
     */
    public int getEventId() {
        return mEventId;
    }

    /**
     * Set the event ID.
     *
     * @param eventId
     *            The ID to set.
     */
    public void setEventId(int eventId) {
        mEventId = eventId;
    }

    /**
     * @return The eventData part of the DEBUG_EVENT MESSAGE.
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * Set the event data.
     *
     * @param data
     *            The data set.
     */
    public void setData(byte[] data) {
        mData = data;
    }
}
