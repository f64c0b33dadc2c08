/*
 * Drives the host app through ExtensionApps: extension rows are written into the registration
 * provider, settle() lets the app's event thread run past its 5 s registration wait, and the test
 * then waits for messages the fake accessory received and for rows in the sync database. The first
 * test checks install requests, stored cids, the install flag after the accessory's response, and
 * that a rename and a removal go out as update and uninstall requests. The second registers one
 * extension past the configured maximum and checks that the next one starts MaxExtensionDialog.
 * Each test builds its own ExtensionApps, which launches the app and waits for READY.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.costanza.db.SyncData;
import com.velnenor.smartconnect.hostapp.protocol.ResourceCompressedImage;
import com.velnenor.smartconnect.hostapp.protocol.ResourceExtension;
import com.velnenor.smartconnect.hostapp.protocol.ResourceString;
import com.velnenor.smartconnect.hostapp.protocol.RequestExtension;
import com.velnenor.smartconnect.hostapp.protocol.ResponseExtension;
import com.velnenor.smartconnect.smartwatch2.R;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ExtensionSyncTest {

    /**
     * Sync database table of the extensions the app sent, looked up below by cid or by package
     * name.
     */
    private static final Uri EXTENSIONS = SyncData.Extension.URI;

    /**
     * Extensions registered in the manager reach the accessory with their name and icon; the
     * ACK stores them, ResponseExtension marks them installed; a rename is sent as an update, a
     * removal as an uninstall. An extension not registered for this host app is left out.
     */
    @Test
    public void registeredUpdatedAndRemovedExtensionsAreSyncedToTheAccessory() throws Exception {
        ExtensionApps apps = new ExtensionApps();
        Accessory acc = apps.accessory;
        // Weather has control API version 2, so extension() also inserts an API registration
        // naming this host; Mail has notification API version 1 and no control registration.
        long weather = apps.extension("com.example.weather", "Weather", "alarm_icon", 0, 2);
        long mail = apps.extension("com.example.mail", "Mail", "calculator_icon", 1, 0);
        // A control extension without an API registration for this host app
        apps.extension("com.example.other", "Other", null, 0, 0);
        // One settle covers all three inserts, since the app takes them up only after its 5 s
        // wait.
        apps.settle();

        // installed() also waits for each extension's icon resource and its install request, so
        // these lines already prove both were sent.
        int weatherCid = installed(apps, "Weather");
        int mailCid = installed(apps, "Mail");
        // Action 0 is the install request; finding exactly two at that point shows Other got none.
        assertEquals(2, apps.await(RequestExtension.class, 2, r -> r.getAction() == 0).size());
        apps.awaitColumn(EXTENSIONS, "cid", weatherCid, "packageName", "com.example.weather");
        apps.awaitColumn(EXTENSIONS, "cid", mailCid, "packageName", "com.example.mail");
        // A null expectation passes when there is no row for Other or its row has no cid; either
        // way it was not synced.
        apps.awaitColumn(EXTENSIONS, "packageName", "com.example.other", "cid", null);

        // Only Weather's install is acknowledged, so Mail's isInstalled stays 0; both read as
        // strings because awaitColumn compares getString results.
        acc.send(acc.message(ResponseExtension.class, "mAction", 0, "mExtensionCid", weatherCid));
        apps.awaitColumn(EXTENSIONS, "cid", weatherCid, "isInstalled", "1");
        apps.awaitColumn(EXTENSIONS, "cid", mailCid, "isInstalled", "0");

        // Dropping the earlier install messages makes the following waits see only what the rename
        // and the removal caused.
        acc.received.clear();
        apps.update(Registration.Extension.URI, weather, "name", "Weather Pro");
        apps.delete(Registration.Extension.URI, mail);
        apps.settle();
        // Action 2 with Weather's cid is the update request; the resent ResourceExtension keeps
        // that cid, so its name string can be looked up through it.
        apps.await(RequestExtension.class, 1,
                r -> r.getAction() == 2 && r.getValue() == weatherCid);
        ResourceExtension update = apps.resource(ResourceExtension.class, weatherCid);
        assertEquals("Weather Pro",
                apps.resource(ResourceString.class, update.getNameCid()).getText());
        // Action 1 is the uninstall request for Mail.
        apps.await(RequestExtension.class, 1, r -> r.getAction() == 1 && r.getValue() == mailCid);
        apps.awaitColumn(EXTENSIONS, "cid", weatherCid, "name", "Weather Pro");
        // Asking for the cid column by cid reads null once Mail's row has left the sync database.
        apps.awaitColumn(EXTENSIONS, "cid", mailCid, "cid", null);
        // The list holds every matching request received so far, so a count of one shows the
        // uninstall was sent once.
        assertEquals(1, apps.await(RequestExtension.class, 1,
                r -> r.getAction() == 1 && r.getValue() == mailCid).size());
    }

    /**
     * Once more extensions than R.integer.maxExtensionCount are synced, a new one opens
     * MaxExtensionDialog, whose OK button closes it; the new extension is synced all the same.
     */
    @Test
    public void anExtensionBeyondTheMaximumOpensMaxExtensionDialog() throws Exception {
        ExtensionApps apps = new ExtensionApps();
        // Read from the app's resources so the test follows whatever limit is configured.
        int max = apps.app.getResources().getInteger(R.integer.maxExtensionCount);
        // i runs from 0 to max, so max + 1 extensions are registered; that many still opens no
        // dialog.
        for (int i = 0; i <= max; i++) {
            apps.extension("com.example.app" + i, "App " + i, null, 1, 0);
        }
        apps.settle();
        apps.await(RequestExtension.class, max + 1, r -> r.getAction() == 0);
        // dialogIntent drains the started-activity queue, so this also clears anything started
        // during the first round.
        assertNull(dialogIntent(apps));

        // The (max + 2)th extension is the one over the limit.
        apps.extension("com.example.one.more", "One more", null, 1, 0);
        apps.settle();
        // Each retry of dialogIntent sees only activities started since the last one, as earlier
        // ones were consumed.
        Intent intent = Accessory.waitFor(() -> dialogIntent(apps), "MaxExtensionDialog");
        // Max + 2 install requests: the extension over the limit is still sent.
        apps.await(RequestExtension.class, max + 2, r -> r.getAction() == 0);

        // The dialog is built from the intent the app itself started.
        MaxExtensionDialog dialog =
                Robolectric.buildActivity(MaxExtensionDialog.class, intent).setup().get();
        Button ok = dialog.findViewById(R.id.max_extension_dialog_ok_button);
        assertTrue(ok.isShown());
        ok.performClick();
        assertTrue(dialog.isFinishing());
    }

    /** The cid of the extension named so, checking its icon and install request were sent. */
    private static int installed(ExtensionApps apps, String name) {
        // extensionNamed waits for a ResourceExtension whose name string resource reads name.
        ResourceExtension ext = apps.extensionNamed(name);
        // The image itself is not checked; waiting for it proves an icon was sent under the cid
        // the extension names.
        apps.resource(ResourceCompressedImage.class, ext.getIconCid());
        apps.await(RequestExtension.class, 1,
                r -> r.getAction() == 0 && r.getValue() == ext.getCid());
        return ext.getCid();
    }

    /**
     * getNextStartedActivity removes each intent it returns, so intents for other activities are
     * dropped on the way; returns the first dialog intent, or null once the queue is empty.
     */
    private static Intent dialogIntent(ExtensionApps apps) {
        ComponentName dialog = new ComponentName(apps.app, MaxExtensionDialog.class);
        for (Intent intent = shadowOf(apps.app).getNextStartedActivity(); intent != null;
                intent = shadowOf(apps.app).getNextStartedActivity()) {
            if (dialog.equals(intent.getComponent())) {
                return intent;
            }
        }
        return null;
    }
}
