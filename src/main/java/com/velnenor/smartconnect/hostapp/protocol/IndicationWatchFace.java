package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class IndicationWatchFace extends CostanzaMessage {

    /**
     * Action codes for mAction: set is 0 and get current is 1.
     */
    public static final int ACTION_CODE_SET = 0;
    public static final int ACTION_GET_CURRENT = 1;

    private int mAction;
    private int mCid;

    /**
     * @param newMessageId
     *            Used to identify the message.
     */
    public IndicationWatchFace(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_CLOCK_IND;
    }

    /**
     * @return The action type of the indication.
     */
    public int getAction() {
        return mAction;
    }

    /**
     * @return The watch face CID of the indication.
     */
    public int getCid() {
        return mCid;
    }

    /**
     * The action prints in decimal and the CID in hex, for example watchFaceCid=0x00000020.
     */
    @Override
    protected void toString(StringBuilder sb) {
        super.toString(sb);
        appendProperty(sb, "action", mAction);
        appendHexProperty(sb, "watchFaceCid", mCid);
    }
}
