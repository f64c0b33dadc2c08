package com.velnenor.smartconnect.hostapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.HostAppAefConfig;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.db.FotaSyncManager;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.extensions.IncomingIntentDelegator;
import com.velnenor.smartconnect.hostapp.fota.CostanzaNotificationManager;
import com.velnenor.smartconnect.hostapp.fota.FotaController;
import com.velnenor.smartconnect.hostapp.notification.EventManager;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.hostapp.preferences.WhatsNew;
import com.velnenor.smartconnect.hostapp.util.WakeLockManager;

/**
 * This service handles all work that includes handling of extensions content
 * providers and communication between extensions and accessory
 */
public class HostAppService extends Service {

    /**
     * These are interface classes that should be used by other applications when needed.
     */
    public interface LivewareConstants {
        /**
         * This intent is sent from liveware manager to launch the Smart Connect.
         */
        public static final String LAUNCH_INTENT = "com.sonyericsson.extras.launch";

        /**
         * This intent extra-key is sent from liveware manager to launch the
         * Smart Connect with the given address.
         */
        public static final String LAUNCH_EXTRA_ADDRESS = "Address";

    }

    /**
     * Interface for intent commands
     */
    public interface ServiceIntentCmd {
        /**
         * Intent extras key
         */
        public static final String SERVICE_COMMAND_KEY = "SERVICE_COMMAND";

        /**
         * Perform registration command
         */
        public static final String PERFORM_HOSTAPP_REGISTRATION = "REGISTER";

    }

    /**
     * Interface for the Content provider used in raw queries from bundles.
     */
    public interface RawQuery {
        /**
         * Raw query path
         */
        static final String RAW_QUERY_PATH = "raw_query";

        /**
         * Raw query mime type
         */
        static final String RAW_QUERY_MIME_TYPE = "aef-raw_query";

        /**
         * Raw query uri
         */
        static final Uri BASE_URI = Uri
                .parse("content://com.sonyericsson.extras.liveware.aef.registration");

        /**
         * Raw query path uri
         */
        static final Uri URI = Uri.withAppendedPath(BASE_URI, RAW_QUERY_PATH);
    }

    /**
     * Interface for the Internal Content provider used in aef notifications to
     * decouple event selection and viewing
     */
    public interface NotificationInternal {
        /**
         * Added event path
         */
        static final String ADDED_EVENT_PATH = "added_event";

        /**
         * Deleted event path
         */
        static final String DELETED_EVENT_PATH = "deleted_event";

        /**
         * Updated event path
         */
        static final String UPDATED_EVENT_PATH = "updated_event";

        /**
         * Base notification internal uri
         */
        static final Uri BASE_URI = Uri
                .parse("content://com.sonyericsson.extras.liveware.aef.notification");
        /**
         * Added event path uri
         */
        static final Uri ADDED_EVENT_URI = Uri.withAppendedPath(BASE_URI, ADDED_EVENT_PATH);

        /**
         * Deleted event path uri
         */
        static final Uri DELETED_EVENT_URI = Uri.withAppendedPath(BASE_URI, DELETED_EVENT_PATH);

        /**
         * Updated event path uri
         */
        static final Uri UPDATED_EVENT_URI = Uri.withAppendedPath(BASE_URI, UPDATED_EVENT_PATH);
    }

    /**
     * Host app util instance
     */
    private HostAppAefConfig mHostApp;

    /**
     * Extension manager instance
     */
    private ExtensionManager mExtensionManager;

    /**
     * Communication manager instance
     */
    private CommunicationManager mCommunicationManager;

    /**
     * Event manager instance
     */
    private EventManager mEventManager;

    /**
     * Widget provider instance
     */
    private WidgetProvider mWidgetProvider;

    private FotaController mFotaController;

    /**
     * Communication listener instance
     */
    private ServiceCommunicationListener mCommunicationListener;

    private IncomingIntentDelegator mIntentDelegator;

    /**
     * Whether the startup sync has been started
     */
    private static volatile boolean mSyncStarted = false;

    private FotaSyncManager mFotaSyncManager;

    private WhatsNew mWhatsNew = null;

    private TimeChangeReceiver mTimeChangeReceiver;

    private CostanzaNotificationManager mCostanzaNotificationManager;

    /**
     * Overridden OnBind as there is no binding
     * 
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service only runs through start requests.
        return null;
    }

    /**
     * Override onCreate for setup
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assumes the application class is CostanzaHostApplication; any other application class
        // fails here with a ClassCastException.
        CostanzaHostApplication costanzaApp = (CostanzaHostApplication) getApplication();
        mHostApp = costanzaApp.getHostAppConfig();
        mFotaSyncManager = costanzaApp.getFotaSyncManager();
        mExtensionManager = costanzaApp.getExtensionManager();
        mEventManager = costanzaApp.getEventManager();
        mWidgetProvider = costanzaApp.getWidgetProvider();
        mCommunicationManager = costanzaApp.getCommunicationManager();
        mFotaController = costanzaApp.getFotaController();
        mIntentDelegator = costanzaApp.getIntentDelegator();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        mCostanzaNotificationManager =
                new CostanzaNotificationManager(getApplicationContext(), notificationManager,
                        getResources(), ExtensionsListActivity.class, ExtensionsListActivity.class,
                        mCommunicationManager);

        mCommunicationListener = new ServiceCommunicationListener();
        // The listener is added before the state is read, so a connection that is already READY
        // still reaches onReady. Checking first could miss a change that happens between the two
        // calls.
        mCommunicationManager.addCommunicationListener(mCommunicationListener);
        mFotaController.addFotaListener(mCommunicationListener);
        if (mCommunicationManager.getConnectionState() == CommunicationManager.ConnectionState.READY) {
            // A repeated onReady does no harm: the flags in the listener stop observers from being
            // enabled twice and the sync from running twice.
            mCommunicationListener.onReady();
        }

        // Unregistered again in onDestroy.
        mTimeChangeReceiver = new TimeChangeReceiver(getApplication(),
                new TimeAndLocaleSender(costanzaApp.getMessageIdProvider(), mCommunicationManager));
    }

    /**
     * Close connections and put all observers to sleep
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCommunicationManager != null) {
            mCommunicationManager.closeConnections();
            // Removed after closeConnections, whose disconnect must still reach these listeners.
            // The application-scoped manager would otherwise keep calling this destroyed service.
            mCommunicationManager.removeCommunicationListener(mCommunicationListener);
            mCommunicationManager.removeCommunicationListener(
                    mCostanzaNotificationManager.getCommunicationListener());
        }

        // Observers are disabled here whatever the listener's flag says.
        mExtensionManager.disableContentObservers();
        mEventManager.disableEventObservers();
        mWidgetProvider.disableContentObservers();
        mFotaController.tearDown();
        mTimeChangeReceiver.unregister();
    }

    /**
     * Handle intents, a generic intent is relayed to the registered extensions
     * and intent with intent extra command will perform commands accordingly
     * 
     * @param intent The incoming intent
     * @param packageName The package name of the extension
     * @param resourceId The resource id of the extension
     */
    protected void handleCommand(Intent intent, String packageName, int resourceId) {
        WakeLockManager.PowerUser powerUser = WakeLockManager.PowerUser.CONTROL_INTENT;
        // The acquire sits inside the try, so the release in finally runs even when registration,
        // connecting or delegation throws.
        try {
            WakeLockManager.getInstance(this).acquire(powerUser);
            if (intent != null) {

                // Without extras, commands and the address are skipped, but the intent is still
                // delegated below.
                if (intent.getExtras() != null) {
                    String command = intent.getExtras().getString(ServiceIntentCmd.SERVICE_COMMAND_KEY);
                    if (command != null && command.equals(ServiceIntentCmd.PERFORM_HOSTAPP_REGISTRATION)) {

                        // Registration and reset run only for an unregistered package. The version
                        // is updated on every REGISTER command either way.
                        if (!HostAppAefConfig.isRegistered(this, packageName)) {
                            if (Dbg.d()) {
                                Dbg.d("Registering host app from HostAppService");
                            }
                            CostanzaHostApplication costanzaApp = (CostanzaHostApplication) getApplication();
                            costanzaApp.performRegistration(resourceId);

                            costanzaApp.requestReset();
                        }

                        HostAppAefConfig.updateHostAppVersion(this, packageName);
                    }

                    // The address is checked apart from the command, so any intent with an Address
                    // extra starts a connection, including a REGISTER intent.
                    String address = intent.getStringExtra(LivewareConstants.LAUNCH_EXTRA_ADDRESS);
                    if (address != null) {
                        if (Dbg.d()) {
                            Dbg.d("HostAppService got a Launch intent. Connecting to %s", address);
                        }

                        CostanzaHostApplication costanzaApp = (CostanzaHostApplication) getApplication();
                        costanzaApp.connect(address);
                    }
                }

                if (Dbg.d()) {
                    Dbg.d("Delegating intent %s.", intent.getAction());
                }

                // Every non-null intent is delegated, also after registration or connecting.
                mIntentDelegator.delegateIntent(intent);
            }
        } finally {
            WakeLockManager.getInstance(this).release(powerUser);
        }
    }

    /**
     * The flag is static so a recreated service does not repeat the startup sync while it is still
     * set.
     */
    public static void setSyncStarted(boolean started) {
        mSyncStarted = started;
    }

    /**
     * Communication listener that makes sure to sync databases when reconnecting
     */
    class ServiceCommunicationListener implements CommunicationManager.CommunicationListener,
            FotaController.FotaListener {

        /**
         * Keeps enable and disable paired, so observers are neither enabled twice nor disabled
         * when they are off.
         */
        boolean mContentObserversEnabled = false;

        @Override
        public void onConnect() {
        }

        @Override
        public void onReady() {
            // The connection status is written only when at least one device is known.
            if (!mHostApp.getDevices().isEmpty()) {
                mHostApp.setAccessoryConnectionStatus(getContentResolver(), true);
            }
            if (!mContentObserversEnabled) {
                mContentObserversEnabled = true;
                mExtensionManager.enableContentObservers();
                mEventManager.enableEventObservers();
                mWidgetProvider.enableContentObservers();
            }

            // The startup sync runs once per connection. onDisconnect and onFlashStarted clear the
            // flag so the next READY syncs again.
            if (!mSyncStarted) {
                mSyncStarted = true;
                mExtensionManager.performSync(false);
                mEventManager.startupSync();
            }

            Notification notification =
                    mCostanzaNotificationManager.getReadyNotification().build();
            // The same id is used every time, so a repeated onReady replaces the notification
            // instead of adding another one.
            startForeground(1, notification);

        }

        @Override
        public void onDisconnect() {
            if ((mHostApp != null) && !mHostApp.getDevices().isEmpty()) {
                mHostApp.setAccessoryConnectionStatus(getContentResolver(), false);
            }
            if (mContentObserversEnabled) {
                mContentObserversEnabled = false;
                mExtensionManager.disableContentObservers();
                mEventManager.disableEventObservers();
                mWidgetProvider.disableContentObservers();
            }

            // Cleared so the next onReady runs a full startup sync.
            mSyncStarted = false;

            // Passing true also removes the ready notification.
            stopForeground(true);
        }

        @Override
        public void onOldFirmwareAccessoryConnected() {
        }

        @Override
        public void onNewFirmwareAccessoryConnected() {
        }

        @Override
        public void onDownloadStarted() {
        }

        @Override
        public void onDownloadProgress(int percent) {
        }

        @Override
        public void onDownloadDone() {
        }

        @Override
        public void onFlashStarted() {
            // A flash resets the FOTA sync state and forces a new startup sync once the accessory
            // is ready again.
            mFotaSyncManager.reset();
            mSyncStarted = false;
        }

        @Override
        public void onFailed() {
        }

    }
}
