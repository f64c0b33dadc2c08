/*
 * Sends temporary install and uninstall requests for one watch face CID and applies the
 * accessory's reply to the storage's current temporary watch face by setting its installed flag.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.protocol.RequestWatchFace;
import com.velnenor.smartconnect.hostapp.protocol.ResponseWatchFace;

public class WatchFaceTemporaryInstaller {

  private final CostanzaMessageSender mMsgSender;
  private final WatchFaceStorage mWatchFaceStorage;

  public WatchFaceTemporaryInstaller(CostanzaMessageSender msgSender, WatchFaceStorage watchFaceStorage) {
    mMsgSender = msgSender;
    mWatchFaceStorage = watchFaceStorage;
  }

  /**
   * Only the request is sent here; the installed flag changes later, when the reply reaches
   * handleInstallTemporaryResponse.
   */
  public void install(int watchFaceCid) {
    RequestWatchFace req = new RequestWatchFace(-1);
    req.setAction(RequestWatchFace.ACTION_INSTALL_TEMPORARY);
    req.setValue(watchFaceCid);
    mMsgSender.send(req);
    if (Dbg.d()) {
      Dbg.d("Sent temporary WatchFace install msg, %s.", req);
    }
  }

  public void uninstall(int watchFaceCid) {
    RequestWatchFace req = new RequestWatchFace(-1);
    req.setAction(RequestWatchFace.ACTION_UNINSTALL_TEMPORARY);
    req.setValue(watchFaceCid);

    mMsgSender.send(req);
    if (Dbg.d()) {
      Dbg.d("Sent temporary WatchFace uninstall msg, %s.", req);
    }
  }

  public void handleInstallTemporaryResponse(ResponseWatchFace resp) {
    if (resp.getAction() == 0) {
    }

    // The reply is applied to whichever temporary face storage holds now and is not matched
    // against the CID in the reply; a null face leaves nothing to update.
    WatchFace wf = mWatchFaceStorage.getTempWatchFace();
    // Stays -1 unless the reply carries exactly one value, and a -1 here keeps success results
    // from changing the flag.
    int watchFaceCid = -1;

    int[] values = resp.getValues();
    if (values != null && values.length == 1) {
      watchFaceCid = values[0];
    }

    switch (resp.getResult()) {

    case ResponseWatchFace.RESP_CODE_OK:
    case ResponseWatchFace.RESP_CODE_ALREADY_EXIST:
      // Results 0 and 5 update the watchface only when a CID came back: installed unless the
      // reply is to an uninstall.
      if (watchFaceCid != -1 && wf != null) {
        wf.setInstalled(resp.getAction() != RequestWatchFace.ACTION_UNINSTALL_TEMPORARY);
      }
      break;
    // Results 1, 3, 4 and 6 mark it not installed, unless an uninstall failed and left it on the
    // accessory; any other result leaves it unchanged.
    case ResponseWatchFace.RESP_CODE_UNKNOWN_CID:
    case ResponseWatchFace.RESP_CODE_WRONG_REF_CID:
    case ResponseWatchFace.RESP_CODE_TOO_MANY:
    case ResponseWatchFace.RESP_CODE_OTHER_PROBLEM:
      if (wf != null && resp.getAction() != RequestWatchFace.ACTION_UNINSTALL_TEMPORARY) {
        wf.setInstalled(false);
      }
      break;
    }

  }

}
