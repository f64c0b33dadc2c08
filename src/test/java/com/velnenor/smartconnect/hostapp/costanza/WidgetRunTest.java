/*
 * Runs two extensions' widgets on an accessory over a live connection. Each extension registers a
 * widget row and is synced to get a cid. The accessory then sends widget starts that name a cid
 * and a tag, and the test checks which start requests reach the extensions. The weather widget's
 * update intents are checked by counting the RequestRender messages the accessory has received for
 * its cid and tag. The helpers build the registrations, look up tags by key, build messages and
 * intents, make a small PNG and poll for renders.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Bitmap;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApp;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationWidget;
import com.velnenor.smartconnect.hostapp.protocol.IndicationWidgetTouch;
import com.velnenor.smartconnect.hostapp.protocol.RequestRender;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class WidgetRunTest {

    private static final String WIDGET = "com.sonyericsson.extras.aef.widget.";

    /**
     * The accessory starts the widgets of two extensions (a start for a tag no widget has is
     * dropped); the weather extension's image, layout, text and image updates are each rendered
     * on the accessory; a touch on its widget and its stop go back to it.
     */
    @Test
    public void extensionWidgetsRunOnTheAccessory() throws Exception {
        ExtensionApp weather = widget("com.example.weather", "forecast");
        ExtensionApp stocks = widget("com.example.stocks", "ticker");
        Accessory acc = new Accessory();
        Start.launch(Accessory.ADDRESS);
        acc.awaitState(ConnectionState.READY);
        // The cid is known only after awaitSynced, so it has to come before any message that names
        // the extension.
        int weatherCid = weather.awaitSynced().getCid();
        Extension stocksExt = stocks.awaitSynced();
        // The tag is assigned by the app's widget provider, so it is looked up by key rather than
        // chosen here.
        int forecast = tag("forecast");

        // 12345 is a tag no registered widget has, so this start is expected to produce no
        // request.
        acc.send(start(acc, 0, weatherCid, 12345));
        acc.send(start(acc, 0, weatherCid, forecast));
        acc.send(start(acc, 0, stocksExt.getCid(), tag("ticker")));
        // The key extra is the registered widget key, which shows the start reached the stocks
        // widget.
        assertEquals("ticker", stocks.await(WIDGET + "START_REFRESH_IMAGE_REQUEST", 1)
                .getStringExtra("key"));
        Intent started = weather.await(WIDGET + "START_REFRESH_IMAGE_REQUEST", 1);
        assertEquals(forecast, started.getIntExtra("instance_id", 0));
        // Two starts named the weather cid, but only the one with the real tag may produce a
        // request, so the count must be exactly 1.
        assertEquals(1, weather.received().stream()
                .filter(i -> i.getAction().equals(started.getAction())).count());

        Intent image = update("IMAGE_UPDATE", forecast);
        image.putExtra("widget_image_data", png());
        weather.send(image);
        // The render counts are cumulative over everything the accessory has received, so each
        // update adds one: after the fourth update (the icon) the wait needs 4 renders in total.
        awaitRenders(acc, weatherCid, forecast, 1);
        Intent layout = update("PROCESS_LAYOUT", forecast);
        layout.putExtra("data_xml_layout", android.R.layout.activity_list_item);
        weather.send(layout);
        awaitRenders(acc, weatherCid, forecast, 2);
        Intent text = update("SEND_TEXT", forecast);
        text.putExtra("layout_reference", android.R.id.text1);
        text.putExtra("text_from extension", "Sunny, 21");
        weather.send(text);
        awaitRenders(acc, weatherCid, forecast, 3);
        Intent icon = update("SEND_IMAGE", forecast);
        icon.putExtra("layout_reference", android.R.id.icon);
        icon.putExtra("data", png());
        weather.send(icon);
        awaitRenders(acc, weatherCid, forecast, 4);
        // with an offline layout that lacks the icon, the icon still reaches the others
        Bundle offline = new Bundle();
        offline.putInt("display_mode", 4);
        offline.putInt("data_xml_layout", android.R.layout.simple_list_item_1);
        // putExtra returns the same layout intent, so this resends the earlier layout with one
        // extra layout attached, and that counts as render 5.
        weather.send(layout.putExtra("additional_layouts", new Bundle[] {offline}));
        awaitRenders(acc, weatherCid, forecast, 5);
        weather.send(icon);
        awaitRenders(acc, weatherCid, forecast, 6);

        acc.send(acc.message(IndicationWidgetTouch.class, "mAction", 0, "mExtensionCid",
                weatherCid, "mTag", forecast, "mX", 30, "mY", 10));
        acc.send(acc.message(IndicationWidgetTouch.class, "mAction", 2, "mExtensionCid",
                weatherCid, "mTag", forecast, "mX", 30, "mY", 10));
        Intent touch = weather.await(WIDGET + "ONTOUCH", 1);
        assertEquals(30, touch.getIntExtra("widget_event_x_pos", 0));
        assertEquals("forecast", touch.getStringExtra("key"));
        acc.send(start(acc, 1, weatherCid, forecast));
        // A start message with action 1 for the same cid and tag is what reaches the extension as
        // the stop request.
        weather.await(WIDGET + "STOP_REFRESH_IMAGE_REQUEST", 1);
    }

    /** An extension with widget API 3 and one widget, as it registers them. */
    private static ExtensionApp widget(String packageName, String key) {
        // Control and sensor API versions are 0 and back intercept is off, so the extension offers
        // only a widget.
        ExtensionApp ext = new ExtensionApp(packageName, 0, 3, 0, false);
        ContentValues widget = new ContentValues();
        // Links the widget row to the extension's row in the ApiRegistration table.
        widget.put("apiRegistrationId", ext.registrationId);
        widget.put("name", key);
        widget.put("key", key);
        widget.put("width", 129);
        widget.put("height", 34);
        ExtensionApp.app().getContentResolver().insert(Registration.WidgetRegistration.URI, widget);
        return ext;
    }

    private static int tag(String key) {
        // Only non-clock widgets are searched, and the first match by key wins.
        for (Widget w : ExtensionApp.app().getWidgetProvider().getNonClockWidgets()) {
            if (key.equals(w.getKey())) {
                return w.getTag();
            }
        }
        // Failing here stops the test early when the registered widget never reached the provider.
        throw new AssertionError("no widget " + key);
    }

    private static IndicationWidget start(Accessory acc, int action, int cid, int tag) {
        // Sets the message's mAction, mExtensionCid and mTag by field name; the caller's action
        // picks start or stop.
        return acc.message(IndicationWidget.class, "mAction", action, "mExtensionCid", cid,
                "mTag", tag);
    }

    private static Intent update(String action, int tag) {
        // instance_id carries the widget tag, which ties the update to the started widget.
        return new Intent(WIDGET + action).putExtra("instance_id", tag);
    }

    private static byte[] png() {
        // A 16x16 bitmap filled with one colour keeps the encoded image small.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff8000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void awaitRenders(Accessory acc, int cid, int tag, int count) {
        Accessory.waitFor(() -> {
            int seen = 0;
            for (CostanzaMessage msg : acc.received) {
                if (msg instanceof RequestRender && ((RequestRender) msg).getTag() == tag
                        && ((RequestRender) msg).getExtensionCid() == cid) {
                    seen++;
                }
            }
            // A count at or above the target ends the wait; null keeps waitFor polling until it
            // times out with the given description.
            return seen >= count ? true : null;
        }, count + " renders of the widget");
    }
}
