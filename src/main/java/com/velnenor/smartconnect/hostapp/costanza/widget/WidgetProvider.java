/*
 * Builds and caches the catalogue of widgets that can be placed on the watch grid. It combines a
 * fixed set of built-in clock and non-clock widgets with widgets registered in SmartConnect
 * through its content provider, then splits the result into a clock list (category 1) and a
 * non-clock list. The two getters build both lists together on first use, and reset() drops them
 * so the next getter call rebuilds. While enabled, a content observer on the widget registration
 * URI calls reset() and then tells the registered listeners. Those listeners can then call the
 * getters and receive freshly loaded data.
 */
package com.velnenor.smartconnect.hostapp.costanza.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.protocol.NativeCids;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WidgetProvider {

    /**
     * Number of columns in the Costanza grid.
     */
    static final int COSTANZA_COLUMN_SIZE = 43;

    /**
     * Number of rows in the Costanza grid.
     */
    static final int COSTANZA_ROW_SIZE = 34;

    /**
     * Shared by every SmartConnect row to turn a widget key into an int tag, which is why
     * readSmartConnectWidget is synchronized.
     */
    private final ResourceDigester mResDigester = new ResourceDigester();

    /**
     * Listeners told after a widget database change; add rejects null and entries already present
     * by equals.
     */
    private final List<WidgetChangeListener> mWidgetChangeListeners = new ArrayList<WidgetChangeListener>();
    /**
     * Non-null only between enableContentObservers and disableContentObservers, which lets both
     * methods skip a second registration or unregistration.
     */
    private WidgetObserver mWidgetObserver;

    /**
     * Null means not loaded yet; set together with mCachedNonClockWidgets in loadAllWidgets and
     * cleared together in reset.
     */
    private ArrayList<Widget> mCachedClockWidgets;
    private ArrayList<Widget> mCachedNonClockWidgets;

    private final Context mContext;

    /**
     * Created in the constructor with no explicit Looper, so it binds to the constructing thread's
     * Looper, and observer callbacks run on that thread.
     */
    private final Handler mHandler;

    private final ExtensionManager mExtensionManager;

    /**
     * Appends eight built-in clocks, each under the WIDGET_CLOCK cid, with packageName set to that
     * enum constant's name and category 1 so they sort into the clock list. Sizes are in grid
     * cells as columns by rows, and tags tell apart widgets that share the package name.
     */
    private void loadNativeClockWidgets(ArrayList<Widget> widgets) {

        // Hero 5x4.
        widgets.add(new Widget.Builder(mContext)
                .extensionCid(NativeCids.CidKey.WIDGET_CLOCK)
                .packageName(NativeCids.CidKey.WIDGET_CLOCK.name())
                .name(R.string.widget_clock_name_hero)
                .columns(5)
                .rows(4)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_HERO_5x4_TAG)
                .preview(R.drawable.digital1_preview)
                .category(1)
                .listPreview(R.drawable.digital1_list)
                .build());

        // DIGITAL 1 (Classic).
        widgets.add(new Widget.Builder(mContext)
                .extensionCid(NativeCids.CidKey.WIDGET_CLOCK)
                .packageName(NativeCids.CidKey.WIDGET_CLOCK.name())
                .name(R.string.widget_clock_name_classic)
                .columns(5)
                .rows(1)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_DIGITAL1_5x1_TAG)
                .preview(R.drawable.digital2_preview)
                .category(1)
                .listPreview(R.drawable.digital2_list)
                .build());

        // Big Hour (Digital 2).
        widgets.add(new Widget.Builder(mContext)
                .extensionCid(NativeCids.CidKey.WIDGET_CLOCK)
                .packageName(NativeCids.CidKey.WIDGET_CLOCK.name())
                .name(R.string.widget_clock_name_big_hour)
                .columns(5)
                .rows(3)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_DIGITAL2_5x3_TAG)
                .preview(R.drawable.digital3_preview)
                .category(1)
                .listPreview(R.drawable.digital3_list)
                .build());

        // Small Hour (Digital 3).
        widgets.add(new Widget.Builder(mContext)
                .extensionCid(NativeCids.CidKey.WIDGET_CLOCK)
                .packageName(NativeCids.CidKey.WIDGET_CLOCK.name())
                .name(R.string.widget_clock_name_small_hour)
                .columns(2)
                .rows(1)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_DIGITAL3_2x1_TAG)
                .preview(R.drawable.digital4_preview)
                .category(1)
                .listPreview(R.drawable.digital4_list)
                .build());

        // Classic Large (Digital 4).
        widgets.add(new Widget.Builder(mContext)
                .extensionCid(NativeCids.CidKey.WIDGET_CLOCK)
                .packageName(NativeCids.CidKey.WIDGET_CLOCK.name())
                .name(R.string.widget_clock_name_clasic_large)
                .columns(5)
                .rows(2)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_DIGITAL4_5x2_TAG)
                .preview(R.drawable.digital5_preview)
                .category(1)
                .listPreview(R.drawable.digital5_list)
                .build());

        // ANALOGUE 1.
        widgets.add(new Widget.Builder(mContext)
                .extensionCid(NativeCids.CidKey.WIDGET_CLOCK)
                .packageName(NativeCids.CidKey.WIDGET_CLOCK.name())
                .name(R.string.widget_clock_name_analogue_1)
                .columns(3)
                .rows(3)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_ANALOGUE1_3x3_TAG)
                .preview(R.drawable.analog1_preview)
                .category(1)
                .listPreview(R.drawable.analog1_list)
                .build());

        // ANALOGUE 2.
        widgets.add(new Widget.Builder(mContext)
                .extensionCid(NativeCids.CidKey.WIDGET_CLOCK)
                .packageName(NativeCids.CidKey.WIDGET_CLOCK.name())
                .name(R.string.widget_clock_name_analogue_2)
                .columns(3)
                .rows(3)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_ANALOGUE2_3x3_TAG)
                .preview(R.drawable.analog2_preview)
                .category(1)
                .listPreview(R.drawable.analog2_list)
                .build());

        // ANALOGUE 3.
        widgets.add(new Widget.Builder(mContext)
                .extensionCid(NativeCids.CidKey.WIDGET_CLOCK)
                .packageName(NativeCids.CidKey.WIDGET_CLOCK.name())
                .name(R.string.widget_clock_name_analogue_3)
                .columns(3)
                .rows(3)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_ANALOGUE3_3x3_TAG)
                .preview(R.drawable.analog3_preview)
                .category(1)
                .listPreview(R.drawable.analog3_list)
                .build());


    }

    /**
     * Returns the cached list object itself; the same instance comes back until reset() runs,
     * after which a new list is built.
     */
    public synchronized List<Widget> getClockWidgets() {
        if (mCachedClockWidgets == null) {
            loadAllWidgets();
        }
        return mCachedClockWidgets;
    }

    /**
     * Either getter loads both lists, so calling one also fills the other's cache.
     */
    public synchronized List<Widget> getNonClockWidgets() {
        if (mCachedNonClockWidgets == null) {
            loadAllWidgets();
        }
        return mCachedNonClockWidgets;
    }

    /**
     * Loads in a fixed order: native clocks, native non-clocks, then SmartConnect widgets. The
     * order is kept within each partition, so built-in widgets come before SmartConnect ones. For
     * example, a SmartConnect row with category 1 lands in the clock list, while a row from a
     * SmartConnect without a category column gets 0 and goes to the non-clock list.
     */
    private synchronized void loadAllWidgets() {

        ArrayList<Widget> widgets = new ArrayList<Widget>();

        loadNativeClockWidgets(widgets);

        loadNativeNonClockWidgets(widgets);

        loadWidgetsFromSmartConnect(widgets);

        // Both caches are replaced here at once, so after a load neither is null and neither
        // getter triggers another load until reset().
        mCachedNonClockWidgets = new ArrayList<Widget>();
        mCachedClockWidgets = new ArrayList<Widget>();

        for (Widget w : widgets) {
            if (w.getCategory() == 1) {
                mCachedClockWidgets.add(w);
            } else {
                mCachedNonClockWidgets.add(w);
            }
        }
    }

    /**
     * Appends ten built-in non-clock widgets. None of them sets a category here, so which list
     * each lands in depends on Widget.Builder's default category.
     */
    private void loadNativeNonClockWidgets(ArrayList<Widget> widgets) {
        widgets.add(getWidgetBuilder(NativeCids.CidKey.WIDGET_CLOCK)
                .name(R.string.widget_name_weekday)
                .columns(3).rows(1)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_DATE_WEEKDAY_3x1_TAG)
                .preview(R.drawable.weekday_widget_preview)
                .listPreview(R.drawable.weekday_widget_list).build());

        widgets.add(getWidgetBuilder(NativeCids.CidKey.WIDGET_CLOCK)
                .name(R.string.widget_name_date)
                .columns(4).rows(1)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_DATE_DAY_MONTH_4x1_TAG)
                .preview(R.drawable.month_day_widget_preview)
                .listPreview(R.drawable.month_day_widget_list).build());

        widgets.add(getWidgetBuilder(NativeCids.CidKey.WIDGET_CLOCK)
                .name(R.string.widget_name_day_date)
                .columns(4).rows(1)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_DATE_WEEKDAY_DAY_MONTH_4x1_TAG)
                .preview(R.drawable.weekday_month_day_widget_preview)
                .listPreview(R.drawable.weekday_month_day_widget_list).build());

        widgets.add(getWidgetBuilder(NativeCids.CidKey.WIDGET_CLOCK)
                .name(R.string.widget_name_numeric_date)
                .columns(3).rows(1)
                .tag(NativeCids.CidKey.WIDGET_CLOCK_DATE_3x1_TAG)
                .preview(R.drawable.date_numeral_widget_preview)
                .listPreview(R.drawable.date_numeral_widget_list).build());

        widgets.add(getWidgetBuilder(NativeCids.CidKey.WIDGET_SYSTEMINFO)
                .name(R.string.widget_name_battery)
                .columns(2).rows(1)
                .tag(NativeCids.CidKey.WIDGET_SYSTEMINFO_BATTERY_TAG)
                .preview(R.drawable.battery_widget_preview)
                .listPreview(R.drawable.battery_widget_list).build());

        widgets.add(getWidgetBuilder(NativeCids.CidKey.WIDGET_SYSTEMINFO)
                .name(R.string.widget_name_bluetooth)
                .columns(1).rows(1)
                .tag(NativeCids.CidKey.WIDGET_SYSTEMINFO_BLUETOOTH_TAG)
                .preview(R.drawable.bluetooth_widget_preview)
                .listPreview(R.drawable.bluetooth_widget_list).build());

        widgets.add(getWidgetBuilder(NativeCids.CidKey.WIDGET_NOTIFICATIONS)
                .name(R.string.widget_name_new_events)
                .columns(1).rows(1)
                .tag(NativeCids.CidKey.WIDGET_NOTIFICATIONS_1x1_TAG)
                .preview(R.drawable.new_events_small_widget_preview)
                .listPreview(R.drawable.new_events_widget_small_list).build());

        // Shares its name resource with the 1x1 notifications widget; only the tag and the 5x1
        // size tell them apart.
        widgets.add(getWidgetBuilder(NativeCids.CidKey.WIDGET_NOTIFICATIONS)
                .name(R.string.widget_name_new_events)
                .columns(5).rows(1)
                .tag(NativeCids.CidKey.WIDGET_NOTIFICATIONS_5x1_TAG)
                .preview(R.drawable.new_events_large_widget_preview)
                .listPreview(R.drawable.new_events_large_widget_list).build());

        widgets.add(getWidgetBuilder(NativeCids.CidKey.WIDGET_ALARMS)
                .name(R.string.widget_name_alarm)
                .columns(3).rows(1)
                .tag(NativeCids.CidKey.WIDGET_ALARMS_NEXT_ALARM_3x1_TAG)
                .preview(R.drawable.alarm_widget_preview)
                .listPreview(R.drawable.alarm_widget_list).build());

        widgets.add(getWidgetBuilder(NativeCids.CidKey.WIDGET_SYSTEMINFO)
                .name(R.string.widget_name_dnd)
                .columns(1).rows(1)
                .tag(NativeCids.CidKey.WIDGET_SYSTEMINFO_DO_NOT_DISTURB_1X2_TAG)
                .preview(R.drawable.do_not_disturb_widget_preview)
                .listPreview(R.drawable.do_not_disturb_widget_list).build());
    }
    
    /**
     * Presets the cid and sets packageName to the enum constant's name, the same pair the clock
     * widgets set by hand. Lookups of native widgets by package name must therefore pass that enum
     * name.
     */
    private Widget.Builder getWidgetBuilder(NativeCids.CidKey widgetCidKey) {
        return new Widget.Builder(mContext)
                .extensionCid(widgetCidKey)
                .packageName(widgetCidKey.name());
    }
    
    /**
     * Thread safe.
     */
    public synchronized Widget getWidget(String packageName, int tag) {
        // Searches the clock list first, so if the same package and tag appear in both lists, the
        // clock entry wins. Either getter may trigger a full load.
        Widget w = findWidget(getClockWidgets(), packageName, tag);
        if (w == null) {
            w = findWidget(getNonClockWidgets(), packageName, tag);
        }
        return w;
    }

    /**
     * Linear scan returning the first match; packageName must be non-null because equals is called
     * on it.
     */
    private synchronized Widget findWidget(List<Widget> list, String packageName, int tag) {
        for (Widget w : list) {
            if (packageName.equals(w.getPackageName()) && w.getTag() == tag) {
                return w;
            }
        }

        return null;
    }

    /**
     * Maps a widget to the catalogue's current instance with the same package and tag; a null
     * argument returns null without a lookup.
     */
    public Widget getWidget(Widget element) {
        return (element == null) ? null : getWidget(element.getPackageName(), element.getTag());
    }

    /**
     * Adds nothing unless SmartConnect reports widget registration version 3 or higher.
     */
    private void loadWidgetsFromSmartConnect(ArrayList<Widget> widgets) {
        if (!isWatchFaceWidgetSupportedBySmartConnect()) {
            if (Dbg.d()) {
                Dbg.d("Skipped loading widgets from too old SmartConnect.");
            }
            return;
        }

        // Rows come back sorted by name, so SmartConnect widgets are appended in ascending name
        // order.
        String sortOrder = "name ASC";
        ContentResolver resolver = mContext.getContentResolver();
        // A null cursor leaves the list unchanged; the finally block below closes any non-null
        // cursor even if a row fails.
        Cursor cursor = resolver.query(Registration.WidgetRegistration.URI, null, null, null, sortOrder);

        try {
            if (Dbg.d() && cursor != null) {
                Dbg.d("Found %d widgets in SmartConnect.", cursor.getCount());
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        // Returns null for rows whose extension is unknown or too old, and those
                        // rows are dropped silently.
                        Widget widget = readSmartConnectWidget(cursor);
                        if (widget != null) {
                            widgets.add(widget);
                            if (Dbg.d()) {
                                Dbg.d("Loaded %s", widget);
                            }
                        }
                    } catch (RuntimeException e) {
                        Analytics.getInstance().sendCaughtException(e);
                        if (Dbg.e()) {
                            Dbg.e("Failed querying for new events.", e);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the version column from the first row that can be read and breaks out after it. If
     * reading a row throws, the loop tries the next row. A null cursor or an empty result leaves
     * the answer false. For example, version 2 gives false and version 3 gives true.
     */
    private boolean isWatchFaceWidgetSupportedBySmartConnect() {
        boolean supported = false;
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(Registration.Version.URI, null, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        int version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
                        supported = (version >= 3);
                        break;
                    } catch (RuntimeException e) {
                        Analytics.getInstance().sendCaughtException(e);
                        if (Dbg.e()) {
                            Dbg.e("Failed querying SmartConnect version.", e);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return supported;
    }

    /**
     * Required columns are read with getColumnIndexOrThrow, so a missing one throws
     * IllegalArgumentException, which the caller's per-row catch handles. Synchronized because the
     * shared digester is updated and read here.
     */
    private synchronized Widget readSmartConnectWidget(Cursor cursor) {
        int width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
        int height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
        String key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        int apiRegistrationId =cursor.getInt(cursor.getColumnIndexOrThrow("apiRegistrationId"));
        String previewUri = cursor.getString(cursor.getColumnIndexOrThrow("previewImageUri"));
        // Stays 0 when the column is absent, which places the widget in the non-clock list.
        int category = 0;

        // Category is not available in all versions of SmartConnect.
        int categoryColumn = cursor.getColumnIndex("category");
        // getColumnIndex returns -1 for a missing column instead of throwing, so older
        // SmartConnect schemas still load.
        if (categoryColumn != -1) {
            category = cursor.getInt(categoryColumn);
        }

        // The key's bytes in the platform default charset are fed to the digester, and the digest
        // is folded by Arrays.hashCode into the int tag that findWidget matches. This runs before
        // the extension check, so the digester is also updated for rows that end up skipped.
        mResDigester.update(new byte[][] {
                key.getBytes()
        });
        final int tag = Arrays.hashCode(mResDigester.digest());

        Extension extension = mExtensionManager.getExtensionByApiRegistrationId(apiRegistrationId);
        // Rows are dropped when no extension matches the registration id, or when the extension's
        // widget API version is 2 or lower; version 3 and above pass.
        if (extension == null || extension.getWidgetApiVersion() <= 2) {
            return null;
        }

        /*
         * Don't provide an action or tap preview.
         */
        return new Widget.Builder(mContext)
                .name(name)
                .key(key)
                .packageName(extension.getBasePackageName())
                .width(width)
                .height(height)
                .tag(tag)
                .extensionCid(extension.getCid())
                .preview(previewUri)
                .category(category)
                .build();
    }

    /**
     * Clears only the caches, so listeners and the observer stay in place. The next getter call
     * re-runs the whole load, including the SmartConnect queries.
     */
    public synchronized void reset() {
        mCachedClockWidgets = null;
        mCachedNonClockWidgets = null;
    }

    /********************************* Content Observation section. ****************************************************/

    // Widget content observation.

    public void addWidgetChangeListener(WidgetChangeListener listener) {
        // Not synchronized; it changes the same list that notifyObservers iterates on the handler
        // thread.
        if (listener != null && !mWidgetChangeListeners.contains(listener)) {
            mWidgetChangeListeners.add(listener);
        }
    }

    /**
     * Does nothing for null or for a listener that is not registered.
     */
    public void removeWidgetChangeListener(WidgetChangeListener listener) {
        if (listener != null && mWidgetChangeListeners.contains(listener)) {
            mWidgetChangeListeners.remove(listener);
        }
    }

    /**
     * Called on the handler's thread after the caches have been cleared, so getter calls made from
     * it rebuild the catalogue.
     */
    public interface WidgetChangeListener {
        public void onWidgetsChanged();
    }

    /**
     * Registers with notifyForDescendants true, so changes under child URIs of the widget
     * registration URI also trigger a refresh.
     */
    public void enableContentObservers() {
        if (mWidgetObserver == null) {
            mWidgetObserver = new WidgetObserver(mHandler);
            mContext.getContentResolver().registerContentObserver(Registration.WidgetRegistration.URI, true, mWidgetObserver);
            if (Dbg.d()) {
                Dbg.e("Registered widget content observer");
            }
        }
    }

    /**
     * Clearing the field lets a later enableContentObservers register a new observer.
     */
    public void disableContentObservers() {
        if (mWidgetObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mWidgetObserver);
            mWidgetObserver = null;
            if (Dbg.d()) {
                Dbg.e("Unregistered widget content observer");
            }
        }
    }

    /**
     * The ContentObserver implementation that listens for changes in Widgets
     * database. The widget content observer will listen for changes in the
     * widget database.
     */
    private class WidgetObserver extends ContentObserver {

        /**
         * Passing the handler makes onChange run on that handler's thread instead of the thread
         * that made the change.
         */
        public WidgetObserver(Handler handler) {
            super(handler);
            if (Dbg.v()) {
                Dbg.e("Widget observer created!");
            }
        }

        @Override
        public void onChange(boolean selfchange) {
            if (Dbg.v()) {
                Dbg.e("Widget change callback received!");
            }
            // reset() must run before notifyObservers(); otherwise listeners that call the getters
            // would get the old cached lists.
            reset();
            notifyObservers();
        }

        /**
         * Iterates the live listener list with a for-each loop, so a listener must not add or
         * remove listeners from inside onWidgetsChanged.
         */
        private void notifyObservers() {
            for (WidgetChangeListener listener : mWidgetChangeListeners) {
                listener.onWidgetsChanged();
            }
        }
    }

    /**
     * Loads nothing itself; the first getter call builds the catalogue. Because new Handler()
     * binds to the current Looper, this must run on a thread that has one.
     */
    public WidgetProvider(Context context, ExtensionManager extensionManager) {
        mContext = context;
        mExtensionManager = extensionManager;
        mHandler = new Handler();
    }

}
