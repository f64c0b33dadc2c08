/*
 * Drives the app against a simulated accessory to check when it wipes its sync state and when it
 * asks the accessory to reset. A reset status reported by the accessory, an address that differs
 * from the last synced one, the debug screen's reset button and a lost registration are the
 * triggers tried. SyncData fota block rows act as a marker of sync state. The tests look for
 * RequestVersion, which comes after any wipe, and READY, and compare the reset actions the
 * accessory received. A test that runs out of cids checks that only the next reset also empties
 * the watch faces.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.HostAppAefConfig;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.RequestFactoryReset;
import com.velnenor.smartconnect.hostapp.protocol.RequestVersion;
import com.velnenor.smartconnect.hostapp.protocol.ResponseFactoryReset;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FactoryResetTest {

    private CostanzaHostApplication mApp;

    @Before
    public void setUp() {
        // Each test reads the same Robolectric application, cast to the host application, for its
        // content resolver and directories.
        mApp = (CostanzaHostApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * An accessory that reports itself reset (ResponseFactoryReset status 0) makes the app
     * wipe what it had synced to it (SyncData rows) and its resource caches before the handshake.
     */
    @Test
    public void resetAccessoryWipesTheSyncStateBeforeTheHandshake() throws Exception {
        Accessory accessory = new Accessory();
        // Two rows of synced state, which the wipe must remove.
        insertFotaBlock(1);
        insertFotaBlock(2);
        // An empty resources file in the persistables directory stands for the resource caches on
        // disk; it must be gone after the wipe.
        File cache = new File(mApp.getDir("persistables", Context.MODE_PRIVATE), "resources");
        new FileOutputStream(cache).close();
        Start.launch(Accessory.ADDRESS);

        // The wipe comes before the handshake, so by the version request both the rows and the
        // file must already be gone.
        accessory.await(RequestVersion.class);
        assertEquals(0, fotaBlockRows());
        assertFalse(cache.exists());
        accessory.awaitState(ConnectionState.READY);
    }

    /**
     * An accessory that is not reset is asked to reset when its address is new, and is taken as
     * it is when it is the one the app last synced.
     */
    @Test
    public void onlyANewAccessoryIsAskedToReset() throws Exception {
        Accessory accessory = new Accessory();
        // A dirty accessory does not wipe anything by itself, so only the app's own reset request
        // can clear it.
        accessory.resetStatus = ResponseFactoryReset.STATUS_DIRTY;
        Start.launch(Accessory.ADDRESS);
        accessory.awaitState(ConnectionState.READY);
        // With a new address the app first asks for the reset info, then executes the reset, in
        // that order.
        assertEquals(List.of(RequestFactoryReset.ACTION_INFO, RequestFactoryReset.ACTION_EXECUTE),
                resetActions(accessory));
        assertEquals(Accessory.ADDRESS, PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("synced_device", null));

        insertFotaBlock(1);
        accessory.disconnect();
        accessory.awaitState(ConnectionState.DISCONNECTED);
        // The accessory is set dirty again for the second link, so only the known address keeps
        // the app from asking it to reset.
        accessory.resetStatus = ResponseFactoryReset.STATUS_DIRTY;
        // Clearing the received messages leaves resetActions with only this link's requests.
        accessory.received.clear();
        accessory.connect();
        accessory.awaitState(ConnectionState.READY);
        assertEquals(List.of(RequestFactoryReset.ACTION_INFO), resetActions(accessory));
        // The row inserted after the first sync survives, so no wipe happened on reconnect.
        assertEquals(1, fotaBlockRows());
    }

    /**
     * The app asks the accessory to reset from the debug screen, and when the extension manager
     * has lost the app's registration and registers it again.
     */
    @Test
    public void debugScreenAndReRegistrationAskTheAccessoryToReset() throws Exception {
        Accessory accessory = new Accessory();
        Start.launch(Accessory.ADDRESS);
        accessory.awaitState(ConnectionState.READY);
        StartupActivity debug = Robolectric.buildActivity(StartupActivity.class).setup().get();
        insertFotaBlock(1);
        accessory.received.clear();

        // The debug button executes a reset directly, with no info request before it, and wipes
        // the rows.
        debug.findViewById(R.id.button_factory_reset).performClick();
        accessory.await(RequestVersion.class);
        assertEquals(List.of(RequestFactoryReset.ACTION_EXECUTE), resetActions(accessory));
        assertEquals(0, fotaBlockRows());

        // Removing the app's host app row from the registration provider imitates an extension
        // manager that lost the registration.
        mApp.getContentResolver().delete(Registration.HostApp.URI, "packageName=?",
                new String[] {mApp.getPackageName()});
        accessory.received.clear();
        // A launch without an address must re-register the app and make it execute a reset on the
        // connected accessory.
        Start.launch(null);
        accessory.await(RequestVersion.class);
        assertEquals(List.of(RequestFactoryReset.ACTION_EXECUTE), resetActions(accessory));
        assertTrue(HostAppAefConfig.isRegistered(mApp, mApp.getPackageName()));
    }

    /**
     * When the cids run out, the app only arms a total reset: the next reset of the accessory
     * also wipes the watch faces, which an ordinary one keeps.
     */
    @Test
    public void exhaustedCidsMakeTheNextResetWipeWatchFaces() throws Exception {
        Accessory accessory = new Accessory();
        Start.launch(Accessory.ADDRESS);
        accessory.awaitState(ConnectionState.READY);
        File watchFaces = mApp.getDir("watchfaces", Context.MODE_PRIVATE);
        // The first handshake leaves at least one watch face file, so an empty directory later
        // proves a wipe.
        assertTrue(watchFaces.list().length > 0);

        CidProvider cids = mApp.getCidProvider();
        int next = cids.getNewCid() + 1;
        // The count leaves the next free cid at Integer.MAX_VALUE - 5: if getNewCid gives 100,
        // next is 101, the count is 2147483541, and 101 + 2147483541 = 2147483642.
        cids.getCidRange(Integer.MAX_VALUE - 5 - next);
        // Running out of cids does not wipe the watch faces by itself.
        assertTrue(watchFaces.list().length > 0);

        accessory.disconnect();
        accessory.awaitState(ConnectionState.DISCONNECTED);
        accessory.received.clear();
        accessory.connect();
        accessory.await(RequestVersion.class);
        // The reset on reconnect comes before the version request and this time also empties the
        // watch face directory.
        assertEquals(0, watchFaces.list().length);
        accessory.awaitState(ConnectionState.READY);
    }

    /**
     * Collects the actions of every RequestFactoryReset, in the order received.
     */
    private static List<Integer> resetActions(Accessory accessory) {
        List<Integer> actions = new ArrayList<Integer>();
        for (CostanzaMessage msg : accessory.received) {
            if (msg instanceof RequestFactoryReset) {
                actions.add(((RequestFactoryReset) msg).getAction());
            }
        }
        return actions;
    }

    private void insertFotaBlock(int fileId) {
        ContentValues values = new ContentValues();
        // The cid is 0x00200000 plus the file id: file 2 gives 0x00200002, always at block 0.
        values.put("cid", 0x00200000 + fileId);
        values.put("fileId", fileId);
        values.put("blockNbr", 0);
        mApp.getContentResolver().insert(SyncData.FotaBlock.URI, values);
    }

    private int fotaBlockRows() {
        // Try-with-resources closes the cursor once the rows are counted.
        try (Cursor cursor = mApp.getContentResolver()
                .query(SyncData.FotaBlock.URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
