package com.velnenor.smartconnect.smartwatch2.apprecommender;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;

/*
 * Extension service
 * =================
 *
 * The AppRecExtensionService does the following
 * 1. Receives the intents redirected by the AppRecReceiver.
 * 2. Creates the AppRecControl object when the first control intent arrives.
 * 3. Forwards the control intents to the AppRecControl.
 */
public class AppRecExtensionService extends Service {

    /** Is APP_RECOMMENDER enabled or not. */
    public static final boolean APP_RECOMMENDER_ENABLED = false;

    /** Extension key is used to identify the extension with registration APIs. */
    public static final String EXTENSION_KEY
    = "com.velnenor.smartconnect.smartwatch2.apprecommender.key";

    /** Handle to the control extension, if one has been created. */
    private AppRecControl mControl = null;

    /** Handler for posting execution tasks on the UI thread. */
    private Handler mHandler;

    /** Holds information about registration information to be used. */
    private AppRecRegistrationInformation mRegistrationInformation;

    /** Extension manager handle. */
    public static ExtensionManager sExtensionManagerHandle = null;

    /** Application context. */
    private static Context mContext;

    /**
     * Default constructor.
     */
    public AppRecExtensionService() {
        if (Dbg.d()) {
            Dbg.d("\n\n - AppRecExtensionService constructor called - ");
        } // end if
    }

    /**
     * Sets up the state that later callbacks rely on: the registration information, the static
     * application context used by RegisterExtension, and the handler. onStartCommand posts to
     * mHandler, so intents can only be handled after this has run.
     */
    @Override
    public void onCreate() {
        if (Dbg.d()) {
            Dbg.d(" - AppRecExtensionService onCreate called - ");
        } // end if
        super.onCreate();

        mRegistrationInformation = new AppRecRegistrationInformation(getApplicationContext());

        if (mRegistrationInformation == null) {
            throw new IllegalArgumentException("registrationInformation == null");
        } // end if

        if (Dbg.d()) {
            Dbg.d(" -            : mRegistrationInformation is "
                    + (mRegistrationInformation == null ? "null" : "OK"));
        } // end if

        // Kept static so the inner RegisterExtension queries can reach the content resolver. It
        // stays null until the first onCreate.
        mContext = getApplicationContext();

        // Created on the thread running onCreate, which for a service is the main thread. Every
        // posted IntentRunner runs there, in posting order.
        mHandler = new Handler();
    } // end method onCreate

    /**
     * Returns whether the service should be kept running when connected.
     *
     * @return Always false.
     */
    protected boolean keepRunningWhenConnected() {
        return false;
    } // end method keepRunningWhenConnected

    /**
     * Creates an AppRecControl instance.
     *
     * @param hostAppPackageName Package name of host application.
     * @return Control extension object.
     */
    public AppRecControl createControlExtension(final String hostAppPackageName) {
        if (Dbg.d()) {
            Dbg.d("     --   AppRecExtensionService createControlExtension. ");
        } // end if

        // Each call builds a new control. handleControlIntent calls this only while mControl is
        // null and never clears it, so at most one control exists.
        final AppRecControl ac = new AppRecControl(hostAppPackageName, this, mHandler);

        if (Dbg.d()) {
            Dbg.d("     --   AppRecExtensionService createControlExtension has created"
                    + " a control, it is " + (ac == null ? "null" : "OK"));
        } // end if

        return ac;
    } // end method createControlExtension

    /**
     * Start command for the extension service. The delivered intent is handled
     * asynchronously on the handler.
     *
     * @param intent
     *            Intent that started the service.
     * @param startId
     *            Start id of this invocation of the service.
     *
     * @return Indication of how the service should be treated.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (Dbg.d()) {
            Dbg.d("    AppRecExtensionService onStartCommand called!");
        } // end if

        // START_STICKY below lets the system restart the service with a null intent. Such a start
        // posts nothing.
        if (intent != null) {
            if (Dbg.d()) {
                Dbg.d("     AppRecExtensionService onStartCommand, intent = " + intent.toString());
            } // end if

            // Holds the intent so it can be handled after onStartCommand returns. run() executes
            // later on the handler's thread, not inside this call.
            final class IntentRunner implements Runnable { 
                protected Intent mIntent;
                protected int mRunnerStartId;
                
                IntentRunner(final Intent intent, final int startId) {
                    mIntent = intent;
                    mRunnerStartId = startId;
                } // end constructor IntentRunner

                public void run() {
                    final String action = mIntent.getAction();

                    // Dispatch is by exact action string. Locale changes and notification events
                    // are only logged. Only the AEF control actions listed below are forwarded to
                    // handleControlIntent.
                    if ("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST"
                            .equals(action)) {
                        if (Dbg.d()) {
                            Dbg.d("     AppRecExtensionService onStartCommand"
                                    + " - EXTENSION_REGISTER_REQUEST_INTENT");
                        } // end if
                        onRegisterRequest();
                    } else if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
                        if (Dbg.d()) {
                            Dbg.d("     AppRecExtensionService onStartCommand"
                                    + " - ACTION_LOCALE_CHANGED");
                        } // end if
                    } else if ("com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION"
                            .equals(action)) {
                        if (Dbg.d()) {
                            Dbg.d("     AppRecExtensionService onStartCommand"
                                    + " - ACCESSORY_CONNECTION_INTENT");
                        } // end if

                        mIntent.getIntExtra("connnection_status", -1);
                    } else if ("com.sonyericsson.extras.aef.control.START".equals(action)
                            || "com.sonyericsson.extras.aef.control.STOP".equals(action)
                            || "com.sonyericsson.extras.aef.control.RESUME".equals(action)
                            || "com.sonyericsson.extras.aef.control.PAUSE".equals(action)
                            || "com.sonyericsson.extras.aef.control.ERROR".equals(action)
                            || "com.sonyericsson.extras.aef.control.KEY_EVENT".equals(action)
                            || "com.sonyericsson.extras.aef.control.TOUCH_EVENT".equals(action)
                            || "com.sonyericsson.extras.aef.control.OBJECT_CLICK_EVENT".equals(action)
                            || "com.sonyericsson.extras.aef.control.LIST_REQUEST_ITEM".equals(action)
                            || "com.sonyericsson.extras.aef.control.LIST_ITEM_CLICK".equals(action)
                            || "com.sonyericsson.extras.aef.control.LIST_REFERESH_REQUEST".equals(action)
                            || "com.sonyericsson.extras.aef.control.SWIPE_EVENT".equals(action)) {
                        if (Dbg.d()) {
                            Dbg.d("     AppRecExtensionService onStartCommand"
                                    + " - CONTROL EVENTS");
                        } // end if
                        handleControlIntent(mIntent);
                    } else if ("com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL"
                            .equals(action)
                            || "com.sonyericsson.extras.liveware.aef.notification.REFRESH_REQUEST"
                            .equals(action)) {
                        if (Dbg.d()) {
                            Dbg.d("     AppRecExtensionService onStartCommand"
                                    + " - NOTIFICATION EVENTS");
                        } // end if
                    } // end if .. else if
                } // end method run

            } // end class IntentRunner

            // Handling is deferred, so onStartCommand returns at once and intents are processed
            // one at a time on the main thread.
            mHandler.post(new IntentRunner(intent, startId));

        } // end if

        // Sticky: if the process is killed, the service is recreated, possibly with a null intent,
        // which the check above tolerates.
        return Service.START_STICKY;
    } // end method onStartCommand

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported. The service is driven only by started intents such as those
        // forwarded by AppRecReceiver.
        return null;
    } // end method onBind

    /**
     * Notifies that the application needs to register the extension with the Lw Manager.
     */
    protected void onRegisterRequest() {
        final RegisterExtension r = new RegisterExtension();
        r.doRegistration();
    } // end method onRegisterRequest

    /**
     * Handles generic control intents: control start, resume, pause.
     *
     * @param intent The Intent to be handled.
     */
    private final void handleControlIntent(final Intent intent) {
        if (Dbg.d()) {
            Dbg.d("     -- AppRecExtensionService handleControlIntent ");
        } // end if

        final String action = intent.getAction();
        // This is null when the extra is absent. It is passed unchanged to the new control.
        final String hostAppPackageName = intent.getStringExtra("aha_package_name");

        // The control is created lazily by the first control intent that is not STOP or ERROR. It
        // is then kept for the life of the service.
        if (mControl == null) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - control is null, create it.");
            } // end if

            // A stop or error intent without a control needs no control
            if ("com.sonyericsson.extras.aef.control.STOP".equals(action)) {
                if (Dbg.d()) {
                    Dbg.d("     -- AppRecExtensionService handleControlIntent"
                            + " - stop intent.");
                } // end if
                // No action for now .. stay passive
                return;
            } else if ("com.sonyericsson.extras.aef.control.ERROR".equals(action)) {
                if (Dbg.d()) {
                    Dbg.d("     -- AppRecExtensionService handleControlIntent - error intent.");
                } // end if
                // No action needed
                return;
            } // end if .. else if

            // Any other action creates and starts the control before the action itself is handled
            // below.
            mControl = createControlExtension(hostAppPackageName);

            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - control created!");
            } // end if

            mControl.onStart();

            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - control started!");
            } // end if

            // A newly created control is resumed at once unless the action is START or PAUSE. This
            // way an event that arrives first, such as a key press, reaches a resumed control.
            if (!"com.sonyericsson.extras.aef.control.START".equals(action)
                    && !"com.sonyericsson.extras.aef.control.PAUSE".equals(action)) {
                // Resume the control
                mControl.onResume();
                
            } // end if

        } else {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - control is not null!");
            } // end if

            if ("com.sonyericsson.extras.aef.control.START".equals(action)) {
                if (Dbg.d()) {
                    Dbg.d("     -- AppRecExtensionService handleControlIntent - start intent");
                } // end if
            } // end if
        } // end if .. else

        // mControl is non-null from here on, because the null case has either returned or created
        // it.
        if ("com.sonyericsson.extras.aef.control.STOP".equals(action)) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent - stop intent");
            } // end if

            // Teardown runs in reverse of start-up: pause, stop, then destroy.
            mControl.onPause();
            mControl.onStop();
            mControl.onDestroy();
        } else if ("com.sonyericsson.extras.aef.control.RESUME".equals(action)) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - resume intent");
            } // end if

            mControl.onResume();
        } else if ("com.sonyericsson.extras.aef.control.PAUSE".equals(action)) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - pause intent");
            } // end if

            mControl.onPause();
        } else if ("com.sonyericsson.extras.aef.control.ERROR".equals(action)) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - error intent");
            } // end if

        } else if ("com.sonyericsson.extras.aef.control.KEY_EVENT".equals(action)) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - key intent");
            } // end if
            
            // Missing extras arrive as -1 for event type and key code, and as 0 for the timestamp.
            mControl.onKey(
                    intent.getIntExtra("event_type",
                            -1),
                    intent.getIntExtra("key_code", -1),
                    intent.getLongExtra("timestamp", 0L));
        } else if ("com.sonyericsson.extras.aef.control.TOUCH_EVENT".equals(action)) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - touch intent");
            } // end if

        } else if ("com.sonyericsson.extras.aef.control.SWIPE_EVENT".equals(action)) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - pause intent");
            } // end if
            // The direction defaults to -1 when the extra is missing.
            mControl.onSwipe(intent.getIntExtra("direction", -1));

        } else if ("com.sonyericsson.extras.aef.control.OBJECT_CLICK_EVENT".equals(action)) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - click intent");
            } // end if
            final int clickType =
                    intent.getIntExtra("click_type",
                            -1);
            final long timeStamp =
                    intent.getLongExtra("timestamp", 0L);
            final int layoutReference =
                    intent.getIntExtra("layout_reference",
                            -1);
            // Bundles click type, timestamp and layout reference. Each missing int extra becomes
            // -1 and a missing timestamp becomes 0.
            final AppRecControl.ControlObjectClickEvent e =
                new AppRecControl.ControlObjectClickEvent(clickType, timeStamp, layoutReference);
            mControl.onObjectClick(e);
        } else if ("com.sonyericsson.extras.aef.control.LIST_REQUEST_ITEM".equals(action)) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - list request item intent");
            } // end if
            
            mControl.onRequestListItem(
                    intent.getIntExtra("layout_reference",
                            -1),
                    intent.getIntExtra("list_item_position",
                            -1));

        } else if ("com.sonyericsson.extras.aef.control.LIST_ITEM_CLICK".equals(action)) {
            if (Dbg.d()) {
                Dbg.d("     -- AppRecExtensionService handleControlIntent"
                        + " - list item click intent");
            } // end if
            
            // The clicked item is described by three ints, each -1 when its extra is absent. Click
            // type and item layout reference are passed separately.
            final AppRecControl.ControlListItem listItem
                = new AppRecControl.ControlListItem();
            
            listItem.layoutReference =
                intent.getIntExtra("layout_reference",
                    -1);
            listItem.listItemId =
                intent.getIntExtra("list_item_id",
                    -1);
            listItem.listItemPosition =
                intent.getIntExtra("list_item_position",
                    -1);
            mControl.onListItemClick(listItem,
                    intent.getIntExtra("click_type", -1),
                    intent.getIntExtra("list_item_layout_reference", -1));

            } else if ("com.sonyericsson.extras.aef.control.LIST_REFERESH_REQUEST".equals(action)) {
                if (Dbg.d()) {
                    Dbg.d("     -- AppRecExtensionService handleControlIntent"
                            + " - list refresh request intent");
                } // end if
            }

    }

    /**
     * This class handles the registration to the connected accessory manager.
     * doRegistration() is called in the implementation of onRegisterRequest()
     */
    public class RegisterExtension {

        private static final long APP_RECOMMENDER_EXT_ID = -2L;

        /**
         * Registration entry point.
         */
        public void doRegistration() {
            registerOrUpdateExtension();
            registerWithAllHostApps();
        } // end method doRegistration

        /**
         * Registers the extension, or updates an existing registration.
         *
         * @return
         *            Always true.
         */
        private boolean registerOrUpdateExtension() {
            // Chooses insert or update by whether a row with this package name already exists.
            // Either path swallows provider errors, so the result is true regardless.
            if (!isRegistered()) {
                register();
            } else {
                updateRegistration();
            }
            return true;
        }

        /**
         * Returns the extension id in the database if any.
         *
         * @return
         *            The extension id or -1 if not found
         */
        private long getExtensionId() {

            Cursor cursor = null;

            // -1 is the not-found value that isRegistered compares against.
            long extensionId = -1;

            final String selection = "packageName = ?";

            // Extension rows are keyed by this package's name, the same value register() writes
            // into packageName.
            final String[] selectionArgs = {mContext.getPackageName() };

            // Provider errors (SQL, permission, bad URI) are swallowed and reported as -1, which
            // means not registered.
            try {

                cursor = mContext.getContentResolver().query(
                        Registration.Extension.URI,
                        null,
                        selection,
                        selectionArgs,
                        null);

                // Only the first matching row is read. A null cursor or an empty result leaves -1.
                if (cursor != null && cursor.moveToFirst()) {

                    final int idIndex = cursor
                            .getColumnIndex("_id");

                    extensionId = cursor.getLong(idIndex);

                }
            } catch (final SQLException e) {

            } catch (final SecurityException e) {

            } catch (final IllegalArgumentException e) {

            } finally {

                // The cursor is closed on every path, including after a swallowed exception.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return extensionId;
        }

        /**
         * Check if the extension is already registered
         *
         * @return True if registered, otherwise false.
         */
        private boolean isRegistered() {
            return getExtensionId() != -1;
        }

        /**
         * Returns the hostApp/extension registration id in the database if any.
         *
         * @param hostAppPackageName
         *            The package name of the connected accessory to consider
         * @param extensionId
         *            The extension id related to the hostApp.
         * @return The registration id or -1 if not found
         */
        public long getRegistrationId(String hostAppPackageName, long extensionId) {

            Cursor cursor = null;
            long registrationId = -1;
            // Both the host app and the extension id must match. The id is bound as a string
            // argument.
            final String selection = "hostAppPackageName = ? AND extensionId = ?";
            final String[] selectionArgs = {
                    hostAppPackageName, Long.toString(extensionId)
            };

            try {

                cursor = mContext.getContentResolver().query(
                        Registration.ApiRegistration.URI,
                        null,
                        selection,
                        selectionArgs,
                        null);

                if (cursor != null && cursor.moveToFirst()) {

                    final int idIndex = cursor
                            .getColumnIndex("_id");

                    registrationId = cursor.getLong(idIndex);

                }
            } catch (final SQLException e) {

                // Any provider error yields the same -1 as "not found", so callers cannot tell the
                // two apart.
                registrationId = -1; // Just in case
            } catch (final SecurityException e) {

                registrationId = -1; // Just in case
            } catch (final IllegalArgumentException e) {

                registrationId = -1; // Just in case
            } finally {

                if (cursor != null) {
                    cursor.close();
                }

            }

            return registrationId;
        }

        /**
         * Register the extension
         *
         */
        private void register() {

            try {
                // Starts from the full configuration, which already contains
                // notificationApiVersion and packageName.
                final ContentValues values = mRegistrationInformation.getExtensionRegistrationConfiguration();

                // Guarantees the notification API version is present even if the configuration
                // omits it.
                if (!values.containsKey("notificationApiVersion")) {

                    values.put(
                            "notificationApiVersion",
                            mRegistrationInformation.getRequiredNotificationApiVersion());

                } else {

                    final int notificationApiVersion = values
                            .getAsInteger("notificationApiVersion");

                    if (notificationApiVersion != mRegistrationInformation
                            .getRequiredNotificationApiVersion()) {

                    }

                }

                // Add package name to content values, this package
                values.put("packageName", mContext
                        .getPackageName());

                // Inserts a new extension row. Any failure is swallowed, so the caller cannot tell
                // whether a row was created.
                mContext.getContentResolver().insert(
                        Registration.Extension.URI,
                        values);

            } catch (final SQLException e) {

            } catch (final SecurityException e) {

            } catch (final IllegalArgumentException e) {

            }
        }

        /**
         * Update the registration
         */
        private void updateRegistration() {

            final String where = "packageName = ?";

            final String[] selectionArgs = {mContext.getPackageName() };

            try {

                // Rewrites the existing row for this package with every column of the current
                // configuration.
                mContext.getContentResolver().update(
                        Registration.Extension.URI,
                        mRegistrationInformation.getExtensionRegistrationConfiguration(),
                        where,
                        selectionArgs);

            } catch (final SQLException e) {

            } catch (final SecurityException e) {

            } catch (final IllegalArgumentException e) {

            }

        }

        /**
         * Register with all known host applications
         */
        private void registerWithAllHostApps() {

            Cursor cursor = null;

            // Exceptions from the per-host-app calls are caught here too. A failure for one host
            // app therefore ends the loop for all remaining ones.
            try {

                cursor = mContext.getContentResolver().query(
                        Registration.HostApp.URI,
                        new String[] { "_id", "packageName" }, null, null, null);

                // A null cursor or an empty host app table means there is nothing to register.
                if (cursor == null) {
                    return;
                }

                if (cursor.getCount() == 0) {
                    return;
                }

                cursor.moveToFirst();

                int packageColumnIndex = cursor
                        .getColumnIndex("packageName");
                // For each host app, inserts a new API registration or updates the existing one.
                while (!cursor.isAfterLast()) {
                    String packageName = cursor
                            .getString(packageColumnIndex);
                    // Is Registered
                    boolean isRegistered = isHostAppRegistered(packageName);

                    registerApiRegistration(packageName, isRegistered);

                    cursor.moveToNext();
                } // end while
            } catch (final SQLException e) {

            } catch (final SecurityException e) {

            } catch (final IllegalArgumentException e) {

            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            } // end try .. catch .. finally
        }

        /**
         * Check if host app is already registered
         *
         * @param packageName package name of the host app
         * @return True if registered, otherwise false.
         */
        private boolean isHostAppRegistered(final String packageName) {

            Cursor cursor = null;
            boolean isRegistered;

            // If the extension itself is not registered, this is -1, which matches no row, so the
            // result is false.
            final long extensionId = getExtensionId();

            // The id is a long, so concatenating it only adds digits to the selection. The package
            // name still goes through a bound argument.
            final String selection = "extensionId = " + extensionId
                    + " AND hostAppPackageName = ?";

            final String[] selectionArgs = {
                    packageName
            };

            // There is no catch here, so provider exceptions propagate to the caller.
            try {

                cursor = mContext.getContentResolver().query(
                        Registration.ApiRegistration.URI,
                        new String[] { "hostAppPackageName" },
                        selection,
                        selectionArgs,
                        null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        isRegistered = true;
                    } else {
                        isRegistered = false;
                    }
                } else {
                    isRegistered = false; // Just in case
                }

            } finally {

                if (cursor != null) {
                    cursor.close();
                }

            }

            return isRegistered;
        }

        /**
         * Register API for host application
         *
         * @param packageName package name of the host app
         * @param isRegistered is API registered already or not
         * @return true is registration is successful, false otherwise
         */
        private boolean registerApiRegistration(final String packageName, final boolean isRegistered) {

            int rows;
            long _id;

            final ContentValues values = new ContentValues();

            values.put("hostAppPackageName", packageName);

            // Widget, sensor and low-power support are registered as 0 for every host app. Only
            // the control version and the back-button setting come from the registration
            // information.
            values.put(
                    "widgetApiVersion",
                    0);

            values.put(
                    "controlApiVersion",
                    mRegistrationInformation.getRequiredControlApiVersion());

            values.put(
                    "sensorApiVersion",
                    0);

            values.put(
                    "controlBackIntercept",
                    mRegistrationInformation.controlInterceptsBackButton());

            values.put(
                    "lowPowerSupport",
                    0);

            final long extensionId = getExtensionId();

            if (!isRegistered) {

                // extensionId is written only on insert. An update leaves the row's existing link
                // unchanged.
                values.put("extensionId", extensionId);

                final Uri uri = mContext.getContentResolver().insert(
                        Registration.ApiRegistration.URI,
                        values);

                if (uri != null) {
                    return true;
                }

            } else {

                // If no row is found, this is -1. The resulting URI matches no row, so the update
                // reports 0 rows and the method returns false.
                _id = getRegistrationId(packageName, extensionId);

                rows = mContext.getContentResolver()
                        .update(
                                ContentUris.withAppendedId(
                                        Registration.ApiRegistration.URI, _id),
                                values,
                                null,
                                null);

                if (rows > 0) {
                    return true;
                }
            }

            // false means the insert returned no URI or the update changed no rows.
            return false;

        }
    }

} // end class AppRecExtensionService
