package com.velnenor.smartconnect.hostapp.extensions;

import android.content.Context;
import android.content.Intent;

/**
 * An intent sender that can also send intents using a
 * tunnel implemented by an {@link ExtensionServiceTunnelManager}.
 */
public class TunnelingAhaIntentSenderImpl extends AhaIntentSenderImpl {

    private final ExtensionServiceTunnelManager mTunnelManager;

    /**
     * Creates a TunnelingAhaIntentSenderImpl.
     */
    public TunnelingAhaIntentSenderImpl(Context c, ExtensionServiceTunnelManager tunnelMananger) {
        super(c);
        this.mTunnelManager = tunnelMananger;
    }

    @Override
    protected void send(Intent intent) {
        // Falls back to the plain sender only when the tunnel manager reports it did not take the
        // intent, so an intent is sent one way, never both.
        if(!mTunnelManager.tunnelIntent(intent)){
            super.send(intent);
        }
    }

}
