package com.velnenor.smartconnect.hostapp.extensions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velnenor.smartconnect.hostapp.Dbg;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Is used for handling extension tunnels. It is used for opening, caching and closing of tunnels to
 * any installed extensions.
 */
public class ExtensionServiceTunnelManager implements ExtensionManager.ExtensionsChangeListener {
    private final IncomingIntentDelegator mIntentDelegator;
    private final Context mContext;
    /**
     * Keyed by the intent's package name; at most one tunnel per package.
     */
    private final HashMap<String, ExtensionServiceTunnel> mActiveTunnels
            = new LinkedHashMap<String, ExtensionServiceTunnel>();
    /**
     * A null component is cached too, and containsKey tells it apart from an absent key. A package
     * without a tunnel service is not looked up again until onExtensionsUpdated evicts it.
     */
    private final HashMap<String, ComponentName> mTunnelNameCache
            = new LinkedHashMap<String, ComponentName>();

    /**
     * Constructor which creates an ExtensionServiceTunnelManager and sets its intent delegator and
     * context.
     * 
     * @param context is the Android Context. Caller is responsible for security/permissions
     *                and timing of calls (i.e. if the context is valid)
     * @param intentDelegator the IncomingIntentDelegator which incoming tunneled Intents will
     *                        be delegated to.
     */
    public ExtensionServiceTunnelManager(final Context context,
            final IncomingIntentDelegator intentDelegator) {
        mContext = context;
        mIntentDelegator = intentDelegator;
    }

    /**
     * Returns null when the package has no tunnel service. Otherwise any earlier tunnel for the
     * package is replaced.
     */
    private synchronized ExtensionServiceTunnel openTunnel(final String pkgName) {
        final ComponentName tunnelComponentName = getTunnelName(pkgName);
        final ExtensionServiceTunnel tunnel;
        if (tunnelComponentName != null) {
            tunnel = new ExtensionServiceTunnel(mContext, mIntentDelegator, tunnelComponentName);
            mActiveTunnels.put(pkgName, tunnel);
        } else {
            tunnel = null;
            if (Dbg.v()) {
                Dbg.v("Failed opening tunnel, missing extension tunnel service, %s", pkgName);
            }
        }
        return tunnel;
    }

    private ComponentName getTunnelName(final String pkgName) {
        final ComponentName pair;
        if (!mTunnelNameCache.containsKey(pkgName)) {
            pair = Extension.getExtensionServiceComponent(mContext, pkgName);
            mTunnelNameCache.put(pkgName, pair);
        } else {
            pair = mTunnelNameCache.get(pkgName);
        }
        return pair;
    }

    private synchronized void closeTunnel(final String pkgName) {
        ExtensionServiceTunnel tunnel = mActiveTunnels.get(pkgName);
        if (tunnel != null) {
            tunnel.close();
            mActiveTunnels.remove(pkgName);
        }
    }

    /**
     * The ExtensionServiceTunnelManager is given ownership to the tunneled Intent. This
     * means that the ExtensionService will take responsibility for sending of the Intent or
     * notify the caller if an error or failure occurs.
     * @param intent Intent to tunnel to the Extension Service.
     * @return see {@link ExtensionServiceTunnel#sendIntent(Intent)}
     */
    public boolean tunnelIntent(final Intent intent) {
        boolean result = false;
        final String pkgName = intent.getPackage();
        ExtensionServiceTunnel tunnel;
        synchronized (this) {
            tunnel = mActiveTunnels.get(pkgName);
            if (tunnel == null) {
                if ("com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION"
                        .equals(intent.getAction())) {
                    PackageManager pm = mContext.getPackageManager();
                    // An empty result means no matching service, so no tunnel is opened.
                    if (pm.queryIntentServices(intent, 0).isEmpty()) {
                        return result;
                    }
                }

                tunnel = openTunnel(pkgName);
            }
        }
        // A broken tunnel stays cached, so every later intent to that package returns false
        // without a retry.
        if (tunnel != null && !tunnel.isBroken()) {
            result = tunnel.sendIntent(intent);
        }
        return result;
    }

    @Override
    public void onExtensionsInserted(final List<Extension> newExtensions) {
    }

    @Override
    public void onExtensionsUpdated(final List<Extension> updatedExtensionsNew,
            final List<Extension> updatedExtensionsOld) {
        for (Extension ext : updatedExtensionsNew) {
            // Only the cached component name is evicted; an already open tunnel keeps its old
            // component.
            mTunnelNameCache.remove(ext.getBasePackageName());
        }
    }

    @Override
    public void onExtensionsDeleted(final List<Extension> deletedExtensions) {
        for (Extension ext : deletedExtensions) {
            // The tunnel is removed as well as closed, so a later intent opens a fresh one.
            closeTunnel(ext.getBasePackageName());
        }
    }

    @Override
    public void onSyncFinished() {
    }

}
