package com.velnenor.smartconnect.hostapp.costanza.db;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.wallpaper.WallpaperStorage;
import com.velnenor.smartconnect.hostapp.protocol.RequestWallpaper;
import com.velnenor.smartconnect.hostapp.protocol.ResponseWallpaper;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;

/**
 * Class that handles installing/uninstalling wallpapers on the accessory.
 */
public class WallpaperInstaller {
    private final CostanzaMessageSender mMsgSender;
    private final WallpaperStorage mWallpaperStorage;

    public WallpaperInstaller(CostanzaMessageSender msgSender, WallpaperStorage wallpaperStorage) {
        mMsgSender = msgSender;
        mWallpaperStorage = wallpaperStorage;
    }

    /**
     * Requests installation of a wallpaper on the accessory.
     * 
     * @param wallpaperCid The wallpaper cid to install.
     * @param thumbnailCid The thumbnail cid of the wallpaper to install.
     */
    public void install(
            int wallpaperCid,
            int thumbnailCid) {

        // Action 0 means install and 1 means uninstall. handleInstallResponse reads the same codes
        // back from the response.
        RequestWallpaper msg = new RequestWallpaper(-1);
        msg.setAction(RequestWallpaper.ACTION_INSTALL);
        msg.setWallpaperCid(wallpaperCid);
        msg.setThumbnailCid(thumbnailCid);
        mMsgSender.send(msg);
        if (Dbg.d()) {
            Dbg.d("Sent Wallpaper install msg, %s", msg);
        }
    }

    /**
     * Requests uninstallation of a wallpaper on the accessory.
     * 
     * @param wallpaperCid The wallpaper cid to uninstall.
     */
    public void uninstall(int wallpaperCid) {
        RequestWallpaper msg = new RequestWallpaper(-1);
        msg.setAction(RequestWallpaper.ACTION_UNINSTALL);
        msg.setWallpaperCid(wallpaperCid);
        mMsgSender.send(msg);
        if (Dbg.d()) {
            Dbg.d("Sent Wallpaper uninstall msg, %s", msg);
        }
    }

    /**
     * Handles response from the accessory that the request to install or
     * uninstall has been performed by the accessory and gives the status of
     * the operation.
     * 
     * @param msg The response to handle.
     */
    public void handleInstallResponse(ResponseWallpaper msg) {

        // Any action other than 0 is treated as an uninstall response.
        boolean isInstallResponse = msg.getAction() == RequestWallpaper.ACTION_INSTALL;
        int cid = -1;

        // The cid is used only when exactly one value comes back. Otherwise it stays -1.
        int[] values = msg.getValues();
        if (values != null && values.length == 1) {
            cid = values[0];
        }

        switch (msg.getResult()) {
            // Results 0 and 5 both count as success. Without a cid, the storage is left unchanged.
            case ResponseWallpaper.RESP_CODE_OK:
            case ResponseWallpaper.RESP_CODE_ALREADY_EXIST:
                if (cid != -1) {
                    mWallpaperStorage.setInstalled(cid, isInstallResponse);
                    if (Dbg.d()) {
                        Dbg.d("Marked Wallpaper as %s, 0x%08x.",
                                isInstallResponse ? "installed" : "uninstalled", cid);
                    }
                }
                break;
            // A failed install marks the cid as not installed. After a failed uninstall the
            // wallpaper is still on the accessory, so it stays as it is.
            case ResponseWallpaper.RESP_CODE_UNKNOWN_ACTION:
            case ResponseWallpaper.RESP_CODE_WRONG_REF_CID:
            case ResponseWallpaper.RESP_CODE_WRONG_DIMENSIONS:
            case ResponseWallpaper.RESP_CODE_TOO_MANY:
            case ResponseWallpaper.RESP_CODE_OTHER_PROBLEM:
                if (Dbg.e()) {
                    Dbg.e("Wallpaper %s failed for wallpaper cid %s, error code: %d",
                            isInstallResponse ? "installation" : "uninstallation",
                            ArrayUtils.intArraytoHexString(msg.getValues()),
                            msg.getResult());
                }
                if (isInstallResponse) {
                    mWallpaperStorage.setInstalled(cid, false);
                    if (Dbg.d()) {
                        Dbg.d("Marked Wallpaper as uninstalled, 0x%08x.", cid);
                    }
                }
                break;
            // Any other result leaves the storage unchanged.
            default:
                // Unknown response, do nothing
                break;
        }
    }
}
