package com.velnenor.smartconnect.hostapp.costanza.db;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.protocol.RequestWatchFace;
import com.velnenor.smartconnect.hostapp.protocol.ResponseWatchFace;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;

/**
 * Handles communication with the accessory concerning watch face installation and removal.
 */
public class WatchFaceInstaller {
    private final CostanzaMessageSender mMsgSender;
    private final WatchFaceStorage mWatchFaceStorage;

    public WatchFaceInstaller(CostanzaMessageSender msgSender, WatchFaceStorage watchFaceStorage) {
        mMsgSender = msgSender;
        mWatchFaceStorage = watchFaceStorage;
    }

    /**
     * Action 0 requests install; the response comes back with action 0.
     */
    public void install(int watchFaceCid) {
        RequestWatchFace req = new RequestWatchFace(-1);
        req.setAction(RequestWatchFace.ACTION_INSTALL);
        req.setValue(watchFaceCid);
        mMsgSender.send(req);
        if (Dbg.d()) {
            Dbg.d("Sent WatchFace install msg, %s.", req);
        }
    }

    /**
     * Action 1 requests uninstall.
     */
    public void uninstall(int watchFaceCid) {
        RequestWatchFace req = new RequestWatchFace(-1);
        req.setAction(RequestWatchFace.ACTION_UNINSTALL);
        req.setValue(watchFaceCid);
        mMsgSender.send(req);
        if (Dbg.d()) {
            Dbg.d("Sent WatchFace uninstall msg, %s.", req);
        }
    }

    /**
     * Handles the accessory response to an install or uninstall request.
     */
    public void handleInstallResponse(ResponseWatchFace resp) {
        // A successful action 0 (install) response sets the installed flag; one to any other action
        // clears it.
        boolean updateId = resp.getAction() == RequestWatchFace.ACTION_INSTALL;
        // The cid stays -1 unless the response carries exactly one value.
        int watchFaceCid = -1;

        int[] values = resp.getValues();
        if (values != null && values.length == 1) {
            watchFaceCid = values[0];
        }

        switch (resp.getResult()) {

            // Results 0 and 5 count as success, but only when a cid came back.
            case ResponseWatchFace.RESP_CODE_OK:
                //$FALL-THROUGH$
            case ResponseWatchFace.RESP_CODE_ALREADY_EXIST:
                if (watchFaceCid != -1) {
                    mWatchFaceStorage.setInstalled(watchFaceCid, updateId);
                    if (Dbg.d()) {
                        Dbg.d("Marked WatchFace as %s, 0x%08x.", updateId ? "installed" : "uninstalled", watchFaceCid);
                    }
                    break;
                }
                // No cid in the response, handled as a failure.
                //$FALL-THROUGH$
            case ResponseWatchFace.RESP_CODE_UNKNOWN_CID:
                //$FALL-THROUGH$
            case ResponseWatchFace.RESP_CODE_WRONG_REF_CID:
                //$FALL-THROUGH$
            case ResponseWatchFace.RESP_CODE_TOO_MANY:
                //$FALL-THROUGH$
            case ResponseWatchFace.RESP_CODE_OTHER_PROBLEM:
                // A failed install clears the installed flag. After a failed uninstall the face is
                // still on the accessory, so it stays as it is. The cid is -1 when the response had
                // none.
                if (Dbg.e()) {
                    Dbg.e("WatchFace %s failed for watch face cid %s, error code: %d.",
                            updateId ? "installation" : "uninstallation",
                            ArrayUtils.intArraytoHexString(resp.getValues()), resp.getResult());
                }
                if (updateId) {
                    mWatchFaceStorage.setInstalled(watchFaceCid, false);
                    if (Dbg.d()) {
                        Dbg.d("Marked WatchFace as uninstalled, 0x%08x.", watchFaceCid);
                    }
                }
                break;
            // Other result codes leave the stored state unchanged.
            default:
                break;
        }
    }

}
