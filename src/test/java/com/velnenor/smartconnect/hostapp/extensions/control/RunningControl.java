package com.velnenor.smartconnect.hostapp.extensions.control;

import static com.velnenor.smartconnect.hostapp.extensions.ExtensionApp.CONTROL;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApp;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationCtrl;
import com.velnenor.smartconnect.hostapp.protocol.RequestRender;

import java.util.function.Predicate;

/**
 * For the control tests: an extension's control started by the accessory, and what the
 * accessory receives when the app renders it.
 */
final class RunningControl {

    final Accessory accessory;
    final ExtensionApp extension;
    final int cid;

    /** Starts the synced extension's control, as the accessory does, and waits until it runs. */
    RunningControl(Accessory accessory, ExtensionApp extension) throws Exception {
        this.accessory = accessory;
        this.extension = extension;
        cid = extension.awaitSynced().getCid();
        int resumes = count(CONTROL + "RESUME");
        accessory.send(accessory.message(IndicationCtrl.class, "mAction",
                IndicationCtrl.ACTION_START, "mCid", cid));
        extension.await(CONTROL + "RESUME", resumes + 1);
    }

    /**
     * Sends the intent from the extension and waits until a resource it gives has been sent,
     * followed by a render request for the extension; returns that resource.
     */
    @SuppressWarnings("unchecked")
    <T extends CostanzaMessage> T show(Intent intent, Predicate<CostanzaMessage> resource) {
        accessory.received.clear();
        extension.send(intent);
        return (T) awaitRender(resource);
    }

    /**
     * Waits for a resource of the kind, and a render request for the extension after it, among
     * the messages received since they were last cleared.
     */
    CostanzaMessage awaitRender(Predicate<CostanzaMessage> resource) {
        return Accessory.waitFor(() -> {
            CostanzaMessage found = null;
            for (CostanzaMessage msg : accessory.received) {
                if (found == null && resource.test(msg)) {
                    found = msg;
                } else if (found != null && msg instanceof RequestRender) {
                    assertEquals(cid, ((RequestRender) msg).getExtensionCid());
                    return found;
                }
            }
            return null;
        }, "resources and a render");
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : extension.received()) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }
}
