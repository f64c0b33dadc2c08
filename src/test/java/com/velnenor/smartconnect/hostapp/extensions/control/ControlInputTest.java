/*
 * Checks that input the accessory reports while a control extension runs reaches the extension as
 * control intents. Each test launches the app to READY itself, starts an extension through
 * RunningControl, sends it layouts as an extension would, then plays touch, swipe and key
 * indications and reads back the intents the extension received. The first test covers a page's
 * clickable view, a swipe and keys, including back stopping one extension and reaching another as
 * a key event; the second covers list rows and menu items.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import static com.velnenor.smartconnect.hostapp.extensions.ExtensionApp.CONTROL;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApp;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationKey;
import com.velnenor.smartconnect.hostapp.protocol.IndicationSwipe;
import com.velnenor.smartconnect.hostapp.protocol.IndicationTouch;
import com.velnenor.smartconnect.hostapp.protocol.RequestCtrl;
import com.velnenor.smartconnect.hostapp.protocol.ResourceControl;
import com.velnenor.smartconnect.hostapp.protocol.ResourceMasterScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionMenu;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionSwipeToNewScreen;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ControlInputTest {

    /**
     * The fake accessory both tests send through; launch() waits on its state.
     */
    private final Accessory mAccessory = new Accessory();

    /**
     * On the running extension's page, a touch on a clickable view reaches it as touch
     * events and an object click, a swipe as a swipe event, the menu key as a key event; an
     * unknown key code is dropped. Back stops the extension unless it takes the back key, as
     * the second one does: it gets the key event.
     */
    @Test
    public void inputReachesTheRunningExtension() throws Exception {
        // The two differ only in the last argument, and only reader gets back as a KEY_EVENT
        // below.
        ExtensionApp game = new ExtensionApp("com.example.game", 2, 0, 0, false);
        ExtensionApp reader = new ExtensionApp("com.example.reader", 2, 0, 0, true);
        launch();
        reader.awaitSynced();
        RunningControl control = new RunningControl(mAccessory, game);
        // show sends the layout and returns once a ResourceMasterScreen arrives.
        ResourceMasterScreen page = control.show(new Intent(CONTROL + "PROCESS_LAYOUT")
                .putExtra("data_xml_layout", R.layout.apprec_item_page),
                ResourceMasterScreen.class::isInstance);
        int[] cids = page.getMaster().getCids();
        // the page's background touch and swipe controls come first, then its clickable view
        int install = clickableControl(cids);

        // The press and release on the clickable view give two TOUCH_EVENTs and one
        // OBJECT_CLICK_EVENT in the expected actions.
        touch(IndicationTouch.ACTION_PRESS, 50, 120, install);
        touch(IndicationTouch.ACTION_RELEASE, 52, 121, install);
        // The swipe is keyed to the page's second control cid.
        mAccessory.send(mAccessory.message(IndicationSwipe.class, "mDirection",
                IndicationSwipe.SWIPE_IND_DIRECTION_LEFT, "mKey", cids[1]));
        // The expected actions hold one SWIPE_EVENT and no third TOUCH_EVENT, so this release adds
        // no event.
        touch(IndicationTouch.ACTION_RELEASE, 0, 0, InputDelegator.SWIPE_KEY);
        // key indications go straight out, touches through the input thread
        game.await(CONTROL + "SWIPE_EVENT", 1);
        // Only one KEY_EVENT is expected on this page, for menu, so code 5 yields none.
        key(IndicationKey.ACTION_PRESS, 5);
        key(IndicationKey.ACTION_PRESS, IndicationKey.KEY_CODE_MENU);
        // The game does not take back, so its release ends in a stop request for the control's cid
        // instead of a key event.
        key(IndicationKey.ACTION_RELEASE, IndicationKey.KEY_CODE_BACK);

        RequestCtrl stop = mAccessory.await(RequestCtrl.class);
        assertEquals(RequestCtrl.ACTION_STOP + " " + control.cid,
                stop.getAction() + " " + stop.getCid());
        assertEquals(Arrays.asList("START", "RESUME", "TOUCH_EVENT", "TOUCH_EVENT",
                "OBJECT_CLICK_EVENT", "SWIPE_EVENT", "KEY_EVENT"), game.actions());
        Intent press = game.await(CONTROL + "TOUCH_EVENT", 1);
        // The press arrives as action 0 at the sent coordinates, 50 and 120.
        assertEquals("0 50 120", press.getIntExtra("action", -1) + " "
                + press.getIntExtra("x_pos", -1) + " " + press.getIntExtra("y_pos", -1));
        assertEquals(2, game.await(CONTROL + "TOUCH_EVENT", 2).getIntExtra("action", -1));
        Intent click = game.await(CONTROL + "OBJECT_CLICK_EVENT", 1);
        assertEquals(0, click.getIntExtra("click_type", -1));
        // layout_reference is the id of the clickable view in the page layout.
        assertEquals(R.id.apprec_item_install_layout, click.getIntExtra("layout_reference", -1));
        assertEquals(IndicationSwipe.SWIPE_IND_DIRECTION_LEFT,
                game.await(CONTROL + "SWIPE_EVENT", 1).getIntExtra("direction", -1));
        // The menu press arrives with event type 0 and key code 8; reader's back release below
        // arrives as 1 and 7.
        assertKeyEvent(game.await(CONTROL + "KEY_EVENT", 1), 0, 8);

        // A new control for reader, which takes the back key.
        control = new RunningControl(mAccessory, reader);
        key(IndicationKey.ACTION_RELEASE, IndicationKey.KEY_CODE_BACK);
        assertKeyEvent(reader.await(CONTROL + "KEY_EVENT", 1), 1, 7);
    }

    /**
     * In the running extension's list, a tap on a row reaches it as a list item click, an
     * alignment as a list item selection; a tap on its menu as the item's selection.
     */
    @Test
    public void listAndMenuSelectionsReachTheExtension() throws Exception {
        ExtensionApp browser = new ExtensionApp("com.example.browser", 2, 0, 0, false);
        launch();
        RunningControl control = new RunningControl(mAccessory, browser);
        browser.send(new Intent(CONTROL + "PROCESS_LAYOUT")
                .putExtra("data_xml_layout", R.layout.apprec_list));
        // A count of 3 makes the app ask for each row with LIST_REQUEST_ITEM.
        browser.send(new Intent(CONTROL + "LIST_COUNT")
                .putExtra("layout_reference", R.id.apprec_list_id).putExtra("list_count", 3));
        // Each requested row is answered with id 100 + position, so position 1 gets 101 and
        // position 2 gets 102.
        for (int n = 1; n <= 3; n++) {
            int position = browser.await(CONTROL + "LIST_REQUEST_ITEM", n)
                    .getIntExtra("list_item_position", -1);
            browser.send(new Intent(CONTROL + "LIST_ITEM")
                    .putExtra("layout_reference", R.id.apprec_list_id)
                    .putExtra("list_item_position", position)
                    .putExtra("list_item_id", 100 + position)
                    .putExtra("data_xml_layout", R.layout.apprec_list_item));
        }
        // the list: its default row and three rows
        control.awaitRender(msg -> msg instanceof ResourceMasterScreen
                && ((ResourceMasterScreen) msg).getScreens().length == 4);
        // The list control is the ResourceControl whose online touch action swipes to a new
        // screen; the last match wins and -1 stays if none is found.
        int listCid = -1;
        for (CostanzaMessage msg : mAccessory.received) {
            if (msg instanceof ResourceControl && ((ResourceControl) msg).getOnlineTouchAction()
                    instanceof ResourceTouchActionSwipeToNewScreen) {
                listCid = ((ResourceControl) msg).getCid();
            }
        }

        // on a list, the accessory gives the row's position as y of a release or alignment
        touch(IndicationTouch.ACTION_PRESS, 60, 100, listCid);
        touch(IndicationTouch.ACTION_RELEASE, 60, 1, listCid);
        touch(IndicationTouch.ACTION_ALIGN_INDEX, 0, 2, listCid);
        Intent click = browser.await(CONTROL + "LIST_ITEM_CLICK", 1);
        assertEquals(101, click.getIntExtra("list_item_id", -1));
        assertEquals(0, click.getIntExtra("click_type", -1));
        assertEquals(102, browser.await(CONTROL + "LIST_ITEM_SELECTED", 1)
                .getIntExtra("list_item_id", -1));

        // Menu items go out as bundles of id and text, Install first, then Share.
        Bundle install = new Bundle();
        install.putInt("menuItemId", 7);
        install.putString("menuItemText", "Install");
        Bundle share = new Bundle();
        share.putInt("menuItemId", 8);
        share.putString("menuItemText", "Share");
        control.show(new Intent(CONTROL + "MENU_SHOW").putExtra("menuItems",
                new Bundle[] {install, share}), msg -> msg instanceof ResourceControl
                && ((ResourceControl) msg).getOnlineTouchAction()
                        instanceof ResourceTouchActionMenu);
        // The key 1 picks the second item, Share, so the selection carries its id 8.
        touch(IndicationTouch.ACTION_MENU_PRESS, 0, 0, 1);
        assertEquals(8, browser.await(CONTROL + "MENU_ITEM_SELECTED", 1)
                .getIntExtra("menuItemId", -1));
    }

    /**
     * Starts the app against the accessory's address and blocks until READY; unlike ExtensionApps,
     * no looper is idled.
     */
    private void launch() {
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
    }

    /** The cid of the page's one clickable view: a touch control after the first two. */
    private int clickableControl(int[] pageCids) {
        for (CostanzaMessage msg : mAccessory.received) {
            for (int i = 2; i < pageCids.length; i++) {
                if (msg instanceof ResourceControl && pageCids[i] == ((ResourceControl) msg).getCid()) {
                    return pageCids[i];
                }
            }
        }
        throw new AssertionError("no clickable view on the page");
    }

    /**
     * Fields are set by name on the message; mKey addresses the control cid the touch lands on.
     */
    private void touch(int action, int x, int y, int key) throws Exception {
        mAccessory.send(mAccessory.message(IndicationTouch.class, "mAction", action,
                "mX", x, "mY", y, "mKey", key));
    }

    private void key(int action, int code) throws Exception {
        mAccessory.send(mAccessory.message(IndicationKey.class, "mAction", action, "mCode", code));
    }

    /**
     * Both values are compared in one string, so a failure shows the type and code together.
     */
    private static void assertKeyEvent(Intent key, int eventType, int keyCode) {
        assertEquals(eventType + " " + keyCode, key.getIntExtra("event_type", -1) + " "
                + key.getIntExtra("key_code", -1));
    }
}
