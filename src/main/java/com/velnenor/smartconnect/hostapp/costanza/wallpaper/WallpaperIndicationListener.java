/*
 * Handles wallpaper indication messages from the accessory by stamping a host-app selection time
 * and then selecting the wallpaper with the carried cid in storage.
 */
package com.velnenor.smartconnect.hostapp.costanza.wallpaper;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationWallpaper;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class WallpaperIndicationListener implements CommunicationManager.CostanzaMessageListener {

    private final WallpaperStorage mWallpaperStorage;

    public WallpaperIndicationListener(WallpaperStorage wallpaperStorage) {
        mWallpaperStorage = wallpaperStorage;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_WALLPAPER_IND;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // The cast relies on receiving only the type returned by getMessageTypeToListenFor.
        IndicationWallpaper indication = (IndicationWallpaper) msg;
        // Stores the current time in seconds under the host-app key, not the accessory key.
        mWallpaperStorage.setHostAppSelectionTimestamp();
        mWallpaperStorage.setWallpaperSelectionFromAccessory(indication.getCid());
    }

}
