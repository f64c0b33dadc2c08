/*
 * Checks how the watch face storage follows the accessory's watch face messages after a
 * connection. One custom face is added to storage before the app is launched. The accessory then
 * answers the app's list and selection requests, sends selection indications, and finally fails a
 * set request. After each step the storage's selected faces, current face and timestamp are
 * checked. await polls for the app's RequestWatchFace of a given action, and answer sends a
 * ResponseWatchFace with a result and values.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.widget.CostanzaWatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationWatchFace;
import com.velnenor.smartconnect.hostapp.protocol.NativeCids;
import com.velnenor.smartconnect.hostapp.protocol.RequestWatchFace;
import com.velnenor.smartconnect.hostapp.protocol.ResponseWatchFace;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class WatchFaceFromAccessoryTest {

    /**
     * After the extension sync the accessory lists its installed faces and, asked for its
     * selection, answers with a newer one, which the phone takes over; its indications select a
     * face (an unknown native one is skipped) and set the current one; a failed set falls back to
     * the Hero face, which is then set on the accessory.
     */
    @Test
    public void theAccessorysStateUpdatesTheWatchFaceStorage() throws Exception {
        CostanzaHostApplication app = (CostanzaHostApplication) RuntimeEnvironment.getApplication();
        WatchFaceStorage storage = app.getWatchFaceStorage();
        // The face gets a fresh cid from the app's provider and is stored before launch, so the
        // accessory's list can name it.
        WatchFace mine = new CostanzaWatchFace(app.getCidProvider().getNewCid());
        storage.addWatchFace(mine);
        int hero = NativeCids.get(NativeCids.CidKey.STANDBY_APP_HERO);
        int digital1 = NativeCids.get(NativeCids.CidKey.STANDBY_APP_DIGITAL1);
        int digital2 = NativeCids.get(NativeCids.CidKey.STANDBY_APP_DIGITAL2);
        Accessory acc = new Accessory();
        Start.launch(Accessory.ADDRESS);
        acc.awaitState(ConnectionState.READY);

        // The app sends the action 4 request after the extension sync, and it has to arrive before
        // the answer is sent.
        await(acc, 4);
        // Dividing milliseconds by 1000 gives epoch seconds; the value is set 30 s in the past.
        int accessoryTime = (int) (System.currentTimeMillis() / 1000) - 30;
        answer(acc, 4, 0, mine.getCid(), accessoryTime);
        await(acc, 3);
        // The action 4 answer listed mine's cid, which marks it installed.
        assertTrue(mine.isInstalled());
        answer(acc, 3, 0, mine.getCid(), digital1, -1, accessoryTime);
        Accessory.waitFor(() -> storage.isWatchFaceSelected(digital1) ? true : null, "adopted");
        assertTrue(storage.isWatchFaceSelected(mine.getCid()));
        assertEquals(accessoryTime, storage.getHostAppSelectionTimestamp());

        acc.send(acc.message(IndicationWatchFace.class, "mAction", 1, "mCid", digital1));
        acc.send(acc.message(IndicationWatchFace.class, "mAction", 0, "mCid", 0x7777));
        acc.send(acc.message(IndicationWatchFace.class, "mAction", 0, "mCid", digital2));
        // The wait is on digital2, the last face indicated; the unknown 0x7777 cid must leave no
        // entry.
        Accessory.waitFor(() -> storage.isWatchFaceSelected(digital2) ? true : null, "indicated");
        assertEquals(digital1, storage.getCurrentSelectedWatchFace());
        // Three selected faces are mine, digital1 and digital2.
        assertEquals(3, storage.getSelectedWatchFaces().length);

        // Clearing the received list makes await find only the set request sent after the failure,
        // not an older action 2 one.
        acc.received.clear();
        // A nonzero result on the action 2 answer is the failed set.
        answer(acc, 2, 1, digital2);
        RequestWatchFace set = await(acc, 2);
        assertArrayEquals(new int[] {hero, -1, -1}, set.getValues());
        // The fallback replaces the whole selection with hero alone.
        assertEquals(1, storage.getSelectedWatchFaces().length);
        assertTrue(storage.isWatchFaceSelected(hero));
        assertFalse(storage.isWatchFaceSelected(mine.getCid()));
    }

    private static RequestWatchFace await(Accessory acc, int action) {
        // Returns the first matching request in arrival order; null keeps waitFor polling.
        return Accessory.waitFor(() -> {
            for (CostanzaMessage msg : acc.received) {
                if (msg instanceof RequestWatchFace
                        && ((RequestWatchFace) msg).getAction() == action) {
                    return (RequestWatchFace) msg;
                }
            }
            return null;
        }, "RequestWatchFace action " + action);
    }

    /** The accessory's answer to a watch face request of the given action. */
    public static void answer(Accessory acc, int action, int result, int... values)
            throws Exception {
        // The response starts empty and takes its action, result and values through setters before
        // it is sent.
        ResponseWatchFace response = acc.message(ResponseWatchFace.class);
        response.setAction(action);
        response.setResult(result);
        response.setValues(values);
        acc.send(response);
    }
}
