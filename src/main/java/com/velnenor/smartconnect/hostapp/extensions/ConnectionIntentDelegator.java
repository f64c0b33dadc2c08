package com.velnenor.smartconnect.hostapp.extensions;

import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards accessory ready and disconnect events to every parent extension as an
 * ACCESSORY_CONNECTION broadcast, 1 for connected and 0 for disconnected.
 */
public class ConnectionIntentDelegator implements CommunicationManager.CommunicationListener,
        ExtensionManager.ExtensionsChangeListener {

    private final Context mContext;

    /**
     * The extension manager.
     */
    private final ExtensionManager mExtensionManager;

    /**
     * The interface used for sending intents to AHA.
     */
    private final AhaIntentSender mAhaIntentSender;

    // Set when the accessory became ready before any extension was known.
    private boolean mNotifyLater = false;


    public ConnectionIntentDelegator(Context context, ExtensionManager extensionManager,
            AhaIntentSender ahaIntentSender) {
        mContext = context;
        mExtensionManager = extensionManager;
        mExtensionManager.addExtensionsChangeListener(this);
        mAhaIntentSender = ahaIntentSender;
    }

    @Override
    public void onConnect() {
        // Ignore.
    }

    @Override
    public void onOldFirmwareAccessoryConnected() {
        // Ignore.
    }

    @Override
    public void onNewFirmwareAccessoryConnected() {
        // Ignore.
    }

    @Override
    public void onReady() {
        // The accessory is ready, so report it as connected.
        sendToAllExtensions(1);
    }

    @Override
    public void onDisconnect() {
        // Report the accessory as disconnected.
        sendToAllExtensions(0);
    }

    private void sendToAllExtensions(int intentValue) {
        ArrayList<Extension> extensions = mExtensionManager.getExtensions();
        // A ready event that finds no extensions yet is remembered, so onSyncFinished can send the
        // connected status later.
        if (extensions.size() == 0 && !mNotifyLater && intentValue == 1) {
            mNotifyLater = true;
        }
        for (Extension extension : extensions) {
            // Children are addressed through the parent's package, so only
            // parents are notified.
            if (!extension.isChild()) {
                sendToExtension(extension, intentValue);
            }
        }
        // Any send that reached a non-empty list counts as delivered and ends the wait, as does
        // a disconnect.
        if (extensions.size() != 0 || intentValue == 0) {
            mNotifyLater = false;
        }
    }

    private void sendToExtension(Extension extension, int intentValue) {
        Intent intent = new Intent("com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION");
        intent.putExtra("connnection_status", intentValue);

        extension.sendIntent(mAhaIntentSender, intent);
    }

    /**
     * Replays only the connected status, and only if an earlier ready event found no extensions
     * and no disconnect came since.
     */
    @Override
    public void onSyncFinished() {
        if (mNotifyLater) {
            sendToAllExtensions(1);
        }
    }

    @Override
    public void onExtensionsInserted(List<Extension> inserted) {
        // Ignore.
    }

    @Override
    public void onExtensionsUpdated(List<Extension> newExtensions, List<Extension> oldExtensions) {
        // Ignore.
    }

    @Override
    public void onExtensionsDeleted(List<Extension> deleted) {
        // Ignore.
    }
}
