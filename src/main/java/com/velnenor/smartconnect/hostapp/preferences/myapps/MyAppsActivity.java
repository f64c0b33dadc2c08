/*
 * Shows the user's apps as a drag-and-drop list. Enabled apps are grouped into screens of six,
 * followed by optional sections for disabled apps and for apps not on the home screen. An action
 * bar spinner switches between alphabetical and custom order. The app list and the sort mode live
 * in a MyAppsStorage owned by the application, and the activity registers as its listener so
 * storage changes come back through updateSpinner and updateAdapter. The inner adapter maps
 * ListView positions, which include divider rows, to indices in the storage list. SortController
 * keeps a dragged row on its own side of the disabled-apps divider while that divider is on
 * screen, and a drop reorders and saves the storage list.
 */
package com.velnenor.smartconnect.hostapp.preferences.myapps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.DialogManager;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.preferences.ActivityWrapperFragment;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.smartwatch2.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The main activity for showing and handling My Apps.
 */
public class MyAppsActivity extends Activity implements UiChangeListener {
    private static final String TAG = "MyAppsActivity";

    /**
     * Turns the storage list into screen-grouped rows and also receives drops from the list.
     */
    private MyAppsDragSortListAdapter mAppsAdapter;

    private DialogManager mDialogManager;
    private TitleNavigationAdapter mNavigationAdapter;
    private DragSortListView mMyAppsList;

    private Spinner mSpinner;

    private SortController mSortController;

    /**
     * Two entries, A-Z at index 0 and custom at index 1; these indices are what setSelection uses
     * for each sort mode.
     */
    private ArrayList<SpinnerNavItem> navSpinnerItems;

    /**
     * Set to false in the default shared preferences when the first-use sort help dialog is
     * confirmed or dismissed.
     */
    private static final String FIRST_SHOW_PREFERENCE_KEY = "first_show_preference_key";

    /**
     * Kept so showMessage can tell whether its dialog is already on screen and not open a second
     * one.
     */
    private AlertDialog myAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force portrait mode on phones only
        boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
        // The isTablet boolean resource decides; tablets keep whatever orientation the system
        // picks.
        if (!tabletSize) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The storage is application-wide, so this registration is undone in onDestroy.
        getMyAppsStorage().setListener(this);
        setContentView(R.layout.my_apps);

        mMyAppsList = (DragSortListView)findViewById(R.id.my_apps_list);
        ActionBar actionBar = this.getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.my_apps_title);

        // Adding sort items to the navigation spinner
        navSpinnerItems = new ArrayList<SpinnerNavItem>();

        SpinnerNavItem azSort = new SpinnerNavItem(
                String.format(getResources()
                        .getString(R.string.my_apps_menu_sort_az)), R.drawable.sort_alphabetical,
                R.id.sort_az);
        SpinnerNavItem favoriteSort = new SpinnerNavItem(String.format(getResources().getString(
                R.string.my_apps_menu_sort_custom)), R.drawable.sort_favorite, R.id.sort_custom);

        navSpinnerItems.add(azSort);
        navSpinnerItems.add(favoriteSort);

        mNavigationAdapter = new TitleNavigationAdapter(this, navSpinnerItems);

        // The action bar drop-down style makes the spinner look like the platform's action bar
        // navigation list.
        mSpinner = new Spinner(this, null, android.R.attr.actionDropDownStyle);
        mSpinner.setAdapter(mNavigationAdapter);

        // Index 1 is the custom-sort entry and index 0 the A-Z one; passing false selects without
        // animation.
        if (getMyAppsStorage().isCustomSort()) {
            mSpinner.setSelection(1, false);
            // Opening straight into custom mode shows the drag help on first use, the same as
            // switching into it does in doCustomSort.
            if (getMyAppsStorage().isFirstShow()) {
                showMessage();
            }
        } else {
            mSpinner.setSelection(0, false);
        }

        // The isCustomSort checks make selecting the mode already in use a no-op, so the
        // setSelection calls above and in updateSpinner do not sort again.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerNavItem item = (SpinnerNavItem)parent.getItemAtPosition(position);

                if (item != null) {
                    switch (item.getId()) {
                        case R.id.sort_az:
                            if (getMyAppsStorage().isCustomSort()) {
                                doAlphabeticalSort();
                            }
                            break;
                        case R.id.sort_custom:
                            if (!getMyAppsStorage().isCustomSort()) {
                                doCustomSort();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The spinner sits centered inside this inflated bar, which is right-aligned in the action
        // bar's custom view area.
        LinearLayout v = (LinearLayout)getLayoutInflater().inflate(
                R.layout.abs_action_bar_tab_bar_view, null);

        LinearLayout.LayoutParams finalParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        finalParams.gravity = Gravity.CENTER;
        v.addView(mSpinner, finalParams);
        v.setGravity(Gravity.RIGHT);

        actionBar.setCustomView(v, new ActionBar.LayoutParams(Gravity.RIGHT));
        actionBar.setDisplayShowCustomEnabled(true);

        // DialogManager follows the activity lifecycle: onCreate here with the saved state, then
        // onResume, onPause and onDestroy below.
        if (mDialogManager == null) {
            mDialogManager = new DialogManager(this);
        }
        mDialogManager.onCreate(savedInstanceState);

        // Adapter, drop listener, float view manager and touch listener must all be wired to this
        // same list. SortController needs the adapter to find the disabled divider.
        mAppsAdapter = new MyAppsDragSortListAdapter(this);
        mMyAppsList.setAdapter(mAppsAdapter);
        mMyAppsList.setDropListener(mAppsAdapter);
        mSortController = new SortController(mMyAppsList, mAppsAdapter);
        mMyAppsList.setFloatViewManager(mSortController);
        mMyAppsList.setOnTouchListener(mSortController);
        mMyAppsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // ListView positions count divider rows, so they are mapped to the storage index
                // first. Divider rows report false from isEnabled, so ListView does not deliver
                // clicks for them.
                position = mAppsAdapter.dataPosition(position);
                AppWrapper tmpComp = getMyAppsStorage().getAppsList().get(position);
                // Only extensions open a configuration screen; a click on a native app does
                // nothing.
                if (tmpComp.getType() == AppWrapper.AppType.EXTENSION) {
                    Extension extension;
                    // A child extension is configured through its parent, so the parent's
                    // configuration activity and package are passed instead.
                    if (((Extension)tmpComp.getData()).getParentPackageName() != null) {
                        extension = ((Extension)tmpComp.getData()).getParent();
                    } else {
                        extension = (Extension)tmpComp.getData();
                    }

                    ActivityWrapperFragment fragment = new ActivityWrapperFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("configurationActivity",
                            extension.getConfigurationActivityName());
                    bundle.putString("packageName", extension.getPackageName());
                    fragment.setArguments(bundle);
                    // Replacing android.R.id.content puts the fragment over the whole activity
                    // content, list included.
                    getFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                            .commit();
                }
            }
        });

    }

    /**
     * Sorting / Disable / Enable as alphabetical sort
     */
    protected void doAlphabeticalSort() {
        // getView already hides drag handles outside custom sort; disabling drag here also stops
        // the list from starting any reorder.
        getMyAppsStorage().doAlphabeticalSort();
        mMyAppsList.setDragEnabled(false);
    }

    /**
     * Sorting / Disable / Enable As custom sort
     */
    protected void doCustomSort() {
        // Switching into custom order enables dragging and, on first use, explains it with
        // showMessage.
        getMyAppsStorage().doCustomSort();
        mMyAppsList.setDragEnabled(true);
        if (getMyAppsStorage().isFirstShow()) {
            showMessage();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, ExtensionsListActivity.class);

                // CLEAR_TOP returns to an existing ExtensionsListActivity in the task and closes
                // the activities above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void showMessage() {
        // Only one help dialog at a time: a new one is built when none exists yet or the previous
        // one has closed.
        if (myAlertDialog == null || (myAlertDialog != null && !myAlertDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View view = LayoutInflater.from(this).inflate(R.layout.sort_apps_dialog, null);
            builder.setView(view);
            // Pressing OK also dismisses the dialog, so the dismiss listener writes the same false
            // value a second time.
            builder.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences sharedPref = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(FIRST_SHOW_PREFERENCE_KEY, false);
                    editor.apply();
                }
            });
            myAlertDialog = builder.create();
            myAlertDialog.show();
            // Attached after show, but it still fires on any later dismissal, including back
            // press, so the flag is cleared however the dialog closes.
            myAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SharedPreferences sharedPref = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(FIRST_SHOW_PREFERENCE_KEY, false);
                    editor.apply();

                }
            });
        }
    }

    @Override
    public void updateSpinner() {
        // Posted to the UI thread because the storage may call its listener from another thread;
        // runOnUiThread runs the code at once when already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getMyAppsStorage().isCustomSort()) {
                    mSpinner.setSelection(1, false);
                } else {
                    mSpinner.setSelection(0, false);
                }
            }
        });
    }

    @Override
    public void updateAdapter() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Dragging is kept in step with the sort mode the storage now holds, then both the
                // app list and the spinner redraw.
                if (getMyAppsStorage().isCustomSort()) {
                    mMyAppsList.setDragEnabled(true);
                } else {
                    mMyAppsList.setDragEnabled(false);
                }
                mAppsAdapter.notifyDataSetChanged();
                mNavigationAdapter.notifyDataSetChanged();
                
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialogManager != null) {
            mDialogManager.onDestroy();
        }

        // Clearing the listener stops the application-lived storage from calling back into a
        // destroyed activity and from keeping a reference to it.
        getMyAppsStorage().setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDialogManager.onResume();
    }

    @Override
    protected void onPause() {
        // The dialog manager is paused before the superclass, mirroring onResume, which resumes it
        // after the superclass.
        mDialogManager.onPause();
        super.onPause();
    }

    private MyAppsStorage getMyAppsStorage() {
        // Casts the application object to CostanzaHostApplication; the storage it returns is
        // shared with the rest of the app.
        CostanzaHostApplication hostApp = (CostanzaHostApplication)this.getApplicationContext();
        return hostApp.getMyAppsStorage();
    }

    /**
     * This class handles the adapter and all the functionality of the drag sort list view.
     */
    class MyAppsDragSortListAdapter extends ArrayAdapter<AppWrapper>
            implements DragSortListView.DropListener {

        /**
         * Row kinds returned by getItemViewType; each value must stay below getViewTypeCount,
         * which is 6.
         */
        private static final int TYPE_DIVIDER = 0;
        private static final int TYPE_DIVIDER_DISABLED = 1;
        private static final int TYPE_DATA = 2;
        private static final int TYPE_DATA_DISABLED = 3;
        private static final int TYPE_DIVIDER_NONEHOMESCREEN = 4;
        private static final int TYPE_DATA_NONEHOMESCREEN = 5;

        /**
         * A screen section holds at most six enabled apps, so a section and its divider span seven
         * rows, with dividers at positions 0, 7, 14 and so on.
         */
        private static final int APPS_PER_SCREEN = 6;

        private final LayoutInflater mInflater;

        public MyAppsDragSortListAdapter(Activity context) {
            // The storage list is ordered enabled apps, then disabled apps, then apps not on the
            // home screen. getItem indexes it with dataPosition values.
            super(context, R.layout.drag_preference_icon,
                    getMyAppsStorage().getAppsList());

            mInflater = getLayoutInflater();
        }

        @Override
        public void drop(int from, int to) {
            // Both ends are list positions mapped to storage indices. The app is removed before it
            // is inserted, so the target index counts the shortened list. With 8 enabled apps,
            // dragging from position 2 to position 8 moves index 1 to index 6.
            AppWrapper apps = getMyAppsStorage().getAppsList().get(dataPosition(from));
            getMyAppsStorage().getAppsList().remove(apps);
            getMyAppsStorage().getAppsList().add(dataPosition(to), apps);
            
            // Equal indices mean the item went back to its own place, so nothing is saved or
            // redrawn.
            if(dataPosition(from) != dataPosition(to)){
                if (getMyAppsStorage().isCustomSort()) {
                    // In custom sort the storage's enabled list is refreshed before the new order
                    // is saved and committed.
                    getMyAppsStorage().updateEnabledAppsList(false);
                }
                getMyAppsStorage().saveAppOrder();
                getMyAppsStorage().commit();
                notifyDataSetChanged();
            }
            
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            
            Drawable appIcon;
            
            
            // The row kind depends on the position alone. The item is fetched for every row, but
            // divider rows never use it.
            int type = getItemViewType(position);

            AppWrapper item = getItem(dataPosition(position));

            // ListView only hands back a recycled view of the same view type, so its holder
            // already has the fields this type needs.
            if (convertView != null) {
                row = convertView;
            } else if (type == TYPE_DATA) {
                row = mInflater.inflate(R.layout.drag_preference_icon, parent, false);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView)row.findViewById(R.id.title);
                viewHolder.description = (TextView)row.findViewById(R.id.summary);
                viewHolder.image = (ImageView)row.findViewById(R.id.icon);
                viewHolder.dragHandle = (ImageView)row.findViewById(R.id.drag_handle);
                row.setTag(viewHolder);
            } else if (type == TYPE_DATA_DISABLED || type == TYPE_DATA_NONEHOMESCREEN) {
                row = mInflater.inflate(R.layout.list_item_disabled_apps, parent, false);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView)row.findViewById(R.id.title_disabled_app);
                viewHolder.description = (TextView)row.findViewById(R.id.summary_disabled_app);
                viewHolder.image = (ImageView)row.findViewById(R.id.icon_disabled_app);
                row.setTag(viewHolder);
            } else {
                // Every remaining type is a section divider, whose holder only sets sectionLabel.
                row = mInflater.inflate(R.layout.sort_section, parent, false);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.sectionLabel = ((TextView)row.findViewById(R.id.section_label));
                row.setTag(viewHolder);
            }

            final ViewHolder viewHolder = (ViewHolder)row.getTag();

            if (type == TYPE_DATA) {
                showDescription(item, viewHolder);
                    appIcon = getAppIcon(item);

                viewHolder.image.setImageDrawable(appIcon);

                viewHolder.name.setText(item.getName());
                // The drag handle shows only for enabled apps in custom sort, which is also when
                // dragging is enabled.
                if (!getMyAppsStorage().isCustomSort()) {
                    viewHolder.dragHandle.setVisibility(View.GONE);
                } else if (item.getIsEnabled()) {
                    viewHolder.dragHandle.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.dragHandle.setVisibility(View.GONE);
                }

            } else if (type == TYPE_DATA_DISABLED || type == TYPE_DATA_NONEHOMESCREEN) {
                showDescription(item, viewHolder);
                    appIcon = getAppIcon(item);
                
                viewHolder.image.setImageDrawable(appIcon);

                viewHolder.name.setText(item.getName());
            } else {
                if (type == TYPE_DIVIDER_NONEHOMESCREEN) {
                    viewHolder.sectionLabel.setText(R.string.my_apps_screen_section_more_app);
                } else if (type == TYPE_DIVIDER_DISABLED) {
                    viewHolder.sectionLabel
                            .setText(R.string.my_apps_screen_section_disabled_apps);

                } else {
                    // Screen dividers sit every seven rows, so position 7 gives screen 2 and
                    // position 14 gives screen 3.
                    int number = (position / (APPS_PER_SCREEN + 1)) + 1;
                    String screenLabel = String.format(
                            getResources().getString(R.string.my_apps_screen_section), number);
                    viewHolder.sectionLabel.setText(screenLabel);

                }
            }
            return row;
        }

        /**
         * The stream is closed in finally whether or not decoding succeeds. DENSITY_NONE keeps the
         * bitmap from being scaled for screen density when drawn. A failed open or decode surfaces
         * as an exception that getAppIcon handles.
         */
        public BitmapDrawable decodeAppIcon(String uriString) throws FileNotFoundException {
            InputStream is = getContentResolver().openInputStream(Uri.parse(uriString));
            Bitmap b;
            try {
                b = BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    // Nothing more to do once the bitmap has been read.
                }
            }
            b.setDensity(Bitmap.DENSITY_NONE);
            return new BitmapDrawable(getResources(), b);
        }
        
        private Drawable getAppIcon(AppWrapper appItem) {
            Drawable appIcon;
            try {
                // Native apps name a drawable of this package, looked up by name. getIdentifier
                // returns 0 when that name is absent, and getDrawable then throws. Other apps give
                // a URI that decodeAppIcon reads through the content resolver.
                if (appItem.getType() == AppWrapper.AppType.NATIVE) {
                    int imageResource = getResources().getIdentifier(
                            appItem.getHostAppIconUri(appItem.getCid(),
                                    getResources()),
                            null, getPackageName());
                    appIcon = getResources().getDrawable(imageResource);
                } else {
                    appIcon = decodeAppIcon(appItem.getHostAppIconUri());
                }
            } catch (Exception e) {
                // Any failure is reported to analytics, and the row shows the missing-source icon
                // instead.
                Analytics.getInstance().sendCaughtException(e);
                appIcon = getResources().getDrawable(R.drawable.missing_source_icon);
            }
            return appIcon;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            // Rows are all apps, plus one divider per started screen of six enabled apps, plus a
            // divider for each non-empty extra section. With 8 enabled, 2 disabled and 3 not on
            // the home screen: 13 + 2 + 1 + 1 = 17.
            double enabledAps = getMyAppsStorage().getEnabledAppsListSize();
            int disabledApps = getMyAppsStorage().getDisabledAppsListSize();
            int noneHomeScreenApps = getMyAppsStorage().getNoneHomeScreenExtensionsListSize();

            int count = (int)((disabledApps + enabledAps) + noneHomeScreenApps +
                    (Math.ceil(enabledAps / (APPS_PER_SCREEN * 1.0))));
            if(disabledApps > 0){
                count++;
            }
            if(noneHomeScreenApps > 0){
                count++;
            }
            
            return count;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row, so dividers cannot be
            // clicked or selected.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            boolean isEnabled = true;
            int noneHomeAppsDividerPosition = getNoneHomeScreenAppsDividerPosition();
            int disabledAppsDividerPosition = getDisabledDividerPosition();

            // Before the disabled divider, every seventh row from 0 is a screen divider. After it,
            // only the two section dividers are disabled. With no disabled apps, both divider
            // positions are the same row.
            if (position < disabledAppsDividerPosition) {
                isEnabled = position % (APPS_PER_SCREEN + 1) != 0;
            } else if (position == disabledAppsDividerPosition
                    || position == noneHomeAppsDividerPosition) {
                isEnabled = false;
            }
            return isEnabled;
        }

        @Override
        public int getViewTypeCount() {
            // One type per TYPE_ constant; ListView keeps a separate recycle pool for each.
            return 6;
        }

        @Override
        public int getItemViewType(int position) {

            int noneHomeAppsDividerPosition = getNoneHomeScreenAppsDividerPosition();
            int disabledAppsDividerPosition = getDisabledDividerPosition();

            // With 8 enabled, 2 disabled and 3 others: rows 0 and 7 are screen dividers, 10 is the
            // disabled divider, 11-12 are disabled apps, 13 is the other divider and 14-16 are its
            // apps.
            if (position < disabledAppsDividerPosition) {
                return isEnabled(position) ? TYPE_DATA : TYPE_DIVIDER;
            } else if (position == disabledAppsDividerPosition
                    && getMyAppsStorage().getDisabledAppsListSize() > 0) {
                return TYPE_DIVIDER_DISABLED;
            } else if (position == noneHomeAppsDividerPosition) {
                // With no disabled apps, the disabled divider position falls through to here and
                // shows the not-on-home-screen label.
                return TYPE_DIVIDER_NONEHOMESCREEN;
            } else if (position > disabledAppsDividerPosition
                    && position < noneHomeAppsDividerPosition) {

                return TYPE_DATA_DISABLED;
            } else {
                return TYPE_DATA_NONEHOMESCREEN;
            }

        }

        /**
         * Computes the position in the apps list from the given position of the ListView.
         * @param position the position of the ListView
         * @return the position in the apps list
         */
        private int dataPosition(int position) {
            // Positions 0 and 1 map to index 0. Position 0 is always a divider, and position 1 is
            // the first app in every layout.
            int pos = 0;
            if (position > 1) {
                int disabledDIviderPosition = getDisabledDividerPosition();
                int noneHomeScreenAppsDividerPosition = getNoneHomeScreenAppsDividerPosition();
                int enabledAppsListSize = getMyAppsStorage().getEnabledAppsListSize();

                if (position <= disabledDIviderPosition) {
                    // Subtracts the screen dividers up to and including this row: position 8 gives
                    // 8 - 1 - 1 = 6, the seventh enabled app.
                    pos = (position - 1 - (position / (APPS_PER_SCREEN + 1)));
                } else if (position <= noneHomeScreenAppsDividerPosition) {
                    // Disabled rows follow the disabled divider: with 8 enabled apps and that
                    // divider at 10, position 11 gives 11 - 10 + 8 - 1 = 8, the first disabled
                    // app.
                    pos = (position - disabledDIviderPosition + enabledAppsListSize - 1);
                } else {
                    // Rows after the last divider skip both earlier sections: with 8 enabled, 2
                    // disabled and that divider at 13, position 14 gives 2 + 8 + 1 - 1 = 10.
                    pos = (getMyAppsStorage().getDisabledAppsListSize() + enabledAppsListSize
                            + (position - noneHomeScreenAppsDividerPosition) - 1);
                }
            }
            return pos;
        }

        private int getNoneHomeScreenAppsDividerPosition() {

            // This divider follows the disabled section and its divider, or takes the disabled
            // divider's row when that section is empty. In the running example it is 10 + (2 + 1)
            // = 13.
            int noneHomeScreenAppsDividerPosition = getDisabledDividerPosition();
            int disabledAppsListSize = getMyAppsStorage().getDisabledAppsListSize();
            if (disabledAppsListSize > 0) {
                noneHomeScreenAppsDividerPosition = noneHomeScreenAppsDividerPosition
                        + (disabledAppsListSize + 1);
            }
            return noneHomeScreenAppsDividerPosition;
        }

        private int getDisabledDividerPosition() {
            // Enabled apps plus one divider per started screen, computed in double so the division
            // rounds up: 8 enabled apps give 8 + ceil(8 / 6) = 10, and none give 0.
            double enabledAps = getMyAppsStorage().getEnabledAppsListSize();
            int disabledAppsDividerPosition = (int)(enabledAps + Math.ceil(enabledAps
                    / (APPS_PER_SCREEN * 1.0)));
            return disabledAppsDividerPosition;
        }

        private void showDescription(AppWrapper appWrapper, ViewHolder viewHolder) {

            // Native apps and extensions without a configuration activity hide the summary line;
            // all others show it. Non-native data is cast to Extension.
            if (appWrapper.getType() == AppWrapper.AppType.NATIVE
                    || TextUtils.isEmpty(((Extension)appWrapper.getData())
                            .getConfigurationActivityName())) {
                viewHolder.description.setVisibility(View.GONE);
            } else {
                viewHolder.description.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Holds a row's child views so getView looks them up only once per inflation. Data rows fill
     * the app fields, dragHandle exists only in the enabled-app layout, and divider rows use only
     * sectionLabel.
     */
    static class ViewHolder {
        public TextView description;
        public ImageView image;
        public TextView name;
        public TextView sectionLabel;
        public ImageView dragHandle;
    }

    /**
     * The controller for the drag sort list view.
     */
    private class SortController extends DragSortController {

        /**
         * mDivPos is recomputed at each drag start and drag move, since the section sizes can
         * change between drags.
         */
        DragSortListView mDslv;
        private final MyAppsDragSortListAdapter mAdapter;
        private int mDivPos;
        /**
         * Stays -1 until the first drag callback records the float view's height, and is not reset
         * afterwards.
         */
        private int origHeight = -1;
        /**
         * List position of the row being dragged, used to decide which side of the disabled
         * divider it must stay on.
         */
        private int mPos;

        public SortController(DragSortListView dslv, MyAppsDragSortListAdapter adapter) {
            // Drags start only from the drag_handle view in each row, and removing rows by gesture
            // is turned off.
            super(mMyAppsList, R.id.drag_handle, 0, 0);
            setRemoveEnabled(false);
            mDslv = dslv;
            mAdapter = adapter;
            mDivPos = adapter.getDisabledDividerPosition();
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            // dragHandleHitPosition gives the position whose handle was touched, or MISS. A touch
            // on the disabled divider position is refused as a drag start.
            int res = super.dragHandleHitPosition(ev);
            mDivPos = mAdapter.getDisabledDividerPosition();
            if (res == mDivPos) {
                res = DragSortController.MISS;
            } else {
                mMyAppsList.getWidth();
            }
            return res;
        }

        @Override
        public View onCreateFloatView(int position) {
            // The float view is a freshly inflated row from the adapter, with no recycled view, so
            // it looks like the dragged item.
            mPos = position;

            return mAppsAdapter.getView(position, null, mMyAppsList);
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {

            final int first = mDslv.getFirstVisiblePosition();
            final int lvDivHeight = mDslv.getDividerHeight();
            // Only the first call records the height, so later scaling always starts from the
            // unscaled size.
            if (origHeight == -1) {
                origHeight = floatView.getHeight();
            }
            mDivPos = mAdapter.getDisabledDividerPosition();
            // getChildAt takes an index among visible children, so the position is offset by the
            // first visible one. It is null when the divider is off screen, and then no limit
            // applies.
            View div = mDslv.getChildAt(mDivPos - first);

            // Moving the finger past the middle of the list grows the float view. With a 1000 px
            // wide list and a touch at x 800, scale is 300 / 200 = 1.5 and the height becomes 1.5
            // times the original. A scale below 1 keeps the original height.
            if (touchPoint.x > mDslv.getWidth() / 2) {
                float scale = touchPoint.x - mDslv.getWidth() / 2;
                scale /= (float)(mDslv.getWidth() / 5);
                ViewGroup.LayoutParams lp = floatView.getLayoutParams();
                lp.height = Math.max(origHeight, (int)(origHeight * scale));
                floatView.setLayoutParams(lp);
            }

            if (div != null) {
                // Clamping the float position keeps the drop point, and so the drop index, on the
                // dragged row's own side of the divider.
                if (mPos > mDivPos) {
                    // don't allow floating View to go above
                    // section divider
                    final int limit = div.getBottom() + lvDivHeight;
                    if (floatPoint.y < limit) {
                        floatPoint.y = limit;
                    }
                } else {
                    // don't allow floating View to go below
                    // section divider
                    final int limit = div.getTop() - lvDivHeight - floatView.getHeight();
                    if (floatPoint.y > limit) {
                        floatPoint.y = limit;
                    }
                }
            }
        }

        /**
         * Left empty, so ending a drag does nothing further with the float view.
         */
        @Override
        public void onDestroyFloatView(View floatView) {

        }

    }

}
