package com.velnenor.smartconnect.hostapp.costanza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.costanza.res.CidReferenceTracker;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApps;
import com.velnenor.smartconnect.hostapp.protocol.RequestDeleteResources;
import com.velnenor.smartconnect.hostapp.protocol.ResourceExtension;
import com.velnenor.smartconnect.hostapp.protocol.ResponseDeleteResources;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ResourceDeleteTest {

    private static final int FAILED = 0;
    private static final int DELETED = 1;

    /**
     * Two extensions are uninstalled. Each one's cid, the root reference the tracker finds
     * broken, and its name and icon are deleted on the accessory in contiguous ranges, one
     * request at a time, the next once the accessory answers; a failure is retried.
     */
    @Test
    public void uninstalledExtensionsAreDeletedRangeByRange() throws Exception {
        ExtensionApps apps = new ExtensionApps();
        apps.extension("com.example.weather", "Weather", "alarm_icon", 0, 2);
        apps.extension("com.example.news", "News", "calculator_icon", 0, 2);
        apps.settle();
        List<ResourceExtension> installed = apps.await(ResourceExtension.class, 2, m -> true);
        awaitSynced(apps, "com.example.news");
        awaitSynced(apps, "com.example.weather");
        apps.accessory.received.clear();

        apps.app.getContentResolver().delete(Registration.Extension.URI, null, null);
        apps.settle();
        RequestDeleteResources request = awaitRequest(apps, 1);
        Thread.sleep(100);
        assertEquals("one request in flight", 1, requests(apps).size());
        answer(apps, request, FAILED);
        retryAfterFailures(apps, 1);
        assertEquals(range(request), range(awaitRequest(apps, 2)));
        List<String> ranges = new ArrayList<String>();
        for (int n = 2; n <= 7; n++) {
            request = awaitRequest(apps, n);
            ranges.add(range(request));
            answer(apps, request, DELETED);
        }

        ResourceExtension first = installed.get(0);
        ResourceExtension second = installed.get(1);
        if (ranges.get(1).equals(range(second.getCid(), second.getCid()))) {
            first = installed.get(1);
            second = installed.get(0);
        }
        int rootCid = apps.app.getCidProvider().getReserved(
                CidProvider.ReservedCid.HOST_APP_EXTENSION_ROOT);
        String root = range(rootCid, rootCid);
        assertEquals(List.of(root, range(first.getCid(), first.getCid()), resources(first),
                root, range(second.getCid(), second.getCid()), resources(second)), ranges);
        Thread.sleep(100);
        assertEquals(7, requests(apps).size());
        try (Cursor rows = apps.app.getContentResolver().query(SyncData.Extension.URI, null,
                null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    /**
     * A request the accessory leaves unanswered is sent again once it is READY after a
     * reconnect, and after ten failures in a row the range is given up and the next one sent.
     */
    @Test
    public void unansweredRequestIsResentWhenReadyAndFailuresAreGivenUp() throws Exception {
        ExtensionApps apps = new ExtensionApps();
        apps.extension("com.example.weather", "Weather", "alarm_icon", 0, 2);
        apps.settle();
        ResourceExtension installed = apps.accessory.await(ResourceExtension.class);
        awaitSynced(apps, "com.example.weather");
        apps.accessory.received.clear();
        apps.app.getContentResolver().delete(Registration.Extension.URI, null, null);
        apps.settle();
        RequestDeleteResources unanswered = awaitRequest(apps, 1);

        apps.accessory.disconnect();
        apps.accessory.awaitState(ConnectionState.DISCONNECTED);
        // The app's reader of the old link looks for a new one for 100 ms before it ends; a
        // second reader on the new link would split its frames.
        Thread.sleep(300);
        apps.accessory.connect();
        apps.accessory.awaitState(ConnectionState.READY);
        RequestDeleteResources resent = awaitRequest(apps, 2);
        assertEquals(range(unanswered), range(resent));

        for (int n = 3; n <= 12; n++) {
            answer(apps, resent, FAILED);
            retryAfterFailures(apps, n - 2);
            resent = awaitRequest(apps, n);
        }
        answer(apps, resent, FAILED);
        // Its cid was followed by those of its name and icon: one range.
        assertEquals(range(installed.getCid(), Math.max(installed.getNameCid(),
                installed.getIconCid())), range(awaitRequest(apps, 13)));
    }

    /** References put again unchanged are counted once, so removing their cid frees them. */
    @Test
    public void referencesPutAgainUnchangedAreCountedOnce() {
        CidReferenceTracker tracker = new CidReferenceTracker();
        tracker.put(1, 10, 11);
        tracker.put(1, 10, 11);
        tracker.remove(1);
        List<Integer> unreferenced = new ArrayList<Integer>();
        tracker.popUnreferencedCids(unreferenced);
        assertEquals(List.of(10, 11), unreferenced);
    }

    /** Waits until the accessory has acknowledged the extension and the app has its row. */
    private static void awaitSynced(ExtensionApps apps, String packageName) {
        apps.awaitColumn(SyncData.Extension.URI, "packageName", packageName, "packageName",
                packageName);
    }

    private static List<RequestDeleteResources> requests(ExtensionApps apps) {
        List<RequestDeleteResources> found = new ArrayList<RequestDeleteResources>();
        for (Object msg : apps.accessory.received) {
            if (msg instanceof RequestDeleteResources) {
                found.add((RequestDeleteResources) msg);
            }
        }
        return found;
    }

    private static RequestDeleteResources awaitRequest(ExtensionApps apps, int n) {
        return apps.await(RequestDeleteResources.class, n, m -> true).get(n - 1);
    }

    /** Once the deleter has counted the failures, lets its 300 ms before the retry pass. */
    private static void retryAfterFailures(ExtensionApps apps, int failures) {
        ResourceDeleter deleter = ReflectionHelpers.getField(apps.app, "mResourceDeleter");
        Accessory.waitFor(() -> (int) ReflectionHelpers.getField(deleter, "mRetryCounter")
                >= failures ? Boolean.TRUE : null, failures + " failures counted");
        shadowOf(apps.app.getEventManager().getHandler().getLooper())
                .idleFor(Duration.ofMillis(300));
    }

    private static void answer(ExtensionApps apps, RequestDeleteResources request, int status)
            throws Exception {
        ResponseDeleteResources response = apps.accessory.message(ResponseDeleteResources.class);
        response.setCidRangeFirst(request.getCidRangeFirst());
        response.setCidRangeLast(request.getCidRangeLast());
        response.setStatus(status);
        apps.accessory.send(response);
    }

    /** The range of the extension's name and icons, which it was given one after the other. */
    private static String resources(ResourceExtension ext) {
        int first = Math.min(ext.getNameCid(), Math.min(ext.getIconCid(), ext.getIconOfflineCid()));
        int last = Math.max(ext.getNameCid(), Math.max(ext.getIconCid(), ext.getIconOfflineCid()));
        return range(first, last);
    }

    private static String range(RequestDeleteResources request) {
        return range(request.getCidRangeFirst(), request.getCidRangeLast());
    }

    private static String range(int first, int last) {
        return String.format("%x-%x", first, last);
    }
}
