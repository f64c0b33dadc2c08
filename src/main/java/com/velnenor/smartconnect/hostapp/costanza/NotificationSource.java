package com.velnenor.smartconnect.hostapp.costanza;

import android.text.TextUtils;

/**
 * A source sending out a notification to a watch. An example is a SmartWatch app or Native
 * application.
 */
public class NotificationSource {

    /**
     * Not final and not set by the constructor; it stays 0 until setCid is called. Not part of
     * equals.
     */
    private int mCid;
    private final String mName;
    private final String mIconUri1;
    private final String mIconUri2;
    private final String mIconBlackWhiteUri;
    private boolean mEnabled;
    private final String mExtensionSpecificSourceId;
    private final String mPackageName;
    private final String mAction1;
    private final String mAction2;
    private final String mAction3;

    private final String mActionIconUri1;
    private final String mActionIconUri2;
    private final String mActionIconUri3;
    private final String mTextToSpeechText;
    /**
     * Counts slots in use, not positions. If only action3 is given the count is 1, yet
     * getActionText(0) returns null.
     */
    private final int mActionsCount;
    private int mColor;
    private long mUpdateTime;
    private final long mSmartConnectSourceId;

    /**
     * @param smartConnectSourceId Some id specific for SmartConnect.
     * @param packageName The package name of this source.
     * @param name The name of this source, must not be null.
     * @param iconUri1 The Uri to the first icon.
     * @param iconUri2 The Uri to an alternative icon.
     * @param iconBlackWhiteUri The Uri to the black and white icon.
     * @param action1 The label which is used for the first action, null if this
     * action is not in use.
     * @param actionIconUri1 The Uri to the icon which is used for the first action,
     * null if this action is not in use.
     * @param action2 The label which is used for the second action, null if this
     * action is not in use.
     * @param actionIconUri2 The Uri to the icon which is used for the second action,
     * null if this action is not in use.
     * @param action3 The label which is used for the third action, null if this
     * action is not in use.
     * @param actionIconUri3 The Uri to the icon which is used for the third action,
     * null if this action is not in use.
     * @param textToSpeechText The text to use for text to speech functionality.
     * @param color The accent color; the highest byte is always set to fully opaque.
     * @param updateTime Time of the last change of the notification.
     */
    public NotificationSource(long smartConnectSourceId, String packageName, String name,
            String extensionSpecificSourceId, String iconUri1,
            String iconUri2, String iconBlackWhiteUri, String action1, String action2, String action3,
            String actionIconUri1, String actionIconUri2, String actionIconUri3,
            String textToSpeechText, long updateTime, boolean enabled, int color) {
        // name is the only required argument. Null throws IllegalArgumentException, but an empty
        // string is accepted.
        if (name == null) {
            throw new IllegalArgumentException("Name must be specified!");
        }
        mSmartConnectSourceId = smartConnectSourceId;
        mPackageName = packageName;
        mName = name;
        mExtensionSpecificSourceId = extensionSpecificSourceId;
        mIconUri1 = iconUri1;
        mIconUri2 = iconUri2;
        mIconBlackWhiteUri = iconBlackWhiteUri;

        int actionsCount = 0;

        mAction1 = action1;
        mActionIconUri1 = actionIconUri1;
        // A slot counts as used if either its label or its icon Uri is non-null.
        if (action1 != null || actionIconUri1 != null) {
            actionsCount++;
        }

        mAction2 = action2;
        mActionIconUri2 = actionIconUri2;
        if (action2 != null || actionIconUri2 != null) {
            actionsCount++;
        }

        mAction3 = action3;
        mActionIconUri3 = actionIconUri3;
        if (action3 != null || actionIconUri3 != null) {
            actionsCount++;
        }

        mActionsCount = actionsCount;
        mTextToSpeechText = textToSpeechText;
        mUpdateTime = updateTime;
        mEnabled = enabled;
        // Goes through setColor so the alpha byte is always forced to opaque.
        setColor(color);
    }

    /**
     * @return the Uri to the first icon.
     */
    public String getIcon1() {
        return mIconUri1;
    }

    /**
     * @return the Uri to an alternative icon.
     */
    public String getIcon2() {
        return mIconUri2;
    }

    /**
     * @return the Uri to the black and white icon.
     */
    public String getIconBlackWhite() {
        return mIconBlackWhiteUri;
    }

    /**
     * @return Some id specific for SmartConnect.
     */
    public long getSmartConnectSourceId() {
        return mSmartConnectSourceId;
    }

    /**
     * Sets the CID of this source.
     *
     * @param cid the CID
     */
    public void setCid(int cid) {
        // The CID can change after construction and is not part of equals.
        mCid = cid;
    }

    public int getCid() {
        return mCid;
    }

    /**
     * @return The package name of this source.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * @return the name attached to this source
     */
    public String getName() {
        return mName;
    }

    public String getExtensionSpecificSourceId() {
        return mExtensionSpecificSourceId;
    }

    public int getActionsCount() {
        return mActionsCount;
    }

    /**
     * Positions 0 to 2 map to the three labels. Any other position returns null, the same as an
     * unused slot.
     */
    public String getActionText(int position) {
        String result = null;
        switch (position) {
            case 0:
                result = mAction1;
                break;
            case 1:
                result = mAction2;
                break;
            case 2:
                result = mAction3;
                break;
            default:
                break;
        }
        return result;
    }

    public String getActionIconUri(int position) {
        String result = null;
        switch (position) {
            case 0:
                result = mActionIconUri1;
                break;
            case 1:
                result = mActionIconUri2;
                break;
            case 2:
                result = mActionIconUri3;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns a fixed id, "action_1" to "action_3", for positions 0 to 2 even when that slot is
     * unused. Other positions return null.
     */
    public String getAction(int position) {
        String result = null;
        switch (position) {
            case 0:
                result = "action_1";
                break;
            case 1:
                result = "action_2";
                break;
            case 2:
                result = "action_3";
                break;
            default:
                break;
        }
        return result;
    }

    public String getTextToSpeechText() {
        return mTextToSpeechText;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    private void setColor(int color) {
        // ORs in a full alpha byte, for example 0x00336699 becomes 0xff336699. Any alpha passed
        // in, such as 0x80, is replaced.
        mColor = color | 0xff000000;
    }

    public int getColor() {
        return mColor;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares labels, ids, icons, name, package, text to speech, enabled and update time,
        // with two nulls counting as equal. CID, color, smartConnectSourceId and action icon Uris
        // are not compared.
        if (obj instanceof NotificationSource) {
            NotificationSource ns = (NotificationSource) obj;
            if (TextUtils.equals(ns.getActionText(0), getActionText(0)) &&
                    TextUtils.equals(ns.getActionText(1), getActionText(1)) &&
                    TextUtils.equals(ns.getActionText(2), getActionText(2)) &&
                    TextUtils.equals(ns.getExtensionSpecificSourceId(),
                            getExtensionSpecificSourceId()) &&
                    TextUtils.equals(ns.getIcon1(), getIcon1()) &&
                    TextUtils.equals(ns.getIcon2(), getIcon2()) &&
                    TextUtils.equals(ns.getIconBlackWhite(), getIconBlackWhite()) &&
                    TextUtils.equals(ns.getName(), getName()) &&
                    TextUtils.equals(ns.getPackageName(), getPackageName()) &&
                    TextUtils.equals(ns.getTextToSpeechText(), getTextToSpeechText()) &&
                    ns.isEnabled() == isEnabled() &&
                    ns.getUpdateTime() == getUpdateTime()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Always throws, so instances must never be put in a HashMap, HashSet or anything else
        // that calls hashCode.
        throw new AssertionError("hashCode not implemented for: " + getClass());
    }
}
