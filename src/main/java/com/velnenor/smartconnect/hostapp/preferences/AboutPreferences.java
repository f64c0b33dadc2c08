/*
 * Settings screen showing the host app version and the accessory firmware version, with an entry
 * that starts a firmware update and an entry that opens a license dialog. onCreate loads the
 * preference XML, fills the summaries and attaches click handlers. Connection state and the update
 * controller come from the application object through small helpers. An intent extra can open the
 * license dialog at launch, and a volume-key sequence handled in onKeyUp opens StartupActivity.
 */
package com.velnenor.smartconnect.hostapp.preferences;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.StartupActivity;
import com.velnenor.smartconnect.hostapp.fota.FotaController;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Shows preferences of profile menu about Host App Version
 */
public class AboutPreferences extends PreferenceActivity {

    /**
     * Intent extra key; when true in the launching intent, onCreate opens the license dialog at
     * once.
     */
    public static final String SHOW_ATTRIBUTION = "show_attribution";
    /**
     * Progress through the volume-key sequence: 0 is the start and 3 means up, down, down have
     * been seen.
     */
    int keyState = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.about_preferences);

        initActionBar();

        // Stays empty if the package lookup fails, so the host version summary is then blank.
        String hostAppVersion = "";
        try {
            String hostappPackageName = getApplicationInfo().packageName;
            PackageInfo pi = getPackageManager().getPackageInfo(hostappPackageName, 0);
            hostAppVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Analytics.getInstance().sendCaughtException(e);
        }
        // A null firmware version means none is known yet, so a fallback string from resources is
        // shown instead.
        CharSequence accessoryVersion = getCommunicationManager().getAccessoryFirmwareVersion();
        if (accessoryVersion == null) {
            accessoryVersion = getText(R.string.firmware_version_accessory_unknown);
        }

        // These keys must match about_preferences; findPreference returns null for an unknown key,
        // and the next call would then throw.
        Preference pref = findPreference("firmwareVersionAccessoryPref");
        pref.setSummary(accessoryVersion);
        pref = findPreference("firmwareVersionHostappPref");
        pref.setSummary(hostAppVersion);

        Preference customPref = (Preference) findPreference("startFotaPref");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CommunicationManager comMgr = getCommunicationManager();

                // Only two states act on the click: READY reports the watch is current, and
                // CONNECTED_TO_OLDER_FIRMWARE starts the update. Any other state ignores it.
                switch (comMgr.getConnectionState()) {

                    case READY:
                        createWatchAlreadyUpToDateDialog().show();
                        break;

                    case CONNECTED_TO_OLDER_FIRMWARE:
                        getFotaController().performFota();
                        break;

                    default:
                        break;

                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference attributions = (Preference) findPreference("attributions");
        attributions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createLicenseDialog().show();
                // Returning false leaves the preference's default click handling in place after
                // the dialog is shown.
                return false;
            }
        });

        boolean showAttribution = (getIntent().getBooleanExtra(SHOW_ATTRIBUTION, false));
        if (showAttribution){
            createLicenseDialog().show();
            // Clears the extra on the activity's intent so that later reads of getIntent() see
            // false.
            getIntent().putExtra(SHOW_ATTRIBUTION, false);
        }
    }

    /**
     * Init the action bar, sets the title and enables back button.
     */
    private void initActionBar() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME |
                    ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
            actionBar.setIcon(R.drawable.preferences_header_icon);
        }
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem) .
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With FLAG_ACTIVITY_CLEAR_TOP, an ExtensionsListActivity already in the task is
                // brought forward and the activities above it are closed; this screen then
                // finishes itself.
                Intent home = new Intent(this, ExtensionsListActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Create a dialog for showing "watch already up to date"-message.
     *
     * @return The dialog.
     */
    private AlertDialog createWatchAlreadyUpToDateDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.fota_dialog_title)
                .setMessage(R.string.fota_not_needed)
                .setPositiveButton(R.string.fota_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Builds the license dialog from licenses_dialog inside a ScrollView so long notice text can
     * scroll. Web URLs and email addresses in the text become tappable links.
     */
    private AlertDialog createLicenseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attributions_item);
        LayoutInflater inflater = getLayoutInflater();
        // Inflate the dialog's view
        final View dialoglayout = inflater.inflate(R.layout.licenses_dialog,
                (ViewGroup) findViewById(R.id.dialog_root));
        ScrollView sv = new ScrollView(this);
        sv.addView(dialoglayout);
        // Provide the dialog's view to this builder
        builder.setView(sv);
        String dialogBody = getMessageText();
        TextView view = (TextView) dialoglayout.findViewById(R.id.dialog_text);
        if (view != null) {
            SpannableString s = new SpannableString(dialogBody);
            // Linkify marks the links, and LinkMovementMethod makes them respond to taps.
            Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            view.setText(s);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }

        builder.setPositiveButton(
                getString(R.string.fota_ok_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Joins the host app notice and the general notice, separated by a blank line.
     */
    private String getMessageText() {
        String dialogBody = getString(R.string.permission_notices_hostapp)
                + "\n\n"
                + getString(R.string.permission_notices);
        return dialogBody;
    }

    private CommunicationManager getCommunicationManager() {
        return getHostApp().getCommunicationManager();
    }

    private CostanzaHostApplication getHostApp() {
        // Assumes the application class is CostanzaHostApplication; any other application class
        // would make this cast throw.
        return (CostanzaHostApplication)getApplicationContext();
    }

    private FotaController getFotaController() {
        return getHostApp().getFotaController();
    }

    /**
     * Walks keyState through volume up, down, down, up, then launches StartupActivity. Any other
     * key resets to 0 without counting as a new start, so up, up, down... returns to 0 at the
     * second up. keyState stays at 3 after launching, so each further volume-up release launches
     * again until another key resets it. The event is always passed on to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyState == 0 && KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            keyState = 1;
        } else if (keyState == 1 && KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            keyState = 2;
        } else if (keyState == 2 && KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            keyState = 3;
        } else if (keyState == 3 && KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            Intent intent = new Intent(getBaseContext(), StartupActivity.class);
            startActivity(intent);
        } else {
            keyState = 0;
        }

        return super.onKeyUp(keyCode, event);
    }

}
