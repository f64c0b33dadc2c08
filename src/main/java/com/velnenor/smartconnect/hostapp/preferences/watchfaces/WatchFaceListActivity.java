/*
 * Shows the watch faces held by the application's WatchFaceStorage in a list where the user picks
 * which faces are active, opens one for editing, adds a new one or marks several for deletion.
 * Each onResume builds a fresh WatchFaceAdapter and registers it as the storage's commit observer,
 * and onPause unregisters it, so storage commits refresh the visible list only while the activity
 * is in the foreground. Tapping a row normally changes its selection state, while a long press or
 * the delete menu item starts a contextual action mode. In that mode the markable listener checks
 * rows, collects them and asks for confirmation through BasicDialogFragment, whose answer comes
 * back in doPositiveClick or doNegativeClick. The field mActionMode decides which of the two modes
 * the click handler, isEnabled and getView act in.
 */
package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.widget.CostanzaWatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.hostapp.preferences.menu.MarkModeCallback;
import com.velnenor.smartconnect.hostapp.preferences.menu.MarkModeCallbackImpl;
import com.velnenor.smartconnect.hostapp.preferences.menu.SelectionData;
import com.velnenor.smartconnect.smartwatch2.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The watch face list activity.
 * Shows the list of watch faces and gives the user an option to edit and/or delete a watch face.
 */
public class WatchFaceListActivity extends Activity implements BasicDialogFragment.BasicDialogListener {
    /**
     * Name of the private preferences file. Only whether the info key exists in it is checked,
     * never its stored value.
     */
    private static final String WATCH_FACE_PREFERENCES = "WATCH_FACE_PREFERENCES";
    private static final String WATCH_FACE_INFO = "WATCH_FACE_INFO";

    /**
     * Frames cycled by the information dialog's ImageSwitcher, one index at a time, starting again
     * at 0 after the twelfth frame.
     */
    private static final int[] sAnimationFrames = {
        R.drawable.frame_1,
        R.drawable.frame_2,
        R.drawable.frame_3,
        R.drawable.frame_4,
        R.drawable.frame_5,
        R.drawable.frame_6,
        R.drawable.frame_7,
        R.drawable.frame_8,
        R.drawable.frame_9,
        R.drawable.frame_10,
        R.drawable.frame_11,
        R.drawable.frame_12
    };

    /**
     * Index of the next frame to show. It is written only by the animation runnable, which keeps
     * it between 0 and the last index of sAnimationFrames.
     */
    private int mFrameIndex = 0;
    private ListView mListView;
    /**
     * Number of watch faces currently selected, read from storage in onCreate. Being static, it is
     * shared by every instance of this activity, and the row-click handler uses it to keep the
     * selection between one and three faces.
     */
    public static int mSelectedCount = 0;
    /**
     * True while the storage holds fewer than 19 faces. It is recomputed on each options-menu
     * build and on each storage commit.
     */
    private boolean mAddingWatchfacesEnabled;

    /**
     * Non-null only while multi-select mode is active. The click handler, isEnabled and getView
     * all test it to decide which mode to act in.
     */
    private ActionMode mActionMode;

    private MarkModeCallback mMultiSelectionModeCallback;
    /**
     * Faces chosen for deletion. It is filled just before the confirm dialog opens and set back to
     * null once the user answers.
     */
    private ArrayList<WatchFace> mWatchFacesToDelete;

    private SelectionData mData;

    private Toast mToastWrongSelect;

    /**
     * Shared date-only formatter in the short style, used for the last-edited line under each row.
     */
    private static DateFormat time = DateFormat.getDateInstance(DateFormat.SHORT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait, while tablets may rotate freely.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_watchface_list);

        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.watch_faces);

        mListView = (ListView) findViewById(R.id.lv_watchfaces);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside action mode a tap changes the face's selection, but only while between
                // one and three faces stay selected.
                if (mActionMode == null) {
                    if (mToastWrongSelect == null) {
                        mToastWrongSelect = Toast.makeText(
                                getApplicationContext(), "", Toast.LENGTH_SHORT);
                    }

                    WatchFace watchFace = (WatchFace) mListView.getItemAtPosition(position);

                    // Example: with three faces already selected, tapping an unselected one only
                    // shows the "max selected" toast and changes nothing in storage.
                    if (mSelectedCount >= 3 && !watchFace.isSelected()) {
                        // One Toast instance is reused, and it is not shown again while it is
                        // still on screen, so repeated taps do not queue toasts. A text toast the
                        // system draws (targets from Android 11 on) has no view to ask.
                        if (mToastWrongSelect.getView() == null
                                || !mToastWrongSelect.getView().isShown()) {
                            mToastWrongSelect.setText(getString(R.string.watchfaces_max_selected_info));
                            mToastWrongSelect.show();
                        }
                    } else if (mSelectedCount <= 1 && watchFace.isSelected()) {
                        if (mToastWrongSelect.getView() == null
                                || !mToastWrongSelect.getView().isShown()) {
                            mToastWrongSelect.setText(getString(R.string.watchfaces_one_selected_info));
                            mToastWrongSelect.show();
                        }
                    } else {
                        // After storage has taken the new selection, the adapter is told to redraw
                        // so that the rows show it.
                        getWatchFaceStorage().setWatchFaceSelectionFromHostAppUi(watchFace);
                        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    }
                } else {
                    // In multiple-choice mode the ListView toggles the tapped row's checked state
                    // itself, so only the action bar (count and delete item) and the rows need
                    // refreshing.
                    mActionMode.invalidate();
                    mListView.invalidate();
                    ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Returning true consumes the long press, so it does not also fire as a normal
                // item click.
                switchToMultiSelectMode(position);
                return true;
            }
        });

        mSelectedCount = getWatchFaceStorage().getSelectedWatchFaces().length;

        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(WATCH_FACE_PREFERENCES, Context.MODE_PRIVATE);

        // The info dialog appears on each onCreate until the user has pressed its OK button,
        // because the key is written only in that button's handler.
        if (!prefs.contains(WATCH_FACE_INFO)) {
            createInformationDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        setAdapter();
    }

    @Override
    protected void onPause() {
        WatchFaceStorage watchFaceStorage = getWatchFaceStorage();
        // Unregisters the adapter attached in setAdapter, so storage commits made while paused do
        // not touch this list.
        watchFaceStorage.removeCommitObserver((WatchFaceAdapter) mListView.getAdapter());

        super.onPause();
    }

    private void createInformationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialoglayout = getLayoutInflater().inflate(R.layout.watchface_info, null);
        prepareAnimation(dialoglayout);

        builder.setView(dialoglayout);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SharedPreferences prefs = getSharedPreferences(
                        WATCH_FACE_PREFERENCES, Context.MODE_PRIVATE);
                // commit() writes the flag synchronously, so it is already on disk when the dialog
                // closes.
                prefs.edit().putBoolean(WATCH_FACE_INFO, true).commit();
            }
        });

        builder.create().show();
    }

    /**
     * Starts a looping frame animation inside the info dialog's ImageSwitcher: the first frame is
     * shown at once, and a self-reposting runnable then advances through sAnimationFrames.
     */
    private void prepareAnimation(View dialoglayout) {
        final ImageSwitcher imageSwitcher = (ImageSwitcher)
                (ImageSwitcher) dialoglayout.findViewById(R.id.imageSwitcher);

        // The factory builds the ImageViews the switcher alternates between. Each one stretches
        // its frame to fill the view.
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                ImageView myView = new ImageView(getApplicationContext());
                myView.setScaleType(ImageView.ScaleType.FIT_XY);
                myView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return myView;
            }
        });

        imageSwitcher.setImageResource(sAnimationFrames[0]);
        imageSwitcher.postDelayed(new Runnable() {

            @Override
            public void run() {
                imageSwitcher.setImageResource(sAnimationFrames[mFrameIndex]);
                // Frames whose index is divisible by 4 (0, 4 and 8) hold for 1000 ms, and the rest
                // for 20 ms. For example, after frame index 4 is shown, frame 5 follows one second
                // later, then frames 6 and 7 each 20 ms apart.
                imageSwitcher.postDelayed(this, mFrameIndex % 4 == 0 ? 1000 : 20);

                // The index wraps from the last frame (11) back to 0, so the loop repeats for as
                // long as the runnable keeps posting itself.
                if (mFrameIndex == sAnimationFrames.length - 1) {
                    mFrameIndex = 0;
                } else {
                    mFrameIndex++;
                }
            }
        }, 1000);
    }

    /**
     * Replaces the list's adapter with a new one built from the current storage contents. It moves
     * the commit-observer registration from the old adapter to the new one and tries to keep the
     * scroll position.
     */
    private void setAdapter() {
        int position = mListView.getFirstVisiblePosition();

        int oldCount = mListView.getCount();
        List<WatchFace> watchFaces = getWatchFaces();

        WatchFaceStorage watchFaceStorage = getWatchFaceStorage();
        // Detaching the old adapter before attaching the new one keeps storage from notifying
        // adapters that are no longer shown.
        watchFaceStorage.removeCommitObserver((WatchFaceAdapter) mListView.getAdapter());

        WatchFaceAdapter m_adapter = new WatchFaceAdapter(this, watchFaces);

        watchFaceStorage.addCommitObserver(m_adapter);
        mListView.setAdapter(m_adapter);

        // Shifts the first visible row back by the number of added faces. Example: first visible
        // row 5, old count 10, new count 12 gives setSelection(3). If the count drops to 8, it
        // gives setSelection(7).
        mListView.setSelection(position - (watchFaces.size() - oldCount));
    }

    private List<WatchFace> getWatchFaces() {
        WatchFaceStorage storage = getWatchFaceStorage();
        return storage.getWatchFaces();
    }

    private WatchFaceStorage getWatchFaceStorage() {
        CostanzaHostApplication hostApp = (CostanzaHostApplication) getApplicationContext();
        return hostApp.getWatchFaceStorage();
    }

    private CidProvider getCidProvider() {
        CostanzaHostApplication hostApp = (CostanzaHostApplication) getApplicationContext();
        return hostApp.getCidProvider();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.watch_face_list_menu, menu);

        MenuItem addMenuItem = menu.findItem(R.id.menu_watch_face_add);
        // The add icon is dimmed to alpha 75 rather than hidden at 19 faces or more. A tap on it
        // then reaches onOptionsItemSelected, which shows an error toast.
        mAddingWatchfacesEnabled = getWatchFaces().size() < 19;

        if (addMenuItem != null) {
            addMenuItem.getIcon().setAlpha(mAddingWatchfacesEnabled ? 255 : 75);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Up navigation returns to ExtensionsListActivity. FLAG_ACTIVITY_CLEAR_TOP removes any
            // activities stacked above an existing instance of it.
            case android.R.id.home: {
                Intent intent = new Intent(WatchFaceListActivity.this, ExtensionsListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case R.id.menu_watch_face_add: {
                if (mAddingWatchfacesEnabled) {
                    // A new face gets a fresh id from the CidProvider and is handed to the editor
                    // as an object in the intent.
                    openWatchFaceEditor(new CostanzaWatchFace(getCidProvider().getNewCid()));
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.err_watch_face_list_no_more_watch_faces,
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.menu_watch_face_delete: {
                // Passing -1 enters multi-select mode with no row checked in advance.
                switchToMultiSelectMode(-1);
            }
            break;

            default: {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Opens the editor for an existing face, passing its id and the edit flag. The row's edit icon
     * uses this overload.
     */
    private void openWatchFaceEditor(int uniqueId, boolean doEdit) {
        Intent newWatchIntent = new Intent(this, WatchFaceActivity.class);
        newWatchIntent.putExtra("WATCH_FACE_UNIQUE_ID", uniqueId);
        newWatchIntent.putExtra("WATCH_FACE_EDIT", doEdit);
        startActivity(newWatchIntent);
    }

    /**
     * Opens the editor with the whole WatchFace object as the intent extra. The add action uses
     * this overload for a newly created face.
     */
    private void openWatchFaceEditor(WatchFace watchFace) {
        Intent newWatchIntent = new Intent(this, WatchFaceActivity.class);
        newWatchIntent.putExtra("WATCH_FACE", watchFace);
        startActivity(newWatchIntent);
    }

    /**
     * Toggles the given row if action mode is already running. Otherwise it switches the list to
     * multiple-choice mode, starts the action mode with a fresh SelectionData showing a count of
     * zero, and checks the given row. A position of -1 means no row.
     */
    private void switchToMultiSelectMode(int position) {
        if (mActionMode != null) {
            if (position > -1) {
                mListView.setItemChecked(position, !mListView.isItemChecked(position));
                mActionMode.invalidate();
            }
        } else {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
            // Clears any checked rows left over so that the new selection starts empty before the
            // action mode starts.
            mListView.clearChoices();

            mData = new SelectionData(0, getString(R.string.settings_message_selected_for_delete, 0));
            mMultiSelectionModeCallback = new MarkModeCallbackImpl(this, mData);

            mMultiSelectionModeCallback.setMarkCallBackListener(mTemplateListMarkableListener);
            mActionMode = startActionMode(mMultiSelectionModeCallback);

            if (position != -1) {
                mListView.setItemChecked(position, true);
                ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                // Called directly so that the delete item and the "selected" label show the count
                // of one for the pre-checked row.
                mTemplateListMarkableListener.onUpdateActionMenu();
            }
        }
    }

    /**
     * Listener through which the action-mode callback reports Mark all, Unmark all, delete, menu
     * refresh and the end of the mode to this activity.
     */
    MarkModeCallback.MarkableListener mTemplateListMarkableListener = new MarkModeCallback.MarkableListener() {
        /**
         * Callback for marking all items in list. When this function is called,
         * every non-native item in the list becomes checked and the action menu
         * is updated.
         */
        @Override
        public void onMarkAll() {
            int itemCount = mListView.getCount();

            for (int i = 0; i < itemCount; i++) {
                WatchFace watchFace = (WatchFace) mListView.getItemAtPosition(i);
                // Native faces are skipped because they cannot be deleted, which matches isEnabled
                // disabling their rows in this mode.
                if (!watchFace.isNative()) {
                    mListView.setItemChecked(i, true);
                }
            }

            mData.setEnabledPosition(1);
            onUpdateActionMenu();
        }

        /**
         * Callback for un-marking all items in list. When this function is called
         * every item in the list becomes unchecked and the action menu is updated.
         */
        @Override
        public void onUnMarkAll() {
            int itemCount = mListView.getCount();
            for (int i = 0; i < itemCount; i++) {
                mListView.setItemChecked(i, false);
            }

            mData.setEnabledPosition(0);
            onUpdateActionMenu();
        }

        /**
         * Callback for deleting marked items. Collects the checked watch faces
         * and asks the user to confirm the deletion.
         */
        @Override
        public void onDeleteMarkedItems() {
            // This returns null when the list is not in a choice mode, and the action mode is then
            // simply finished.
            SparseBooleanArray listPositions = mListView.getCheckedItemPositions();
            if (listPositions == null) {
                mActionMode.finish();
            } else {
                mWatchFacesToDelete = new ArrayList<WatchFace>();

                for (int i = 0, size = listPositions.size(); i < size; i++) {
                    final int position = listPositions.keyAt(i);
                    // The sparse array can also hold positions that were checked and later
                    // unchecked, stored as false, so each entry's value is tested.
                    if (listPositions.get(position)) {
                        WatchFace watchFace = (WatchFace) mListView.getItemAtPosition(position);
                        mWatchFacesToDelete.add(watchFace);
                    }
                }

                showConfirmDeleteDialog(mWatchFacesToDelete.size());
            }
        }

        /**
         * Callback for updating info in action bar When this function is called,
         * update info displaying in action bar such as delete option button and
         * action bar title
         */
        @Override
        public void onUpdateActionMenu() {
            // The delete item is visible only while at least one row is checked, and the label
            // shows the current checked count.
            int checkedCount = mListView.getCheckedItemCount();
            boolean someAreChecked = checkedCount >= 1;

            MenuItem deleteMenu = mMultiSelectionModeCallback.getActionMenu().findItem(
                    R.id.menu_delete);
            deleteMenu.setVisible(someAreChecked);

            mData.setSpinnerLabel(getString(R.string.settings_message_selected_for_delete,
                    checkedCount));
            mData.setEnabledPosition(someAreChecked ? 1 : 0);
            mMultiSelectionModeCallback.notifyDataSetChanged();
        }

        /**
         * Callback for switching back to list view mode from multi-select
         * mode. Clears the choices and sets a new adapter to the watch face list.
         */
        @Override
        public void onNotifyActionModeDestroy() {
            switchToViewMode();
        }
    };

    /**
     * Leaves multi-select mode. Choices are cleared before the choice mode is turned off. A new
     * adapter is built so that rows are rebound without checkboxes, and mActionMode is set to null
     * so the click handler, isEnabled and getView go back to view mode.
     */
    private void switchToViewMode() {
        mListView.clearChoices();
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        setAdapter();
        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();

        mActionMode = null;

        // Detaching the listener keeps the discarded callback from calling back into this
        // activity.
        mMultiSelectionModeCallback.setMarkCallBackListener(null);
        mMultiSelectionModeCallback = null;
    }

    /**
     * The confirmation text takes its plural form from the number of faces. The fragment reports
     * the answer through doPositiveClick or doNegativeClick.
     */
    void showConfirmDeleteDialog(int number) {
        DialogFragment newFragment = BasicDialogFragment
                .newInstance(getResources().getQuantityString(
                        R.plurals.watch_face_list_confirm_delete_string, number));
        newFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void doPositiveClick() {
        if (mWatchFacesToDelete != null) {
            // The confirmation toast appears only when storage reports that the faces were marked.
            // The list is rebuilt either way.
            boolean deleted = getWatchFaceStorage().markWatchFacesForDeletion(mWatchFacesToDelete);

            if (deleted) {
                Toast.makeText(this,
                        getResources().getQuantityString(
                                R.plurals.watch_face_deleted_plural,
                                mWatchFacesToDelete.size()),
                        Toast.LENGTH_SHORT).show();
            }

            setAdapter();
            mWatchFacesToDelete = null;
        }

        // Finishing the action mode closes the contextual bar once the user has answered.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void doNegativeClick() {
        mWatchFacesToDelete = null;

        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        public TextView name;
        public TextView description;
        public ImageView image;
        public ImageView edit;
        public CheckedTextView checkBox;
        public ViewGroup selectLayout;
        public RadioButton selected;
    }

    /**
     * Builds each row from a WatchFace and refreshes the whole list when storage reports a commit.
     * The rows it shows depend on whether mActionMode is set.
     */
    class WatchFaceAdapter extends ArrayAdapter<WatchFace> implements WatchFaceStorage.CommitObserver {
        private final Activity context;
        protected int mMode;

        public WatchFaceAdapter(Activity context, List<WatchFace> watchFaces) {
            super(context, R.layout.list_item_watch_face, watchFaces);
            this.context = context;
        }

        /**
         * While action mode runs, native faces are disabled, so they cannot be tapped or checked.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean result = true;

            if (mActionMode != null
                    && ((WatchFace) getItem(position)).isNative()) {
                result = false;
            }

            return result && super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // A row is inflated and given a holder only when no recycled view is offered.
            // Otherwise the holder already in its tag is reused.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.list_item_watch_face, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) rowView.findViewById(R.id.item_name);
                viewHolder.description = (TextView) rowView.findViewById(R.id.item_tap);
                viewHolder.image = (ImageView) rowView.findViewById(R.id.item_image);
                viewHolder.edit = (ImageView) rowView.findViewById(R.id.item_edit);
                viewHolder.checkBox = (CheckedTextView) rowView.findViewById(R.id.item_checkbox);
                viewHolder.selectLayout = (ViewGroup) rowView.findViewById(R.id.rl_select);

                rowView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) rowView.getTag();

            final WatchFace watchFace = getItem(position);
            holder.name.setText(watchFace.getName());

            // A last-edited time of 0 is taken to mean none, and the date line is then removed
            // from the layout entirely.
            if (watchFace.getLastEditedTime() != 0) {
                String dateString = time.format(watchFace.getLastEditedTime());
                holder.description.setText(dateString);
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }

            Uri imageUri = watchFace.getThumbnailImageUri();
            // Passing null clears the image, so a recycled row does not keep the previous face's
            // thumbnail.
            if (imageUri != null) {
                holder.image.setImageURI(imageUri);
            } else {
                holder.image.setImageURI(null);
            }

            boolean isCurrentlySelected = watchFace.isSelected();

            holder.image.setSelected(isCurrentlySelected);
            // INVISIBLE rather than GONE keeps the row layout aligned for native faces, whose edit
            // icon is hidden.
            holder.edit.setVisibility(watchFace.isNative() ? View.INVISIBLE : View.VISIBLE);

            holder.edit.setEnabled(isCurrentlySelected);
            // The listener is set again on every bind, so a recycled row always opens the editor
            // for the face it currently shows.
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWatchFaceEditor(watchFace.getCid(), true);
                }
            });

            boolean isMultiMode = mActionMode != null;
            // In action mode the selection controls are hidden and a checkbox is shown, but only
            // on non-native rows. In view mode it is the other way round.
            if (isMultiMode) {
                holder.selectLayout.setVisibility(View.GONE);
                if (!watchFace.isNative()) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
            } else {
                holder.selectLayout.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
            }

            // Checked positions exist only in multiple-choice mode, so outside that mode the
            // checkbox state is left unchanged.
            SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
            if (checkedItems != null) {
                holder.checkBox.setChecked(checkedItems.get(position));
            }

            return rowView;
        }

        @Override
        public void onCommit() {
            // The add limit is recomputed from storage when the commit arrives. The menu redraw
            // and the list invalidation are then posted to the UI thread, whichever thread called
            // onCommit.
            mAddingWatchfacesEnabled = getWatchFaces().size() < 19;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public void onTemporaryCommit() {
        }
    }
}
