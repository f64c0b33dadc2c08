package com.velnenor.smartconnect.hostapp.preferences.myapps;

import android.content.res.Resources;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * This class is used to normalize the data from different extensions and native apps
 * to be used in the same fragment.
 */

public class AppWrapper {
    private int mCid;
    private final String mPackageName;
    private final String mName;
    private final AppType mType;
    private Object mData;
    private boolean mIsEnabled;


    /**
     * Wraps an extension. When a parent package name is present, the parent's name is shown
     * instead of the extension's own. The Extension is kept as data for getHostAppIconUri().
     */
    public AppWrapper (Extension e, boolean isEnabled) {
        this.mCid = e.getCid();
        this.mPackageName = e.getPackageName();
        if (e.getParentPackageName() != null) {
            this.mName = e.getParent().getName();
        }
        else {
            this.mName = e.getName();
        }
        this.mType = AppType.EXTENSION;
        this.mData = e;
        this.mIsEnabled = isEnabled;
    }

    /**
     * Constructor of our wrapper for the native app.
     * @param packageName the packageName of the native.
     * @param cid the cid of the app to bind a name to an app.
     * @param name the explicit name of the app.
     * @param isEnabled it is enabled or not.
     */
    public AppWrapper(final String packageName,
                      final String cid,
                      final String name,
                      final boolean isEnabled) {
        // cid must be a decimal integer string, or NumberFormatException leaves the constructor.
        // mData stays null for native apps.
        this.mCid = Integer.parseInt(cid);
        this.mPackageName = packageName;
        this.mName = name;
        this.mType = AppType.NATIVE;
        this.mIsEnabled = isEnabled;
    }

    public int getCid() {
        return mCid;
    }

    public void setCid(final int cid) {
        this.mCid = cid;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getName() {
        return mName;
    }

    public AppType getType() {
        return mType;
    }

    public Object getData() {
        return mData;
    }

    public Boolean getIsEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(final boolean isEnabled) {
        this.mIsEnabled = isEnabled;
    }

    public String getHostAppIconUri() {
        // Only extensions carry an icon URI here. Native apps get null.
        return AppType.EXTENSION.equals(mType) ? ((Extension) mData).getHostAppIconUri() : null;
    }

    /**
     * Get the hostAppIconUri of a native HostApp of a certain cid.
     * @param cid the cid of the native HostApp.
     * @param res the resources to fetch a String array from.
     * @return the String representation of the Uri of the image URL.
     */
    public String getHostAppIconUri(final int cid, final Resources res) {

        // Each entry is split on ';'. Field 1 is compared with cid as an integer and field 3 is
        // returned. For example, "a;7;b;c" with cid 7 gives "c".
        String[] nativeApps = res.getStringArray(R.array.native_apps);
        for (String app : nativeApps) {
            String[] nativeApp = app.split(";");
            // Any exception from one entry, such as a non-numeric cid or too few fields, is
            // logged, and the search moves on to the next entry.
            try {
                if (nativeApp == null || nativeApp.length < 2) {
                    throw new IllegalStateException("Bad format of app " + app);
                } else if (cid == Integer.parseInt(nativeApp[1])) {
                    return nativeApp[3];
                }
            }
            catch (Exception e) {
                Dbg.e(e + "");
            }

        }
        // Reached when no entry matches cid.
        return null;
    }

    /**
     * Describes different app types in the SmartConnect software.
     */
    public enum AppType {
        EXTENSION,
        NATIVE
    }

    /**
     * Overrides {@link java.lang.Object equals} method and makes
     * sure that 'this' is equal to another object 'o'.
     *
     * @param o the object to compare 'this' to
     * @return true if the two objects are equal according to this objects definition of equality,
     * false otherwise
     */
    @Override
    public boolean equals(final Object o) {
        // Equality rests only on the package name. Cid, name, type and enabled state are ignored,
        // so an extension and a native app with the same package compare equal.
        boolean result = true;
        if (o != this) {
            if (!(o instanceof AppWrapper)) {
                result = false;
            } else {
                AppWrapper app = (AppWrapper) o;
                if (!mPackageName.equals(app.mPackageName)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return mPackageName == null ? 0 : mPackageName.hashCode();
    }

}
