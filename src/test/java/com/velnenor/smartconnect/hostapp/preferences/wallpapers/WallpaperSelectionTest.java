/*
 * Exercises the wallpaper list against a simulated accessory: selecting a wallpaper, taking the
 * accessory's selection, adding a picked and cropped image, and deleting it. The test taps and
 * menu-clicks the real activity and answers the host's RequestWallpaper messages through answer.
 * It uses await to find each request by action in acc.received, clearing that list wherever an
 * earlier request of the same action would otherwise match. The pick and crop activities never
 * run: their results are fed back through the activity shadow, and the test writes the crop's
 * output file itself. The last part reconnects to check that a failed uninstall is sent again.
 */
package com.velnenor.smartconnect.hostapp.preferences.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.wallpaper.Wallpaper;
import com.velnenor.smartconnect.hostapp.costanza.wallpaper.WallpaperStorage;
import com.velnenor.smartconnect.hostapp.preferences.menu.MarkModeCallbackImpl;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationWallpaper;
import com.velnenor.smartconnect.hostapp.protocol.RequestWallpaper;
import com.velnenor.smartconnect.hostapp.protocol.ResourceCompressedImage;
import com.velnenor.smartconnect.hostapp.protocol.ResponseWallpaper;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class WallpaperSelectionTest {

    /**
     * A wallpaper tapped in the list is set on the accessory once it answers the request for
     * its selection with an older one; the accessory's indication selects another. A picked image
     * whose crop is cancelled adds nothing; a cropped one is saved as the selected wallpaper, its
     * image and thumbnail reach the accessory with its install, the list shows its thumbnail on
     * return, and its deletion, confirmed in the dialog, uninstalls it, once more on the next
     * connection after the accessory failed to.
     */
    @Test
    public void wallpapersPickedAndSelectedInTheListReachTheAccessory() throws Exception {
        CostanzaHostApplication app = (CostanzaHostApplication) RuntimeEnvironment.getApplication();
        WallpaperStorage storage = app.getWallpaperStorage();
        Accessory acc = new Accessory();
        Start.launch(Accessory.ADDRESS);
        acc.awaitState(ConnectionState.READY);
        ActivityController<WallpapersListActivity> controller =
                Robolectric.buildActivity(WallpapersListActivity.class).setup();
        WallpapersListActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.lv_wallpapers);
        assertEquals(7, list.getCount());
        // Positions 1 and 2 of the bundled list supply the cids used as the accessory's choice and
        // the phone's choice.
        int red = ((Wallpaper) list.getItemAtPosition(2)).getCid();
        int green = ((Wallpaper) list.getItemAtPosition(1)).getCid();

        acc.received.clear();
        shadowOf(list).performItemClick(2);
        assertTrue(selected(list, 2));
        await(acc, 3);
        // The accessory answers the action 3 request with green and a timestamp 60 below the
        // phone's. Because its choice is older, the host sends action 2 with red and its own
        // timestamp.
        int phoneTime = storage.getHostAppSelectionTimestamp();
        answer(acc, 3, 0, green, phoneTime - 60);
        RequestWallpaper set = await(acc, 2);
        assertEquals(red, set.getWallpaperCid());
        assertEquals(phoneTime, set.getTimestamp());
        answer(acc, 2, 0, red);
        // The selection counts as synced only after the action 2 answer echoes red.
        Accessory.waitFor(() -> storage.isHostAppSelectionSynced() ? true : null, "agreement");

        acc.send(acc.message(IndicationWallpaper.class, "mCid", green));
        // The indication is handled asynchronously, hence the wait. Idling the main looper
        // afterwards lets the list reflect green before position 1 is read.
        Accessory.waitFor(() -> storage.getSelectedWallpaperCid() == green ? true : null,
                "the accessory's choice");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selected(list, 1));

        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen).clickMenuItem(R.id.menu_wallpaper_add);
        // The add menu starts a chooser whose EXTRA_INTENT is the ACTION_PICK intent. A successful
        // pick result then starts a crop activity for the picked uri.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK,
                ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(crop, Activity.RESULT_CANCELED, null);
        // A cancelled crop leaves storage at seven wallpapers.
        assertEquals(7, storage.getWallpapers().size());

        shadowOf(screen).clickMenuItem(R.id.menu_wallpaper_add);
        pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(image, crop.getData());
        // The crop asks for 220-pixel-wide output into the file named by EXTRA_OUTPUT. The test
        // writes a 220 by 176 JPEG there in place of a crop app before reporting RESULT_OK.
        assertEquals(220, crop.getIntExtra("outputX", 0));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap cropped = Bitmap.createBitmap(220, 176, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        // The new wallpaper becomes the selected one and green loses its selection. The accessory
        // gets an install request (action 0) whose wallpaper and thumbnail cids name image
        // resources 220 and 165 pixels wide.
        Wallpaper mine = storage.getSelectedWallpaper();
        assertEquals(8, storage.getWallpapers().size());
        assertEquals(image, mine.getOriginalImageUri());
        assertTrue(new File(mine.getThumbnailImageUri().getPath()).exists());
        assertFalse(storage.getWallpaper(green).isSelected());
        RequestWallpaper install = await(acc, 0);
        // resource does not wait, so both image resources must already be in acc.received once the
        // install request has been found.
        assertEquals(220, resource(acc, install.getWallpaperCid()).getWidth());
        assertEquals(165, resource(acc, install.getThumbnailCid()).getWidth());
        // Pausing and resuming the screen refreshes its list. After idling, the list shows eight
        // rows, with the new wallpaper's thumbnail in the first.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, list.getCount());
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.item_image)).getDrawable());

        // The delete menu enters multi-selection. The mode callback is read from the activity by
        // field name, and its delete item adds a confirmation dialog fragment tagged "dialog",
        // which is present once the looper has run.
        shadowOf(screen).clickMenuItem(R.id.menu_wallpaper_delete);
        list.setItemChecked(0, true);
        MarkModeCallbackImpl mode =
                ReflectionHelpers.getField(screen, "mMultipleSelectionModeCallback");
        mode.onActionItemClicked(null, mode.getActionMenu().findItem(R.id.menu_delete));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends an uninstall (action 1) for the new wallpaper, and the accessory's
        // answer reports a failure.
        assertEquals(install.getWallpaperCid(), await(acc, 1).getWallpaperCid());
        answer(acc, 1, ResponseWallpaper.RESP_CODE_OTHER_PROBLEM, install.getWallpaperCid());
        acc.disconnect();
        acc.awaitState(ConnectionState.DISCONNECTED);
        // Cleared after the disconnect so the awaits below only see requests from the new
        // connection. The host asks for all installed wallpapers and, finding the cid still
        // listed, sends the uninstall again.
        acc.received.clear();
        acc.connect();
        await(acc, RequestWallpaper.ACTION_GET_ALL);
        answer(acc, RequestWallpaper.ACTION_GET_ALL, 0, install.getWallpaperCid());
        assertEquals(install.getWallpaperCid(), await(acc, 1).getWallpaperCid());
    }

    /**
     * Builds a fresh row view from the adapter and reads its radio button, so the result follows
     * the adapter's data rather than views the list has already laid out.
     */
    private static boolean selected(ListView list, int position) {
        return ((RadioButton) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.item_radio_selected)).isChecked();
    }

    /**
     * Returns the first compressed image resource with the given cid in acc.received, and fails at
     * once if there is none.
     */
    private static ResourceCompressedImage resource(Accessory acc, int cid) {
        for (CostanzaMessage msg : acc.received) {
            if (msg instanceof ResourceCompressedImage
                    && ((ResourceCompressedImage) msg).getCid() == cid) {
                return (ResourceCompressedImage) msg;
            }
        }
        throw new AssertionError("no image resource " + cid);
    }

    /**
     * Polls acc.received for the first RequestWallpaper with the given action; null from the
     * lambda means none has arrived yet.
     */
    private static RequestWallpaper await(Accessory acc, int action) {
        return Accessory.waitFor(() -> {
            for (CostanzaMessage msg : acc.received) {
                if (msg instanceof RequestWallpaper
                        && ((RequestWallpaper) msg).getAction() == action) {
                    return (RequestWallpaper) msg;
                }
            }
            return null;
        }, "RequestWallpaper action " + action);
    }

    /**
     * Sends a ResponseWallpaper with the given action, result code and values. In this test the
     * values are cids, except in the action 3 answer, where the accessory's timestamp comes last.
     */
    private static void answer(Accessory acc, int action, int result, int... values)
            throws Exception {
        ResponseWallpaper response = acc.message(ResponseWallpaper.class);
        response.setAction(action);
        response.setResult(result);
        response.setValues(values);
        acc.send(response);
    }
}
