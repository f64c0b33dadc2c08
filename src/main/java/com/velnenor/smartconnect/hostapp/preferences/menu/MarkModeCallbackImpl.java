package com.velnenor.smartconnect.hostapp.preferences.menu;

import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Implements the action mode callback for mark mode. It inflates the menu, puts a selection
 * spinner in the custom view, and forwards menu and spinner events to the MarkableListener.
 */
public class MarkModeCallbackImpl implements MarkModeCallback  {

    /** The Context in which this class could create instances from resources */
    private final Context mContext;

    /* Private class variables */
    private MarkableListener mMarkListener;
    private ActionMode mMultiSelectionMode;
    private ArrayAdapter<CharSequence> mAdapter;

    /** Indicate whether the spinner has been initialized or not */
    protected boolean spinnerInited;

    /** The menu related to the mark mode */
    public Menu mActionMenu;

    /**
     * The custom view related to the mark mode, it contains the selection spinner.
     */
    public View mCustomView;
    /** Holds data together with the mark mode */
    private SelectionData mData;

    /**
     * Constructor for the mark mode callback.
     *
     * @param context The context of the parent this mark mode is about be injected in
     * @param data SelectionData
     */
    public MarkModeCallbackImpl(Context context, SelectionData data) {
        mContext = context;
        this.mData = data;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The mode is kept so that initSelectionMenu can set its custom view. This assignment must
        // come before the call below.
        mMultiSelectionMode = mode;

        final MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.multi_select_options_menu, menu);
        mActionMenu = menu;
        initSelectionMenu();

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The listener may not be set yet. The mode is still prepared either way.
        if (mMarkListener != null) {
            mMarkListener.onUpdateActionMenu();
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mMode, MenuItem item) {
        /* For the moment we only call interface method on the feature selected */
        boolean swallowEvent = true;
        if (mMarkListener != null) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    mMarkListener.onDeleteMarkedItems();
                    break;
                default:
                    // Only delete is handled. Other items are reported as not consumed. With no
                    // listener set, every click is reported as consumed.
                    swallowEvent = false;
            }
        }
        return swallowEvent;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        /* Delegate message to who ever might be interested in notifying MarkMode is destroyed */
        if (mMarkListener != null) {
            mMarkListener.onNotifyActionModeDestroy();
            // Clearing the listener after notifying means no callback reaches it after destroy. A
            // new mode needs setMarkCallBackListener again.
            mMarkListener = null;
        }
        // getActionMenu returns null once the mode is destroyed.
        mActionMenu = null;
    }

    /**
     * Set the MarkableListener in which callback methods are triggered when
     * corresponding menu event is invoked.
     *
     * @param markListener MarkableListener
     */
    public void setMarkCallBackListener(MarkableListener markListener) {
        this.mMarkListener = markListener;
    }

    /**
     * Initiate view stuff to start displaying the mark mode menu.
     */
    private void initSelectionMenu() {
        mCustomView = LayoutInflater.from(mContext).
                inflate(R.layout.action_mode_selection, null);
        Spinner selectionSpinner = (Spinner) mCustomView.findViewById(
                R.id.select_item_num);

        mAdapter = ArrayAdapter.createFromResource(
                mContext, R.array.mark_menu, R.layout.menu_spinner);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (selectionSpinner != null) {
            /* Create the selection adapter */
            mAdapter = ArrayAdapter.createFromResource(mContext, R.array.mark_menu,
                    R.layout.menu_spinner);
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The selection data goes back to the mark-all position each time the menu is built.
            mData.setEnabledPosition(MarkModeCallback.MARK_ALL_POSITION);
            spinnerInited = false;

            selectionSpinner.setAdapter(
                    new SelectionSpinnerAdapter(mAdapter, R.layout.menu_spinner,
                            mContext, mData));
            selectionSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            // The first call comes from the initial layout of the spinner
                            if (!spinnerInited) {
                                // The spinner reports its initial selection once during layout.
                                // That first call only sets the flag, so opening the mode neither
                                // marks nor unmarks anything.
                                spinnerInited = true;
                            } else {
                                // Any position other than MARK_ALL_POSITION is treated as unmark
                                // all.
                                if (position == MARK_ALL_POSITION) {
                                    mMarkListener.onMarkAll();
                                } else {
                                    mMarkListener.onUnMarkAll();
                                }
                                // Redraws the spinner against the state the listener has just
                                // changed.
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Do nothing
                        }

                    });
        }

        /* Kick of the mark mode */
        mMultiSelectionMode.setCustomView(mCustomView);
    }

    @Override
    public void notifyDataSetChanged() {
        // mAdapter is null until onCreateActionMode has run, so this is a no-op before then.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Menu getActionMenu() {
        return mActionMenu;
    }


}
