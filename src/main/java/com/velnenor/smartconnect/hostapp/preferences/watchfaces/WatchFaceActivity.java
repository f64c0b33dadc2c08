/*
 * Hosts the editor for one watch face. onCreate either loads an existing face by the unique id in
 * the intent, or turns a serialized template into a new numbered custom face; both are registered
 * as temporary in the application's WatchFaceStorage. The face view and a trash area both listen
 * to drags: picking a widget up off the face removes it and shows the trash, dropping it on the
 * trash discards it, and ending the drag anywhere else puts it back. Changes reported to onUpdated
 * refresh the list fragment's widget validity and make a temporary storage commit. onPause saves
 * the face only if it was edited, while back or up navigation marks an untouched face for
 * uninstall.
 */
package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFaceStorage;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.view.WatchFaceView;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.view.WidgetView;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Activity that displays the watch face view and the widget menu.
 */
public class WatchFaceActivity extends Activity implements View.OnDragListener,
        EditNameDialog.EditNameDialogListener, BasicDialogFragment.BasicDialogListener,
        WatchFaceView.WatchFaceChangeListener {

    public static final String WATCH_FACE = "WATCH_FACE";
    public static final String WATCH_FACE_EDIT = "WATCH_FACE_EDIT";
    public static final String WATCH_FACE_UNIQUE_ID = "WATCH_FACE_UNIQUE_ID";
    private static final String WATCH_FACE_NUMBER = "WATCH_FACE_NUMBER";
    protected static final int NUMBER_OF_LEVELS = 4;
    private WatchFaceView mWatchFaceView;
    private View mTrashLayout;
    /**
     * True only when an existing face was opened by id with the WATCH_FACE_EDIT extra set; onPause
     * then updates that face instead of adding it as a new selected one.
     */
    private boolean doEditWatchFace = false;

    private static final int WATCH_FACE_VIEW_DELAY = 200;
    private static final String WATCH_FACE_PREFERENCES = "WATCH_FACE_PREFERENCES";

    WatchFace mWatchFace = null;

    private ImageView mWatchImage;

    /**
     * Three states: false while a widget taken off the face is being dragged, true once it was
     * dropped on the face or in the trash, and null after the drag has ended. Hover and put-back
     * happen only in the false state.
     */
    private Boolean mPickedUpWidgetHandled = true;

    private WatchFaceStorage mStorage;
    private TextView mDeleteText;

    /**
     * Static, so it keeps its value across instances. It is read from storage only when a template
     * is turned into a new face, and onPause uses it to deselect the previous face.
     */
    private static int mCurrentSelectedWatchFace = -1;
    private int watchFaceNumber;
    private SharedPreferences preferences;

    /**
     * Returning true for every action keeps the trash receiving the whole drag. A drop here
     * deletes the widget: it was already removed from the face when the drag started, and setting
     * the flag to true stops onDrag's drag-ended branch from putting it back.
     */
    private final View.OnDragListener mTrashOnHoverListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            if (event.getAction() == DragEvent.ACTION_DROP) {
                Dbg.d("Dropped in trash");
                mWatchFaceView.endHover();
                hideTrash();
                mPickedUpWidgetHandled = true;

            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                mDeleteText.setTextColor(getResources()
                        .getColor(android.R.color.holo_red_dark));
            } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                mDeleteText.setTextColor(getResources().getColor(R.color.white));
            } else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {

            } else if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                // Drag-ended reaches this listener whether or not the drop landed in the trash, so
                // the colour reset and hide always happen here.
                mDeleteText.setTextColor(getResources().getColor(R.color.white));
                hideTrash();
                Dbg.d("Ended in trash");
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep free rotation.
        boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (!tabletSize) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_watchface);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mWatchFaceView = (WatchFaceView) findViewById(R.id.watch_face_view_1);
        mWatchFaceView.setOnDragListener(this);

        mTrashLayout = findViewById(R.id.rl_trash);
        mDeleteText = (TextView) findViewById(R.id.tv_trash);
        mTrashLayout.setOnDragListener(mTrashOnHoverListener);

        mStorage = getWatchFaceStorage();
        //gets existing custom watch face
        int watchFaceId = getIntent().getIntExtra(WATCH_FACE_UNIQUE_ID, -1);
        if (watchFaceId != -1) {
            // The face is also added as temporary, so the drag, commit and uninstall calls below
            // act on it like on a newly created face.
            mWatchFace = mStorage.getWatchFace(watchFaceId);
            //add the watchface to the list as temporary
            mStorage.addTempWatchFace(mWatchFace);
            doEditWatchFace = getIntent().getBooleanExtra(WATCH_FACE_EDIT, false);
        }
        //if there is no existing watch face we take the one passed in the intent
        if (mWatchFace == null) {
            // Read only on the template path, so onPause knows which face to deselect once three
            // are already selected.
            mCurrentSelectedWatchFace = mStorage.getCurrentSelectedWatchFace();
            mWatchFace = (WatchFace) getIntent().getSerializableExtra(WATCH_FACE);

            if (mWatchFace != null) {
                //when user selects a template we make it into
                //new watch face
                preferences = getSharedPreferences(WATCH_FACE_PREFERENCES, MODE_PRIVATE);
                // The counter defaults to 1, so the first face is named with the new_watch_face
                // string plus " 1". If 3 is stored, the face gets " 3" and 4 is saved for the next
                // one.
                watchFaceNumber = preferences.getInt(WATCH_FACE_NUMBER, 1);

                createNewCustomWatchFace();
            }
        }

        mWatchImage = (ImageView) findViewById(R.id.iv_watchface_container);
        // Math.random is below 1, so the product lies in 0 to 3, and the cast truncates it to a
        // case index. Black stays the default image.
        int watchColour = (int) (Math.random() * NUMBER_OF_LEVELS);

        int layout = R.drawable.watch_black;

        //Randomly set watch image per watch face
        switch (watchColour) {
            case 0:
                layout = R.drawable.watch_black;
                break;
            case 1:
                layout = R.drawable.watch_purple;
                break;
            case 2:
                layout = R.drawable.watch_black;
                break;
            case 3:
                layout = R.drawable.watch_turquoise;
                break;
            case 4:
                layout = R.drawable.watch_yellow;
                break;
        }
        mWatchImage.setImageResource(layout);

        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.container_fragment);
        // After recreation the fragment manager restores the previous fragment, so SelectFragment
        // is added only when the container is empty, avoiding a second copy.
        if (currentFragment == null) {
            //if there is no fragment display the options fragment
            getFragmentManager().beginTransaction()
                    .add(R.id.container_fragment, new SelectFragment()).commit();
        }

        //when backstack changes we need to get the current fragment
        //and update its widget options based on watchface
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                // After a back stack pop a widget list fragment may show again, so its entries are
                // checked again against the current face.
                Fragment fragment = getFragmentManager().findFragmentById(R.id.container_fragment);
                if (fragment instanceof WidgetFragment) {
                    if (mWatchFaceView != null && mWatchFaceView.getWatchFace() != null) {
                        ((WidgetFragment) fragment).updateWidgetValidity(mWatchFaceView.getWatchFace());
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mWatchFace stays null when the id was not found and no template extra was given; with
        // nothing to edit, the activity closes.
        if (mWatchFace != null) {
            mWatchFaceView.setWatchFace(mWatchFace);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mWatchFace.getName());
            }
        } else {
            if (Dbg.d()) {
                Dbg.w("Can't start WatchFace activity without a watchface, returning");
            }
            finish();
        }
    }

    /**
     * Turns the template watch face into a new custom watch face with a numbered name.
     */
    private void createNewCustomWatchFace() {
        // Needs preferences and watchFaceNumber set first, as onCreate does just before calling
        // it.
        mWatchFace.setName(getString(R.string.new_watch_face) + " " + watchFaceNumber);
        mStorage.addTempWatchFace(mWatchFace);
        mStorage.setTempWatchFaceFromHostAppUi(mWatchFace);

        //increment the number used for the next new watch face name
        preferences.edit().putInt(WATCH_FACE_NUMBER, ++watchFaceNumber).commit();

        // Records the new face's id in the intent, so a later onCreate that reads this intent
        // loads it by id instead of building another face from the template.
        getIntent().putExtra(WATCH_FACE_UNIQUE_ID, mWatchFace.getCid());
    }

    private WatchFaceStorage getWatchFaceStorage() {
        CostanzaHostApplication hostApp = (CostanzaHostApplication) getApplicationContext();
        return hostApp.getWatchFaceStorage();
    }

    @Override
    protected void onPause() {
        if (mWatchFaceView != null) {
            mWatchFaceView.onPause();
            // The preview is refreshed before the save below, so the stored face carries the
            // current picture.
            mWatchFaceView.updatePreview();
        }
        //save the watch face only if it was edited
        if (mWatchFace != null && mWatchFace.getLastEditedTime() != 0) {
            //checks if watchface is currently being edited or created
            if (!doEditWatchFace) {
                //if 3 watch faces are already selected, deselect the currently selected one
                if (WatchFaceListActivity.mSelectedCount >= 3) {
                    try {
                        mStorage.getWatchFace(mCurrentSelectedWatchFace).setSelected(false);
                    } catch (Exception e) {
                        Dbg.d("CurrentWatchFace: " + mCurrentSelectedWatchFace);
                        Dbg.d(e.toString());
                    }
                    WatchFaceListActivity.mSelectedCount--;
                }

                //add the created watch face to list
                mStorage.setCurrentSelectedWatchFace(mWatchFace.getCid());
                mStorage.addWatchFace(mWatchFace);
                mStorage.setWatchFaceSelectionFromHostAppUi(mWatchFace);
            } else {
                //update the existing watch face
                mStorage.editWatchFaceSelectionFromHostAppUi(mWatchFace);
            }

            Toast.makeText(this, R.string.watch_face_saved_toast_string, Toast.LENGTH_SHORT).show();
        }
        super.onPause();
    }

    /**
     * If user use back button and there are no fragments in the back stack we should delete the
     * unedited watch face
     */
    @Override
    public void onBackPressed() {
        // With fragments on the back stack, back only pops a fragment; with none it leaves the
        // activity, so an untouched face is dropped first.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            deleteUneditedWatchface();
        }
        super.onBackPressed();
    }
    /**
     * Delete the watch face only if user didn't edit the selected template
     */
    private void deleteUneditedWatchface() {
        // A last edited time of zero means the template was never changed, so only such faces are
        // marked for uninstall.
        if (mWatchFace != null && mWatchFace.getLastEditedTime() == 0) {
            mStorage.markTempWatchFaceForUninstall();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.watch_face_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home leaves the editor too, so the untouched face is dropped as on back.
                // CLEAR_TOP then returns to an existing list activity instead of stacking a new
                // one.
                deleteUneditedWatchface();
                //navigate home
                Intent intent = new Intent(this, WatchFaceListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_watch_face_rename:
                showEditNameDialog();
                break;
            case R.id.menu_watch_face_clear:
                showConfirmClearDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    void showConfirmClearDialog() {
        DialogFragment newFragment = BasicDialogFragment
                .newInstance(getString(R.string.watch_face_confirm_clear_string));
        newFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void doPositiveClick() {
        // Called by the confirmation dialog from showConfirmClearDialog.
        clearWatchFace();
    }

    @Override
    public void doNegativeClick() {

    }

    /**
     * Remove all widgets from watchface View.
     */
    private void clearWatchFace() {
        mWatchFaceView.clearWatchFace();
        mWatchFaceView.invalidate();
        if (mWatchFaceView.getWatchFace() != null) {
            // Clearing does not go through the view's change callback here, so onUpdated is called
            // directly to refresh validity and commit.
            onUpdated(mWatchFaceView.getWatchFace());
        }
    }

    /**
     * Displays a dialog where user can edit the watch faces name.
     */
    private void showEditNameDialog() {
        FragmentManager fm = getFragmentManager();
        EditNameDialog.newInstance(mWatchFaceView.getWatchFace().getName())
                .show(fm, "fragment_edit_name");
    }

    @Override
    public void onFinishEditDialog(String inputText) {
        mWatchFaceView.getWatchFace().setName(inputText);
        getActionBar().setTitle(inputText);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DROP) {
            dropWidget(v, event);
            mPickedUpWidgetHandled = true;
        } else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
        } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
            Dbg.d("Exited, end hover");
            mWatchFaceView.endHover();
        } else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            if (mPickedUpWidgetHandled != null && !mPickedUpWidgetHandled) {
                WidgetView view = (WidgetView) event.getLocalState();
                mWatchFaceView.hover(view, event);
            }
        } else if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            Object object = event.getLocalState();
            // Drag-started reaches every listening view. A widget already on the face is hidden,
            // and a true result from removeWidget marks it as picked up and shows the trash.
            if (object instanceof WidgetView) {
                WidgetView widget = (WidgetView) object;
                if (widget.getParent() instanceof WatchFaceView) {
                    ((View) object).setVisibility(View.GONE);
                }
                boolean handled = mWatchFaceView.removeWidget(widget, true);
                if (handled) {
                    //The watchface removed the widget which was picked up here.
                    v.invalidate();
                    Dbg.d("Started success in watchface");
                    mPickedUpWidgetHandled = false;
                    showTrash();
                }
            }
        } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
            Dbg.d("Ended in watchface");
            // Still false means the drop went neither onto the face nor into the trash, so the
            // widget goes back to where it was.
            if (mPickedUpWidgetHandled != null && !mPickedUpWidgetHandled) {
                //A widget was picked up but was never dropped inside the watchface. Add it back to the watchface.
                dropWidgetBack(v, event);
            }
            // Reset to null so leftover location events do not hover a widget that is no longer
            // dragged.
            mPickedUpWidgetHandled = null;
            mWatchFaceView.endHover();
        }
        return true;
    }

    private void showTrash() {
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this,
                R.anim.anim_trash_in);
        hyperspaceJumpAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The trash is made visible at animation start so the slide-in can be seen.
                mTrashLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        mTrashLayout.startAnimation(hyperspaceJumpAnimation);
    }

    private void hideTrash() {
        final View trashLayout = findViewById(R.id.rl_trash);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this,
                R.anim.anim_trash_out);
        hyperspaceJumpAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set to GONE only at animation end, so the slide-out plays before the trash
                // disappears.
                trashLayout.setVisibility(View.GONE);
            }
        });
        trashLayout.startAnimation(hyperspaceJumpAnimation);
    }

    /**
     * Since the WatchFaceView never accepted the widget it must be restored to its original place.
     */
    private void dropWidgetBack(View v, DragEvent event) {
        View view = (View) event.getLocalState();

        if (view instanceof WidgetView) {
            mWatchFaceView.dropPickedUpWidgetBack((WidgetView) view);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the dropped widget to the watch face at the drop position.
     */
    private void dropWidget(View v, DragEvent event) {
        View view1 = (View) event.getLocalState();
        ViewGroup owner = (ViewGroup) v;

        if (owner instanceof WatchFaceView
                && view1 instanceof WidgetView) {
            WatchFaceView watchfaceView1 = (WatchFaceView) owner;

            // The drop coordinates are relative to the face view, which places the widget there.
            boolean dropped = watchfaceView1.addWidget((WidgetView) view1, event.getX(), event.getY(),
                    true);
            if (dropped) {
                // The widget view is made visible again after the add attempt, whether it
                // succeeded or not.
                view1.setVisibility(View.VISIBLE);
            } else {
                view1.setVisibility(View.VISIBLE);
            }
        } else if (view1 instanceof WidgetView) {

        }
    }

    /**
     * Adds a widget without a position; returns false when the face view is missing or refuses the
     * widget.
     */
    public boolean addWidget(final WidgetView widgetView) {
        boolean addSucessfull = false;
        if (mWatchFaceView != null) {
            addSucessfull = mWatchFaceView.addWidget(widgetView);
        }
        return addSucessfull;
    }

    @Override
    public void onUpdated(WatchFace watchFace) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container_fragment);
        if (fragment instanceof WidgetFragment) {
            ((WidgetFragment) fragment).updateWidgetValidity(watchFace);
        }
        // Only a temporary commit is made here; the final add or edit of the face happens in
        // onPause.
        mStorage.temporaryCommit();
    }

}
