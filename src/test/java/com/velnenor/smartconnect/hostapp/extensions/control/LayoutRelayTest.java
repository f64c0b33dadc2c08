/*
 * Checks how the app turns an extension's layout intents into protocol resources plus render
 * requests for the accessory, how renders are paced by the accessory's answers, and how LayoutData
 * rescales an image. Each test launches the app, waits for READY, and starts the extension's
 * control through RunningControl. It then uses show, which clears the accessory's received list,
 * sends one intent and returns the first matching resource once a render request for that
 * control's cid follows it. The text, menuItem and png helpers build the payloads; png is also
 * used by the display tests.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import static com.velnenor.smartconnect.hostapp.extensions.ExtensionApp.CONTROL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApp;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.RequestRender;
import com.velnenor.smartconnect.hostapp.protocol.ResourceClock;
import com.velnenor.smartconnect.hostapp.protocol.ResourceClockItem;
import com.velnenor.smartconnect.hostapp.protocol.ResourceClockItem.ClockItemTypes;
import com.velnenor.smartconnect.hostapp.protocol.ResourceCompressedImage;
import com.velnenor.smartconnect.hostapp.protocol.ResourceControl;
import com.velnenor.smartconnect.hostapp.protocol.ResourceMasterScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourcePositionShifter;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionMenu;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionSwipeToNewScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResponseCtrl;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The extension's layouts are layouts of the app's own package: the app resolves an extension's
 * layout ids in the extension's package, or in its own when it cannot open that package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LayoutRelayTest {

    /**
     * Shared by both device tests; its received list holds every message the app sent, until
     * cleared.
     */
    private final Accessory mAccessory = new Accessory();

    /**
     * The running extension's page, text, image, list, menu and clock (ext_clock, a layout
     * of time views in src/test/res) reach the accessory as resources followed by a render
     * request; for its list the app asks the extension for the rows. A layout from an extension
     * that is not running is ignored, as is text for a view the layout lacks.
     */
    @Test
    public void extensionLayoutIsRelayed() throws Exception {
        ExtensionApp store = new ExtensionApp("com.example.store", 2, 0, 0, false);
        // Idle's control is never started by the accessory in this test.
        ExtensionApp idle = new ExtensionApp("com.example.idle", 2, 0, 0, false);
        RunningControl control = start(store);

        idle.send(new Intent(CONTROL + "PROCESS_LAYOUT")
                .putExtra("data_xml_layout", R.layout.apprec_list));
        ResourceMasterScreen page = control.show(new Intent(CONTROL + "PROCESS_LAYOUT")
                .putExtra("data_xml_layout", R.layout.apprec_item_page)
                .putExtra("layout_data", new Bundle[] {text(R.id.apprec_item_name, "Compass")}),
                ResourceMasterScreen.class::isInstance);
        // The master screen lists the cids of the page's resources; the text and image shifters
        // checked below must be among them, so they target views of this page.
        List<Integer> pageCids = list(page.getMaster().getCids());

        // apprec_list_id is a view of the list layout, not of the page now shown, so this text has
        // no view to land on.
        store.send(new Intent(CONTROL + "SEND_TEXT").putExtras(text(R.id.apprec_list_id, "?")));
        ResourcePositionShifter company = control.show(new Intent(CONTROL + "SEND_TEXT")
                .putExtras(text(R.id.apprec_item_company, "Velnenor")),
                ResourcePositionShifter.class::isInstance);
        Bundle picture = new Bundle();
        picture.putInt("layout_reference", R.id.apprec_item_picture);
        picture.putByteArray("data", png(48, 48));
        ResourcePositionShifter image = control.show(
                new Intent(CONTROL + "SEND_IMAGE").putExtras(picture),
                ResourcePositionShifter.class::isInstance);
        assertTrue(pageCids.contains(company.getCid()));
        assertTrue(pageCids.contains(image.getCid()));
        // Different cids show that the text and the image went to two separate views of the page.
        assertNotEquals(company.getCid(), image.getCid());

        // Switching to the list layout, then giving a count of 3, makes the app ask for each row
        // with LIST_REQUEST_ITEM.
        store.send(new Intent(CONTROL + "PROCESS_LAYOUT")
                .putExtra("data_xml_layout", R.layout.apprec_list));
        store.send(new Intent(CONTROL + "LIST_COUNT")
                .putExtra("layout_reference", R.id.apprec_list_id).putExtra("list_count", 3));
        // The app may ask for rows in any order, so positions go in a set and each request is
        // answered as it arrives; the n-th request is awaited by its count.
        HashSet<Integer> requested = new HashSet<Integer>();
        for (int n = 1; n <= 3; n++) {
            int position = store.await(CONTROL + "LIST_REQUEST_ITEM", n)
                    .getIntExtra("list_item_position", -1);
            requested.add(position);
            store.send(new Intent(CONTROL + "LIST_ITEM")
                    .putExtra("layout_reference", R.id.apprec_list_id)
                    .putExtra("list_item_position", position)
                    .putExtra("data_xml_layout", R.layout.apprec_list_item)
                    .putExtra("layout_data", new Bundle[] {
                            text(R.id.apprec_list_item_name, "App " + position)}));
        }
        // Exactly positions 0, 1 and 2 were each requested once.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), requested);
        // the default row and the three rows
        control.awaitRender(msg -> msg instanceof ResourceMasterScreen
                && ((ResourceMasterScreen) msg).getScreens().length == 4);

        ResourceControl list = control.show(new Intent(CONTROL + "LIST_MOVE")
                .putExtra("layout_reference", R.id.apprec_list_id)
                .putExtra("list_item_position", 2), ResourceControl.class::isInstance);
        // Moving to position 2 is expected to become a swipe-to-new-screen action whose start
        // index is that same position.
        assertEquals(2, ((ResourceTouchActionSwipeToNewScreen) list.getOnlineTouchAction())
                .getStartIndex());
        // The predicate skips any ResourceControl whose touch action is not a menu, so a list
        // control sent alongside cannot be taken for it.
        ResourceControl menu = control.show(new Intent(CONTROL + "MENU_SHOW")
                .putExtra("menuItems", new Bundle[] {menuItem(1, "Install"),
                        menuItem(2, "Share")}),
                msg -> msg instanceof ResourceControl && ((ResourceControl) msg)
                        .getOnlineTouchAction() instanceof ResourceTouchActionMenu);
        // One screen per menu item, two here.
        assertEquals(2,
                ((ResourceTouchActionMenu) menu.getOnlineTouchAction()).getScreens().length);

        Application app = RuntimeEnvironment.getApplication();
        // ext_clock belongs to the test app's own package, so its id is looked up by name at run
        // time.
        ResourceClock clock = control.show(new Intent(CONTROL + "PROCESS_LAYOUT").putExtra(
                "data_xml_layout", app.getResources().getIdentifier("ext_clock", "layout",
                        app.getPackageName())), ResourceClock.class::isInstance);
        ResourceClockItem[] items = clock.getNormalClockItems();
        // items[0] is the group holding the three items that follow it, whose types come in layout
        // order.
        assertEquals(3, items[0].getGroupItemCount());
        assertEquals(Arrays.asList(ClockItemTypes.eCLOCK_ITEM_GROUP_IMAGES,
                ClockItemTypes.eCLOCK_ITEM_TIME_HOURS, ClockItemTypes.eCLOCK_ITEM_NONE,
                ClockItemTypes.eCLOCK_ITEM_TIME_MINUTES_TENS), Arrays.asList(items[0].getType(),
                items[1].getType(), items[2].getType(), items[3].getType()));
        // Collects every image cid the accessory received and checks that some master screen
        // listed the clock's cid.
        HashSet<Integer> images = new HashSet<Integer>();
        boolean clockShown = false;
        for (CostanzaMessage msg : mAccessory.received) {
            if (msg instanceof ResourceCompressedImage) {
                images.add(((ResourceCompressedImage) msg).getCid());
            } else if (msg instanceof ResourceMasterScreen) {
                clockShown |= list(((ResourceMasterScreen) msg).getMaster().getCids())
                        .contains(clock.getCid());
            }
        }
        assertTrue(clockShown);
        // an image for each state: 24 hours, the colon, 6 tens of minutes
        int[] states = {24, 1, 6};
        for (int i = 0; i < states.length; i++) {
            for (int state = 0; state < states[i]; state++) {
                // items[0] is the group, so items[i + 1] is the item whose states are counted; a
                // state's image uses the item's cid plus the state index, e.g. an hours item with
                // cid c expects images c to c + 23.
                assertTrue(images.contains(items[i + 1].getCid() + state));
            }
        }
    }

    /**
     * A render request goes out only after the accessory has answered the previous
     * one with ResponseCtrl, or after 10 s without an answer, when the waiting renders are
     * dropped.
     */
    @Test
    public void rendersWaitForTheAccessory() throws Exception {
        ExtensionApp store = new ExtensionApp("com.example.store", 2, 0, 0, false);
        RunningControl control = start(store);
        // The simulated accessory no longer answers renders with ResponseCtrl, so a second render
        // has to wait.
        mAccessory.answersRenders = false;

        store.send(new Intent(CONTROL + "PROCESS_LAYOUT")
                .putExtra("data_xml_layout", R.layout.apprec_item_page));
        control.awaitRender(ResourceMasterScreen.class::isInstance);
        store.send(new Intent(CONTROL + "SEND_TEXT")
                .putExtras(text(R.id.apprec_item_company, "Velnenor")));
        // Gives the app time to send a second render if it were not waiting; the count must still
        // be 1.
        Thread.sleep(500);
        assertEquals(1, renders());

        // Answering the first render lets the queued render out.
        mAccessory.send(mAccessory.message(ResponseCtrl.class, "mAction", 6));
        // waitFor keeps polling while the supplier returns null.
        Accessory.waitFor(() -> renders() == 2 ? true : null, "the second render");
        // Advances the main looper by 10 s with the second render unanswered; the show that
        // follows then needs a fresh render to go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        control.show(new Intent(CONTROL + "SEND_TEXT")
                .putExtras(text(R.id.apprec_item_category, "Tools")),
                ResourcePositionShifter.class::isInstance);
    }

    /** An image scaled again to another size takes that size and leaves the first bitmap. */
    @Test
    public void layoutDataScaledAgainTakesTheNewSize() {
        LayoutData image = new LayoutData();
        image.setData(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        image.setTargetSize(50, 50, LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);
        Bitmap first = image.getBitmap(RuntimeEnvironment.getApplication());
        // A second target size on the same LayoutData must yield a new 20x30 bitmap while the
        // first keeps 50x50.
        image.setTargetSize(20, 30, LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);
        Bitmap second = image.getBitmap(RuntimeEnvironment.getApplication());
        assertEquals("50x50 20x30", first.getWidth() + "x" + first.getHeight() + " "
                + second.getWidth() + "x" + second.getHeight());
    }

    private RunningControl start(ExtensionApp ext) throws Exception {
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        return new RunningControl(mAccessory, ext);
    }

    /**
     * Counts the RequestRender messages received since the list was last cleared.
     */
    private int renders() {
        int n = 0;
        for (CostanzaMessage msg : mAccessory.received) {
            n += msg instanceof RequestRender ? 1 : 0;
        }
        return n;
    }

    /**
     * Boxes the array so that contains compares Integer values.
     */
    private static List<Integer> list(int[] values) {
        Integer[] list = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            list[i] = values[i];
        }
        return Arrays.asList(list);
    }

    /**
     * Bundle used both as SEND_TEXT extras and as an entry of layout_data; the key strings are
     * used as they stand.
     */
    private static Bundle text(int layoutReference, String text) {
        Bundle bundle = new Bundle();
        bundle.putInt("layout_reference", layoutReference);
        bundle.putString("text_from extension", text);
        return bundle;
    }

    private static Bundle menuItem(int id, String text) {
        Bundle bundle = new Bundle();
        bundle.putInt("menuItemId", id);
        bundle.putString("menuItemText", text);
        return bundle;
    }

    /**
     * Encodes a blank ARGB_8888 bitmap as PNG; the tests check only sizes, not pixels.
     */
    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
