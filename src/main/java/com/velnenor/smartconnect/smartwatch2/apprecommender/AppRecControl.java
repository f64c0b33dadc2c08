/*
 * Drives a recommended-apps screen on a remote display by broadcasting layout, list, image and
 * start intents to a host package instead of drawing views itself. The constructor sends the start
 * request; showList parses the recommendation XML into mItems and sends the list layout, its row
 * count and a scroll position, after which the host asks for each row through onRequestListItem.
 * Clicks and the back key move through three states: list, info page (TEXT_STATE) and install
 * popup (INSTALL_STATE). mItems and mItem are shared by every page, so a showList call must have
 * filled mItems before any item-indexed method runs. Every outgoing intent passes through
 * sendToHostApp, which tags it with this package and limits delivery to the host package and
 * permission.
 */
package com.velnenor.smartconnect.smartwatch2.apprecommender;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppRecControl {

    /**
     * The current layout state.
     */
    private int mState = LIST_STATE;

    /**
     * These are the different states that can be occupied.
     */
    private static final int LIST_STATE = 0;

    /**
     * The info page for mItem is showing; the back key returns to the list.
     */
    private static final int TEXT_STATE = 1;

    /**
     * Set by doInstall before the install intent is launched; on resume the popup reappears only
     * while mShowInstall is still true, and the back key returns to the info page.
     */
    private static final int INSTALL_STATE = 2;

    /**
     * Replaced on each showList by a fresh parse; it is indexed both by the row positions the host
     * asks for and by mItem, so those must stay below its size.
     */
    private ArrayList<AppRecDataReader.AppRecItem> mItems;

    private Context mCtxt;

    private String mHostAppPackageName;

    /**
     * Rebuilt on every splitString call with one entry per wrapped line of the measured text.
     */
    private ArrayList<String> mDescrStrings = null;

    /**
     * Index into mItems of the selected recommendation; set by a list click, then reused by the
     * info page, install, resume and as the scroll position sent by showMainList, so the list
     * reopens at the last selected row.
     */
    private int mItem = 0;

    /**
     * Read once in the constructor from a dimension resource and used by splitString as the
     * maximum wrapping width.
     */
    private int mCostanzaWidth;

    /**
     * Read once in the constructor; splitString passes it with UNSPECIFIED mode, so it does not
     * limit the measured height.
     */
    private int mCostanzaHeight;

    /**
     * Used to disable the installation popup. Will default to be true, and can be
     * toggled with the checkbox.
     */
    private boolean mShowInstall = true;

    /**
     * Reads the control size, rejects a null handler with IllegalArgumentException, then at once
     * broadcasts the start request; the handler is checked but not stored.
     */
    AppRecControl(final String hostAppPackageName, final Context context, final Handler handler) {

        mCtxt = context;
        mHostAppPackageName = hostAppPackageName;
        mCostanzaWidth = getSupportedControlWidth(context);
        mCostanzaHeight = getSupportedControlHeight(context);

        if (Dbg.d()) {
            Dbg.d("            - - -  AppRecControl constructor: hostApp = " + mHostAppPackageName);
        }

        if (handler == null) {
            throw new IllegalArgumentException("handler == null");
        }
        if (Dbg.d()) {
            Dbg.d("            - - -  AppRecControl constructor: start request");
        }
        // Sending the start request here is why onStart has nothing left to do.
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.START_REQUEST");
        sendToHostApp(intent);
    }

    private void showMainList() {
        if (Dbg.d()) {
            Dbg.d("            - - -  AppRecControl showMainList, at " + mItem);
        }
        // The layout goes out without data; rows are filled later on demand, so the count must
        // follow it for the host to know how many rows to ask for, and the position then scrolls
        // to mItem.
        showLayout(R.layout.apprec_list, null);
        // Assuming that we've just showed the list
        sendListCount(R.id.apprec_list_id, mItems.size());
        sendListPosition(R.id.apprec_list_id, mItem);
    }

    private void readAppsToRec() {
        if (Dbg.d()) {
            Dbg.d("            - - -  AppRecControl readAppsToRec ");
        }
        AppRecDataReader parser = new AppRecDataReader();
        int xmlId = R.xml.prelisted_extensions;
        // Reads the compiled XML resource; namespace processing is switched on before
        // parseAndCheck so namespaces are reported while it parses.
        XmlResourceParser xrp = mCtxt.getResources().getXml(xmlId);

        try {
            xrp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // On XmlPullParserException the error is logged and mItems keeps its earlier value,
            // which is null if no parse has succeeded yet.
            mItems = parser.parseAndCheck(mCtxt, xrp);
            if (Dbg.d()) {
                Dbg.d("AppRecControl readAppsToRec parse finished, size: " + mItems.size());
            }
        } catch (XmlPullParserException e) {
            Dbg.e("AppRecControl readAppsToRec XML exception: ", e);
        }
    }

    /**
     * Get the supported control width.
     *
     * @param context User context.
     * @return Width of the control in pixels.
     */
    public static int getSupportedControlWidth(final Context context) {
        // getDimensionPixelSize turns the density-dependent dimension into a whole number of
        // pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.costanza_width);
    }

    /**
     * Get the supported control height.
     *
     * @param context User context.
     * @return Height of the control in pixels.
     */
    public static int getSupportedControlHeight(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.costanza_height);
    }

    public void onDestroy() {
        if (Dbg.d()) {
            Dbg.d("AppRecControl onDestroy");
        }
    }

    public void onStart() {
        // Nothing to do; the start request is sent from the constructor.
        if (Dbg.d()) {
            Dbg.d("AppRecControl onStart (we do nothing special here)");
        }
    }

    public void onStop() {
        if (Dbg.d()) {
            Dbg.d("AppRecControl onStop");
        }
    }

    /**
     * Called when the control is paused.
     */
    public void onPause() {
        if (Dbg.d()) {
            Dbg.d("AppRecControl onPause");
        }
    }

    /**
     * Called when the control is resumed.
     */
    public void onResume() {
        if (Dbg.d()) {
            Dbg.d(" - - -  AppRecControl onResume - - -  state: " + mState);
        }

        // Restores the page for the saved state: the info page needs a non-empty list to index
        // mItem, and the popup returns only while enabled; every other case, including
        // INSTALL_STATE with the popup disabled, falls back to showList, which reparses the XML.
        if (mState == TEXT_STATE && mItems != null && mItems.size() > 0) {
            showInfoPage(mItem);
        } else if (mState == INSTALL_STATE && shouldShowInstallPopup()) {
            showInstallPopup();
        } else {
            // Default action, go to the list
            showList();
        }

    }

    /**
     * Reads the recommended apps and shows them in the list.
     */
    public void showList() {
        if (Dbg.d()) {
            Dbg.d(" - - -  AppRecControl showList");
        }
        // State is reset before the reparse, so whatever page was showing, the next click and back
        // key act as on the list.
        mState = LIST_STATE;
        readAppsToRec();
        showMainList();
    }

    /**
     * Only requests for the recommendation list are answered. Position is used as both id and
     * position, so the listItemId later passed to onListItemClick is directly an index into
     * mItems.
     */
    public void onRequestListItem(final int layoutReference, final int position) {
        if (Dbg.d()) {
            Dbg.d(" - - -  onRequestListItem ");
        }
        if (layoutReference == R.id.apprec_list_id) {
            ControlListItem item = new ControlListItem();
            item.layoutReference = R.id.apprec_list_id;
            item.listItemId = position;
            item.listItemPosition = position;
            item.dataXmlLayout = R.layout.apprec_list_item;

            // Now, implement the details of the list items
            AppRecDataReader.AppRecItem recItem = mItems.get(position);
            ArrayList<Bundle> bundles = new ArrayList<Bundle>();

            Bundle name = new Bundle();
            name.putInt("layout_reference", R.id.apprec_list_item_name);
            name.putString("text_from extension", recItem.getName());
            bundles.add(name);

            Bundle category = new Bundle();
            category.putInt("layout_reference", R.id.apprec_list_item_category);
            category.putString("text_from extension", recItem.getCategory());
            bundles.add(category);

            Bundle company = new Bundle();
            company.putInt("layout_reference", R.id.apprec_list_item_company);
            company.putString("text_from extension", recItem.getCompany());
            bundles.add(company);

            Bundle picture = new Bundle();
            picture.putInt("layout_reference", R.id.apprec_list_item_picture);

            // Builds an android.resource URI with this package as authority; the first character
            // of getImageURI is dropped before the rest becomes the single path segment, so a
            // value like "/42" gives path 42.
            String img = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(mCtxt.getPackageName()).appendPath(recItem.getImageURI().substring(1))
                    .toString();
            picture.putString("data_uri", img);
            bundles.add(picture);

            Bundle badge = new Bundle();

            // Both branches use the same badge reference and differ only in the drawable, so every
            // row carries five bundles: name, category, company, picture and badge.
            if (recItem.isInstalled()) {
                badge.putInt("layout_reference", R.id.apprec_list_item_badge);
                String starImg = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(mCtxt.getPackageName()).appendPath(Integer.toString(R.drawable.apprecommender_installed_badge))
                        .toString();
                badge.putString("data_uri", starImg);
                bundles.add(badge);
            } else {
                badge.putInt("layout_reference", R.id.apprec_list_item_badge);
                String starImg = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(mCtxt.getPackageName()).appendPath(Integer.toString(R.drawable.apprecommender_not_installed_badge))
                        .toString();
                badge.putString("data_uri", starImg);
                bundles.add(badge);
            }

            // toArray with an exactly sized array fills it in insertion order.
            item.layoutData = bundles.toArray(new Bundle[bundles.size()]);
            sendListItem(item);

        }
    }

    public void onListItemClick(final ControlListItem listItem, final int clickType,
            final int itemLayoutReference) {

        if (Dbg.d()) {
            Dbg.d("            - - -  AppRecControl onListItemClick on: " + listItem.listItemId);
        }

        // Clicks act only on the list page; the id is the row index set in onRequestListItem, so
        // it selects the same item the row showed.
        if (mState == LIST_STATE) {
            mItem = listItem.listItemId;
            showInfoPage(mItem);
        }
    }

    public void onKey(final int action, final int keyCode, final long timeStamp) {
        if (Dbg.d()) {
            Dbg.d("            - - -  AppRecControl onKey ");
        }

        // Only the release (1) of the back key (7) acts; its press and other keys are ignored.
        if (action != 1 || keyCode != 7) {
            return;
        }
        if (mState == LIST_STATE) {

        } else if (mState == TEXT_STATE) {
            // Back from the info page goes to the list, which reloads the items.
            showList();
        } else if (mState == INSTALL_STATE) {
            // Back from the install popup returns to the info page of the same item.
            showInfoPage(mItem);
        }
    }

    /**
     * Swipes are ignored on every page.
     */
    public void onSwipe(int direction) {
    }

    /**
     * Immutable holder for a click on a layout object; onObjectClick reads only the layout
     * reference.
     */
    public static class ControlObjectClickEvent {
        private final int mClickType;
        private final long mTimeStamp;
        private final int mLayoutReference;

        public ControlObjectClickEvent(final int clickType, final long timeStamp,
                final int layoutReference) {
            mClickType = clickType;
            mTimeStamp = timeStamp;
            mLayoutReference = layoutReference;
        }

        public int getClickType() {
            return mClickType;
        }

        public long getTimeStamp() {
            return mTimeStamp;
        }

        public int getLayoutReference() {
            return mLayoutReference;
        }
    }

    public void onObjectClick(final ControlObjectClickEvent event) {
        int id = event.getLayoutReference();
        // The install area either returns to the list when the item is already installed or starts
        // the install for mItem.
        if (id == R.id.apprec_item_install_layout) {
            if (mItems.get(mItem).isInstalled()) {
                if (Dbg.d()) {
                    Dbg.d("            - - -  AppRecControl onObjectClick already installed");
                }
                showList();
            } else {
                if (Dbg.d()) {
                    Dbg.d("            - - -  AppRecControl onObjectClick start install");
                }
                doInstall();
            }

        }

        if (id == R.id.apprec_install_checkbox) {
            if (Dbg.d()) {
                Dbg.d("            - - -  AppRecControl onObjectClick checkbox click");
            }
            // Toggling only resends the checkbox image instead of rebuilding the whole popup
            // layout.
            mShowInstall = !mShowInstall;
            resendCheckbox();
        }

        // The OK area of the popup closes it and returns to the list.
        if (id == R.id.apprec_install_check_layout) {
            if (Dbg.d()) {
                Dbg.d("            - - -  AppRecControl onObjectClick final check, back to list.");
            }
            showList();
        }
    }

    public void showInfoPage(final int listItemId) {
        if (Dbg.d()) {
            Dbg.d("            - - -  AppRecControl showInfoPage for: " + listItemId);
        }
        // State is set first; both branches send the same six layout references and differ only in
        // layout resource, icon and install text.
        mState = TEXT_STATE;
        AppRecDataReader.AppRecItem recItem = mItems.get(listItemId);
        ArrayList<Bundle> bundles = new ArrayList<Bundle>();
        // First of all, insert the main application data, from the drawn XML.
        Bundle name = new Bundle();
        name.putInt("layout_reference", R.id.apprec_item_name);
        name.putString("text_from extension", recItem.getName());
        bundles.add(name);

        Bundle category = new Bundle();
        category.putInt("layout_reference", R.id.apprec_item_category);
        category.putString("text_from extension", recItem.getCategory());
        bundles.add(category);

        Bundle company = new Bundle();
        company.putInt("layout_reference", R.id.apprec_item_company);
        company.putString("text_from extension", recItem.getCompany());
        bundles.add(company);

        Bundle picture = new Bundle();
        picture.putInt("layout_reference", R.id.apprec_item_picture);
        String img = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(mCtxt.getPackageName()).appendPath(recItem.getImageURI().substring(1))
                .toString();
        picture.putString("data_uri", img);
        bundles.add(picture);

        // Secondly, implement details based on whether the app is installed or not
        if (recItem.isInstalled()) {
            // We aren't allowed to install an app that is already on the phone.
            // Thus, do nothing to facilitate this, but instead allow pressing back.
            Bundle instPic = new Bundle();
            instPic.putInt("layout_reference", R.id.apprec_item_install_picture);
            String instImg = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(mCtxt.getPackageName())
                    .appendPath(Integer.toString(R.drawable.gen_ok_icon))
                    .toString();
            instPic.putString("data_uri", instImg);
            bundles.add(instPic);

            Bundle install = new Bundle();
            install.putInt("layout_reference", R.id.apprec_item_install);
            install.putString("text_from extension", mCtxt.getString(R.string.apprec_installed_txt));
            bundles.add(install);

            showLayout(R.layout.apprec_item_page_inst, bundles.toArray(new Bundle[bundles.size()]));
        } else {
            // Not installed: offer installing it on the phone.
            Bundle instPic = new Bundle();
            instPic.putInt("layout_reference", R.id.apprec_item_install_picture);
            String instImg = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(mCtxt.getPackageName())
                    .appendPath(Integer.toString(R.drawable.apprecommender_install_on_phone_icon))
                    .toString();
            instPic.putString("data_uri", instImg);
            bundles.add(instPic);

            Bundle install = new Bundle();
            install.putInt("layout_reference", R.id.apprec_item_install);
            install.putString("text_from extension", mCtxt.getString(R.string.apprec_install_txt));
            bundles.add(install);

            showLayout(R.layout.apprec_item_page, bundles.toArray(new Bundle[bundles.size()]));
        }
    }

    /**
     * Lets a TextView wrap the text as it would on the remote screen, then keeps each wrapped line
     * as a separate string. For text that wraps into three lines, mDescrStrings ends up with three
     * entries whose concatenation is the original text.
     */
    public void splitString(TextView tv, final String s) {

        tv.setText(s);

        // AT_MOST caps the width at the control width, while UNSPECIFIED leaves height free so
        // every line is laid out.
        int widthMS = View.MeasureSpec.makeMeasureSpec(mCostanzaWidth, View.MeasureSpec.AT_MOST);
        int heightMS = View.MeasureSpec.makeMeasureSpec(mCostanzaHeight, View.MeasureSpec.UNSPECIFIED);
        // Measuring builds the text layout whose line count and line boundaries are read below; it
        // must happen after setText.
        tv.measure(widthMS, heightMS); // this is important

        int lineCount = tv.getLineCount();
        mDescrStrings = new ArrayList<String>(lineCount);

        for (int i = 0; i < lineCount; i++) {
            int lineStart = tv.getLayout().getLineStart(i);
            int lineEnd = tv.getLayout().getLineEnd(i);
            // getLineEnd is exclusive, so each substring runs from the first character of a line
            // up to the start of the next.
            String line = tv.getText().subSequence(lineStart, lineEnd).toString();

            mDescrStrings.add(line);
        }

        if (Dbg.d()) {
            Dbg.d("            - - -  AppRecControl splitString lines: " + mDescrStrings.size());
        }
        for (String ss : mDescrStrings) {
            if (Dbg.d()) {
                Dbg.d("     : " + ss);
            }
        }
    }

    public void doInstall() {
        // State is set before launching; if the launch fails, showInfoPage switches back to
        // TEXT_STATE.
        mState = INSTALL_STATE;

        // Install the Application
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Try to install the application from the Market with info from XML file
        Uri uri = Uri.parse("market://details?id=" + mItems.get(mItem).getKey());
        intent.setData(uri);
        try {
            mCtxt.startActivity(intent); // Install
        } catch (RuntimeException e) {
            if (Dbg.d()) {
                Dbg.d("AppRecControl couldn't launch market for "
                        + uri.toString());
            }
            showInfoPage(mItem);
            return;
        }

        // Show a popup here
        if (shouldShowInstallPopup()) {
            showInstallPopup();
        } else {
            showList();
        }
    }

    private void showInstallPopup() {
        ArrayList<Bundle> bundles = new ArrayList<Bundle>();

        Bundle textOne = new Bundle();
        textOne.putInt("layout_reference", R.id.apprec_install_text_one);
        textOne.putString("text_from extension", mCtxt.getString(R.string.apprec_install_txt_one));
        bundles.add(textOne);

        Bundle checkBox = new Bundle();
        String symbol = null;
        // While mShowInstall is true the unchecked drawable is sent, and the checked one
        // otherwise; resendCheckbox uses the same mapping so both stay in step.
        if (mShowInstall) {
            symbol = Integer.toString(R.drawable.unchecked);
        } else {
            symbol = Integer.toString(R.drawable.checked);
        }
        checkBox.putInt("layout_reference", R.id.apprec_install_checkbox);
        String img = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(mCtxt.getPackageName()).appendPath(symbol)
                .toString();
        checkBox.putString("data_uri", img);
        bundles.add(checkBox);

        Bundle textTwo = new Bundle();
        textTwo.putInt("layout_reference", R.id.apprec_install_text_two);
        textTwo.putString("text_from extension", mCtxt.getString(R.string.apprec_install_txt_two));
        bundles.add(textTwo);

        Bundle check = new Bundle();
        check.putInt("layout_reference", R.id.apprec_install_check_picture);
        String checkImg = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(mCtxt.getPackageName())
                .appendPath(Integer.toString(R.drawable.gen_ok_icon))
                .toString();
        check.putString("data_uri", checkImg);
        bundles.add(check);

        // Four bundles are sent: two texts, the checkbox image and the OK picture.
        showLayout(R.layout.apprec_install, bundles.toArray(new Bundle[bundles.size()]));
    }

    /**
     * Update the checkbox.
     */
    private void resendCheckbox() {
        int symbol;
        // Same true-to-unchecked mapping as showInstallPopup.
        if (mShowInstall) {
            symbol = R.drawable.unchecked;
        } else {
            symbol = R.drawable.checked;
        }

        sendImage(R.id.apprec_install_checkbox, symbol);
    }

    /**
     * Check whether the install popup should be shown.
     *
     * @return true if the install popup should be shown.
     */
    private boolean shouldShowInstallPopup() {
        return mShowInstall;
    }

    protected void showLayout(final int layoutId, final Bundle[] layoutData) {
        final Intent intent = new Intent("com.sonyericsson.extras.aef.control.PROCESS_LAYOUT");
        intent.putExtra("data_xml_layout", layoutId);
        // A null or empty array leaves the layout_data extra out, as showMainList does.
        if (layoutData != null && layoutData.length > 0) {
            intent.putExtra("layout_data", layoutData);
        }
        sendToHostApp(intent);
    }

    /**
     * Send an image intent with the supplied data.
     *
     * @param layoutReference
     *            The layout reference.
     * @param resourceId
     *            The image resource identifier.
     */
    protected void sendImage(final int layoutReference, final int resourceId) {
        final Intent intent = new Intent("com.sonyericsson.extras.aef.control.SEND_IMAGE");
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("data_uri", getUriString(mCtxt, resourceId));
        sendToHostApp(intent);
    }

    /**
     * Send a list count intent with the supplied data.
     *
     * @param layoutReference
     *            The layout reference.
     * @param listCount
     *            The list count.
     */
    protected void sendListCount(final int layoutReference, final int listCount) {
        final Intent intent = new Intent("com.sonyericsson.extras.aef.control.LIST_COUNT");
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("list_count", listCount);
        sendToHostApp(intent);
    }

    /**
     * Send a list item intent with the supplied data.
     *
     * @param item
     *            The {@link ControlListItem}.
     */
    protected void sendListItem(final ControlListItem item) {
        final Intent intent = new Intent("com.sonyericsson.extras.aef.control.LIST_ITEM");
        intent.putExtra("layout_reference", item.layoutReference);
        intent.putExtra("data_xml_layout", item.dataXmlLayout);
        // The -1 defaults mean unset, and such values are left out of the intent.
        if (item.listItemId != -1) {
            intent.putExtra("list_item_id", item.listItemId);
        }
        if (item.listItemPosition != -1) {
            intent.putExtra("list_item_position", item.listItemPosition);
        }
        if (item.layoutData != null && item.layoutData.length > 0) {
            intent.putExtra("layout_data", item.layoutData);
        }
        sendToHostApp(intent);
    }

    protected void sendListPosition(final int layoutReference, final int position) {
        // Scrolls the host list to the given row position.
        final Intent intent = new Intent("com.sonyericsson.extras.aef.control.LIST_MOVE");
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("list_item_position", position);
        sendToHostApp(intent);
    }

    /**
     * Broadcasts the intent to the host application, protected by the host app permission.
     *
     * @param intent
     *            The intent that is going to be broadcasted.
     */
    protected void sendToHostApp(final Intent intent) {
        // Tags every outgoing intent with this package under the same aea_package_name extra that
        // AbstractExtensionIntentHandler reads to find the sending extension.
        intent.putExtra("aea_package_name", mCtxt.getPackageName());
        intent.setPackage(mHostAppPackageName);
        // setPackage limits delivery to the host package, and the permission argument further
        // limits receivers to those holding it.
        mCtxt.sendBroadcast(intent, "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION");
    }

    /**
     * Return the content of a given resource as an URI String.
     *
     * @param context The context.
     * @param resId The resource identifier.
     * @return The URI as a string.
     */
    public static String getUriString(final Context context, final int resId) {
        // Rejects a null context before building, so the failure names the argument.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(Integer.toString(resId)).toString();
    }

    /**
     * A control list item sent to the host application; includes presentation
     * information and associated data for the list item.
     */
    public static class ControlListItem {
        /**
         * The layout reference of the list.
         */
        public int layoutReference;

        /**
         * The layout resource used for the list item.
         */
        public int dataXmlLayout;

        /**
         * The list item id; -1 if not set.
         */
        public int listItemId = -1;

        /**
         * The list item position; -1 if not set.
         */
        public int listItemPosition = -1;

        /**
         * The layout data of the list item.
         */
        public Bundle[] layoutData;
    }

}
