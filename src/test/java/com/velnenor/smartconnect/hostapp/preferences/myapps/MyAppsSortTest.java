/*
 * Checks the My Apps screen and the app-sorting exchange with a simulated accessory. The test
 * connects and answers the host's first sorting requests, which leaves one app disabled in
 * storage. It then reads the list's rows, changes the sort spinner, drags a row and sends
 * indications, each time using await to wait for the RequestSortingApps action the host sends.
 * acc.received is cleared before each step because await returns the first match, and an earlier
 * request with the same action would otherwise be found.
 */
package com.velnenor.smartconnect.hostapp.preferences.myapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationSortingApps;
import com.velnenor.smartconnect.hostapp.protocol.RequestSortingApps;
import com.velnenor.smartconnect.hostapp.protocol.ResponseSortingApps;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class MyAppsSortTest {

    /**
     * Cids the asserts expect in the host's sorting requests; only their identity and order are
     * compared.
     */
    private static final int ALARM = 3841, CALCULATOR = 3842, FLASHLIGHT = 3843, SETTINGS = 3844,
            STOPWATCH = 3845, TIMER = 3846, WATCHWORM = 3847;

    /**
     * After the extension sync the accessory reports a disabled app and the snake game; My
     * Apps lists the apps by screen. Custom order, a drag and A-Z go to the accessory as
     * RequestSortingApps; the accessory's indications disable an app (one with no cid is
     * ignored) and, for custom sort, open My Apps.
     */
    @Test
    public void myAppsOrderAndTheAccessorysSortingIndicationsMeet() throws Exception {
        CostanzaHostApplication app = (CostanzaHostApplication) RuntimeEnvironment.getApplication();
        MyAppsStorage storage = app.getMyAppsStorage();
        Accessory acc = new Accessory();
        Start.launch(Accessory.ADDRESS);
        acc.awaitState(ConnectionState.READY);
        // The host's action 2 request comes first. The response with action 2, count 1 and
        // FLASHLIGHT marks that app as disabled, which puts it under "Not on the watch" in the
        // list below.
        await(acc, 2);
        ResponseSortingApps disabled = acc.message(ResponseSortingApps.class);
        disabled.setAction(2);
        disabled.setCount(1);
        disabled.setAppsCids(new int[] {FLASHLIGHT});
        acc.send(disabled);
        await(acc, 3);
        acc.received.clear();
        ResponseSortingApps snake = acc.message(ResponseSortingApps.class);
        snake.setAction(3);
        snake.setResult(1);
        acc.send(snake);
        // After the action 3 exchange the host sends an action 1 request that carries no cid
        // array.
        assertNull(await(acc, 1).getAppsCids());

        MyAppsActivity screen = Robolectric.buildActivity(MyAppsActivity.class).setup().get();
        // Rows 0 and 7 are section labels and row 8 is the disabled app, each read through its own
        // view id; the six enabled apps sit between them in alphabetical order.
        DragSortListView list = screen.findViewById(R.id.my_apps_list);
        String[] rows = {"Screen 1", "Alarm", "Calculator", "Settings", "Stopwatch", "Timer",
                "Watchworm", "Not on the watch", "Flashlight"};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(i == 0 || i == 7 ? R.id.section_label
                    : i == 8 ? R.id.title_disabled_app : R.id.title);
            assertEquals(rows[i], text.getText().toString());
        }

        ViewGroup bar = (ViewGroup) screen.getActionBar().getCustomView();
        // The sort control is the last child of the action bar's custom view.
        Spinner sort = (Spinner) bar.getChildAt(bar.getChildCount() - 1);
        acc.received.clear();
        sort.setSelection(1);
        // AdapterView posts its selection callback, so the main looper is idled before the request
        // is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] {ALARM, CALCULATOR, SETTINGS, STOPWATCH, TIMER, WATCHWORM},
                await(acc, 0).getAppsCids());
        acc.received.clear();
        // Moves the row at position 1 (Alarm, just after the section header at 0) to position 3,
        // so in the next action 0 request Alarm follows Calculator and Settings.
        list.moveItem(1, 3);
        assertArrayEquals(new int[] {CALCULATOR, SETTINGS, ALARM, STOPWATCH, TIMER, WATCHWORM},
                await(acc, 0).getAppsCids());

        acc.received.clear();
        // The indication with cid -1 must cause no request. await returns the first action 0
        // request since the clear, and a request triggered by the -1 indication would still hold
        // ALARM and fail the assert.
        acc.send(acc.message(IndicationSortingApps.class, "mAction", 0, "mAppCid", -1));
        acc.send(acc.message(IndicationSortingApps.class, "mAction", 0, "mAppCid", ALARM));
        assertArrayEquals(new int[] {CALCULATOR, SETTINGS, STOPWATCH, TIMER, WATCHWORM},
                await(acc, 0).getAppsCids());
        // The disabled Alarm is kept in storage after the five enabled apps and Flashlight, at
        // index 6, and the disabled list now holds two apps.
        assertEquals("Alarm", storage.getAppsList().get(6).getName());
        assertEquals(2, storage.getDisabledAppsListSize());

        acc.received.clear();
        // Selecting position 0 sends an action 1 request. The action 5 indication then opens My
        // Apps, turns custom sort back on and returns the spinner to position 1.
        sort.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        await(acc, 1);
        acc.send(acc.message(IndicationSortingApps.class, "mAction", 5));
        // My Apps is started through the application, so the application's shadow is polled
        // instead of the screen's.
        Intent opened = Accessory.waitFor(() -> shadowOf(app).getNextStartedActivity(),
                "My Apps to open");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyAppsActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(storage.isCustomSort());
        assertEquals(1, sort.getSelectedItemPosition());
    }

    /**
     * Polls acc.received for the first RequestSortingApps with the given action; the lambda
     * returns null while there is none yet.
     */
    private static RequestSortingApps await(Accessory acc, int action) {
        return Accessory.waitFor(() -> {
            for (CostanzaMessage msg : acc.received) {
                if (msg instanceof RequestSortingApps
                        && ((RequestSortingApps) msg).getAction() == action) {
                    return (RequestSortingApps) msg;
                }
            }
            return null;
        }, "RequestSortingApps action " + action);
    }
}
