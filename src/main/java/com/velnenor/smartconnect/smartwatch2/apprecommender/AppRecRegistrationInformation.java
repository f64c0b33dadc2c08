package com.velnenor.smartconnect.smartwatch2.apprecommender;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.smartconnect.smartwatch2.R;

/*
 * Registration information
 * ========================
 *
 * The AppRecRegistrationInformation does the following
 * 1. Provides registration information for the Extension and the Accessory
 */
public class AppRecRegistrationInformation {

    final Context mContext;

    /**
     * Creates the registration information.
     *
     * @param context The application context
     */
    protected AppRecRegistrationInformation(final Context context) {
        // Fails fast, because the context is needed for resource strings, icon URIs and the
        // package name.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        } // end if
        mContext = context;
    } // end constructor AppRecRegistrationInformation

    /**
     * Control API version.
     *
     * @return The required control API version.
     */
    public int getRequiredControlApiVersion() {
        // Written as controlApiVersion into every host app's API registration.
        return 2;
    } // end method getRequiredControlApiVersion

    /**
     * Sensor API version.
     *
     * @return The required sensor API version.
     */
    public int getRequiredSensorApiVersion() {
        return 0;
    } // end method getRequiredSensorApiVersion

    /**
     * Is set to true if the extension wants to intercept the back button presses.
     */
    public boolean controlInterceptsBackButton() {
        // Written as controlBackIntercept into every host app's API registration.
        return true;
    } // end method controlInterceptsBackButton

    /**
     * Notification API version.
     *
     * @return The required notification API version for this accessory extension.
     */
    public int getRequiredNotificationApiVersion() {
        // Also written into the extension configuration, so register() finds the key already
        // present.
        return 0;
    } // end method getRequiredNotificationApiVersion

    /**
     * Widget API version.
     *
     * @return The widget API version for this accessory extension.
     */
    public int getRequiredWidgetApiVersion() {
        return 0;
    } // end method getRequiredWidgetApiVersion

    /**
     * Returns the configuration for the extension when registering
     * the registration content values
     *
     * @return ContentValues object with configuration for extension
     */
    public ContentValues getExtensionRegistrationConfiguration() {
        final ContentValues values = new ContentValues();

        // All three icon URIs are built from the same drawable. The 48px icon entry reuses the
        // extension icon URI.
        final String iconHostapp = AppRecControl.getUriString(
                mContext, R.drawable.apprecommender_launcher_icon_mdpi);
        final String iconExtension = AppRecControl.getUriString(
                mContext, R.drawable.apprecommender_launcher_icon_mdpi);
        final String iconExtensionBw = AppRecControl.getUriString(
                mContext, R.drawable.apprecommender_launcher_icon_mdpi);

        values.put("configurationActivity",
            AppRecPreferenceActivity.class.getName());
        values.put("configurationText",
                mContext.getString(R.string.apprec_configuration_text));
        values.put("name",
                mContext.getString(R.string.apprec_extension_name));
        values.put("extension_key",
                AppRecExtensionService.EXTENSION_KEY);
        values.put("iconLargeUri",
                iconHostapp);
        values.put("extensionIconUri",
                iconExtension);
        values.put("extension48PxIconUri",
                iconExtension);
        values.put("extensionIconUriBlackWhite", iconExtensionBw);
        values.put(
                "notificationApiVersion",
                getRequiredNotificationApiVersion());
        // packageName is the column that getExtensionId and updateRegistration select on.
        values.put("packageName", mContext
                .getPackageName());

        return values;
    } // end method getExtensionRegistrationConfiguration

    /**
      *
      * Check if smart Accessory supports this display mode
      *
      * @param width
      *            : width in pixels of framebuffer
      * @param height
      *            : height in pixels of frame buffer
      * @return true if display size is supported,otherwise false.
      */
    public boolean isDisplaySizeSupported(final int width, final int height) {
        // Both dimensions must match exactly. A frame buffer that is larger or smaller in either
        // dimension is reported as unsupported.
        return width == AppRecControl.getSupportedControlWidth(mContext)
            && height == AppRecControl.getSupportedControlHeight(mContext);
    } // end method isDisplaySizeSupported

} // AppRecRegistrationInformation
