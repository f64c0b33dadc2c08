/*
 * Walks a new watch face through the editor and list activities against a simulated accessory: it
 * is created from the list's add menu, edited with widgets, renamed, saved and installed, then
 * deleted. The list activity only starts the editor, so the test builds WatchFaceActivity itself
 * from the started intent and later drives its lifecycle through the controller; leaving the
 * editor is what saves and installs the face. Messages the host sends are matched in acc.received
 * through await, shared with WatchFaceSelectionTest, and through face, and the accessory's replies
 * go out through the imported answer. drag feeds synthetic drag events to the face and trash
 * views.
 */
package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import static com.velnenor.smartconnect.hostapp.costanza.db.WatchFaceFromAccessoryTest.answer;
import static com.velnenor.smartconnect.hostapp.preferences.watchfaces.WatchFaceSelectionTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.preferences.menu.MarkModeCallbackImpl;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.view.WatchFaceView;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.view.WidgetView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class WatchFaceEditTest {

    /**
     * A new watch face from the list's add menu is previewed on the accessory through the
     * temporary installer while widgets are tapped in (once more: refused), dragged onto it and
     * dragged to the trash; renamed, it is saved, selected and installed on leaving the editor.
     * Deleted from the list, it is uninstalled and gone once the accessory confirms; after a failed
     * uninstall it stays, and is uninstalled again once the next connection's installed list
     * has it.
     */
    @Test
    public void aNewWatchFaceIsPreviewedSavedRenamedAndDeleted() throws Exception {
        CostanzaHostApplication app = (CostanzaHostApplication) RuntimeEnvironment.getApplication();
        WatchFaceStorage storage = app.getWatchFaceStorage();
        Accessory acc = new Accessory();
        Start.launch(Accessory.ADDRESS);
        acc.awaitState(ConnectionState.READY);
        WatchFaceListActivity list =
                Robolectric.buildActivity(WatchFaceListActivity.class).setup().get();
        acc.received.clear();
        shadowOf(list).clickMenuItem(R.id.menu_watch_face_add);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The started intent carries the new face, serialized under WATCH_FACE; its cid identifies
        // the face in every later request.
        int cid = ((WatchFace) intent.getSerializableExtra(WatchFaceActivity.WATCH_FACE)).getCid();
        ActivityController<WatchFaceActivity> editor =
                Robolectric.buildActivity(WatchFaceActivity.class, intent).setup();
        WatchFaceActivity activity = editor.get();
        // Opening the editor sends action 6 with the cid, and action 8 with the cid followed by
        // two -1 values.
        assertEquals(cid, await(acc, RequestWatchFace.class, 6).getValues()[0]);
        assertArrayEquals(new int[] {cid, -1, -1},
                await(acc, RequestWatchFace.class, 8).getValues());

        activity.findViewById(R.id.btn_widgets).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = activity.findViewById(R.id.ll_widgets);
        assertEquals("Weekday", name(rows.getChildAt(0)));
        assertEquals("Battery", name(rows.getChildAt(4)));
        // The second tap on the same Weekday row is refused with the already-used toast, which
        // leaves Weekday as the face's only widget.
        rows.getChildAt(0).performClick();
        rows.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.watch_face_error_toast_widget_already_used),
                ShadowToast.getTextOfLatestToast());
        WatchFaceView face = activity.findViewById(R.id.watch_face_view_1);
        WidgetView battery = rows.getChildAt(4).findViewById(R.id.widget);
        int tag = battery.getWidget().getTag();
        // The drop point is given in view pixels scaled from cell_size. The battery lands at left
        // 43 and top 136 in the component's screen box, as the second component after Weekday.
        float cell = app.getResources().getDimension(R.dimen.cell_size);
        drag(activity, battery, 2 * cell, 4.5f * cell * 34 / 43);
        ResourceWatchFaceComponent placed =
                face(acc, f -> f.getNormalComponents().length == 2).getNormalComponents()[1];
        assertEquals(tag, placed.getWidgetTag());
        assertEquals(43, placed.getScreenBoxLeft());
        assertEquals(136, placed.getScreenBoxTop());
        // A negative x drops the face's first child, Weekday, into the trash, and the face is left
        // with one widget view.
        drag(activity, (WidgetView) face.getChildAt(0), -1, -1);
        assertEquals(1, face.getChildCount());
        // face returns the first match, and acc.received still holds the earlier one-component
        // message for Weekday, so the predicate also checks for the battery tag.
        face(acc, f -> f.getNormalComponents().length == 1
                && f.getNormalComponents()[0].getWidgetTag() == tag);

        shadowOf(activity).clickMenuItem(R.id.menu_watch_face_rename);
        // Idling lets the rename dialog fragment be added before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View rename = ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("fragment_edit_name")).getView();
        ((EditText) rename.findViewById(R.id.et_watch_face_name)).setText("Morning");
        rename.findViewById(R.id.btn_ok).performClick();
        // Cleared so the messages awaited below come from leaving the editor. Destroying it saves
        // the face as Morning and selects it, writes its thumbnail, and sends a resource with a
        // preview image and an install request (action 0).
        acc.received.clear();
        editor.pause().stop().destroy();
        WatchFace saved = storage.getWatchFace(cid);
        assertEquals("Morning", saved.getName());
        assertTrue(saved.isSelected());
        assertTrue(new File(saved.getThumbnailImageUri().getPath()).exists());
        assertEquals(1, face(acc, f -> f.getPreviewImageCid() > 0).getNormalComponents().length);
        await(acc, RequestWatchFace.class, 0);
        answer(acc, 0, ResponseWatchFace.RESP_CODE_OK, cid);
        // The answer is handled asynchronously, so installation is polled.
        Accessory.waitFor(() -> saved.isInstalled() ? true : null, "installed");

        // A freshly built list shows Morning first, with its thumbnail loaded.
        list = Robolectric.buildActivity(WatchFaceListActivity.class).setup().get();
        ListView entries = list.findViewById(R.id.lv_watchfaces);
        assertEquals("Morning", ((WatchFace) entries.getItemAtPosition(0)).getName());
        assertNotNull(((ImageView) entries.getChildAt(0).findViewById(R.id.item_image))
                .getDrawable());
        shadowOf(list).clickMenuItem(R.id.menu_watch_face_delete);
        entries.setItemChecked(0, true);
        // This activity's multi-selection callback field has a different name from the wallpaper
        // list's, so the name must match WatchFaceListActivity.
        MarkModeCallbackImpl mode = ReflectionHelpers.getField(list, "mMultiSelectionModeCallback");
        mode.onActionItemClicked(null, mode.getActionMenu().findItem(R.id.menu_delete));
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared just before confirming, so the action 1 request awaited next is the uninstall
        // sent by the confirmation.
        acc.received.clear();
        ((AlertDialog) ((DialogFragment) list.getFragmentManager().findFragmentByTag("dialog"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(cid, await(acc, RequestWatchFace.class, 1).getValues()[0]);
        // While the uninstall is pending, the face stays stored and the first stored face is still
        // selected.
        assertTrue(storage.getWatchFaces().get(0).isSelected());
        answer(acc, 1, ResponseWatchFace.RESP_CODE_OTHER_PROBLEM, cid);
        acc.disconnect();
        acc.awaitState(ConnectionState.DISCONNECTED);
        // After the failed uninstall and the reconnect, the GET_ALL answer lists the cid, so the
        // host sends the uninstall again; the OK answer finally removes the face from storage.
        acc.received.clear();
        acc.connect();
        await(acc, RequestWatchFace.class, RequestWatchFace.ACTION_GET_ALL);
        answer(acc, RequestWatchFace.ACTION_GET_ALL, ResponseWatchFace.RESP_CODE_OK, cid, -1);
        assertEquals(cid, await(acc, RequestWatchFace.class, 1).getValues()[0]);
        answer(acc, 1, ResponseWatchFace.RESP_CODE_OK, cid);
        Accessory.waitFor(() -> storage.getWatchFace(cid) == null ? true : null, "deleted");
    }

    /**
     * Reads the name label of a row in the widget list.
     */
    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.widget_name)).getText().toString();
    }

    /**
     * Drags the widget view onto the watch face view at (x, y) or, with x below 0, into the
     * trash: the start and end go to both, the moves and the drop to the view under the finger.
     */
    private static void drag(WatchFaceActivity activity, WidgetView widget, float x, float y) {
        View face = activity.findViewById(R.id.watch_face_view_1);
        View trash = activity.findViewById(R.id.rl_trash);
        View target = x < 0 ? trash : face;
        // Android delivers later drag events only to views that received ACTION_DRAG_STARTED, so
        // both views get the start, and both get the end.
        face.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, widget, 0, 0));
        trash.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, widget, 0, 0));
        target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_LOCATION, widget, x, y));
        target.dispatchDragEvent(event(DragEvent.ACTION_DROP, widget, x, y));
        face.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, widget, 0, 0));
        trash.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, widget, 0, 0));
    }

    private static DragEvent event(int action, WidgetView widget, float x, float y) {
        // The dragged widget view travels as the event's local state.
        return DragEventBuilder.newBuilder().setAction(action).setLocalState(widget).setX(x)
                .setY(y).build();
    }

    /** The first ResourceWatchFace received that passes the test. */
    private static ResourceWatchFace face(Accessory acc, Predicate<ResourceWatchFace> test) {
        // acc.received is not cleared between the drags, so each caller's predicate has to tell
        // the wanted message apart from earlier ones.
        return Accessory.waitFor(() -> {
            for (CostanzaMessage msg : acc.received) {
                if (msg instanceof ResourceWatchFace && test.test((ResourceWatchFace) msg)) {
                    return (ResourceWatchFace) msg;
                }
            }
            return null;
        }, "a ResourceWatchFace");
    }
}
