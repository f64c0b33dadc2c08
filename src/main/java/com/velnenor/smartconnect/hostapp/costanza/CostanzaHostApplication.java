/*
 * Builds and wires the whole host-side runtime once per process. It registers this package's
 * host-app configuration, creates the communication layer and the extension, event, sync,
 * rendering, sensor, widget, watch-face, wallpaper and app-list components, and links them through
 * message listeners, communication listeners and intent handlers. Two HandlerThreads carry the
 * work: one for extension and event changes, which also builds the Bluetooth connection manager
 * and runs connect requests, and one for incoming extension intents and input. A nested resetter
 * keeps a persisted pending-reset flag; when it resets, it pauses the sync managers, resets every
 * cache and manager, then resumes them. If registration throws a SecurityException, onCreate stops
 * early and every component after the resetter stays null.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.velnenor.gahelper.GaHelper;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.HostAppAefConfig;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.config.ConfigReader;
import com.velnenor.smartconnect.hostapp.connection.BluetoothConnectionManager;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.connection.ThreadPauser;
import com.velnenor.smartconnect.hostapp.costanza.db.CacheFileStorage;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProviderImpl;
import com.velnenor.smartconnect.hostapp.costanza.db.FotaSyncManager;
import com.velnenor.smartconnect.hostapp.costanza.db.GeneralSyncManager;
import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProviderImpl;
import com.velnenor.smartconnect.hostapp.costanza.db.MyAppsSyncManager;
import com.velnenor.smartconnect.hostapp.costanza.db.WallpaperInstaller;
import com.velnenor.smartconnect.hostapp.costanza.db.WallpaperSyncManager;
import com.velnenor.smartconnect.hostapp.costanza.db.WatchFaceInstaller;
import com.velnenor.smartconnect.hostapp.costanza.db.WatchFaceSyncManager;
import com.velnenor.smartconnect.hostapp.costanza.db.WatchFaceTemporaryInstaller;
import com.velnenor.smartconnect.hostapp.costanza.wallpaper.WallpaperIndicationListener;
import com.velnenor.smartconnect.hostapp.costanza.wallpaper.WallpaperStorage;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;
import com.velnenor.smartconnect.hostapp.debugevents.DebugEventManager;
import com.velnenor.smartconnect.hostapp.debugevents.DebugEventMessageListener;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.ConnectionIntentDelegator;
import com.velnenor.smartconnect.hostapp.extensions.ControlMessageFactory;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionServiceTunnelManager;
import com.velnenor.smartconnect.hostapp.extensions.IncomingIntentDelegator;
import com.velnenor.smartconnect.hostapp.extensions.IndicationNotificationAllReadListener;
import com.velnenor.smartconnect.hostapp.extensions.IndicationNotificationListener;
import com.velnenor.smartconnect.hostapp.extensions.IndicationNotificationReadListener;
import com.velnenor.smartconnect.hostapp.extensions.OpenResourceRequestListener;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.extensions.SyncTimeRequestListener;
import com.velnenor.smartconnect.hostapp.extensions.TunnelingAhaIntentSenderImpl;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlIndicationMessageListener;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlResponseMessageListener;
import com.velnenor.smartconnect.hostapp.extensions.control.InputDelegator;
import com.velnenor.smartconnect.hostapp.extensions.control.KeyIndicationMessageListener;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtensionFactory;
import com.velnenor.smartconnect.hostapp.extensions.control.SwipeIndicationMessageListener;
import com.velnenor.smartconnect.hostapp.extensions.control.TouchIndicationMessageListener;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.ClearDisplayHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.DisplayDataHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.ListCountHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.ListItemHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.ListMoveHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.MenuIntentHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.ProcessLayoutHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.SendImageHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.SendTextHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.WidgetEnterNextLevelIntentHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.WidgetImageIntentHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.WidgetProcessLayoutIntentHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.WidgetSendImageIntentHandler;
import com.velnenor.smartconnect.hostapp.extensions.intenthandler.WidgetSendTextIntentHandler;
import com.velnenor.smartconnect.hostapp.fota.FotaController;
import com.velnenor.smartconnect.hostapp.notification.EventManager;
import com.velnenor.smartconnect.hostapp.preferences.myapps.MyAppsStorage;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageAck;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageNack;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;
import com.velnenor.smartconnect.hostapp.sensor.SensorHandlerFactory;
import com.velnenor.smartconnect.hostapp.sensor.SensorIndicationMessageListener;
import com.velnenor.smartconnect.hostapp.sensor.SensorManager;
import com.velnenor.smartconnect.hostapp.sensor.SensorMessageFactory;
import com.velnenor.smartconnect.hostapp.sensor.SensorResponseMessageListener;
import com.velnenor.smartconnect.hostapp.service.TimeAndLocaleSender;
import com.velnenor.smartconnect.hostapp.util.WakeLockManager;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.Iterator;
import java.util.List;

/**
 * Acts as the process-wide container: each component is created once in onCreate and handed to
 * other code through the getters below.
 */
public class CostanzaHostApplication extends Application {

    /**
     * Handles negative acknowledgements from the device by passing the rejected message id to the
     * communication manager only; unlike the ACK listener it does not notify the sync managers.
     */
    class ResourceNackListener implements CommunicationManager.CostanzaMessageListener {

        @Override
        public int getMessageTypeToListenFor() {
            // NACK message type
            return Types.TYPE_EVENT_MSG_NACK;
        }

        @Override
        public void onMessage(CostanzaMessage msg) {
            // The cast relies on every message of the NACK type being a ControlMessageNack; any
            // other class would throw ClassCastException here.
            ControlMessageNack msgNack = (ControlMessageNack)msg;
            if (Dbg.v()) Dbg.v("NACK received with messageId: %s.", msgNack.getNackMessageId());
            mCommunicationManager.onMessageNack(msgNack.getNackMessageId());
        }
    }

    /**
     * Handles acknowledgements: the acked id goes first to the communication manager, then to the
     * FOTA and general sync managers.
     */
    class ResourceAckListener implements CommunicationManager.CostanzaMessageListener {

        @Override
        public int getMessageTypeToListenFor() {
            // ACK message type
            return Types.TYPE_EVENT_MSG_ACK;
        }

        @Override
        public void onMessage(CostanzaMessage msg) {
            // As with NACK, the cast assumes the registered message type always arrives as a
            // ControlMessageAck.
            ControlMessageAck msgAck = (ControlMessageAck)msg;
            if (Dbg.v()) Dbg.v("ACK received with messageId: %s.", msgAck.getAckMessageId());
            mCommunicationManager.onMessageAck(msgAck.getAckMessageId());

            // Both sync managers receive every ACK, whatever component sent the original message,
            // because this listener does not filter by id.
            mFotaSyncManager.ackMessage(msgAck.getAckMessageId());
            mGeneralSyncManager.ackMessage(msgAck.getAckMessageId());
        }
    }

    /**
     * Holds the reset state. A boolean in the default shared preferences records that a factory
     * reset is pending, and an in-memory total-reset flag widens the next performReset so it also
     * wipes watch-face storage.
     */
    class CostanzaFactoryResetter implements FactoryResetter {

        /**
         * Captures the outer application instance for preference access; it lives as long as the
         * process.
         */
        private final Context mContext = CostanzaHostApplication.this;
        /**
         * Set by requestTotalReset and cleared by the next performReset; it is not persisted, so
         * it is lost if the process dies before a reset runs.
         */
        boolean mTotalResetRequested;

        @Override
        public void performReset() {

            // Observers are disabled first so content changes that arrive during the reset do not
            // start work against state that is being cleared; they are re-enabled only at the very
            // end.
            mEventManager.disableEventObservers();
            mExtensionManager.disableContentObservers();
            mWidgetProvider.disableContentObservers();

            //Pause the sync managers..
            ThreadPauser pauser = new ThreadPauser();
            // Both sync managers are asked to pause with the same pauser, and waitForPauseAck
            // waits until both report paused before anything is reset.
            mFotaSyncManager.pause(pauser);
            mGeneralSyncManager.pause(pauser);
            try {
                pauser.waitForPauseAck(mFotaSyncManager, mGeneralSyncManager);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the reset then continues without the confirmed
                // pause.
                Dbg.e(e);
            }

            //Now reset them all..
            mCachePersister.reset();
            mPersistableFileStorage.reset();
            mResProviderCache.reset();
            mFotaSyncManager.reset();
            mGeneralSyncManager.reset();
            mExtensionManager.reset();
            // Takes the general sync manager as an argument, so this call must stay after
            // mGeneralSyncManager.reset().
            mEventManager.reset(mGeneralSyncManager);
            mResourceDeleter.reset();
            mWidgetProvider.reset();
            mWatchFaceSyncManager.reset();
            mWallpaperSyncManager.reset();
            mRenderingManager.reset();

            // Watch-face storage is wiped only for a total reset; the flag is cleared first, so
            // one request affects exactly one reset.
            if (mTotalResetRequested) {
                mTotalResetRequested = false;
                mWatchFaceStorage.reset();
            }

            // The persisted pending-reset flag is cleared before the sync managers resume.
            clearResetFlag();

            //Resume the paused sync managers
            pauser.resume();

            // Observers come back only after every reset has run and the sync managers have
            // resumed.
            mEventManager.enableEventObservers();
            mExtensionManager.enableContentObservers();
            mWidgetProvider.enableContentObservers();
        }

        @Override
        public void requestReset() {
            if (Dbg.d()) {
                Dbg.d("Host application reset called");
            }
            if (!isFirstStart()) {
                if (Dbg.d()) {
                    Dbg.d("Resetting Host Application");
                }
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(FORCE_FACTORY_RESET_KEY, true);
                edit.apply();

                // The communication manager is null when onCreate stopped on a SecurityException;
                // in that case only the flag is stored.
                if (mCommunicationManager!=null) {
                    mCommunicationManager.sendFactoryResetMessage();
                }
            }
        }

        @Override
        public void requestTotalReset() {
            mTotalResetRequested = true;
        }

        @Override
        public void clearResetFlag() {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(FORCE_FACTORY_RESET_KEY, false);
            edit.apply();
        }

        @Override
        public boolean getResetFlag() {
            return PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getBoolean(FORCE_FACTORY_RESET_KEY, false);
        }
    }

    // Extension and database change event handling thread priority
    public static final int THREAD_PRIORITY_EVENTS = 4;
    // Serial data rx & tx thread priority
    public static final int THREAD_PRIORITY_COMMUNICATION = 5;
    // Extension intent handling thread priority
    public static final int THREAD_PRIORITY_INTENTS = 6;
    // Cache persistence thread thread priority
    public static final int THREAD_PRIORITY_PERSIST_CACHE = 4;
    // Rendering thread priority
    public static final int THREAD_PRIORITY_RENDERING = 10;
    // Ack/Nack thread priority
    public static final int THREAD_PRIORITY_ACK = 4;
    // FOTA thread priority
    public static final int THREAD_PRIORITY_FOTA = 5;
    //Watchfaces thread priority
    public static final int THREAD_PRIORITY_WATCHFACES = 5;
    //Wallpapers thread priority
    public static final int THREAD_PRIORITY_WALLPAPERS = 5;
    // MyApps thread priority
    public static final int THREAD_PRIORITY_MYAPPS = THREAD_PRIORITY_WALLPAPERS;

    /**
     * Default shared-preferences key for the pending factory-reset flag, written by the resetter's
     * requestReset and clearResetFlag.
     */
    public static final String FORCE_FACTORY_RESET_KEY = "force_factory_reset";

    /**
     * How many megabytes we need of the available amount of memory that's intended for the app.
     * Keep in mind this is different from the amount of 'available' RAM in the phone. Always ask
     * the system how much memory we can use, and then subtract this memory size so there's some
     * around for other parts of the code.
     */
    private static final int GENERALLY_NEEDED_MEMORY_SIZE = 4;

    /**
     * How big we estimate a loaded resource provider (extension) to take up in memory, on average.
     * This is used quite liberally so there's a good margin for error (the result is rounded down).
     */
    private static final float MAX_RES_PROVIDER_SIZE = 1.5f;

    /**
     * Default shared-preferences key that isFirstStart reads with a default of true; onCreate
     * writes false at its end, so the value stays true only until the first full start completes.
     */
    private static final String FIRST_START_PREFERENCE_KEY = "first_start_preference_key";

    private HostAppAefConfig mHostApp;
    private EventManager mEventManager;
    /**
     * Handler on the extension and event thread. It is shared by the extension, event and general
     * sync managers and is used to post connection work.
     */
    private Handler mExtensionAndEventHandler;
    private CommunicationManager mCommunicationManager;
    private FotaController mFotaController;
    private GeneralSyncManager mGeneralSyncManager;
    private FotaSyncManager mFotaSyncManager;
    private SensorManager mSensorManager;
    private HandlerThread mExtensionAndEventHandlerThread;
    private IncomingIntentDelegator mIntentDelegator;
    private MessageIdProvider mMessageIdProvider;
    private FactoryResetter mFactoryResetter;
    private WatchFaceStorage mWatchFaceStorage;
    private WidgetProvider mWidgetProvider;
    private WallpaperStorage mWallpaperStorage;
    private MyAppsStorage mMyAppsStorage;
    /**
     * Set only when registration throws a SecurityException; onCreate then returns before creating
     * the remaining components.
     */
    private boolean mSecurityProblem;
    private DebugEventManager mDebugEventManager;
    private CidProvider mCidProvider;
    private ExtensionManager mExtensionManager;
    private ControlExtensionStack mControlExtensionStack;
    private RenderingManager mRenderingManager;
    private CacheFileStorage mPersistableFileStorage;
    private ResourceProviderCache mResProviderCache;
    private CachePersister mCachePersister;
    private ResourceDeleter mResourceDeleter;
    private WatchFaceSyncManager mWatchFaceSyncManager;
    private WallpaperSyncManager mWallpaperSyncManager;
    private MyAppsSyncManager mMyAppsSyncManager;

    /**
     * Runs under the application's monitor, as most getters do, so a synchronized getter called
     * from another thread during creation waits until onCreate returns. Each component is built
     * after the ones its constructor takes, so moving a constructor call up can hand it a null
     * field.
     */
    @Override
    public synchronized void onCreate() {
        super.onCreate();
        initialiseGoogleAnalytics();

        Dbg.initDebugFlag(CostanzaHostApplication.this);
        if (Dbg.d()) Dbg.d("Creating host application...");

        if (Dbg.d()) {
            Dbg.d("Proto check: true");
        }

        mFactoryResetter = new CostanzaFactoryResetter();
        // Set only when this package was not registered yet; it makes onCreate call requestReset
        // at the very end.
        boolean notifyLm = false;

        mSecurityProblem = false;
        try {

            // Register host app
            if (!HostAppAefConfig.isRegistered(this, this.getPackageName())) {
                if (Dbg.d()) Dbg.d("Registering host app...");
                // Registers every host-app entry read from the devices array, not only the entry
                // for this package.
                performRegistration(R.array.devices);
                notifyLm = true;
            } else {
                if (Dbg.d()) Dbg.d("Already registered. Check if registration is needed");
                // A positive result from updateHostAppVersion triggers a full remove-and-register
                // cycle; zero or less leaves the stored registration as it is. This branch does
                // not set notifyLm, so no reset is requested.
                if (HostAppAefConfig.updateHostAppVersion(this, getPackageName()) > 0) {
                    if (Dbg.d()) Dbg.w("Registration was needed, updating info");
                    // Un-register and register again with the updated info
                    HostAppAefConfig hostApp =
                            HostAppAefConfig.getHostAppByPackage(this, this.getPackageName());
                    hostApp.testRemoveHostApp(this);
                    performRegistration(R.array.devices);
                }
            }

        } catch (SecurityException e) {
            // Only a SecurityException is caught. The flag is exposed through isSecurityProblem,
            // and the early return leaves mHostApp, the handler and all managers null, so getters
            // return null and connect has no handler to post to.
            mSecurityProblem = true;
            if (Dbg.e()) {
                Dbg.e("Host app has encountered a SecurityException, "
                        +"the cause is most likely that Host app and Smart connect use different certificates.");
            }
            showErrorNotification();
            return;
        }

        // Read back after registration so the config reflects any update made above.
        mHostApp = HostAppAefConfig.getHostAppByPackage(this, this.getPackageName());
        // One MessageIdProvider instance is passed to the FOTA, communication, control, sensor,
        // vibration, time and sync components, so their message ids come from a single source.
        final MessageIdProvider msgIdProvider = new MessageIdProviderImpl();

        // Init Fota components
        mMessageIdProvider = msgIdProvider;
        // The FOTA controller is created first because the communication manager needs both its
        // embedded firmware version and the controller itself.
        mFotaController = new FotaController(this, mMessageIdProvider);

        // Init Communication layer component
        mCommunicationManager = new CommunicationManager(this,
                mFotaController.getEmbeddedFirmwareVersion(), mFotaController, msgIdProvider,
                mFactoryResetter);

        // Create and start the extension and event handler thread
        mExtensionAndEventHandlerThread = new HandlerThread(
                "ExtensionAndEventHandlerThread");
        // setPriority is java.lang.Thread priority (1 to 10), so 4 is below the default of 5. It
        // is set before start so the thread runs at that priority from the beginning.
        mExtensionAndEventHandlerThread.setPriority(THREAD_PRIORITY_EVENTS);
        mExtensionAndEventHandlerThread.start();

        // getLooper only returns a looper for a started HandlerThread, which is why start comes
        // first.
        mExtensionAndEventHandler = new Handler(
                mExtensionAndEventHandlerThread.getLooper());

        // Initiate the resource provider stuff
        final Handler handler = mExtensionAndEventHandler;

        // The CID provider is shared by the extension manager, resource cache, sync managers,
        // control extension factory and installers' sync managers.
        mCidProvider = new CidProviderImpl(this);
        final CidProvider cidProvider = mCidProvider;
        mExtensionManager = new ExtensionManager(
                CostanzaHostApplication.this,
                CostanzaHostApplication.this
                        .getPackageName(), handler, cidProvider);

        // Create the incoming intent delegator and hand it
        // a HandlerThread.
        HandlerThread intentHandlerThread = new HandlerThread(
                "ExtensionIntentHandlerThread");

        // The intent thread runs at Java priority 6, above the event thread's 4 and the default 5.
        intentHandlerThread.setPriority(THREAD_PRIORITY_INTENTS);
        intentHandlerThread.start();

        // The delegator receives the thread itself; the same thread's looper later serves input,
        // widget start/stop and running control extensions.
        mIntentDelegator = new IncomingIntentDelegator(
                mExtensionManager, this, intentHandlerThread);

        // Create control extension message handling stuff
        final ControlMessageFactory ctrlMessageFactory = new ControlMessageFactory(
                mMessageIdProvider);

        // The rendering manager shares the control message factory with the intent handlers and
        // listeners below and takes the wake-lock manager instance.
        mRenderingManager = new RenderingManager(ctrlMessageFactory, mCommunicationManager,
                WakeLockManager.getInstance(this));

        // File storage receives the factory resetter, so it uses the same reset state as the rest
        // of the app.
        mPersistableFileStorage = new CacheFileStorage(this, mFactoryResetter);

        // Find out how much memory we can use for our app and how many resource
        // providers we can keep cached based on how much we have available.
        ActivityManager activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getMemoryClass gives the per-app heap limit in megabytes, not free RAM. Example: 32 MB
        // gives (32 - 4) / 1.5 = 18.67, floored to 18 providers; 4 MB gives 0, and anything below
        // 4 gives a negative count, which is passed to the cache as it is.
        int megabytesOfMemory = activityMgr.getMemoryClass();
        // The int difference is divided by a float, so the division is done in floating point, and
        // floor plus the int cast yields a whole number of providers.
        int maxProviders =
                (int) Math.floor((megabytesOfMemory - GENERALLY_NEEDED_MEMORY_SIZE) /
                MAX_RES_PROVIDER_SIZE);

        if (Dbg.v())
        {
            Dbg.v("Creating cache with max %d providers. Free mem: %d. Mem-class: %d",
                    maxProviders, Runtime.getRuntime().maxMemory(), megabytesOfMemory);
        }

        // The cache limit comes from the memory calculation above; its change observer is attached
        // later, once CachePersister exists.
        mResProviderCache = new ResourceProviderCache(this, cidProvider, maxProviders,
                mPersistableFileStorage);

        // Uses a separate Handler on the same event-thread looper, so deleter work is serialised
        // with extension and event work.
        mResourceDeleter = new ResourceDeleter(this,
                new Handler(mExtensionAndEventHandlerThread.getLooper()), mCommunicationManager);
        mCommunicationManager.addCommunicationListener(mResourceDeleter);

        // Now we can create the general sync manager, it needs the resource cache and deleter.
        final GeneralSyncManager gsm = new GeneralSyncManager(this, mCommunicationManager,
                mCidProvider, mMessageIdProvider, mExtensionManager, handler,
                mResProviderCache, mResourceDeleter);
        mGeneralSyncManager = gsm;

        // The FOTA sync manager takes no extension or resource dependencies; it is handed to the
        // FOTA controller below.
        mFotaSyncManager = new FotaSyncManager(this,
                mCommunicationManager, mCidProvider, mMessageIdProvider);
        mExtensionManager.addNotificationSourcesChangeListener(mGeneralSyncManager);
        mExtensionManager.addExtensionsChangeListener(mGeneralSyncManager);
        // Set after construction because the controller has to exist before the communication
        // manager, which the sync manager itself needs.
        mFotaController.setSyncManager(mFotaSyncManager);
        mEventManager = new EventManager(this, handler, mExtensionManager);
        // The general sync manager is both the change listener and the target of the first
        // updateEventsHashtable call.
        mEventManager.addEventsChangeListener(gsm);
        mEventManager.updateEventsHashtable(gsm);

        // The tunnel manager and the tunnelling sender built on it are shared by the connection
        // delegator, control stack, sensor manager, several listeners and the widget start/stop
        // manager, so these components send extension intents through the same sender.
        ExtensionServiceTunnelManager tunnelManager = new ExtensionServiceTunnelManager
                (this, mIntentDelegator);
        AhaIntentSender scAhaSender = new TunnelingAhaIntentSenderImpl(this, tunnelManager);
        mCommunicationManager.addCommunicationListener(
                new ConnectionIntentDelegator(
                        this, mExtensionManager, scAhaSender));

        // The input handler runs on the intent thread, so touch and swipe input is handled on the
        // same thread as incoming extension intents.
        Handler inputHandler = new Handler(intentHandlerThread.getLooper());
        final InputDelegator inputDelegator = new InputDelegator(inputHandler);

        // The factory receives the rendering manager, cache and intent thread it needs to build
        // each running control extension; the stack itself is given only the sender and the
        // factory.
        mControlExtensionStack = new ControlExtensionStack(scAhaSender,
                new RunningControlExtensionFactory(mRenderingManager, cidProvider,
                        inputDelegator, intentHandlerThread, scAhaSender, this, mResProviderCache));
        mCommunicationManager.addCommunicationListener(mControlExtensionStack);

        // CachePersister must exist before setCacheChangeObserver and before the watch-face,
        // wallpaper and app-list sync managers, which all take it.
        mCachePersister = new CachePersister(mPersistableFileStorage, mControlExtensionStack);
        mResProviderCache.setCacheChangeObserver(mCachePersister);
        SensorMessageFactory sensorMessageFactory = new SensorMessageFactory(msgIdProvider);
        mSensorManager = new SensorManager(this, mCommunicationManager, sensorMessageFactory,
                scAhaSender);
        SensorHandlerFactory sensorHandlerFactory = new SensorHandlerFactory(mSensorManager);

        // Start, stop and screen-state handlers come from one factory that shares a single set of
        // dependencies; the display, layout, image, text, list and menu handlers below all route
        // into the control extension stack.
        IntentHandlerFactory costanzaIntentHandlerFactory
                = new IntentHandlerFactory(mCommunicationManager, ctrlMessageFactory,
                mExtensionManager, mControlExtensionStack);
        mIntentDelegator.register(new ClearDisplayHandler(mControlExtensionStack));
        mIntentDelegator.register(costanzaIntentHandlerFactory.createStartRequestHandler());
        mIntentDelegator.register(costanzaIntentHandlerFactory.createStopRequestHandler());
        mIntentDelegator.register(costanzaIntentHandlerFactory.createSetScreenStateHandler());
        mIntentDelegator.register(sensorHandlerFactory.createRegisterSensorHandler());
        mIntentDelegator.register(sensorHandlerFactory.createUnregisterSensorHandler());
        VibrationHandlerFactory vibrationHandlerFactory = new
                VibrationHandlerFactory(mMessageIdProvider, mCommunicationManager,
                mControlExtensionStack);
        // Vibration handlers take the control stack as well as the communication manager and
        // message ids.
        mIntentDelegator.register(vibrationHandlerFactory.createVibrationRequestHandler());
        mIntentDelegator.register(vibrationHandlerFactory.createVibrationStopRequestHandler());

        mIntentDelegator.register(new DisplayDataHandler(mControlExtensionStack));
        mIntentDelegator.register(new ProcessLayoutHandler(mControlExtensionStack));
        mIntentDelegator.register(new SendImageHandler(mControlExtensionStack));
        mIntentDelegator.register(new SendTextHandler(mControlExtensionStack));
        mIntentDelegator.register(new ListCountHandler(mControlExtensionStack));
        mIntentDelegator.register(new ListItemHandler(mControlExtensionStack));
        mIntentDelegator.register(new ListMoveHandler(mControlExtensionStack));
        mIntentDelegator.register(new MenuIntentHandler(mControlExtensionStack));

        // Default listeners are registered first, then the specific ones below; all of these
        // registrations run on this thread inside onCreate.
        this.mCommunicationManager.registerDefaultMessageListeners();

        mCommunicationManager.registerMessageListener(
                new ControlIndicationMessageListener(
                        mControlExtensionStack, mExtensionManager, scAhaSender,
                        mCommunicationManager, ctrlMessageFactory, inputHandler));

        mCommunicationManager.registerMessageListener(
                new ControlResponseMessageListener(mRenderingManager));

        mCommunicationManager.registerMessageListener(
                new KeyIndicationMessageListener(
                        mControlExtensionStack, scAhaSender, mCommunicationManager,
                        ctrlMessageFactory));

        mCommunicationManager.registerMessageListener(
            new TouchIndicationMessageListener(inputDelegator));
        mCommunicationManager.registerMessageListener(
            new SwipeIndicationMessageListener(inputDelegator));
        mCommunicationManager.registerMessageListener(
                new SensorResponseMessageListener(mSensorManager));
        mCommunicationManager.registerMessageListener(
                new SensorIndicationMessageListener(mSensorManager));
        mCommunicationManager.registerMessageListener(
                new IndicationNotificationListener(scAhaSender, mExtensionManager, mEventManager));
        mCommunicationManager.registerMessageListener(
                new IndicationNotificationReadListener(this, mEventManager));
        mCommunicationManager.registerMessageListener(
                new IndicationNotificationAllReadListener(
                        this, mExtensionManager, mEventManager));
        TimeAndLocaleSender timeAndLocaleSender =
                new TimeAndLocaleSender(mMessageIdProvider, mCommunicationManager);
        mCommunicationManager.registerMessageListener(
                new SyncTimeRequestListener(timeAndLocaleSender));
        mCommunicationManager.registerMessageListener(new OpenResourceRequestListener(
                this, mMessageIdProvider, mCommunicationManager));
        mCommunicationManager.registerMessageListener(
                new DeleteResourcesResponseListener(mResourceDeleter));

        mDebugEventManager = new DebugEventManager(this);
        mCommunicationManager.registerMessageListener(
                new DebugEventMessageListener(mDebugEventManager));
        // Both are inner classes, so they read mCommunicationManager and the sync managers from
        // this instance each time a message arrives.
        mCommunicationManager.registerMessageListener(new ResourceAckListener());
        mCommunicationManager.registerMessageListener(new ResourceNackListener());

        // The widget provider comes before watch-face storage because the storage takes it.
        mWidgetProvider = new WidgetProvider(this, mExtensionManager);

        mWatchFaceStorage = new WatchFaceStorage(this, mWidgetProvider);
        mWallpaperStorage = new WallpaperStorage(this);
        mMyAppsStorage = new MyAppsStorage(this);

        // The widget intent handlers share the rendering manager, widget provider, extension
        // manager and provider cache; only the enter-next-level handler uses the control stack and
        // communication manager directly.
        mIntentDelegator.register(new WidgetImageIntentHandler(
                mRenderingManager, mWidgetProvider, mExtensionManager, mResProviderCache, this));

        mIntentDelegator.register(new WidgetProcessLayoutIntentHandler(
                mRenderingManager, mWidgetProvider, mExtensionManager, mResProviderCache, this));

        mIntentDelegator.register(new WidgetSendImageIntentHandler(
                mRenderingManager, mWidgetProvider, mExtensionManager, mResProviderCache, this));

        mIntentDelegator.register(new WidgetSendTextIntentHandler(
                mRenderingManager, mWidgetProvider, mExtensionManager, mResProviderCache, this));

        mIntentDelegator.register(new WidgetEnterNextLevelIntentHandler(
                mWidgetProvider, mExtensionManager, mControlExtensionStack, ctrlMessageFactory,
                mCommunicationManager));

        // The start/stop manager posts to a new Handler on the intent thread and is added as a
        // communication listener.
        WidgetStartStopManager widgetStartStopManager =
                new WidgetStartStopManager(mWatchFaceStorage, mExtensionManager, scAhaSender,
                        new Handler(intentHandlerThread.getLooper()), tunnelManager,
                        mResProviderCache, this, mRenderingManager);
        mCommunicationManager.addCommunicationListener(widgetStartStopManager);

        mCommunicationManager.registerMessageListener(new
                WatchFaceIndicationListener(mWatchFaceStorage));
        mCommunicationManager.registerMessageListener(new
                WidgetIndicationListener(mWidgetProvider, mExtensionManager,
                        widgetStartStopManager));

        mCommunicationManager.registerMessageListener(new
                WidgetTouchIndicationListener(mWidgetProvider, scAhaSender, mExtensionManager));

        // Wallpapers init
        WallpaperInstaller wallpaperInstaller =
                new WallpaperInstaller(mCommunicationManager, mWallpaperStorage);
        // The wallpaper sync manager is both an extension-change listener and a message listener,
        // alongside a separate indication listener on the same storage.
        mWallpaperSyncManager =
                new WallpaperSyncManager(this, cidProvider, mCachePersister, mResourceDeleter,
                        mPersistableFileStorage, mCommunicationManager, wallpaperInstaller,
                        mWallpaperStorage);
        mExtensionManager.addExtensionsChangeListener(mWallpaperSyncManager);
        mCommunicationManager.registerMessageListener(new
                WallpaperIndicationListener(mWallpaperStorage));
        mCommunicationManager.registerMessageListener(mWallpaperSyncManager);

        // Watchfaces init
        WatchFaceInstaller watchFaceInstaller =
                new WatchFaceInstaller(mCommunicationManager, mWatchFaceStorage);
        // Watch-face sync uses two installers over the same storage, one regular and one
        // temporary.
        WatchFaceTemporaryInstaller watchFaceTemporaryInstaller =
                new WatchFaceTemporaryInstaller(mCommunicationManager, mWatchFaceStorage);
        mWatchFaceSyncManager =
                new WatchFaceSyncManager(this, cidProvider, mCachePersister,
                        mPersistableFileStorage, mCommunicationManager, watchFaceInstaller,
                        watchFaceTemporaryInstaller, mWatchFaceStorage, mExtensionManager);
        mExtensionManager.addExtensionsChangeListener(mWatchFaceSyncManager);
        mCommunicationManager.registerMessageListener(mWatchFaceSyncManager);

        // Set the connection manager on the extension and event handler thread
        mExtensionAndEventHandler.post(new Runnable() {

            @Override
            public void run() {
                mCommunicationManager.setConnectionManager(new BluetoothConnectionManager(
                        CostanzaHostApplication.this));
            }
        });

        // My Apps init
        mMyAppsSyncManager =
                new MyAppsSyncManager(this, cidProvider, mCachePersister, mCommunicationManager,
                        mExtensionManager, mCommunicationManager, mMyAppsStorage);
        mExtensionManager.addExtensionsChangeListener(mMyAppsSyncManager);
        mCommunicationManager.registerMessageListener(new
                MyAppsIndicationListener(this, mMyAppsStorage));
        mCommunicationManager.registerMessageListener(mMyAppsSyncManager);

        // Listen to locale changed
        LanguageChangedReceiver languageChangedReceiver =
                new LanguageChangedReceiver(timeAndLocaleSender, mWatchFaceStorage,
                        mMyAppsSyncManager);
        // The receiver gets the time and locale sender, watch-face storage and app-list sync
        // manager, and it is called for ACTION_LOCALE_CHANGED broadcasts while it stays
        // registered.
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(languageChangedReceiver, filter);

        // requestReset runs before the first-start flag is written below, so on a start where that
        // flag is still unset, isFirstStart makes it skip. A reset message goes out only when
        // registration was missing on a later start.
        if (notifyLm) {
            mFactoryResetter.requestReset();
        }

        // Marks first start as done, asynchronously via apply, and only when onCreate gets this
        // far; a start that hits a SecurityException leaves it unset.
        SharedPreferences.Editor edit =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        edit.putBoolean(FIRST_START_PREFERENCE_KEY, false);
        edit.apply();
    }

    /**
     * Uses a fixed notification id of 0, so repeated calls replace one notification rather than
     * stacking. The title comes from the protocol module's app name, and the certificate-error
     * text is shown both collapsed and expanded.
     */
    private void showErrorNotification() {
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(com.velnenor.smartconnect.hostapp.protocol.R.string.app_name))
                .setContentText(getString(R.string.dbg_wrong_certificate))
                .setSmallIcon(R.drawable.smartwatch_fota_stat_icn)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.dbg_wrong_certificate)))
                .build();

        mNotifyMgr.notify(0, notification);
    }

    /**
     * Registers each host-app config that ConfigReader parses from the given array resource; an
     * empty list registers nothing. onCreate calls it with R.array.devices.
     */
    public void performRegistration(int configXml) {
        ConfigReader configReader = new ConfigReader();
        List<HostAppAefConfig> pluginList = configReader.readPreConfiguredHostApps(this, configXml);
        Iterator<HostAppAefConfig> listIterator = pluginList.iterator();

        while (listIterator.hasNext()) {
            HostAppAefConfig hostAppConfig = listIterator.next();
            HostAppAefConfig.registerHostApp(this, hostAppConfig);
        }
    }

    /**
     * Reads FIRST_START_PREFERENCE_KEY with a default of true, so it returns true until onCreate
     * has completed once.
     */
    private boolean isFirstStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean firstStart = prefs.getBoolean(FIRST_START_PREFERENCE_KEY, true);

        if (Dbg.d()) {
            Dbg.d("isFirstStart? %b", firstStart);
        }
        return firstStart;
    }

    /**
     * Quits the extension and event thread. Android calls onTerminate only in emulated process
     * environments, so on devices this cleanup normally does not run.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        mExtensionAndEventHandlerThread.quit();
    }

    // Getters

    public synchronized HostAppAefConfig getHostAppConfig() {
        // The synchronized getters wait while onCreate runs, and each returns null if onCreate
        // stopped on a SecurityException.
        return mHostApp;
    }

    public synchronized ExtensionManager getExtensionManager() {
        return mExtensionManager;
    }

    public synchronized GeneralSyncManager getGeneralSyncManager() {
        return mGeneralSyncManager;
    }

    public synchronized FotaSyncManager getFotaSyncManager() {
        return mFotaSyncManager;
    }

    public synchronized EventManager getEventManager() {
        return mEventManager;
    }

    public synchronized CommunicationManager getCommunicationManager() {
        return mCommunicationManager;
    }

    public synchronized FotaController getFotaController() {
        return mFotaController;
    }

    /**
     * Unlike the synchronized getters, this one and those below do not take the monitor, so a call
     * from another thread during onCreate can see null.
     */
    public IncomingIntentDelegator getIntentDelegator() {
        return mIntentDelegator;
    }

    public synchronized SensorManager getSensorManager() {
        return mSensorManager;
    }

    /**
     * Reads and applies the stored analytics setting, then sends an app_actions/created event with
     * this class name and the value 1 on each process start.
     */
    private void initialiseGoogleAnalytics() {
        GaHelper.readAndSetGaEnabled(getApplicationContext());
        Analytics analytics = Analytics.getInstance(getApplicationContext());
        analytics.sendEvent("app_actions", "created", this.getClass().getSimpleName(), 1L);
    }

    /**
     * If there has been a security problem during execution (i.e. that HostApp and SmartConnect
     * where not signed with the same certificate).
     */
    public boolean isSecurityProblem() {
        // Stays false unless registration in onCreate threw a SecurityException.
        return mSecurityProblem;
    }

    public DebugEventManager getDebugEventManager() {
        return mDebugEventManager;
    }

    public CidProvider getCidProvider() {
        return mCidProvider;
    }

    public MessageIdProvider getMessageIdProvider() {
        return mMessageIdProvider;
    }

    /**
     * Created before registration, so it is non-null even when onCreate returned early.
     */
    public FactoryResetter getFactoryResetter() {
        return mFactoryResetter;
    }

    /**
     * The reset message goes out only if this is not the first start and the communication manager
     * exists.
     */
    public void requestReset() {
        mFactoryResetter.requestReset();
    }

    /**
     * Only arms a total reset; the next performReset also clears watch-face storage.
     */
    public void requestTotalReset() {
        mFactoryResetter.requestTotalReset();
    }

    public WatchFaceStorage getWatchFaceStorage() {
        return mWatchFaceStorage;
    }

    public WidgetProvider getWidgetProvider() {
        return mWidgetProvider;
    }

    public WallpaperStorage getWallpaperStorage() {
        return mWallpaperStorage;
    }

    public MyAppsStorage getMyAppsStorage() {
        return mMyAppsStorage;
    }

    /**
     * Posts the connect to the event thread, queued behind the Bluetooth connection manager setup
     * posted in onCreate. The address is captured as final for the Runnable. It needs onCreate to
     * have taken its normal path, because the handler is created there.
     */
    public void connect(final String btAddress) {
        mExtensionAndEventHandler.post(new Runnable() {
            @Override
            public void run() {
                mCommunicationManager.connect(btAddress);
            }
        });
    }
}
