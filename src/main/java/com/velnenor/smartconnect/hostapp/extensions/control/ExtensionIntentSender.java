package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Intent;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.Extension;

/**
 * Contains AEF intents relevant to an extension.
 */
public class ExtensionIntentSender {

    private final AhaIntentSender mAhaIntentSender;
    private final String mExtensionPackageName;
    private final String mExtensionKey;
    private final Extension mExtension;

    public ExtensionIntentSender(AhaIntentSender ahaIntentSender, Extension extension) {
        mAhaIntentSender = ahaIntentSender;
        // Package name and key are read once here, so later changes on the extension are not
        // picked up.
        mExtensionPackageName = extension.getBasePackageName();
        mExtensionKey = extension.getExtensionKey();
        mExtension = extension;
    }

    /**
     * Sends an intent to start a Control extension.
     */
    public void sendControlStartIntent() {
        sendIntent("com.sonyericsson.extras.aef.control.START");
    }

    /**
     * Sends an intent to stop a Control extension.
     */
    public void sendControlStopIntent() {
        sendIntent("com.sonyericsson.extras.aef.control.STOP");
    }

    /**
     * Sends an intent to pause a Control extension.
     */
    public void sendControlPauseIntent() {
        sendIntent("com.sonyericsson.extras.aef.control.PAUSE");
    }

    /**
     * Sends an intent to resume a Control extension.
     */
    public void sendControlResumeIntent() {
        sendIntent("com.sonyericsson.extras.aef.control.RESUME");
    }

    /**
     * Sends an intent about a touch event performed on a Control extension.
     *
     * @param action
     *            the touch action performed.
     * @param x
     *            x-coordinate of the touch event. The origin is the top left corner.
     * @param y
     *            y-coordinate of the touch event. The origin is the top left corner.
     */
    public void sendControlTouchEventIntent(final int action, long when, final int x, final int y) {
        Intent i = new Intent("com.sonyericsson.extras.aef.control.TOUCH_EVENT");
        i.putExtra("action", action);
        i.putExtra("timestamp", when);
        i.putExtra("x_pos", x);
        i.putExtra("y_pos", y);
        sendIntent(i);
    }

    /**
     * Sends an intent about a swipe event performed on a Control extension.
     *
     * @param direction
     *            the direction swiped.
     */
    public void sendControlSwipeEventIntent(final int direction) {
        Intent i = new Intent("com.sonyericsson.extras.aef.control.SWIPE_EVENT");
        i.putExtra("direction", direction);
        sendIntent(i);
    }

    /**
     * Sends an intent about a key event.
     *
     * @param keyType
     *            the key code.
     * @param action
     *            the key event type.
     * @param timestamp
     *            the timestamp of the key event, milliseconds since midnight, January 1, 1970 UTC.
     */
    public void sendControlKeyEventIntent(final int keyType, final int action, long timestamp) {
        // Populate an intent that informs the extension about the key event
        Intent i = new Intent("com.sonyericsson.extras.aef.control.KEY_EVENT");
        i.putExtra("event_type", action);
        i.putExtra("timestamp", timestamp);
        i.putExtra("key_code", keyType);
        sendIntent(i);
    }

    /**
     * Sends an intent with the status of the accessory connection.
     *
     * @param connectionStatus
     *            {@code true} if the device is connected, {@code false} otherwise.
     */
    public void sendConnectionStatusIntent(final boolean connectionStatus) {
        // Populate an intent that informs the extension about the connection status
        Intent i = new Intent("com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION");
        // The boolean is sent as an int, 1 for connected and 0 otherwise.
        i.putExtra("connnection_status", connectionStatus ? 1 : 0);
        sendIntent(i);
    }

    /**
     * Sends an intent with the status of the Active Power Save mode.
     *
     * @param mode
     *            {@code true} if the device Active Power Save mode is ON, {@code false} if OFF.
     */
    public void sendPowerSaveModeChangedIntent(boolean mode) {
        // Populate an intent that informs the extension about the Active Power Save Mode.
        Intent i = new Intent("com.sonyericsson.extras.aef.control.ACTIVE_POWER_SAVE_MODE_STATUS_CHANGED");
        // Sent as an int, 1 when the mode is on and 0 when it is off.
        i.putExtra("active_power_mode_status", mode ? 1 : 0);
        sendIntent(i);
    }

    public void sendIntent(String action) {
        // For intents that need no extras of their own.
        sendIntent(new Intent(action));
    }

    /**
     * Populates an intent and sends it.
     *
     * @param intent Intent to populate with extras and package name and then send.
     */
    public void sendIntent(Intent intent) {
        // Every intent leaves through here. It is tagged with the extension key and restricted to
        // the extension's package, so only that package receives it. Any extension_key extra set
        // earlier by the caller or by a merged bundle is replaced.
        intent.putExtra("extension_key", mExtensionKey);
        String packageName = mExtensionPackageName;
        intent.setPackage(packageName);

        mExtension.sendIntent(mAhaIntentSender, intent);
    }

    /**
     * Asks the extension for the list item at the given position in the referenced layout.
     */
    public void sendControlListRequest(final int layoutRef, final int position) {
        Intent i = new Intent("com.sonyericsson.extras.aef.control.LIST_REQUEST_ITEM");
        i.putExtra("layout_reference", layoutRef);
        i.putExtra("list_item_position", position);
        sendIntent(i);
    }

    public void sendControlListItemSelectedIntent(final Bundle dataPairs) {
        Intent i = new Intent("com.sonyericsson.extras.aef.control.LIST_ITEM_SELECTED");
        // Put the data pairs directly in the intent
        i.putExtras(dataPairs);
        sendIntent(i);
    }

    public void sendControlListItemClickIntent(final Bundle dataPairs, final int clickType, final int layoutReference) {
        Intent i = new Intent("com.sonyericsson.extras.aef.control.LIST_ITEM_CLICK");
        // Put the data pairs directly in the intent
        i.putExtras(dataPairs);
        i.putExtra("click_type", clickType);
        // A reference of zero or below is treated as absent and the extra is left out.
        if (layoutReference > 0) {
            i.putExtra("list_item_layout_reference", layoutReference);
        }
        sendIntent(i);
    }

    public void sendObjectShortClickIntent(final int layoutReference) {
        // Click type 0 marks a short click.
        sendObjectClickIntent(0, layoutReference);
    }

    public void sendObjectLongClickIntent(final int layoutReference) {
        // Click type 1 marks a long click.
        sendObjectClickIntent(1, layoutReference);
    }

    private void sendObjectClickIntent(final int clickType, final int layoutReference) {
        Intent i = new Intent("com.sonyericsson.extras.aef.control.OBJECT_CLICK_EVENT");
        i.putExtra("click_type", clickType);
        // A reference of zero or below is treated as absent and the extra is left out.
        if (layoutReference > 0) {
            i.putExtra("layout_reference", layoutReference);
        }
        sendIntent(i);
    }

    public void sendMenuItemSelectedIntent(final int menuItemId) {
        Intent i = new Intent("com.sonyericsson.extras.aef.control.MENU_ITEM_SELECTED");
        i.putExtra("menuItemId", menuItemId);
        sendIntent(i);
    }

    public void sendWidgetStartRequest(int instanceId, String key) {
        Intent i = new Intent("com.sonyericsson.extras.aef.widget.START_REFRESH_IMAGE_REQUEST");
        sendWidgetIntent(i, key, instanceId);
        if (Dbg.d()) {
            Dbg.d("Sent WIDGET_START_REQUEST, instanceId=%d, key=%s.", instanceId, key);
        }
    }

    public void sendWidgetStopRequest(final int instanceId, final String key) {
        Intent i = new Intent("com.sonyericsson.extras.aef.widget.STOP_REFRESH_IMAGE_REQUEST");
        sendWidgetIntent(i, key, instanceId);
    }

    public void sendWidgetTouchIntent(final String key, int instanceId, final int x, final int y, final int action) {
        Intent i = new Intent("com.sonyericsson.extras.aef.widget.ONTOUCH");
        i.putExtra("widget_event_x_pos", x);
        i.putExtra("widget_event_y_pos", y);
        i.putExtra("widget_event_type", action);
        sendWidgetIntent(i, key, instanceId);
    }

    public void sendWidgetClickIntent(final String key, int instanceId, final int clickType, final int layoutReference) {
        Intent i = new Intent("com.sonyericsson.extras.aef.widget.OBJECT_CLICK_EVENT");
        i.putExtra("widget_event_type", clickType);
        // Unlike object clicks, the widget click always carries layout_reference, even when it is
        // zero or negative.
        i.putExtra("layout_reference", layoutReference);
        sendWidgetIntent(i, key, instanceId);
    }

    /**
     * Adds the instance id and key, then hands off to sendIntent for the common extra and the
     * package.
     */
    private void sendWidgetIntent(Intent intent, final String key, int instanceId) {
        intent.putExtra("instance_id", instanceId);
        // The widget key travels as "key", separate from the extension_key that sendIntent adds.
        intent.putExtra("key", key);
        sendIntent(intent);
    }

}
