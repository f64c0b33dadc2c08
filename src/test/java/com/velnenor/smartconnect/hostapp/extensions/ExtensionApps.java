package com.velnenor.smartconnect.hostapp.extensions;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceExtension;
import com.velnenor.smartconnect.hostapp.protocol.ResourceString;
import com.velnenor.smartconnect.start.Start;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * For the tests: the app booted with its accessory READY, the rows extension apps write into
 * the extension manager's providers, and the waits for the app to take them up.
 */
public class ExtensionApps {

    public final CostanzaHostApplication app =
            (CostanzaHostApplication) RuntimeEnvironment.getApplication();

    public final Accessory accessory = new Accessory();

    /** An icon an extension names by URI: one of the app's own drawables. */
    public final String icon = "android.resource://" + app.getPackageName() + "/drawable/";

    private final ShadowLooper mEvents;

    public ExtensionApps() {
        Start.launch(Accessory.ADDRESS);
        accessory.awaitState(ConnectionState.READY);
        mEvents = shadowOf(app.getEventManager().getHandler().getLooper());
        settle();
    }

    /** An extension row; with controlApiVersion > 0 also its API registration for this host. */
    public long extension(String packageName, String name, String iconName,
            int notificationApiVersion, int controlApiVersion) {
        long id = insert(Registration.Extension.URI, "packageName", packageName, "name", name,
                "extension_key", packageName + ".key", "notificationApiVersion",
                notificationApiVersion, "extension48PxIconUri",
                iconName == null ? null : icon + iconName);
        if (controlApiVersion > 0) {
            insert(Registration.ApiRegistration.URI, "extensionId", id, "hostAppPackageName",
                    app.getPackageName(), "controlApiVersion", controlApiVersion);
        }
        return id;
    }

    /** A notification source of an extension, with one action. */
    public long source(String packageName, String name, int color) {
        return insert(Notification.Source.URI, "packageName", packageName, "name", name,
                "iconUri1", icon + "alarm_icon", "action_1", "Reply", "color", color);
    }

    /** An event of a source: event(sourceId, "title", "Hello", "readStatus", 0, ...). */
    public long event(long sourceId, Object... columnsAndValues) {
        ContentValues values = values(columnsAndValues);
        values.put("sourceId", sourceId);
        values.put("publishedTime", System.currentTimeMillis());
        return ContentUris.parseId(app.getContentResolver().insert(Notification.Event.URI, values));
    }

    /** Inserts a provider row: insert(uri, "name", "Mail", ...); returns its id. */
    public long insert(Uri table, Object... columnsAndValues) {
        return ContentUris.parseId(
                app.getContentResolver().insert(table, values(columnsAndValues)));
    }

    /** Sets columns of a provider row: update(uri, id, "name", "New name", ...). */
    public void update(Uri table, long id, Object... columnsAndValues) {
        app.getContentResolver().update(table, values(columnsAndValues), "_id=?",
                new String[] {Long.toString(id)});
    }

    public void delete(Uri table, long id) {
        app.getContentResolver().delete(table, "_id=?", new String[] {Long.toString(id)});
    }

    private static ContentValues values(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            values.put((String) columnsAndValues[i], value == null ? null : value.toString());
        }
        return values;
    }

    /**
     * Lets the app's extension and event thread handle what the providers told it, past the 5 s
     * the extension manager waits for more registration changes.
     */
    public void settle() {
        mEvents.idle();
        mEvents.idleFor(Duration.ofSeconds(5));
    }

    /** Waits for messages of a class from the app that pass the test, at least count of them. */
    public <T extends CostanzaMessage> List<T> await(Class<T> cls, int count, Predicate<T> test) {
        return Accessory.waitFor(() -> {
            List<T> found = new ArrayList<T>();
            for (CostanzaMessage msg : accessory.received) {
                if (cls.isInstance(msg) && test.test(cls.cast(msg))) {
                    found.add(cls.cast(msg));
                }
            }
            return found.size() >= count ? found : null;
        }, count + " " + cls.getSimpleName());
    }

    /** The first ResourceExtension from the app whose name resource reads so. */
    public ResourceExtension extensionNamed(String name) {
        return await(ResourceExtension.class, 1,
                r -> name.equals(resource(ResourceString.class, r.getNameCid()).getText())).get(0);
    }

    /** The first message from the app of that class with that cid. */
    public <T extends CostanzaResource> T resource(Class<T> cls, int cid) {
        return await(cls, 1, r -> r.getCid() == cid).get(0);
    }

    /** Waits for the row of a provider's table where key=value and reads its int column. */
    public int column(Uri table, String key, Object value, String column) {
        return Accessory.waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(table, new String[] {column},
                    key + "=?", new String[] {String.valueOf(value)}, null)) {
                return c.moveToFirst() ? c.getInt(0) : null;
            }
        }, column + " in " + table + " where " + key + "=" + value);
    }

    /** Waits until the column of the row where key=value reads as expected (null: no row). */
    public void awaitColumn(Uri table, String key, Object value, String column, String expected) {
        Accessory.waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(table, new String[] {column},
                    key + "=?", new String[] {String.valueOf(value)}, null)) {
                String found = c.moveToFirst() ? c.getString(0) : null;
                return Objects.equals(found, expected) ? Boolean.TRUE : null;
            }
        }, column + " " + expected + " in " + table + " where " + key + "=" + value);
    }
}
