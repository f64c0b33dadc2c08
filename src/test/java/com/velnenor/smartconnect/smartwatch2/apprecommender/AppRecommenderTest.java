package com.velnenor.smartconnect.smartwatch2.apprecommender;

import static com.velnenor.smartconnect.hostapp.extensions.ExtensionApp.CONTROL;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApp;
import com.velnenor.smartconnect.hostapp.protocol.ConfirmationOpenResource;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationCtrl;
import com.velnenor.smartconnect.hostapp.protocol.IndicationKey;
import com.velnenor.smartconnect.hostapp.protocol.IndicationOpenResource;
import com.velnenor.smartconnect.hostapp.protocol.IndicationTouch;
import com.velnenor.smartconnect.hostapp.protocol.RequestRender;
import com.velnenor.smartconnect.hostapp.protocol.ResourceControl;
import com.velnenor.smartconnect.hostapp.protocol.ResourceMasterScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionSwipeToNewScreen;
import com.velnenor.smartconnect.hostapp.service.HostAppService;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AppRecommenderTest {

    private final Accessory mAccessory = new Accessory();

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * On the manager's register request (sent twice) the in-app recommender registers
     * once, as a control extension of this host; started by the accessory, it shows through
     * the host the prelisted extensions, the installed one marked so, and a tap on a row opens
     * that extension's page, which the release of back leaves, not its press. The accessory opens
     * its configuration screen.
     */
    @Test
    public void recommenderShowsPrelistedExtensions() throws Exception {
        new ExtensionApp("com.velnenor.smartconnect.extension.weather", 2, 0, 0, false);
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        Start.requestRegistration();
        Start.requestRegistration();
        assertEquals(Arrays.asList(mApp.getPackageName() + " 2 1"), registrations());

        // the extension manager's thread takes the registration before the clock moves on
        shadowOf(ExtensionApp.app().getEventManager().getHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Extension recommender = pump(() -> {
            Extension ext = ExtensionApp.app().getExtensionManager()
                    .getExtension(mApp.getPackageName());
            return ext != null && ext.getCid() != 0 ? ext : null;
        });
        // the accessory opens its configuration screen, which shows the recommender's title
        shadowOf(mApp).clearNextStartedActivities();
        IndicationOpenResource open = mAccessory.message(IndicationOpenResource.class);
        open.setResourceToOpen(recommender.getCid());
        mAccessory.send(open);
        assertEquals(1, mAccessory.await(ConfirmationOpenResource.class).getStatus());
        Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName(mApp, AppRecPreferenceActivity.class),
                settings.getComponent());
        assertEquals(mApp.getString(R.string.apprec_preference_activity_title), Robolectric
                .buildActivity(AppRecPreferenceActivity.class, settings).setup().get().getTitle()
                .toString());
        mAccessory.received.clear();
        mAccessory.send(mAccessory.message(IndicationCtrl.class, "mAction",
                IndicationCtrl.ACTION_START, "mCid", recommender.getCid()));
        // the list's default row and its three rows, rendered for the recommender
        pump(() -> rendered(recommender.getCid(), msg ->
                msg.getScreens() != null && msg.getScreens().length == 4));
        assertEquals(Arrays.asList(
                "Calendar " + R.drawable.apprecommender_not_installed_badge,
                "Messaging " + R.drawable.apprecommender_not_installed_badge,
                "Weather " + R.drawable.apprecommender_installed_badge), rows(sent("LIST_ITEM")));

        int listCid = -1;
        for (CostanzaMessage msg : mAccessory.received) {
            if (msg instanceof ResourceControl && ((ResourceControl) msg).getOnlineTouchAction()
                    instanceof ResourceTouchActionSwipeToNewScreen) {
                listCid = ((ResourceControl) msg).getCid();
            }
        }
        mAccessory.received.clear();
        // on a list, the accessory gives the row's position as y of the release
        touch(IndicationTouch.ACTION_PRESS, 60, 30, listCid);
        touch(IndicationTouch.ACTION_RELEASE, 60, 0, listCid);
        pump(() -> rendered(recommender.getCid(), msg -> msg.getScreens() == null
                || msg.getScreens().length == 0));
        List<Intent> layouts = sent("PROCESS_LAYOUT");
        Intent page = layouts.get(layouts.size() - 1);
        assertEquals(R.layout.apprec_item_page, page.getIntExtra("data_xml_layout", -1));
        assertEquals("Calendar", ((Bundle) page.getParcelableArrayExtra("layout_data")[0])
                .getString("text_from extension"));

        // the press of back keeps the page, which a resume shows again; its release leaves it
        mAccessory.received.clear();
        key(IndicationKey.ACTION_PRESS, IndicationKey.KEY_CODE_BACK);
        mAccessory.send(mAccessory.message(IndicationCtrl.class, "mAction",
                IndicationCtrl.ACTION_PAUSE, "mCid", recommender.getCid()));
        mAccessory.send(mAccessory.message(IndicationCtrl.class, "mAction",
                IndicationCtrl.ACTION_RESUME, "mCid", recommender.getCid()));
        Intent next = pump(() -> {
            List<Intent> now = sent("PROCESS_LAYOUT");
            return now.size() > layouts.size() ? now.get(layouts.size()) : null;
        });
        assertEquals(R.layout.apprec_item_page, next.getIntExtra("data_xml_layout", -1));
        key(IndicationKey.ACTION_RELEASE, IndicationKey.KEY_CODE_BACK);
        pump(() -> rendered(recommender.getCid(), msg ->
                msg.getScreens() != null && msg.getScreens().length == 4));
    }

    /** The recommender's rows in the manager's provider: package, control API, back intercept. */
    private List<String> registrations() {
        List<String> rows = new ArrayList<String>();
        try (Cursor c = mApp.getContentResolver().query(HostAppService.RawQuery.URI, null,
                "SELECT packageName, controlApiVersion, controlBackIntercept FROM Extension JOIN "
                        + "Registration ON Extension._id = extensionId WHERE packageName = ? "
                        + "AND hostAppPackageName = ?",
                new String[] {mApp.getPackageName(), mApp.getPackageName()}, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
            }
        }
        return rows;
    }

    /** Each list row the recommender sent: its name and the resource id of its badge. */
    private static List<String> rows(List<Intent> items) {
        List<String> rows = new ArrayList<String>();
        for (Intent item : items) {
            String name = null;
            String badge = null;
            for (Parcelable data : item.getParcelableArrayExtra("layout_data")) {
                Bundle bundle = (Bundle) data;
                if (bundle.getInt("layout_reference") == R.id.apprec_list_item_name) {
                    name = bundle.getString("text_from extension");
                } else if (bundle.getInt("layout_reference") == R.id.apprec_list_item_badge) {
                    badge = bundle.getString("data_uri");
                }
            }
            rows.add(name + " " + badge.substring(badge.lastIndexOf('/') + 1));
        }
        return rows;
    }

    /** The control intents of an action the recommender sent to the host, in order. */
    private List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : new ArrayList<Intent>(shadowOf(mApp).getBroadcastIntents())) {
            if ((CONTROL + action).equals(intent.getAction())
                    && mApp.getPackageName().equals(intent.getStringExtra("aea_package_name"))) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** A master screen that passes the test and a render request for the cid after it. */
    private ResourceMasterScreen rendered(int cid,
            Predicate<ResourceMasterScreen> test) {
        ResourceMasterScreen found = null;
        for (CostanzaMessage msg : mAccessory.received) {
            if (found == null && msg instanceof ResourceMasterScreen
                    && test.test((ResourceMasterScreen) msg)) {
                found = (ResourceMasterScreen) msg;
            } else if (found != null && msg instanceof RequestRender
                    && ((RequestRender) msg).getExtensionCid() == cid) {
                return found;
            }
        }
        return null;
    }

    private void touch(int action, int x, int y, int key) throws Exception {
        mAccessory.send(mAccessory.message(IndicationTouch.class, "mAction", action,
                "mX", x, "mY", y, "mKey", key));
    }

    private void key(int action, int code) throws Exception {
        mAccessory.send(mAccessory.message(IndicationKey.class, "mAction", action, "mCode", code));
    }

    /**
     * Waits for the result while handing on what the host and the recommender start: the
     * intents between them go through their receivers and services.
     */
    private <T> T pump(Supplier<T> result) {
        return Accessory.waitFor(() -> {
            Start.handOn();
            return result.get();
        }, "the recommender");
    }
}
