/*
 * Shows the watch wallpapers held in the application-wide WallpaperStorage. A tap selects the
 * active wallpaper, and custom wallpapers are added or re-cropped by sending an image picker's
 * result on to an external crop activity. Results come back through onActivityResult and are
 * routed by request code. The crop writes a temporary JPEG in the external files directory, which
 * is decoded, saved under a new CID with a thumbnail in internal storage, and registered in
 * storage. A long press or the delete menu swaps in a list of non-native wallpapers and starts an
 * action mode that fills mWallpapersToDelete for the confirmation dialog to act on.
 */
package com.velnenor.smartconnect.hostapp.preferences.wallpapers;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.wallpaper.CostanzaWallpaper;
import com.velnenor.smartconnect.hostapp.costanza.wallpaper.Wallpaper;
import com.velnenor.smartconnect.hostapp.costanza.wallpaper.WallpaperStorage;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.hostapp.preferences.menu.MarkModeCallback;
import com.velnenor.smartconnect.hostapp.preferences.menu.MarkModeCallbackImpl;
import com.velnenor.smartconnect.hostapp.preferences.menu.SelectionData;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.BasicDialogFragment;
import com.velnenor.smartconnect.smartwatch2.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the dialog listener so the delete confirmation dialog reports back through
 * doPositiveClick and doNegativeClick.
 */
public class WallpapersListActivity extends Activity implements BasicDialogFragment.BasicDialogListener {
    /**
     * One temp file is shared by cropSelectedWallpaper, which creates it and passes it as the crop
     * output, onActivityResult, which decodes it, and deleteTempCropFile, which removes it after
     * every result.
     */
    private static final String TEMP_CROP_FILENAME = "temp_file.jpg";

    private static final String CROP_ACTION = "com.android.camera.action.CROP";
    /**
     * The three request codes route onActivityResult: the picked image goes on to cropping, a crop
     * with the create code adds a new wallpaper, and a crop with the edit code replaces the
     * wallpaper being edited.
     */
    private static final int CUSTOM_WALLPAPER_REQUEST_CODE = 100;
    private static final int CUSTOM_WALLPAPAER_CROP_EDIT_REQUEST_CODE = 300;
    private static final int CUSTOM_WALLPAPER_CROP_REQUEST_CODE = 200;
    /**
     * Preference file and key for a counter that saveCustomWallpaper reads and writes back one
     * higher on each successful save.
     */
    private static final String WALLPAPER_PREFERENCES = "WALLPAPER_PREFERENCES";
    private static final String WALLPAPER_NUMBER = "WALLPAPER_NUMBER";
    /**
     * Recomputed from the wallpaper count in onCreateOptionsMenu and in onCommit, and checked when
     * the add menu item is pressed.
     */
    private boolean mAddingWallpapersEnabled;
    /**
     * Wallpapers awaiting removal: filled by the mark-mode delete action or, with one entry, by a
     * row's edit button; set back to null on confirm, on cancel, and on a canceled crop.
     */
    private ArrayList<Wallpaper> mWallpapersToDelete;
    /**
     * File Uri of the temp crop output, handed to the crop activity as EXTRA_OUTPUT.
     */
    private Uri tempUri;
    /**
     * Source image of the last crop, stored on the next saved wallpaper so that wallpaper can be
     * re-cropped later. Being static, it outlives a recreation of this activity while the crop
     * activity is in front.
     */
    private static Uri mOrignalImageUri;

    private ListView mListView;
    /**
     * Non-null only while mark mode is active; the click listener, isEnabled and getView all
     * branch on it.
     */
    private ActionMode mActionMode;
    /**
     * Label and enabled-position model shared with the mark-mode callback, which is rebuilt each
     * time mark mode starts.
     */
    private SelectionData mData;
    private MarkModeCallback mMultipleSelectionModeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        if (!tablet) {
            // alow only portrait on any phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_wallpapers_list);

        // The home button is handled in onOptionsItemSelected, which returns to
        // ExtensionsListActivity.
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.wallpapers);

        mListView = (ListView) findViewById(R.id.lv_wallpapers);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // In view mode a tap selects the row's wallpaper. Tapping an already selected
                // custom wallpaper does nothing, while a native one is sent to storage again even
                // when already selected.
                if (mActionMode == null) {
                    Wallpaper wallpaper = (Wallpaper) mListView.getItemAtPosition(position);
                    if (!wallpaper.isSelected() || wallpaper.isNative()) {
                        // The adapter is notified so the radio buttons of all rows redraw with the
                        // new selection.
                        getWallpaperStorage().setWallpaperSelectionFromHostAppUi((Wallpaper) mListView
                                .getItemAtPosition(position));
                        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    }
                } else {
                    // In mark mode the ListView has already toggled the row's checked state under
                    // multiple choice mode, so only the action mode and the rows are refreshed to
                    // show it.
                    mActionMode.invalidate();
                    mListView.invalidate();
                    ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                boolean consume = false;
                // A long press on a native wallpaper returns false and is not consumed. On a
                // custom one it starts mark mode with that row checked, or toggles the row if mark
                // mode is already on.
                Wallpaper wallpaper = (Wallpaper) mListView.getItemAtPosition(position);
                if (!wallpaper.isNative()) {
                    switchToMultiSelectMode(position);
                    consume = true;
                }
                return consume;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume so the list reflects storage changes made while
        // paused, and the new adapter becomes the registered commit observer.
        setAdapter();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in setAdapter, so storage commits made while paused do not
        // reach this adapter.
        getWallpaperStorage().removeCommitObserver((WallpaperAdapter) mListView.getAdapter());
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.wallpaper_list_menu, menu);

        MenuItem addMenuItem = menu.findItem(R.id.menu_wallpaper_add);

        // With 19 wallpapers adding stays enabled at full alpha. At 20 the icon is dimmed to 75 of
        // 255, but the item can still be pressed and shows a toast instead.
        mAddingWallpapersEnabled =  getWallpapers().size() < 20;
        if (addMenuItem != null) {
            addMenuItem.getIcon().setAlpha(mAddingWallpapersEnabled ? 255 : 75);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Go to parent activity
                Intent intent = new Intent(this, ExtensionsListActivity.class);
                // CLEAR_TOP finishes the activities above ExtensionsListActivity, this one
                // included, when that activity is already in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                result = true;
                break;

            case R.id.menu_wallpaper_add:
                if (mAddingWallpapersEnabled) {
                    selectWallpaperFromFile();
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.err_wallpaper_list_no_more_wallpapers, Toast.LENGTH_SHORT)
                            .show();
                }
                result = true;
                break;

            case R.id.menu_wallpaper_delete:
                // -1 starts mark mode with no row checked.
                switchToMultiSelectMode(-1);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        switch (requestCode) {
            case CUSTOM_WALLPAPER_REQUEST_CODE:
                // Custom wallpaper image selected
                if (resultCode == RESULT_OK) {
                    // The picked image goes to the crop activity as a new wallpaper, not an edit.
                    Uri imageUri = i.getData();
                    cropSelectedWallpaper(imageUri, false);
                }
                break;
            case CUSTOM_WALLPAPER_CROP_REQUEST_CODE:
                // Image cropped
                if (resultCode == RESULT_OK) {
                    // The crop activity wrote its result to the temp file through EXTRA_OUTPUT.
                    // decodeFile returns null if that file is missing or cannot be decoded, and
                    // saveCustomWallpaper then returns false, so the failure toast shows.
                    final String path = getExternalFilesDir(null) + "/" + TEMP_CROP_FILENAME;
                    Bitmap customWallpaper = BitmapFactory.decodeFile(path);
                    if (saveCustomWallpaper(customWallpaper)) {
                        Toast.makeText(this.getApplicationContext(),
                                "Saving custom cropped wallpaper", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(this.getApplicationContext(),
                                "Wallpaper was not saved!", Toast.LENGTH_SHORT)
                                .show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // Discards any pending list when the crop is backed out of.
                    mWallpapersToDelete = null;
                }
                break;
            case CUSTOM_WALLPAPAER_CROP_EDIT_REQUEST_CODE:
                // Image edited
                if (resultCode == RESULT_OK) {
                    // An edit replaces the wallpaper: the old one is marked and removed first, and
                    // the re-cropped image is then saved as a new wallpaper with a fresh CID.
                    getWallpaperStorage().markWallpapersForDeletion(mWallpapersToDelete);
                    getWallpaperStorage().removeMarkedWallpaper();
                    final String path = getExternalFilesDir(null) + "/" + TEMP_CROP_FILENAME;
                    Bitmap customWallpaper = BitmapFactory.decodeFile(path);
                    if (saveCustomWallpaper(customWallpaper)) {
                        Toast.makeText(this.getApplicationContext(),
                                "Editing wallpaper completed", Toast.LENGTH_SHORT)
                                .show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // Canceling an edit keeps the original wallpaper by dropping the pending list.
                    mWallpapersToDelete = null;
                }
                break;
            default:
                // do nothing
        }
        // Runs for every request code and result, so one crop's temp file never carries into the
        // next; the menu is invalidated so the add limit is checked again after an addition.
        deleteTempCropFile();
        invalidateOptionsMenu();
    }

    private void setAdapter() {
        // Scroll position and old row count are read before the adapter is swapped so the view can
        // be restored afterwards.
        int position = mListView.getFirstVisiblePosition();
        int oldCount = mListView.getCount();
        List<Wallpaper> wallpapers = getWallpapers();
        // The outgoing adapter is unregistered before the new one is registered, so storage
        // notifies only the adapter on screen; on the first call the list has no adapter yet, so
        // null is passed.
        getWallpaperStorage().removeCommitObserver((WallpaperAdapter) mListView.getAdapter());
        WallpaperAdapter adapter =  new WallpaperAdapter(this, wallpapers);
        getWallpaperStorage().addCommitObserver(adapter);
        mListView.setAdapter(adapter);
        // Rows added above keep the first visible row in view. A first fill, or the switch back
        // from the mark-mode list (non-native rows first in both lists), keeps the index.
        int shift = (oldCount == 0 || mActionMode != null) ? 0 : wallpapers.size() - oldCount;
        // Example: first visible row 3, old count 10, new count 11 gives setSelection(4).
        mListView.setSelection(position + shift);
    }

    private void setAdapterForDeletion() {
        // Only non-native wallpapers are listed, so mark-mode positions index this filtered list,
        // and onMarkAll and onDeleteMarkedItems read rows from it.
        List<Wallpaper> wallpapers = getNonNativeWallpapers();
        getWallpaperStorage().removeCommitObserver((WallpaperAdapter) mListView.getAdapter());
        WallpaperAdapter adapter = new WallpaperAdapter(this, wallpapers);
        getWallpaperStorage().addCommitObserver(adapter);
        mListView.setAdapter(adapter);
    }

    @Override
    public void doPositiveClick() {
        // A null list means there is nothing left to delete, and only the action mode is finished.
        if (mWallpapersToDelete != null) {
            // The returned flag decides whether the toast appears, and its plural form comes from
            // the list size.
            boolean deleted = getWallpaperStorage().markWallpapersForDeletion(mWallpapersToDelete);
            if (deleted) {
                Toast.makeText(this,
                        getResources().getQuantityString(
                                R.plurals.wallpaper_deleted_plural, mWallpapersToDelete.size()),
                                Toast.LENGTH_LONG).show();
            }
            // Rebuilds the list before the pending list is cleared. Finishing the action mode
            // afterwards ends mark mode; when the callback reports destruction, switchToViewMode
            // rebuilds the full list.
            setAdapter();
            mWallpapersToDelete = null;
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void doNegativeClick() {
        mWallpapersToDelete = null;
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Full list, native wallpapers included; getView also uses its size to decide whether edit
     * buttons show.
     */
    private List<Wallpaper> getWallpapers() {
        WallpaperStorage storage = getWallpaperStorage();
        return storage.getWallpapers();
    }

    private List<Wallpaper> getNonNativeWallpapers() {
        WallpaperStorage storage = getWallpaperStorage();
        return storage.getNonNativeWallpapers();
    }

    private WallpaperStorage getWallpaperStorage() {
        // Storage lives on the application object, so every adapter this activity creates observes
        // the same instance.
        CostanzaHostApplication hostApp = (CostanzaHostApplication) getApplicationContext();
        return hostApp.getWallpaperStorage();
    }

    private CidProvider getCidProvider() {
        CostanzaHostApplication hostApp = (CostanzaHostApplication) getApplicationContext();
        return hostApp.getCidProvider();
    }

    private void switchToMultiSelectMode(final int position) {
        if (mActionMode != null) {
            // Already in mark mode: the row is toggled and the menu refreshed; -1 from the delete
            // menu changes nothing.
            if (position > -1) {
                mListView.setItemChecked(position, !mListView.isItemChecked(position));
                mActionMode.invalidate();
            }
        } else {
            // The filtered adapter and multiple choice mode are set up before the action mode
            // starts, and choices are cleared so no checked state carries over from view mode.
            setAdapterForDeletion();
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();

            mListView.clearChoices();
            // Selection data starts at zero selected, with the label formatted for 0.
            mData = new SelectionData(0,getString(R.string.settings_message_selected_for_delete, 0));
            mMultipleSelectionModeCallback = new MarkModeCallbackImpl(this, mData);
            mMultipleSelectionModeCallback.setMarkCallBackListener(mTemplateMarkableListener);

            // mActionMode is assigned before the pressed row is checked, so isEnabled and getView
            // already treat the list as being in mark mode.
            mActionMode = startActionMode(mMultipleSelectionModeCallback);
            if (position != -1) {
                // Checks the long-pressed row and updates the label and delete item, so mark mode
                // opens with one item selected.
                mListView.setItemChecked(position, true);
                ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                mTemplateMarkableListener.onUpdateActionMenu();
            }
        }
    }

    private void switchToViewMode() {
        // Choices are cleared before the choice mode drops to NONE, so no checked positions remain
        // for the next mark mode.
        mListView.clearChoices();
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        setAdapter();
        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
        // Cleared only after setAdapter, so setAdapter still sees mark mode and keeps the scroll
        // index unshifted when the full list returns.
        mActionMode = null;
        // Detaches the listener so the discarded callback holds no reference to it.
        mMultipleSelectionModeCallback.setMarkCallBackListener(null);
        mMultipleSelectionModeCallback = null;
    }

    /**
     * The count picks the plural form of the confirmation text; the answer arrives through
     * doPositiveClick or doNegativeClick.
     */
    void showConfirmDeleteDialog(int number) {
        DialogFragment newFragment;
        newFragment = BasicDialogFragment.newInstance(getResources().getQuantityString(
                R.plurals.wallpaper_list_confirm_delete_string, number));
        newFragment.show(getFragmentManager(), "dialog");
    }

    private void selectWallpaperFromFile() {
        // An ACTION_PICK for any image, shown through a chooser; its result returns under
        // CUSTOM_WALLPAPER_REQUEST_CODE.
        Intent customWallpaper = new Intent(Intent.ACTION_PICK);
        customWallpaper.setType("image/*");
        startActivityForResult(Intent.createChooser(customWallpaper,
                getString(R.string.wallpaper_selection_string)), CUSTOM_WALLPAPER_REQUEST_CODE);
    }

    private void cropSelectedWallpaper(Uri selectedWallpaper, boolean isEdit) {
        // Create a file to hold cropped file
        File file = new File(getExternalFilesDir(null), TEMP_CROP_FILENAME);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
        }
        tempUri = Uri.fromFile(file);

        Intent intent = new Intent(CROP_ACTION);
        // setFlags replaces any flags with the read grant, so the crop activity can read a content
        // Uri from the picker.
        intent.setDataAndType(selectedWallpaper,
                "image/*").setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Set cropping parameters
        intent.putExtra("crop", true);
        // The 5:4 aspect matches the 220x176 output: 220 / 5 = 44 = 176 / 4.
        intent.putExtra("aspectX", 5);
        intent.putExtra("aspectY", 4);
        intent.putExtra("outputX", 220);
        intent.putExtra("outputY", 176);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // The crop writes its result to the temp file instead of returning it in the result
        // intent; onActivityResult decodes that file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // Start new activity with the CROP_ACTION and get the resulting
        // image by returning it in the onActivityResult method
        startActivityForResult(intent,
                isEdit ? CUSTOM_WALLPAPAER_CROP_EDIT_REQUEST_CODE : CUSTOM_WALLPAPER_CROP_REQUEST_CODE);

        // Store original wallpaper uri so it can be edited later
        mOrignalImageUri = selectedWallpaper;

    }

    private boolean saveCustomWallpaper(Bitmap customWallpaper) {
        // Returns true only when both files were opened and written; a null bitmap or a
        // FileNotFoundException gives false.
        Bitmap bWallpaper = null;
        OutputStream out = null;
        boolean result = false;

        if (customWallpaper == null) {
        } else {
            // Saving custom wallpaper
            bWallpaper = Bitmap.createBitmap(customWallpaper);
            // Load custom
            // wallpaper
            // preference
            SharedPreferences settings1 = this.getSharedPreferences(WALLPAPER_PREFERENCES,
                    MODE_PRIVATE);
            // get stored wallpaper number
            int wallpaperNumber = settings1.getInt(WALLPAPER_NUMBER, 1);

            // Create wallpaper and add it to list
            Wallpaper mWallpaper = new CostanzaWallpaper(getCidProvider().getNewCid());
            // Set original image path
            if (mOrignalImageUri != null) {
                mWallpaper.setOriginalImageUri(mOrignalImageUri);
            }
            // The wallpaper is added to storage before its image files and Uris exist, so an early
            // return on a FileNotFoundException leaves it in storage without those Uris.
            getWallpaperStorage().addWallpaper(mWallpaper);
            // Create image and save it to file system
            // Images are saved with their CID value
            File file = null;
            try {
                // Images go to internal storage named by CID: for CID 12, "12.jpg" and later
                // "12_thumbnail.jpg".
                file = new File(getApplicationContext().getFilesDir(),
                        mWallpaper.getCid()
                        + ".jpg");

                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                if (Dbg.d()) {
                    Dbg.e("FileNotFoundException: Could not save wallpaper image to file");
                }
                return false;
            }
            // The full image is written as JPEG at quality 60, the thumbnail later at quality 90.
            bWallpaper.compress(Bitmap.CompressFormat.JPEG, 60, out);
            if (file != null) {
                mWallpaper.setCustomWallpaperUri(Uri.fromFile(file));
            }
            try {
                out.close();
            } catch (IOException e) {
                if (Dbg.d()) {
                    Dbg.e("Could not save custom wallpaper to file", e);
                }
            }
            // Get Thumbnail dimensions and create that image also
            int previewWidth = (int) getResources().getDimension(
                    R.dimen.list_item_wallpaper_thumbnail_width);
            int previewHeight = (int) getResources().getDimension(
                    R.dimen.list_item_wallpaper_thumbnail_height);
            // The thumbnail is scaled to the dimension resources, truncated to int, without
            // filtering and without keeping the aspect ratio.
            Bitmap mThumbnail = Bitmap.createScaledBitmap(bWallpaper, previewWidth, previewHeight,
                    false);
            File mThumbnailFile = null;
            try {
                mThumbnailFile = new File(getApplicationContext().getFilesDir(), mWallpaper.getCid()
                        + "_thumbnail.jpg");
                out = new FileOutputStream(mThumbnailFile);
            } catch (FileNotFoundException e) {
                if (Dbg.d()) {
                    Dbg.e("FileNotFoundException: Could not save wallpaper thumbnail to file");
                }
                return false;
            }
            mThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
            if (mThumbnailFile != null) {
                mWallpaper.setThumbnailUri(Uri.fromFile(mThumbnailFile));
            }

            try {
                out.close();
            } catch (IOException e) {
                if (Dbg.d()) {
                    Dbg.e("Could not save custom thumbnail wallpaper to file", e);
                }
            }
            // Select wallpaper from host app ui
            getWallpaperStorage().setWallpaperSelectionFromHostAppUi(mWallpaper);

            // Save new wallpaper number
            SharedPreferences.Editor editor = settings1.edit();
            // commit writes the counter synchronously.
            editor.putInt(WALLPAPER_NUMBER, ++wallpaperNumber).commit();

            // The edit time is stamped only after the files are written and the wallpaper is
            // selected.
            mWallpaper.setLastEditedTime();
            result = true;
        }
        return result;
    }


    /**
     * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView name;
        public TextView description;
        public ImageView image;
        public RadioButton selected;
        public ImageView edit;
        public CheckedTextView checkBox;
        public ViewGroup selectLayout;
    }

    /**
     * Inner class, so it reads mActionMode, mListView and mWallpapersToDelete of the enclosing
     * activity; as a commit observer it refreshes itself and the add menu whenever storage
     * commits.
     */
    class WallpaperAdapter extends ArrayAdapter<Wallpaper> implements
            WallpaperStorage.CommitObserver {
        private final Activity context;

        public WallpaperAdapter(final Activity context, final List<Wallpaper> wallpapers) {
            super(context, R.layout.list_item_wallpaper, wallpapers);
            this.context = context;
        }

        @Override
        public boolean isEnabled(int position) {
            // In mark mode native rows are disabled so they can't be checked; otherwise the
            // default applies.
            boolean result = mActionMode != null && ((Wallpaper) getItem(position)).isNative() ?
                    false : super.isEnabled(position);
            return result;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View rowView = convertView;
            // use a ViewHolder to reduce the number of calls to findViewById
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.list_item_wallpaper, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) rowView.findViewById(R.id.item_name);
                viewHolder.description = (TextView) rowView.findViewById(R.id.item_tap);
                viewHolder.image = (ImageView) rowView.findViewById(R.id.item_image);
                viewHolder.selected = (RadioButton) rowView.findViewById(R.id.item_radio_selected);
                viewHolder.edit = (ImageView) rowView.findViewById(R.id.item_edit);
                viewHolder.checkBox = (CheckedTextView) rowView.findViewById(R.id.item_checkbox);
                viewHolder.selectLayout = (ViewGroup) rowView.findViewById(R.id.rl_select);

                rowView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) rowView.getTag();
            final Wallpaper wallpaper = getItem(position);
            // A null thumbnail clears the image, so a recycled row does not keep the previous
            // row's picture.
            Uri imageUri = wallpaper.getThumbnailImageUri();

            if (imageUri != null) {
                holder.image.setImageURI(imageUri);
            } else {
                holder.image.setImageURI(null);
            }

            boolean selected = wallpaper.isSelected();
            holder.selected.setChecked(selected);

            // The size comes from the full storage list, even when this adapter shows the filtered
            // list. With 7 or fewer wallpapers the edit button is gone and the radio button aligns
            // right; with more, custom rows show edit and native rows keep its space invisible.
            if (getWallpapers().size() <= 7) {
                holder.edit.setVisibility(View.GONE);
                // Align radio button right
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.selected
                        .getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.selected.setLayoutParams(layoutParams);
            } else {
                holder.edit.setVisibility(wallpaper.isNative() ? View.INVISIBLE
                        : View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.selected
                        .getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.divider);
                holder.selected.setLayoutParams(layoutParams);
            }
            // The listener is set again on every bind, so a recycled row edits the wallpaper it
            // now shows.
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check if original image wallpaper exists fo editing
                    if (checkIfImageExists(wallpaper.getOriginalImageUri())) {
                        cropSelectedWallpaper(wallpaper.getOriginalImageUri(), true);
                        // Store this wallpaper for deletion (on editing crop and save, it will be deleted)
                        mWallpapersToDelete = new ArrayList<Wallpaper>();
                        mWallpapersToDelete.add(wallpaper);
                    } else {
                        Toast.makeText(context, "Can't locate original image",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Mark mode hides the radio and edit group and shows checkboxes only on custom rows.
            boolean markMode = mActionMode != null;
            if (markMode) {
                holder.selectLayout.setVisibility(View.GONE);
                if (!wallpaper.isNative()) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
            } else {
                holder.selectLayout.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
            }

            // The ListView returns null when the choice mode is NONE, and the checkbox is then
            // left as it is.
            SparseBooleanArray checked = mListView.getCheckedItemPositions();
            if (checked != null) {
                holder.checkBox.setChecked(checked.get(position));
            }

            return rowView;
        }

        @Override
        public void onCommit() {
            // Commits are posted to runOnUiThread, which runs the notification at once when
            // already on the UI thread.
            mAddingWallpapersEnabled =  getWallpapers().size() < 20;
            invalidateOptionsMenu();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetInvalidated();
                }
            });
        }
    }

    /**
     * Attached to each new mark-mode callback and detached in switchToViewMode.
     */
    MarkModeCallback.MarkableListener mTemplateMarkableListener = new MarkModeCallback.MarkableListener() {

        @Override
        public void onMarkAll() {
            // Native rows are skipped, which keeps them unchecked should any appear in the list.
            int itemCount = mListView.getCount();
            for (int i = 0; i < itemCount; i++) {
                Wallpaper wallpaper = (Wallpaper) mListView.getItemAtPosition(i);
                if (!wallpaper.isNative()) {
                    mListView.setItemChecked(i, true);
                }
            }
            // Position 1 marks the state where every row is checked; onUnMarkAll sets it back to
            // 0.
            mData.setEnabledPosition(1);
            onUpdateActionMenu();
        }

        @Override
        public void onUnMarkAll() {
            int itemCount = mListView.getCount();
            for (int i = 0; i < itemCount; i++) {
                mListView.setItemChecked(i, false);
            }
            mData.setEnabledPosition(0);
            onUpdateActionMenu();
        }

        @Override
        public void onDeleteMarkedItems() {
            // A SparseBooleanArray can hold false entries for rows that were unchecked, so each
            // key is tested before its wallpaper is taken. Example: rows 0 and 2 checked and row 1
            // unchecked gives two wallpapers and the plural form for 2.
            SparseBooleanArray checked = mListView.getCheckedItemPositions();
            if (checked == null) {
                mActionMode.finish();
            } else {
                mWallpapersToDelete = new ArrayList<Wallpaper>();
                int size = checked.size();
                for (int i = 0; i < size; i++) {
                    int pos = checked.keyAt(i);
                    if (checked.get(pos)) {
                        Wallpaper wallpaper = (Wallpaper) mListView
                                .getItemAtPosition(pos);
                        mWallpapersToDelete.add(wallpaper);
                    }
                }
                showConfirmDeleteDialog(mWallpapersToDelete.size());
            }
        }

        @Override
        public void onUpdateActionMenu() {
            int count = mListView.getCount();
            int checked = mListView.getCheckedItemCount();
            MenuItem deleteMenu = mMultipleSelectionModeCallback.getActionMenu().findItem(R.id.menu_delete);
            // The delete action is hidden until at least one row is checked. The enabled position
            // is 1 only when every row is checked: 3 of 3 gives 1, 2 of 3 gives 0.
            deleteMenu.setVisible(checked >= 1);
            mData.setSpinnerLabel(getString(R.string.settings_message_selected_for_delete,
                    checked));
            if (checked != count) {
                mData.setEnabledPosition(0);
            } else {
                mData.setEnabledPosition(1);
            }
            mMultipleSelectionModeCallback.notifyDataSetChanged();
        }

        @Override
        public void onNotifyActionModeDestroy() {
            // The action mode is gone, so the list returns to view mode.
            switchToViewMode();
        }
    };

    /**
     * Resolves the Uri through the MediaStore DATA column to a file path and tests that the file
     * exists. A null Uri, no cursor, an empty cursor or a null path gives false, and any cursor
     * returned is closed.
     */
    private boolean checkIfImageExists(Uri mUri) {
        boolean exists = false;
        if (mUri == null) {
            return exists;
        }
        ContentResolver cr = getContentResolver();
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = cr.query(mUri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String filePath = cursor.getString(0);
            if (filePath != null && new File(filePath).exists()) {
                exists = true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * Runs after every activity result; the return value of delete is not checked.
     */
    private void deleteTempCropFile() {
        File file = new File(getExternalFilesDir(null), TEMP_CROP_FILENAME);
        if (file != null) {
            file.delete();
        }
    }
}
