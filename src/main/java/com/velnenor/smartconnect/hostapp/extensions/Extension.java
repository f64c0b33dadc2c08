package com.velnenor.smartconnect.hostapp.extensions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.NotificationSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data class representing an extension on the phone side.
 */
public class Extension {

    /**
     * How the home screen visibility of the extension is decided.
     */
    enum ShowOnHomeScreen {
        /**
         * Only LET_PROPERTIES_DECIDE lets sources and control API version decide; the other two
         * are set through showOnHomeScreen(boolean).
         */
        LET_PROPERTIES_DECIDE, FORCE_SHOW,
        FORCE_DONT_SHOW
    }

    public static final String CHILD_SUFFIX = ".child";

    /**
     * Null until setId is called; the copy constructor leaves it null.
     */
    private Long mId;

    /**
     * All four CIDs start at -1; only mCid is a constructor argument, the rest come from their
     * setters or setCids.
     */
    private int mCid = -1; // remote id
    private int mNameCid = -1;
    private int mExtensionIconCid = -1;
    private int mExtensionIconOfflineCid = -1;

    private final int mNotificationApiVersion;
    private final String mPackageName;
    private final String mName;
    private final String mExtensionKey;
    private final String mExtensionIconUri;
    private final String mExtension48PxIconUri;
    private final String mExtensionIconUriBlackWhite;
    private final String mConfigurationActivity;
    private final String mHostAppIconUri;
    private final String mConfigurationText;

    private final String mHostAppPackage;
    private final int mWidgetApiVersion;
    private final int mControlApiVersion;
    private final int mSensorApiVersion;
    private final int mLaunchMode;
    private final boolean mSupportsActiveLowPowerMode;
    private final int mApiRegistrationId;

    /**
     * Never null: a null constructor argument becomes an empty CopyOnWriteArrayList, while a
     * passed list is kept and shared, not copied.
     */
    private final List<NotificationSource> mSources;
    private ShowOnHomeScreen mShowOnHomeScreen = ShowOnHomeScreen.LET_PROPERTIES_DECIDE;

    /**
     * setChild clears the caller's own mParent, so right after it the parent reports isChild()
     * false.
     */
    private Extension mParent;
    private Extension mChild;

    private boolean mSupportsBackKey;

    private boolean mInstalled;

    /**
     * Constructs the Extension.
     *
     * @param name The extension name.
     * @param extensionKey The extension key.
     * @param notificationApiVersion The notification API version.
     * @param configurationActivity The fully qualified path to the configuration activity.
     * @param configurationText The configuration text.
     * @param hostAppIconUri The Uri of the icon to show in the host application.
     * @param extensionIconUri The Uri of the Extension icon.
     * @param extension48PxIconUri The Uri of the Extension icon with 48 by 48 pixels.
     * @param extensionIconUriBlackWhite The Uri of the black and white Extension icon.
     * @param packageName The package name of the extension.
     * @param sources The notification sources provided by the extension.
     * @param hostAppPackage The host application package name.
     * @param widgetApiVersion The widget API version.
     * @param controlApiVersion The control API version.
     * @param sensorApiVersion The sensor API version.
     * @param cid The CID for the extension.
     * @param launchMode The launch mode.
     * @param supportsLowPowerMode <code>True</code> if the extension supports active low power mode.
     * @param apiRegistrationId The API registration ID.
     */
    public Extension(String name, String extensionKey, int notificationApiVersion,
            String configurationActivity, String configurationText, String hostAppIconUri,
            String extensionIconUri, String extension48PxIconUri,
            String extensionIconUriBlackWhite, String packageName,
            List<NotificationSource> sources, String hostAppPackage, int widgetApiVersion,
            int controlApiVersion, int sensorApiVersion, int cid, int launchMode,
            boolean supportsLowPowerMode, int apiRegistrationId) {

        // Name and key must be non-empty and the notification API version non-negative; otherwise
        // the constructor throws IllegalArgumentException.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Extension must have a name!");
        }
        mName = name;
        if (TextUtils.isEmpty(extensionKey)) {
            throw new IllegalArgumentException("Extension must have a key!");
        }
        mExtensionKey = extensionKey;
        if (notificationApiVersion < 0) {
            throw new IllegalArgumentException("Notification API version must be >= 0!");
        }
        mNotificationApiVersion = notificationApiVersion;
        // A host app package is required only for control extensions, those with control API
        // version above 0; others may leave it null or empty.
        if (controlApiVersion > 0 && TextUtils.isEmpty(hostAppPackage)) {
            throw new IllegalArgumentException("No host app package set!");
        }
        mHostAppPackage = hostAppPackage;
        mConfigurationActivity = configurationActivity;
        mConfigurationText = configurationText;
        mHostAppIconUri = hostAppIconUri;
        mExtensionIconUri = extensionIconUri;
        mExtension48PxIconUri = extension48PxIconUri;
        mExtensionIconUriBlackWhite = extensionIconUriBlackWhite;
        mPackageName = packageName;
        mSources = sources == null ? new CopyOnWriteArrayList<NotificationSource>() : sources;
        mWidgetApiVersion = widgetApiVersion;
        mControlApiVersion = controlApiVersion;
        mSensorApiVersion = sensorApiVersion;
        mLaunchMode = launchMode;
        mCid = cid;
        mChild = null;
        mSupportsActiveLowPowerMode = supportsLowPowerMode;
        mApiRegistrationId = apiRegistrationId;
    }

    /**
     * The source list and the parent and child links are shared with other, not copied; those
     * relatives still point back at other. The database ID, name and icon CIDs and a forced home
     * screen choice are not carried over, so they return to null, -1 and LET_PROPERTIES_DECIDE.
     */
    protected Extension(Extension other) {
        this(other.getName(), other.getExtensionKey(), other.getNotificationApiVersion(), other
                .getConfigurationActivityName(), other.getConfigurationText(), other
                .getHostAppIconUri(), other.getExtensionIconUri(), other
                .getExtension48PxIconUri(), other.getExtensionIconUriBlackWhite(), other
                .getPackageName(), other.getNotificationSources(), other.getHostAppPackage(), other
                .getWidgetApiVersion(), other.getControlApiVersion(), other.getSensorApiVersion(),
                other.getCid(), other.getExtensionLaunchMode(),
                other.supportsActiveLowPowerMode(), other.getApiRegistrationId());

        mSupportsBackKey = other.supportsBackKey();
        mInstalled = other.isInstalled();
        mChild = other.getChild();
        mParent = other.getParent();
    }

    /**
     * Get the ID of the extension. The ID is the database ID on the phone side.
     *
     * @return The ID.
     */
    public Long getId() {
        return mId;
    }

    /**
     * Set the CID of the extension. The CID is the identification of the extension on the accessory side.
     *
     * @param cid The CID.
     */
    public void setCid(int cid) {
        mCid = cid;
    }

    /**
     * Get the CID of the extension. The CID is the identification of the extension on the accessory side.
     *
     * @return The CID.
     */
    public int getCid() {
        return mCid;
    }

    /**
     * Set the ID of the extension. The ID is the database ID on the phone side.
     *
     * @param id The ID of the extension.
     */
    public void setId(long id) {
        this.mId = id;
    }

    /**
     * Get the name of the extension.
     *
     * @return The name of the extension.
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the extension-side CID for the name string.
     *
     * @return The name CID.
     */
    public int getNameCid() {
        return mNameCid;
    }

    /**
     * Get the fully qualified path to the activity used for configuring this extension.
     *
     * @return The fully qualified path to the activity used for configuring this extension.
     */
    public String getConfigurationActivityName() {
        return mConfigurationActivity;
    }

    /**
     * Get the configuration text for this extension.
     *
     * @return The configuration text for this extension.
     */
    public String getConfigurationText() {
        return mConfigurationText;
    }

    /**
     * Get the URI to an icon representing this extension on the host side.
     *
     * @return The URI to an icon representing this extension on the host side.
     */
    public String getHostAppIconUri() {
        return mHostAppIconUri;
    }

    /**
     * Get the URI to an icon representing this extension on the accessory side.
     *
     * @return The URI.
     */
    public String getExtensionIconUri() {
        return mExtensionIconUri;
    }

    /**
     * Get the extension icon 48x48.
     *
     * @return The URI; may be <code>null</code>.
     */
    public String getExtension48PxIconUri() {
        return mExtension48PxIconUri;
    }

    /**
     * Return the 48px icon, or if that does not exist the normal sized icon.
     *
     * @return Either the 48px uri, or the normal sized one.
     */
    public String getBiggestExtensionIconUri() {
        if (mExtension48PxIconUri != null) {
            return mExtension48PxIconUri;
        } else {
            return mExtensionIconUri;
        }
    }

    /**
     * Get the extension-side CID for the Extension icon.
     *
     * @return The CID.
     */
    public int getExtensionIconCid() {
        return mExtensionIconCid;
    }

    /**
     * Get the extension-side CID for the offline icon.
     *
     * @return The CID.
     */
    public int getExtensionIconOfflineCid() {
        return mExtensionIconOfflineCid;
    }

    /**
     * Get the URI to an icon representing this extension on the accessory side (black and white
     * version).
     *
     * @return The URI to an icon representing this extension on the accessory side (black and white
     *         version).
     */
    public String getExtensionIconUriBlackWhite() {
        return mExtensionIconUriBlackWhite;
    }

    /**
     * Get the key for this extension.
     *
     * @return The key for this extension.
     */
    public String getExtensionKey() {
        return mExtensionKey;
    }

    /**
     * Gets the notification API version of this extension.
     *
     * @return An integer representing the notification API version.
     */
    public int getNotificationApiVersion() {
        return mNotificationApiVersion;
    }

    /**
     * Get the package name of the extension package for intent routing.
     *
     * @return The package name.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /*
     * Children extensions use the parent's package name when working with the registration
     * API.
     */
    /**
     * Get the base package name, for intent routing, used by the children extensions when working
     * with the registration API.
     *
     * @return The package name.
     */
    public String getBasePackageName() {
        String pkgName;
        // Decided by mParent alone, so a parent with a child still gets its own package name.
        if (mParent != null) {
            pkgName = mParent.getPackageName();
        } else {
            pkgName = mPackageName;
        }

        if (Dbg.d()) {
            Dbg.d("Getting base pkg Name for %s parent=%s base=%s.", mPackageName,
                    getParentPackageName(), pkgName);
        }

        return pkgName;
    }

    /**
     * Get the notification sources from themselves or from their children or parents
     *
     * @return The notifications sources.
     */
    public List<NotificationSource> getNotificationSourcesFromDualExtension() {
        // Below notification API 1 an extension borrows sources: from its child first, then its
        // parent, each only if that one is at API 1 or above; otherwise its own, possibly empty,
        // list is returned.
        if (mNotificationApiVersion < 1) {
            if (mChild != null && mChild.getNotificationApiVersion() > 0) {
                if (Dbg.d()) {
                    Dbg.d("Sources gotten from to child of: " + mName);
                }
                return mChild.getNotificationSources();
            } else if (mParent != null && mParent.getNotificationApiVersion() > 0) {
                if (Dbg.d()) {
                    Dbg.d("Sources gotten from parent of: " + mName);
                }
                return mParent.getNotificationSources();
            } else if (Dbg.d()) {
                Dbg.e("Sources not gotten from child/parent");
            }
        }
        return mSources;
    }

    /**
     * Get the notification sources from themselves
     *
     * @return The notifications sources.
     */
    public List<NotificationSource> getNotificationSources() {
        return mSources;
    }

    /**
     * Add a notification source from the host app side.
     *
     * @param source The notification source.
     */
    public void addNotificationSource(NotificationSource source) {
        // Sources are keyed by SmartConnect source ID: an entry with the same ID is removed before
        // the new one is appended, so the replacement moves to the end.
        if (mNotificationApiVersion >= 1) {
            for (NotificationSource s : mSources) {
                if (source.getSmartConnectSourceId() == s.getSmartConnectSourceId()) {
                    // Breaking right after the removal keeps the loop from going on over a list it
                    // just changed.
                    mSources.remove(getIndex(s));
                    break;
                }
            }
            mSources.add(source);
        } else {
            // Below API 1 the source is forwarded to the child, then the parent, under the same
            // rule as getNotificationSourcesFromDualExtension; if neither qualifies it is dropped.
            if (mChild != null && mChild.getNotificationApiVersion() > 0) {
                if (Dbg.d()) {
                    Dbg.d("Sources added to child of: " + mName);
                }
                mChild.addNotificationSource(source);
            } else if (mParent != null && mParent.getNotificationApiVersion() > 0) {
                if (Dbg.d()) {
                    Dbg.d("Sources added to parent of: " + mName);
                }
                mParent.addNotificationSource(source);
            } else if (Dbg.d()) {
                Dbg.e("Sources not added " + mName + " is not a notificaiton extension");
            }
        }
    }

    /**
     * Remove a notification source from the host app side.
     *
     * @param source The notification source to remove.
     */
    public void removeNotificationSource(NotificationSource source) {
        // Matches by SmartConnect source ID, not by object identity, so any source with the same
        // ID is removed.
        int index = getIndex(source);
        if (index >= 0) {
            mSources.remove(index);
        }
    }

    /**
     * Get the host app package name, or {@code null} if no such value exists.
     *
     * @return Host app package name, or {@code null}.
     */
    public String getHostAppPackage() {
        return mHostAppPackage;
    }

    /**
     * Get the widget API version that this extension uses.
     *
     * @return The widget API version that this extension uses.
     */
    public int getWidgetApiVersion() {
        return mWidgetApiVersion;
    }

    /**
     * Get the control API version that this extension uses.
     *
     * @return The control API version that this extension uses.
     */
    public int getControlApiVersion() {
        return mControlApiVersion;
    }

    /**
     * Get the sensor API version that this extension uses.
     *
     * @return The sensor API version that this extension uses.
     */
    public int getSensorApiVersion() {
        return mSensorApiVersion;
    }

    /**
     * Get the launch mode of the extension.
     *
     * @return The launch mode.
     */
    public int getExtensionLaunchMode() {
        return mLaunchMode;
    }

    /**
     * Get the index of a notification source.
     *
     * @param source Notification source to check for.
     * @return Index in the list of notification sources. -1 if it couldn't find anything.
     */
    private int getIndex(NotificationSource source) {
        // Returns the first match, so with duplicate IDs later entries are never found.
        for (int i = 0, l = mSources.size(); i < l; i++) {
            NotificationSource notificationSource = mSources.get(i);
            if (notificationSource.getSmartConnectSourceId() == source.getSmartConnectSourceId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares this Extension with another Extension.
     */
    @Override
    public boolean equals(Object o) {
        // Compares the descriptive properties only; the database ID, CIDs, parent and child links,
        // back key support, installed state and API registration ID are ignored.
        boolean eq = false;

        if (o instanceof Extension) {
            Extension extension = (Extension) o;

            // Home screen visibility is compared as the resolved boolean, so FORCE_SHOW equals
            // LET_PROPERTIES_DECIDE on an extension that has sources.
            eq = TextUtils.equals(extension.getConfigurationActivityName(),
                    mConfigurationActivity)
                    && TextUtils.equals(extension.getConfigurationText(), mConfigurationText)
                    && TextUtils.equals(extension.getExtensionIconUri(), mExtensionIconUri)
                    && TextUtils.equals(extension.getExtension48PxIconUri(),
                            mExtension48PxIconUri)
                    && TextUtils.equals(extension.getExtensionIconUriBlackWhite(),
                            mExtensionIconUriBlackWhite)
                    && TextUtils.equals(extension.getExtensionKey(), mExtensionKey)
                    && TextUtils.equals(extension.getHostAppIconUri(), mHostAppIconUri)
                    && TextUtils.equals(extension.getName(), mName)
                    && extension.getNotificationApiVersion() == mNotificationApiVersion
                    && extension.getExtensionLaunchMode() == mLaunchMode
                    && TextUtils.equals(extension.getPackageName(), this.getPackageName())
                    && extension.getControlApiVersion() == mControlApiVersion
                    && extension.getSensorApiVersion() == mSensorApiVersion
                    && extension.getWidgetApiVersion() == mWidgetApiVersion
                    && extension.getShowOnHomeScreen() == this.getShowOnHomeScreen()
                    && extension.supportsActiveLowPowerMode() == mSupportsActiveLowPowerMode
                    && TextUtils.equals(extension.getHostAppPackage(), mHostAppPackage);

            if (eq) {
                List<NotificationSource> otherSources = extension.getNotificationSources();
                List<NotificationSource> thisSources = this.getNotificationSources();
                // True when both lists are null or both are non-null; exactly one null makes the
                // extensions unequal.
                if ((otherSources == null || thisSources != null)
                        && (thisSources == null || otherSources != null)) {
                    // Non-null lists match when sizes agree and this one contains all of the
                    // other's, using NotificationSource equality; order does not matter.
                    eq = otherSources == null
                            || thisSources == null
                            || (extension.getNotificationSources().size() == this
                                    .getNotificationSources().size() && this
                                    .getNotificationSources().containsAll(
                                            extension.getNotificationSources()));
                } else {
                    eq = false;
                }
            }
        }

        return eq;
    }

    /**
     * Not implemented; returns a constant.
     */
    @Override
    public int hashCode() {
        // A constant keeps equal extensions hashing alike, as equals requires, but puts every
        // instance in one bucket; with assertions enabled the call fails.
        assert false : "hashCode not implemented for Extension";
        return 42;
    }

    /**
     * Set the extension-side CID for the name string.
     *
     * @param cid The CID.
     */
    public void setNameCid(int cid) {
        mNameCid = cid;
    }

    /**
     * Set the extension-side CID for the Extension icon.
     *
     * @param cid The CID.
     */
    public void setExtensionIconCid(int cid) {
        mExtensionIconCid = cid;
    }

    /**
     * Set the extension-side CID for the offline icon.
     *
     * @param cid The CID.
     */
    public void setExtensionIconOfflineCid(int cid) {
        mExtensionIconOfflineCid = cid;
    }

    /**
     * Set the CIDs of the resources from another extension.
     *
     * @param extension The extension to get the CIDs from.
     */
    public void setCids(Extension extension) {
        // The four CIDs are overwritten unconditionally, including with -1 when the other
        // extension has none assigned.
        setCid(extension.getCid());
        setNameCid(extension.getNameCid());
        setExtensionIconCid(extension.getExtensionIconCid());
        setExtensionIconOfflineCid(extension.getExtensionIconOfflineCid());
        // Source CIDs are copied only into sources with the same SmartConnect source ID whose CID
        // is still 0, and only from a non-zero CID, so assigned ones are kept.
        for (NotificationSource s : extension.getNotificationSources()) {
            for (NotificationSource sClient : getNotificationSources()) {
                if (s.getSmartConnectSourceId() == sClient.getSmartConnectSourceId()
                        && s.getCid() != 0 && sClient.getCid() == 0) {
                    sClient.setCid(s.getCid());
                    break;
                }
            }
        }
    }

    /**
     * Determine if the extension supports the back key.
     *
     * @return <code>true</code> if the extension supports the back key.
     */
    public boolean supportsBackKey() {
        return mSupportsBackKey;
    }

    /**
     * Set if the extension supports the back key.
     *
     * @param supportBackKey <code>true</code> to mark this extension as supporting back key.
     */
    public void setSupportsControlBack(boolean supportBackKey) {
        mSupportsBackKey = supportBackKey;
    }

    /**
     * Set if extension should show on home screen.
     *
     * @param showOnHomeScreen <code>true</code> to show this extension on home screen.
     */
    public void showOnHomeScreen(boolean showOnHomeScreen) {
        // Once called, the decision is forced for good; this class offers no way back to
        // LET_PROPERTIES_DECIDE.
        mShowOnHomeScreen = showOnHomeScreen ? ShowOnHomeScreen.FORCE_SHOW : ShowOnHomeScreen.FORCE_DONT_SHOW;
    }

    /**
     * Determine if extension should show on home screen.
     *
     * @return <code>true</code> to show this extension on home screen.
     */
    public boolean getShowOnHomeScreen() {
        switch (mShowOnHomeScreen) {
            case FORCE_SHOW:
                return true;
            case FORCE_DONT_SHOW:
                return false;
            default:
                // Without a forced choice, an extension shows if it has any notification source or
                // a control API version above 0.
                return mSources.size() > 0 || mControlApiVersion > 0;
        }
    }

    /**
     * Set this Extension's child Extension.
     *
     * @param child The child Extension.
     */
    public void setChild(Extension child) {
        // child must not be null. Clearing mParent first means this extension is not counted as a
        // child at that point; the child's own child link is left as is.
        mParent = null;
        mChild = child;
        mChild.setParent(this);
    }

    private void setParent(Extension parent) {
        mParent = parent;
    }

    /**
     * Get this Extension's child Extension.
     *
     * @return The child Extension.
     */
    public Extension getChild() {
        return mChild;
    }

    /**
     * Get the parent Extension package name, <code>null</code> if there is no parent.
     *
     * @return Parent Extension package name, <code>null</code> if there is no parent
     */
    public String getParentPackageName() {
        return mParent != null ? mParent.getPackageName() : null;
    }

    /**
     * Determine if this Extension supports active low power mode.
     *
     * @return <code>true</code> if this Extension supports active low power mode.
     */
    public boolean supportsActiveLowPowerMode() {
        return mSupportsActiveLowPowerMode;
    }

    /**
     * Returns the package name of the extension.
     *
     * @return Extension string identifier.
     */
    @Override
    public String toString() {
        return mPackageName;
    }

    /**
     * @see com.velnenor.smartconnect.hostapp.extensions.Extension#sendIntent(
     * AhaIntentSender, android.content.Intent).
     */
    public void sendIntent(AhaIntentSender intentSender, String action) {
        sendIntent(intentSender, new Intent(action));
    }

    /**
     * Wraps the intent injecting the important extra attributes to identify an
     * extension aware apps and then sends the intent.
     *
     * @param intentSender The intent sender.
     * @param intent The intent to send and wrap.
     */
    public void sendIntent(AhaIntentSender intentSender, Intent intent) {
        // The intent is addressed to getBasePackageName(), so a child's intent goes to its
        // parent's package, still tagged with the child's own extension key.
        intent.putExtra("extension_key", getExtensionKey());
        intent.setPackage(getBasePackageName());
        // When the sender is AhaIntentSenderImpl, this extra is replaced by that sender's own
        // package name.
        intent.putExtra("aha_package_name", mHostAppPackage);
        intentSender.sendIntent(intent);
    }

    /**
     * Determine if this Extension supports clock widgets.
     *
     * @return <code>true</code> if this Extension supports clock widgets.
     */
    public boolean supportsClockWidgets() {
        return getWidgetApiVersion() > 0;
    }

    /**
     * Determine if this Extension has any notification sources.
     *
     * @return <code>true</code> if this Extension has at least one notification source.
     */
    public boolean hasNotificationsSources() {
        return mSources != null && mSources.size() > 0;
    }

    /**
     * Get the API registration ID that this extension is using.
     *
     * @return The API registration ID that this extension is using.
     */
    public int getApiRegistrationId() {
        return mApiRegistrationId;
    }

    /**
     * Get the extension service component
     *
     * @param context The context to fetch the service component from
     * @param packageName The package of the service component
     *
     * @return The service component
     */
    public static ComponentName getExtensionServiceComponent(Context context, String packageName) {
        // Resolves the service answering the tunnel BIND action inside packageName; returns null
        // when the package has none.
        Intent intent = new Intent("com.sonyericsson.extras.liveware.aef.tunnel.action.BIND");
        intent.setPackage(packageName);
        PackageManager pm = context.getPackageManager();
        ResolveInfo service = pm.resolveService(intent, 0);
        ComponentName service_name;
        if (service != null) {
            service_name = new ComponentName(packageName, service.serviceInfo.name);
        } else {
            service_name = null;
            if (Dbg.d()) {
                Dbg.d("Failed getting extension service name for %s.", packageName);
            }
        }
        return service_name;
    }

    /**
     * True only after a parent's setChild named this extension.
     */
    public boolean isChild() {
        return mParent != null;
    }

    public Extension getParent() {
        return mParent;
    }

    public int getRelativeCid() {
        // A child reports its parent's CID, a parent its child's, and a standalone extension -1.
        return isChild() ? mParent.getCid() : mChild != null ? mChild.getCid() : -1;
    }

    public void setInstalled(boolean installed) {
        mInstalled = installed;
    }

    public boolean isInstalled() {
        return mInstalled;
    }
}
