/*
 * Checks watch face selection in the list against a simulated accessory. A face of the user's
 * holding the battery widget is stored before the connection starts. Taps go through tap, which
 * clicks rows by name, and the host's messages are found with await, which WatchFaceEditTest also
 * imports. The accessory answers the selection request with an older timestamp, so the host pushes
 * its own selection, which the accessory then acknowledges.
 */
package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.widget.CostanzaWatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.RequestWatchFace;
import com.velnenor.smartconnect.hostapp.protocol.ResourceWatchFace;
import com.velnenor.smartconnect.hostapp.protocol.ResourceWatchFaceComponent;
import com.velnenor.smartconnect.hostapp.protocol.ResponseWatchFace;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class WatchFaceSelectionTest {

    /**
     * Taps in the watch face list select a face of the user's and two native ones (taps
     * that would leave none or select a fourth are refused with a toast). The user's face goes to
     * the accessory as a ResourceWatchFace and an install request; the selection, asked for and
     * answered with an older timestamp, is set on the accessory with the phone's timestamp, and
     * its acknowledgement makes them agree.
     */
    @Test
    public void selectingWatchFacesInTheListSetsThemOnTheAccessory() throws Exception {
        CostanzaHostApplication app = (CostanzaHostApplication) RuntimeEnvironment.getApplication();
        WatchFaceStorage storage = app.getWatchFaceStorage();
        Widget battery = null;
        // Keeps the last non-clock widget whose name resource is the battery string; if none
        // matches, battery stays null.
        for (Widget w : app.getWidgetProvider().getNonClockWidgets()) {
            if (w.getNameResource() == R.string.widget_name_battery) {
                battery = w;
            }
        }
        // Built and stored before the list activity exists, so the face appears as row 0 of the
        // fifteen entries.
        WatchFace mine = new CostanzaWatchFace(app.getCidProvider().getNewCid());
        mine.setName("Mine");
        mine.addWidget(battery);
        storage.addWatchFace(mine);
        Accessory acc = new Accessory();
        Start.launch(Accessory.ADDRESS);
        acc.awaitState(ConnectionState.READY);

        ListView list = Robolectric.buildActivity(WatchFaceListActivity.class).setup().get()
                .findViewById(R.id.lv_watchfaces);
        assertEquals(15, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mine", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        // The user's face shows its item_tap view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_tap).getVisibility());
        acc.received.clear();
        tap(list, "Mine");
        // The second tap on Mine is refused with the one-selected toast. Hero and Digital 1 are
        // then added, and Digital 2 is refused with the max-selected toast, so position 1 shows as
        // selected and position 3 does not.
        tap(list, "Mine");
        assertEquals(app.getString(R.string.watchfaces_one_selected_info),
                ShadowToast.getTextOfLatestToast());
        tap(list, "Hero");
        tap(list, "Digital 1");
        tap(list, "Digital 2");
        assertEquals(app.getString(R.string.watchfaces_max_selected_info),
                ShadowToast.getTextOfLatestToast());
        assertFalse(list.getAdapter().getView(3, null, list).findViewById(R.id.item_image)
                .isSelected());
        assertTrue(list.getAdapter().getView(1, null, list).findViewById(R.id.item_image)
                .isSelected());

        // The user's face reaches the accessory as a resource keyed by its cid, whose first
        // component is the battery widget with screen box right 85, followed by an install request
        // (action 0) for the same cid.
        ResourceWatchFace face = await(acc, ResourceWatchFace.class, mine.getCid());
        ResourceWatchFaceComponent component = face.getNormalComponents()[0];
        assertEquals(battery.getTag(), component.getWidgetTag());
        assertEquals(85, component.getScreenBoxRight());
        assertEquals(mine.getCid(), await(acc, RequestWatchFace.class, 0).getValues()[0]);
        await(acc, RequestWatchFace.class, 3);
        int phoneTime = storage.getHostAppSelectionTimestamp();
        // The accessory answers the action 3 request with the cid at storage position 5, two -1
        // values and phoneTime - 60. Because that timestamp is older, the host sends action 2 with
        // the cids at positions 1 and 2, then Mine's, and phoneTime.
        ResponseWatchFace selection = acc.message(ResponseWatchFace.class);
        selection.setAction(3);
        selection.setValues(new int[] {storage.getWatchFaces().get(5).getCid(), -1, -1,
                phoneTime - 60});
        acc.send(selection);
        RequestWatchFace set = await(acc, RequestWatchFace.class, 2);
        int[] selected = {storage.getWatchFaces().get(1).getCid(),
                storage.getWatchFaces().get(2).getCid(), mine.getCid()};
        assertArrayEquals(selected, set.getValues());
        assertEquals(phoneTime, set.getTimestamp());
        // An action 5 request follows. The selection counts as synced only after the accessory's
        // action 2 response with Mine's cid.
        await(acc, RequestWatchFace.class, 5);
        assertFalse(storage.isHostAppSelectionSynced());
        ResponseWatchFace done = acc.message(ResponseWatchFace.class);
        done.setAction(2);
        done.setValues(new int[] {mine.getCid()});
        acc.send(done);
        Accessory.waitFor(() -> storage.isHostAppSelectionSynced() ? true : null, "agreement");
    }

    private static void tap(ListView list, String name) {
        // Clicks every row whose name matches, not just the first.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((WatchFace) list.getItemAtPosition(i)).getName())) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    /** The first message of the class whose action (requests) or cid (resources) is given. */
    static <T extends CostanzaMessage> T await(Accessory acc, Class<T> cls, int actionOrCid) {
        // A RequestWatchFace matches on its action; any other message of cls is cast to
        // ResourceWatchFace and matches on its cid, so cls must be RequestWatchFace or a
        // ResourceWatchFace type. The lambda returns null until a match arrives.
        return Accessory.waitFor(() -> {
            for (CostanzaMessage msg : acc.received) {
                if (cls.isInstance(msg) && (msg instanceof RequestWatchFace
                        ? ((RequestWatchFace) msg).getAction() == actionOrCid
                        : ((ResourceWatchFace) msg).getCid() == actionOrCid)) {
                    return cls.cast(msg);
                }
            }
            return null;
        }, cls.getSimpleName() + " " + actionOrCid);
    }
}
