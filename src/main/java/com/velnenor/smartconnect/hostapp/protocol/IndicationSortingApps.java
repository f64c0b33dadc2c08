/*
 * Message holding an app-sorting action code and an application CID, with getters and a toString
 * that extends the base output.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class IndicationSortingApps extends CostanzaMessage {

    /**
     * Action codes are values 0 to 5, compared against getAction().
     */
    public static final int APPSORTING_IND_CODE_APP_DISABLED = 0;
    public static final int APPSORTING_IND_CODE_APP_ENABLED = 1;
    public static final int APPSORTING_IND_CODE_AZ_SORT = 2;
    public static final int APPSORTING_IND_CODE_CUSTOM_SORT = 3;
    public static final int APPSORTING_IND_CODE_SNAKE_UNLOCKED = 4;
    public static final int APPSORTING_IND_CODE_LUNCH_AHA_SORT = 5;

    private int mAction;
    private int mAppCid;

    /**
     * @param newMessageId
     *            Used to identify the message.
     */
    public IndicationSortingApps(int newMessageId) {
        super(newMessageId);
        // Without this assignment the inherited type field would stay 0.
        type = Types.TYPE_SORTINGAPP_IND;
    }

    /**
     * @return The action type of the indication.
     */
    public int getAction() {
        return mAction;
    }

    /**
     * @return The application CID of the indication.
     */
    public int getAppCid() {
        return mAppCid;
    }

    @Override
    protected void toString(StringBuilder sb) {
        // Calling super first prints msgId and type before action and appCid. appCid goes through
        // the 0x%08x format, so 255 prints as 0x000000ff.
        super.toString(sb);
        appendProperty(sb, "action", mAction);
        appendHexProperty(sb, "appCid", mAppCid);
    }
}
