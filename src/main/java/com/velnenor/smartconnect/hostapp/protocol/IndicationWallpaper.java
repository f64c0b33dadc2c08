package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * Indication with an action code and the CID of a wallpaper.
 */
public class IndicationWallpaper extends CostanzaMessage {

    private int mAction;
    private int mCid;

    /**
     * @param newMessageId
     *            Used to identify the message.
     */
    public IndicationWallpaper(int newMessageId) {
        super(newMessageId);
        type = Types.TYPE_WALLPAPER_IND;
    }

    /**
     * @return The action type of the indication.
     */
    public int getAction() {
        return mAction;
    }

    /**
     * @return The wallpaper CID of the indication.
     */
    public int getCid() {
        return mCid;
    }

    /**
     * The action prints in decimal and the CID in hex, for example wallpaperCid=0x00000010.
     */
    @Override
    protected void toString(StringBuilder sb) {
        super.toString(sb);
        appendProperty(sb, "action", mAction);
        appendHexProperty(sb, "wallpaperCid", mCid);
    }
}
