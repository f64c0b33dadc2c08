package com.velnenor.smartconnect.hostapp.costanza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.HandlerThread;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApps;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageNack;
import com.velnenor.smartconnect.hostapp.protocol.ResourceCompressedImage;
import com.velnenor.smartconnect.hostapp.protocol.ResourceExtension;
import com.velnenor.smartconnect.hostapp.protocol.ResourceString;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CachePersisterTest {

    private static final String WEATHER = "com.example.weather";

    /** The resource provider the app keeps an extension's resources in. */
    private static final String WEATHER_RESOURCES = "ext_events_" + WEATHER;

    /**
     * The acknowledged resources of two extensions are written to the app's files 30 s
     * later. After a restart the app takes its resource caches from those files, so on a
     * reconnect nothing is sent again, and when one extension is renamed only the new name is
     * sent, not its unchanged icon.
     */
    @Test
    public void unchangedResourcesAreNotSentAgainAfterARestart() throws Exception {
        ExtensionApps apps = new ExtensionApps();
        long weather = apps.extension(WEATHER, "Weather", "alarm_icon", 0, 2);
        apps.extension("com.example.news", "News", "alarm_icon", 0, 2);
        apps.settle();
        ResourceExtension installed = apps.extensionNamed("Weather");
        apps.awaitColumn(SyncData.Extension.URI, "packageName", WEATHER, "name", "Weather");
        apps.awaitColumn(SyncData.Extension.URI, "packageName", "com.example.news", "name",
                "News");

        HandlerThread persister = ReflectionHelpers.getField(
                ReflectionHelpers.getField(apps.app, "mCachePersister"), "mThread");
        shadowOf(persister.getLooper()).idleFor(Duration.ofSeconds(30));
        File files = apps.app.getDir("persistables", Context.MODE_PRIVATE);
        for (String name : new String[] {"res_cache_", "cid_tracker_"}) {
            assertTrue(name, new File(files, name + WEATHER_RESOURCES).length() > 4);
            assertTrue(name, new File(files, name + "ext_events_com.example.news").length() > 4);
        }

        // A restart: the app's resource providers are built anew from the files, and the
        // accessory, which keeps what it holds, connects again.
        ((ResourceProviderCache) ReflectionHelpers.getField(apps.app, "mResProviderCache"))
                .reset();
        apps.accessory.received.clear();
        apps.accessory.disconnect();
        apps.accessory.awaitState(ConnectionState.DISCONNECTED);
        // The app's reader of the old link looks for a new one for 100 ms before it ends.
        Thread.sleep(300);
        apps.accessory.connect();
        apps.accessory.awaitState(ConnectionState.READY);
        apps.update(Registration.Extension.URI, weather, "name", "Weather 2");
        apps.settle();
        ResourceExtension updated = apps.extensionNamed("Weather 2");
        assertEquals(installed.getIconCid(), updated.getIconCid());
        assertEquals(0, apps.accessory.received.stream()
                .filter(m -> m instanceof ResourceCompressedImage).count());
    }

    /**
     * Resources the accessory has not acknowledged when the link drops are sent again, with
     * their message ids, once it is READY again; each NACK sends one again, and the 20th drops it
     * from the cache instead, so that it would be sent anew.
     */
    @Test
    public void unacknowledgedResourcesAreResentAndNacksCounted() throws Exception {
        ExtensionApps apps = new ExtensionApps();
        apps.accessory.acks = false;
        apps.extension(WEATHER, "Weather", "alarm_icon", 0, 2);
        apps.settle();
        ResourceExtension ext = apps.extensionNamed("Weather");
        ResourceString name = apps.resource(ResourceString.class, ext.getNameCid());
        ResourceCompressedImage icon =
                apps.resource(ResourceCompressedImage.class, ext.getIconCid());

        apps.accessory.disconnect();
        apps.accessory.awaitState(ConnectionState.DISCONNECTED);
        // The app's reader of the old link looks for a new one for 100 ms before it ends.
        Thread.sleep(300);
        apps.accessory.received.clear();
        apps.accessory.connect();
        apps.accessory.awaitState(ConnectionState.READY);
        assertEquals(name.getMessageId(),
                apps.resource(ResourceString.class, name.getCid()).getMessageId());
        assertEquals(icon.getMessageId(),
                apps.resource(ResourceCompressedImage.class, icon.getCid()).getMessageId());
        assertEquals(ext.getMessageId(),
                apps.resource(ResourceExtension.class, ext.getCid()).getMessageId());

        ResourceCache cache = ((ResourceProviderCache) ReflectionHelpers.getField(apps.app,
                "mResProviderCache")).getSynchronized(WEATHER_RESOURCES).getResourceCache();
        assertTrue(cache.contains(icon.getCid()));
        for (int nack = 1; nack <= 20; nack++) {
            ControlMessageNack msg = apps.accessory.message(ControlMessageNack.class);
            msg.setNackMessageId(icon.getMessageId());
            apps.accessory.send(msg);
            if (nack < 20) {
                apps.await(ResourceCompressedImage.class, nack + 1,
                        m -> m.getCid() == icon.getCid());
            }
        }
        Accessory.waitFor(() -> cache.contains(icon.getCid()) ? null : Boolean.TRUE,
                "the icon dropped from the cache");
        assertEquals(20, apps.accessory.received.stream()
                .filter(m -> m instanceof ResourceCompressedImage).count());
    }

    /** Two checksums with the same 32-bit hash code are two resources, each under its own cid. */
    @Test
    public void checksumsWithTheSameHashCodeAreKeptApart() {
        byte[] first = new byte[16];
        byte[] second = new byte[16];
        first[6] = 1;
        second[7] = 31;
        ResourceCache cache = new ResourceCache();
        cache.put(1, first);
        cache.put(2, second);
        assertEquals(1, cache.findCid(first));
        assertEquals(2, cache.findCid(second));
    }
}
