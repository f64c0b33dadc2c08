package com.velnenor.smartconnect.hostapp.protocol;

import android.graphics.Color;

/**
 * Message containing information about the application.
 * 
 */
public class ResourceExtension extends CostanzaResource {

    /**
     * Priority is stored as an ordinal, so constant order is the stored value. Ordinal 0 is
     * HIGHEST, which is what an extension reads as before setPriority is called.
     */
    public static enum ExtensionPriority {
        APPLICATION_ALERT_PRIORITY_HIGHEST, // System extension (hidden, not selectable)

        APPLICATION_ALERT_PRIORITY_INCOMING_CALL, // Incoming call

        APPLICATION_ALERT_PRIORITY_BATTERY_WARNING, // Battery Warning

        APPLICATION_ALERT_PRIORITY_ALARM, // Alarm

        APPLICATION_ALERT_PRIORITY_TIMER, // Timer

        APPLICATION_ALERT_PRIORITY_NOTIFICATION_MSG, // Notification

        APPLICATION_ALERT_PRIORITY_NONE // Normal apps can use "None" to
                                        // avoid interrupting the
                                        // user's current application.
    }

    private int mNameCid;
    private int mIconCid;
    private int mIconOfflineCid;
    private int mPriority;
    private int mCapabilities;
    /**
     * Defaults that apply until set: black color, shown on the home screen, and a relative cid of
     * -1.
     */
    private int mColor = Color.BLACK; // default
    private boolean mShowOnHomeScreen = true;
    private int mRelativeCid = -1;
    private int mSupportedDrawingSpecs;

    public ResourceExtension(int newcid, int newMessageIdentity) {
        super(newcid, newMessageIdentity);
        cidType = CidTypes.RESOURCE_EXTENSION;
    }

    public int getNameCid() {
        return mNameCid;
    }

    public void setNameCid(int nameCid) {
        this.mNameCid = nameCid;
    }

    public int getIconCid() {
        return mIconCid;
    }

    public void setIconCid(int iconCid) {
        this.mIconCid = iconCid;
    }

    public int getIconOfflineCid() {
        return mIconOfflineCid;
    }

    public void setIconOfflineCid(int iconOfflineCid) {
        this.mIconOfflineCid = iconOfflineCid;
    }

    /**
     * mPriority only comes from an ordinal or its default of 0, so the index stays in range.
     */
    public ExtensionPriority getPriority() {
        return ExtensionPriority.values()[mPriority];
    }

    public void setPriority(ExtensionPriority priority) {
        this.mPriority = priority.ordinal();
    }

    public int getCapabilities() {
        return mCapabilities;
    }

    public void setCapabilities(int capabilites) {
        this.mCapabilities = capabilites;
    }

    public int getSupportedDrawingSpecs() {
        return mSupportedDrawingSpecs;
    }

    public void setSupportedDrawingSpecs(int supportedDrawingSpecs) {
        this.mSupportedDrawingSpecs = supportedDrawingSpecs;
    }

    /**
     * @return the color of the extension
     */
    public int getColor() {
        return mColor;
    }

    /**
     * @param color the color of the extension
     */
    public void setColor(int color) {
        this.mColor = color;
    }

    /**
     * @return showOnHomeScreen
     */
    public boolean getShowOnHomeScreen() {
        return mShowOnHomeScreen;
    }

    /**
     * @param show whether the extension is shown on the home screen
     */
    public void setShowOnHomeScreen(boolean show) {
        this.mShowOnHomeScreen = show;
    }

    /**
     * @param relativeCid the relative cid
     */
    public void setRelativeCid(int relativeCid) {
        this.mRelativeCid = relativeCid;
    }
}
