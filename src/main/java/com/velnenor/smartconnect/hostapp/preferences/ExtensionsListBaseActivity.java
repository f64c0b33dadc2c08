/*
 * Shows the extension settings screen: onCreate wires the fixed buttons (store search or web
 * download link, watch faces, wallpapers, my apps), and a featured category lists prelisted
 * extensions that are not yet installed. While the screen is resumed, callbacks from the extension
 * manager and a content observer on the registration extension URI both lead to one delayed reload
 * on a private background handler thread. A burst of changes therefore produces a single refresh
 * three seconds after the last one. reloadExtensions builds a fresh snapshot off the UI thread and
 * rebuilds the lists on the UI thread only when the snapshot changed or the lists were never
 * built. setUpListener, called in onResume, creates mHandler and must run before anything posts to
 * it, and stopListener in onPause removes the observer and quits the thread again.
 */
package com.velnenor.smartconnect.hostapp.preferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.DialogManager;
import com.velnenor.smartconnect.hostapp.costanza.StartupActivity;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.preferences.myapps.MyAppsActivity;
import com.velnenor.smartconnect.hostapp.preferences.wallpapers.WallpapersListActivity;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.WatchFaceListActivity;
import com.velnenor.smartconnect.hostapp.util.MarketUtils;
import com.velnenor.smartconnect.smartwatch2.LaunchActivity;
import com.velnenor.smartconnect.smartwatch2.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * This PreferenceActivity lists all installed Extensions, with the ability to
 * search and get new Extensions.
 */
public class ExtensionsListBaseActivity extends PreferenceActivity implements
        ExtensionManager.ExtensionsChangeListener {

    public static final String LWM_PACKAGE = "com.sonyericsson.extras.liveware";

    public static final String CALL_LOG_EXTENSION_PACKAGE = "com.sonyericsson.extras.liveware.extension.call_log";

    public static final String CALL_EXTENSION_PACKAGE = "com.sonyericsson.extras.liveware.extension.call";

    /**
     * Store URI prefix for a free-text search; marketLaunch appends the raw query text to it.
     */
    private static final String ARBITRARY_SEARCH = "market://search?q=";

    /**
     * Store URI prefix for an app details page; the package name is appended to it.
     */
    private static final String PACKAGE_DETAILS = "market://details?id=";

    private static final String MARKET_SEARCH_NAME = "SmartWatch";

    private static final String MARKET_SEARCH_SMARTWATCH2_NAME = "SmartWatch 2";

    /**
     * Keys of preferences that onCreate looks up after inflating the base preferences resource.
     */
    private static final String SEARCH_PREF_KEY = "searchForAppsPrefKey";

    private static final String GET_APPS_PREF_KEY = "getAppsPrefKey";

    private static final String APPS_CAT_PREF_KEY = "appsCatPrefKey";

    private static final String WATCH_FACES_PREF_KEY = "watchFacesPrefKey";

    private static final String WALLPAPERS_PREF_KEY = "wallpaperPrefKey";


    private static final String MY_APPS_PREF_KEY = "myAppsListPrefKey";

    /** Delay before refreshing the extension list after a DB change. */
    private static final int WAIT_TIME = 3000;

    /**
     * Created in setUpListener and set to null in stopListener; update() uses the null state to
     * tell whether the screen is currently listening.
     */
    private ExtensionObserver mExtensionObserver;

    /**
     * Thread whose looper runs both the reloads and the observer callbacks; a new one is started
     * on each resume and quit on each pause.
     */
    private HandlerThread mHandlerThread;

    /**
     * Handler bound to mHandlerThread; it is null until the first onResume.
     */
    private Handler mHandler;

    private ExtensionManager mExtensionManager;

    /**
     * Last snapshot shown, compared with fresh snapshots to skip needless rebuilds; onCreate may
     * restore it from the previous configuration instance.
     */
    private ArrayList<Extension> mExtensionList;

    /**
     * Chooses between the store search button and the web download link, and decides how the
     * download entries open.
     */
    private boolean mIsGooglePlayInstalled = true;

    private Context mContext;

    /**
     * False until updateExtensionPreferenceLists has finished once, so the first reload builds the
     * lists even when the snapshot equals a retained one.
     */
    private boolean mIsExtensionListUpdated;

    /**
     * Scratch map that the extension manager fills in getExtensions, keyed by a long id; it is
     * cleared and reused on each call.
     */
    private Hashtable<Long, Extension> mExtensionHash;

    /**
     * Receives the activity lifecycle calls so it can manage its dialogs across them.
     */
    private DialogManager mDialogManager;

    private WhatsNew mWhatsNew = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CostanzaHostApplication hostApp = (CostanzaHostApplication) getApplicationContext();
        // On a security problem a toast is shown and the activity finishes before any field is
        // set; finishing inside onCreate skips onResume and onPause, and onDestroy null-checks
        // mDialogManager for this path.
        if(hostApp.isSecurityProblem()) {
            Toast.makeText(getApplicationContext(), R.string.dbg_wrong_certificate, Toast.LENGTH_LONG).show();
            finish();
        } else {
        mContext = this;
        mExtensionHash = new Hashtable<Long, Extension>();
        mExtensionManager = hostApp.getExtensionManager();
        // Restores the list handed over by onRetainNonConfigurationInstance after a configuration
        // change; it is null on a fresh start, and reloadExtensions fills it either way.
        mExtensionList = (ArrayList<Extension>) getLastNonConfigurationInstance();
        if (mExtensionList == null) {
            Dbg.d("ExtensionList was null");
        }
        getActionBar().setIcon(R.drawable.preferences_header_icon);
        if (mDialogManager == null) {
            mDialogManager = new DialogManager(this);
        }
        mDialogManager.onCreate(savedInstanceState);

        // Starts LaunchActivity through an explicit component each time this screen is created;
        // the action string travels with it, but the component selects the target.
        Intent launch = new Intent("com.sonyericsson.extras.launch");
        launch.setComponent(new ComponentName(this,
                LaunchActivity.class));
        startActivity(launch);


        mIsGooglePlayInstalled = MarketUtils.isGooglePlayInstalled(this);
        // Must come before the findPreference calls below, which only find preferences after they
        // have been inflated.
        addPreferencesFromResource(R.xml.extensions_preferences);

        Preference searchPref = findPreference(SEARCH_PREF_KEY);
        Preference getPref = findPreference(GET_APPS_PREF_KEY);
        PreferenceCategory appCategory = (PreferenceCategory) findPreference(APPS_CAT_PREF_KEY);

        // Update search/get button
        if (searchPref != null && getPref != null && appCategory != null) {
            if (mIsGooglePlayInstalled) {
                searchPref
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                searchExtensions();
                                return true;
                            }
                        });
                appCategory.removePreference(getPref);
            } else {
                getPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        getNewExtensions();
                        return true;
                    }
                });
                appCategory.removePreference(searchPref);
            }
        }

        // Update watch faces button
        Preference watchFacesPref = findPreference(WATCH_FACES_PREF_KEY);
        if (watchFacesPref != null) {
            watchFacesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showWatchFaces();
                    return true;
                }
            });
        }

        // Update wallpapers button
        Preference wallpapersPref = findPreference(WALLPAPERS_PREF_KEY);
        if (wallpapersPref != null) {
            wallpapersPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showWallpapers();
                            return true;
                        }
                    });
        }

        // Update myapps button
        Preference myAppsPref = findPreference(MY_APPS_PREF_KEY);
        if (myAppsPref != null) {
            myAppsPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent i = new Intent(
                                    getApplicationContext(),
									MyAppsActivity.class);
                            startActivity(i);
                            return true;
                        }
                    });
        }

        // Force the action bar overflow menu even on devices with a menu key
        try {
            // Writes false into the private field through reflection; getDeclaredField throws
            // NoSuchFieldException rather than returning null when the field is absent, and the
            // catch below absorbs it.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            // Field not available, keep the default menu behaviour
        }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retVal = false;
        // Pressing d-pad center or enter while the first row is selected runs the store search,
        // but only if the search button survived onCreate, which removes it when Google Play is
        // missing; every other case uses the default handling.
        if (getSelectedItemPosition() == 0 && isSelectKey(keyCode)
                && findPreference(SEARCH_PREF_KEY) != null) {
            searchExtensions();
            retVal = true;
        } else {
            retVal = super.onKeyUp(keyCode, event);
        }
        return retVal;
    }

    /**
     * @param keyCode The key code to check
     * @return True if the key is the d-pad center or enter key
     */
    private boolean isSelectKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
    }

    /* (non-Javadoc)
     * @see android.preference.PreferenceActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialogManager != null) {
            mDialogManager.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            mDialogManager.onResume();
            // Creates the handler thread and mHandler, so it must run before the post below.
            setUpListener();
            // Runs the first reload off the UI thread; reloadExtensions passes any list rebuild
            // back to the UI thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    reloadExtensions();
                }
            });
        } catch(Exception e) {
            // Any exception thrown while resuming is only logged, and only when error logging is
            // enabled.
            if(Dbg.e()) {
                Dbg.e(e);
            }
        }
    }

    @Override
    protected void onPause() {
        mDialogManager.onPause();
        // Detaches both change sources and quits the handler thread; the next onResume creates new
        // ones.
        stopListener();
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public Object onRetainNonConfigurationInstance() {
        // Hands the current snapshot to the instance created after a configuration change, which
        // reads it in onCreate.
        Dbg.w("Retaining list. Null: " + (mExtensionList == null));
        return mExtensionList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.preference_menu, menu);
        //Insert debug menu option if in debug mode
        if(Dbg.isDebugMode() == true){
            menu.add(0, R.id.preference_menu_debug, 0, R.string.dbg_preference_menu_debug_string);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.preference_menu_about) {
            showAbout();
        } else if (item.getItemId() == R.id.preference_menu_support) {
            showSupport();
        } else if (item.getItemId() == R.id.preference_menu_debug) {
            showDebug();
        }
        // Every item counts as handled, including unknown ones, so no item reaches the default
        // handling.
        return true;
    }

    /**
     * Start the support activity
     */
    public void showSupport() {
        Intent i = new Intent(getApplicationContext(),
                PreferenceSupportActivity.class);
        startActivity(i);
    }

    /**
     * Start the about activity
     */
    public void showAbout() {
        Intent i = new Intent(getApplicationContext(), AboutPreferences.class);
        startActivity(i);
    }

    /**
     * Start the debug activity
     */
    public void showDebug() {
        Intent i = new Intent(getApplicationContext(), StartupActivity.class);
        startActivity(i);
    }

    /**
     * Start the watch face list activity
     */
    private void showWatchFaces() {
        Intent i = new Intent(getApplicationContext(), WatchFaceListActivity.class);
        startActivity(i);
    }

    /**
     * Start the wallpapers list activity
     */
    private void showWallpapers() {
        Intent i = new Intent(getApplicationContext(), WallpapersListActivity.class);
        startActivity(i);
    }

    private void setUpListener() {
        // Listens to manager callbacks and to changes under the registration extension URI,
        // including descendant URIs; both paths end in the observer's delayed reload on
        // mHandlerThread.
        mExtensionManager.addExtensionsChangeListener(this);
        mHandlerThread = new HandlerThread("PreferenceWaitThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mExtensionObserver = new ExtensionObserver(mHandler, WAIT_TIME);
        getApplicationContext().getContentResolver()
                .registerContentObserver(Registration.Extension.URI, true, mExtensionObserver);
    }

    private synchronized void stopListener() {
        mExtensionManager.removeExtensionsChangeListener(this);
        if (mExtensionObserver != null) {
            // Pending delayed reloads are dropped before unregistering, and setting the observer
            // to null makes update() ignore manager callbacks that arrive later; synchronized
            // together with update and getExtensions.
            mExtensionObserver.removeCallbacksAndMessages();
            getApplicationContext().getContentResolver().unregisterContentObserver(
                    mExtensionObserver);
            mExtensionObserver = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    /**
     * Gets all Extensions on the phone and updates the list of
     * Extensions shown in preferences.
     */
    public void reloadExtensions() {
        ArrayList<Extension> newExtensions = getExtensions();
        // Rebuilds when the snapshot differs or the lists were never built; ArrayList.equals
        // compares elements pairwise in order, so the same extensions in a different order also
        // count as a change.
        if (!newExtensions.equals(mExtensionList) || !mIsExtensionListUpdated) {
            mExtensionList = newExtensions;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mExtensionList != null) {
                        updateExtensionPreferenceLists();
                    }
                }
            });
        } else {
            if(Dbg.d()) {
                Dbg.d("No changes in extensions, not refreshing lists.");
            }
        }
    }

    /**
     * Removes installed extensions from the list of prelisted extensions and
     * moves the remaining prelisted extensions, with a download link, to the
     * featured applications category.
     */
    private void updateExtensionPreferenceLists() {

        // Clear old extensions from extensions category
        PreferenceCategory featuredApplications = (PreferenceCategory) findPreference("featuredAppsPrefKey");
        // Empties the featured category; with ordering-as-added turned off, order values decide
        // where entries appear.
        featuredApplications.removeAll();
        featuredApplications.setOrderingAsAdded(false);

        // Find "prelisted" preference
        if (mIsGooglePlayInstalled) {
            // Adds a freshly inflated prelisted category to the screen on every call, and removes
            // it again at the end, so its entries are rebuilt on each refresh.
            addPreferencesFromResource(R.xml.prelisted_extensions);
        } else {
            addPreferencesFromResource(R.xml.prelisted_extensions_play_now);
        }
        PreferenceCategory prelistedApplications = (PreferenceCategory) findPreference("prelisted_extensions");

        // Filter already installed items from the prelisted section
        for (Extension extension : mExtensionList) {
            // An extension removes its prelisted entry only if it has no parent package, its
            // package name does not end in .ctrl, and at least one of its notification, control or
            // widget API versions is nonzero.
            if (extension.getParentPackageName() != null) {
                // It is probably a nested extension, skip it
                continue;
            }
            if (extension.getPackageName().endsWith(".ctrl")) {
                // The extension has a ctrl part, skip it
                continue;
            }
            // Check so that we have API versions larger than 0 was registered
            if ((extension.getNotificationApiVersion() == 0) &&
                    (extension.getControlApiVersion() == 0) &&
                    (extension.getWidgetApiVersion() == 0)) {
                continue;
            }
            // Prelisted entries are keyed by package name, so a match means that extension is
            // installed and its entry is dropped.
            IconPreference prelistedPreference = (IconPreference) prelistedApplications
                    .findPreference(extension.getPackageName());
            if (prelistedPreference != null) {
                // This pref is already installed, remove it from prelistings
                prelistedApplications.removePreference(prelistedPreference);
            }
        }

        // Render 'Download' link for prelisted extensions
        for (int i = 0; i < prelistedApplications.getPreferenceCount(); i++) {
            IconPreference pref = (IconPreference) prelistedApplications.getPreference(i);
            // Every remaining entry that its manufacturer filter does not exclude gets a download
            // summary and a click handler, and is moved into the featured category.
            if (!isFilteredOut(pref.getFilter())) {
                pref.setOrder(Integer.MAX_VALUE);
                pref.setSummary(R.string.extension_download);
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // With Google Play, the preference key, which is the package name, opens
                        // the store details page; otherwise the entry's alternative link opens
                        // through MarketUtils.
                        if (mIsGooglePlayInstalled) {
                            sendMarketExtensionDetailsIntent(preference.getKey());
                        } else {
                            if (preference instanceof IconPreference) {
                                MarketUtils.openUrl(mContext, ((IconPreference) preference)
                                        .getAlternativeLink());
                            } else {
                                if (Dbg.d()) {
                                    Dbg.d("Unexpected preference class.");
                                }
                            }
                        }
                        return true;
                    }
                });
                featuredApplications.addPreference(pref);
            }
        }

        // Remove the prelisted group from the screen
        getPreferenceScreen().removePreference(prelistedApplications);

        mIsExtensionListUpdated = true;
    }

    private boolean isFilteredOut(String filter) {
        // A null filter never excludes an entry; otherwise the entry is kept only when the
        // manufacturer string contains the filter, case-sensitively, so filter "abc" is excluded
        // on a device whose manufacturer is "ABC Mobile".
        return filter != null && !Build.MANUFACTURER.contains(filter);
    }

    public BitmapDrawable decodeAppIcon(String uriString) throws FileNotFoundException {
        // The content resolver throws FileNotFoundException when the URI cannot be opened; the
        // finally block closes the stream even if decoding throws.
        InputStream stream = getContentResolver().openInputStream(Uri.parse(uriString));
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // Nothing more to do if closing fails
            }
        }
        // A failed decode leaves bitmap null and still produces a BitmapDrawable; DENSITY_NONE
        // keeps the drawable from scaling the bitmap by screen density.
        if (bitmap != null) {
            bitmap.setDensity(Bitmap.DENSITY_NONE);
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Creates a new IconPreference with specified information
     * 
     * @param name The name of the preference
     * @return The prepared IconPreference
     */
    private IconPreference createPreference(String name) {
        IconPreference pref = new IconPreference(this);
        pref.setTitle(name);
        return pref;
    }

    /**
     * Opens Google Play with search view for LiveWare Extension for SmartWatch
     */
    public void sendMarketExtensionsSearchIntent(String... extraSearchStrings) {
        String search = "'LiveWare\u2122 extension for SmartWatch'";
        // Extra words follow the quoted base phrase after one space, so the arguments ("golf",
        // "gps") append " golf gps".
        if (extraSearchStrings.length > 0) {
            search = search + " " + join(" ", extraSearchStrings);
        }
        marketLaunch(ARBITRARY_SEARCH, search);
    }

    /**
     * Opens Google Play with search view for Smart Connect extension for SmartWatch 2
     */
    public void sendMarketExtensionsSearchIntentSmartWatch2(String... extraSearchStrings) {
        // Builds a quoted phrase ending in the SmartWatch 2 name; extra words are appended the
        // same way as in the search method above.
        String search = "\"Smart Connect extension for " + MARKET_SEARCH_SMARTWATCH2_NAME + "\"";
        if (extraSearchStrings.length > 0) {
            search = search + " " + join(" ", extraSearchStrings);
        }
        marketLaunch(ARBITRARY_SEARCH, search);
    }

    /**
     * Opens Google Play with the detail view for specified Package name
     *
     * @param key The Package name to be viewed in Google Play
     */
    public void sendMarketExtensionDetailsIntent(String key) {
        // The key is used directly as the store package id.
        marketLaunch(PACKAGE_DETAILS, key);
    }

    /**
     * Calls {@link #sendMarketExtensionsSearchIntent} to open Google Play.
     */
    public void searchExtensions() {
        // Passes no extra words, so only the quoted base phrase is searched.
        sendMarketExtensionsSearchIntent();
    }

    /**
     * Launches a web browser with the get extensions link.
     */
    public void getNewExtensions() {
        // Used in place of the store search when Google Play is not installed.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(getString(R.string.play_now_get_extensions_url)));
        startActivity(browserIntent);
    }

    /**
     * Launches the Google Play Store using an search string.
     *
     * @param method The search method used
     * @param argument A String argument for the search
     */
    private void marketLaunch(final String method, final String argument) {
        // Prefix and argument are simply concatenated, so PACKAGE_DETAILS plus a package name
        // gives that package's details URI.
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK opens the store in its own task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = Uri.parse(method + argument);
        i.setData(uri);

        try {
            startActivity(i);
        } catch(RuntimeException re) {
            Analytics.getInstance().sendCaughtException(re);
            if(Dbg.d()) {
                Dbg.d("MarketUtils couldn't launch Market");
            }
        }
    }

    /**
     * Joins arrays of strings
     *
     * @param separator The separator between array elements
     * @param elements Array to join with separator
     * @return A string with separator injected between elements
     */
    public static String join(final String separator, final String[] elements) {
        StringBuilder builder = new StringBuilder();

        // A null or empty array gives an empty string.
        if (elements != null) {
            Iterator<String> iter = Arrays.asList(elements).iterator();
            if (iter.hasNext()) {
                // The first element is appended without a separator and every later one after it;
                // null elements become the text "null", so join(",", {"a", null}) gives "a,null".
                builder.append(iter.next());
                while (iter.hasNext()) {
                    builder.append(separator).append(String.valueOf(iter.next()));
                }
            }
        }
        return builder.toString();
    }

    @Override
    public void onExtensionsInserted(List<Extension> newExtensions) {
        // All three change callbacks lead to update(); a finished sync triggers no refresh.
        update();
    }

    @Override
    public void onExtensionsUpdated(List<Extension> updatedExtensionsNew,
            List<Extension> updatedExtensionsOld) {
        update();
    }

    @Override
    public void onExtensionsDeleted(List<Extension> deletedExtensions) {
        update();
    }

    @Override
    public void onSyncFinished() {
    }

    private synchronized void update() {
        // Ignored while not listening. On a difference, it triggers the observer's debounced
        // reload instead of reloading on the calling thread.
        if (mExtensionObserver != null) {
            ArrayList<Extension> extensions = getExtensions();
            if (!extensions.equals(mExtensionList)) {
                mExtensionObserver.onChange(true);
            }
        }
    }

    private synchronized ArrayList<Extension> getExtensions() {
        // Clears and refills the shared hash, then copies its values into a new list, so callers
        // own the list while the hash is reused; synchronized because several paths share the
        // hash.
        mExtensionHash.clear();
        mExtensionManager.loadSmartConnectExtensions(mExtensionHash);
        return new ArrayList<Extension>(mExtensionHash.values());
    }

    /**
     * This class is used to start a delayed execution of reloadExtensions.
     */
    private class ExtensionObserver extends ContentObserver {

        /**
         * Handler that both receives content change callbacks and runs the delayed reload.
         */
        private final Handler mHandler;

        private final int mDelay;

        /**
         * A single reused Runnable lets removeCallbacks find and cancel the reload that is already
         * pending.
         */
        private final Runnable mDelayedRunnable = new Runnable() {
            @Override
            public void run() {
                reloadExtensions();
            }
        };

        public ExtensionObserver(Handler handler, int delay) {
            super(handler);
            // A null handler is rejected because onChange posts to it.
            if (handler == null) {
                throw new IllegalArgumentException("handler is null");
            }
            mHandler = handler;
            mDelay = delay;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Each change cancels the pending reload and schedules a new one mDelay ms later, so
            // changes arriving one second apart end in a single reload three seconds after the
            // last.
            mHandler.removeCallbacks(mDelayedRunnable);
            mHandler.postDelayed(mDelayedRunnable, mDelay);
        }

        public void removeCallbacksAndMessages() {
            // Clears every pending callback and message on the shared handler, including a first
            // reload that onResume posted but that has not run yet.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
