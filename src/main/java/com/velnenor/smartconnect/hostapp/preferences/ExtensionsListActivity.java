/*
 * Adds a category picker for searching extensions to the list screen inherited from
 * ExtensionsListBaseActivity. searchExtensions builds and shows the dialog. The tapped row index
 * selects a search term from an array parallel to the visible labels, and that term is passed to
 * sendMarketExtensionsSearchIntentSmartWatch2. Whether the dialog is open, its scroll position and
 * its selection are saved across recreation and reapplied in onResume. Any dismissal clears the
 * open flag.
 */
package com.velnenor.smartconnect.hostapp.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.smartwatch2.R;

public class ExtensionsListActivity 
    extends ExtensionsListBaseActivity {

    // used for retrieving dialog state
    private static final String CATEGORY_POSITION = "CategoryPosition";
    private static final String CATEGORY_SELECTION = "categorySelection";
    private static final String SHOW_CATEGORY_DIALOG = "showCategoryDialog";

    private ArrayAdapter<String> mCategoriesAdapter;

    private AlertDialog mCategoryDialog;
    private int mCategoryVisiblePosition;
    /**
     * Index into both mCategoryLabels and mCategories; it defaults to 0, so the first category is
     * used if the user never taps a row.
     */
    private int mCategoryItemSelected;
    // indicates if category dialog is open or not, used to keep it open when rotating screen
    private Boolean mShowCategoryDialog = false;
    /**
     * Labels shown to the user and search terms are read from two resource arrays that must share
     * the same order and length.
     */
    private String[] mCategoryLabels = null;
    private String[] mCategories = null;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // retrieving Bundle parameters on rotating screen
            mShowCategoryDialog = savedInstanceState.getBoolean(SHOW_CATEGORY_DIALOG);
            // Position and selection are only restored when the dialog was open; otherwise they
            // keep their defaults.
            if (mShowCategoryDialog) {
                mCategoryVisiblePosition = savedInstanceState.getInt(CATEGORY_POSITION);
                mCategoryItemSelected = savedInstanceState.getInt(CATEGORY_SELECTION);
            }
        }
    }

    @Override
    protected void onResume() {
        // createCategoryDialog replaces mListView, so the restored scroll position and check are
        // applied to the new list.
        if (mShowCategoryDialog) {
            mCategoryDialog = createCategoryDialog();
            mCategoryDialog.show();
            mListView.setSelection(mCategoryVisiblePosition);
            mListView.setItemChecked(mCategoryItemSelected, true);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dismisses any open category dialog while the activity is paused.
        if (mCategoryDialog != null) {
            mCategoryDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mCategoryDialog = null;
        super.onDestroy();
    }

    // saves extra state information
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SHOW_CATEGORY_DIALOG, mShowCategoryDialog);
        if (mShowCategoryDialog) {
            if (mCategoryDialog == null) {
                Dbg.d("mCategoryDialog is null!");
            }
            // insert category state information
            outState.putInt(CATEGORY_POSITION, mListView.getFirstVisiblePosition());
            outState.putInt(CATEGORY_SELECTION, mCategoryItemSelected);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no menu item reaches super's handler; only the home item
        // closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Show dialog for extension search selection.
     */
    @Override
    public void searchExtensions() {
        mCategoryDialog = createCategoryDialog();
        mCategoryDialog.show();
        // Setting the flag lets onSaveInstanceState and onResume reopen the dialog after rotation.
        mShowCategoryDialog = true;
    }

    /**
     * Rebuilds the view, reloads both arrays and creates a new adapter each time, so a reopened
     * dialog never reuses the previous list.
     */
    private AlertDialog createCategoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.get_more_apps_header);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialoglayout = inflater.inflate(R.layout.search_app_dialog, null);
        mListView = (ListView) dialoglayout.findViewById(R.id.applicationCategoriesList);
        mCategoryLabels = getResources().getStringArray(R.array.applicationCategoriesText);
        mCategories = getResources().getStringArray(R.array.applicationCategoriesSearchTerms);
        mCategoriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mCategoryLabels);
        mListView.setAdapter(mCategoriesAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Pre-checks the remembered row, so a restored dialog shows the earlier choice.
        mListView.setItemChecked(mCategoryItemSelected, true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // A tap only records the index; the search starts from the positive button.
                mCategoryItemSelected = position;
            }
        });

        // Provide the dialog's view to this builder
        builder.setView(dialoglayout);
        builder.setNegativeButton(R.string.extension_category_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.extension_category_button_search, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Looks up the search term at the same index as the checked label.
                String category = mCategories[mCategoryItemSelected];
                sendMarketExtensionsSearchIntentSmartWatch2(category);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // Runs after cancel, search or any other dismissal, clearing the dialog reference and the
        // flag so the dialog is not reopened on resume.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                mCategoryDialog = null;
                mShowCategoryDialog = false;
            }
        });
        return dialog;
    }

    /**
     * AlertDialog subclass whose constructor only passes the context to AlertDialog.
     */
    static class CategoryAlertDialog extends AlertDialog {

        protected CategoryAlertDialog(Context context) {
        super(context);

        }

    }
}
