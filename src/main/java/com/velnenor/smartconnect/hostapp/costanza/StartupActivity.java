/*
 * Builds a debug screen for the host application with a label showing the link state and buttons
 * that send factory-reset and force-crash messages to the watch, rerun firmware update (FOTA),
 * flip a stored flag that turns automatic FOTA off, and open the log screen. In onCreate the
 * activity registers itself with the application's CommunicationManager and then replays the
 * current connection state through its own callbacks, so the label is right before any event
 * arrives. onDestroy removes that registration. Each callback posts its label change to the UI
 * thread, and most button clicks also report an analytics event named after the button's text.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.db.FotaSyncManager;
import com.velnenor.smartconnect.hostapp.debugevents.LogActivity;
import com.velnenor.smartconnect.hostapp.preferences.ExtensionsListActivity;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.WatchFaceActivity;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.ResponseFactoryReset;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Class for the startup activity of the Host Application. The class
 * displays a simple UI for testing different behaviors of Costanza Host App.
 * <p>
 * This class also registers for connection callbacks from the
 * <code>CommunicationManager</code> in order to display the current connection
 * status to the Host App.
 *
 * @see CommunicationManager
 */
public class StartupActivity extends Activity implements
        CommunicationManager.CommunicationListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();

        setContentView(R.layout.main);

        Button factoryResetBtn = (Button) findViewById(R.id.button_factory_reset);
        factoryResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each analytics event uses category "ui_category", action "button_click", the
                // button's current label as the event label and a value of 1. The same call is
                // repeated for the reset, FOTA, crash and log buttons, but not for the auto-FOTA
                // toggle.
                Analytics.getInstance().sendEvent(
                        "ui_category",
                        "button_click",
                        ((Button) v).getText().toString(), 1L);

                // This only sends the request. The watch's answer arrives later as a separate
                // factory-reset response message, which is handled only when the debug listener
                // registered at the end of onCreate is present.
                getCommunicationManager().sendFactoryResetMessage();
            }
        });

        Button resendFotaBtn = (Button) findViewById(R.id.button_resend_fota);
        resendFotaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendEvent(
                        "ui_category",
                        "button_click",
                        ((Button) v).getText().toString(), 1L);

                getFotaSyncManager().reset();
                getHostApp().getFotaController().debugPerformFota(false);
            }
        });

        Button toggleAutomaticFotaBtn = (Button) findViewById(R.id.button_toggle_auto_fota);

        // The label names the action a click will take: while automatic FOTA is off it offers to
        // enable it, otherwise to disable it. toggleAutomaticFota keeps this pairing after each
        // click.
        if (isAutomaticFotaDisabled()) {
            toggleAutomaticFotaBtn.setText(R.string.dbg_enable_auto_fota);
        } else {
            toggleAutomaticFotaBtn.setText(R.string.dbg_disable_auto_fota);
        }

        toggleAutomaticFotaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAutomaticFota();
            }
        });

        Button forceCrash = (Button) findViewById(R.id.button_force_crash_on_watch);
        forceCrash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendEvent(
                        "ui_category",
                        "button_click",
                        ((Button) v).getText().toString(), 1L);

                getCommunicationManager().sendForceCrashMessage();
            }
        });

        Button debugEventsBtn = (Button) findViewById(R.id.button_debugevents);
        debugEventsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendEvent(
                        "ui_category",
                        "button_click",
                        ((Button) v).getText().toString(), 1L);

                gotoLogActivity();
            }
        });
        // The listener is added before the state is read, so a change after the read still reaches
        // the callbacks. The switch then calls the matching callback directly to paint the current
        // state; for example, a READY link shows the dbg_connected text at once. States not listed
        // leave the label as the layout defines it.
        CommunicationManager cm = getCommunicationManager();
        cm.addCommunicationListener(this);
        switch (cm.getConnectionState()) {
            case CONNECTED:
                onConnect();
                break;
            case READY:
                onReady();
                break;
            case DISCONNECTED:
                onDisconnect();
                break;
            case CONNECTED_TO_NEWER_FIRMWARE:
                onNewFirmwareAccessoryConnected();
                break;
            case CONNECTED_TO_OLDER_FIRMWARE:
                onOldFirmwareAccessoryConnected();
            break;
            default:
                break;
        }
        // The factory-reset response listener is registered only when debug logging is on, so a
        // failed reset shows a toast only in that case.
        if (Dbg.d()) {
            registerFactoryResetListener();
        }
    }

    /**
     * Inits the action bar, for instance, set the back button.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        // getActionBar() returns null when the activity's theme has no action bar; the icon and
        // display options are then left unset.
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO |
                    ActionBar.DISPLAY_SHOW_HOME |
                    ActionBar.DISPLAY_HOME_AS_UP |
                    ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setIcon(R.drawable.preferences_header_icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledAction;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button returns to the extensions list. FLAG_ACTIVITY_CLEAR_TOP reuses
                // an existing instance of that activity in the task and closes the activities
                // above it, and finish() removes this screen as well.
                Intent intent = new Intent(this, ExtensionsListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                this.finish();
                handledAction = true;
                break;
            default:
                handledAction = super.onOptionsItemSelected(item);
        }
        return handledAction;
    }

    private void registerFactoryResetListener() {
        // Local listener class that the CommunicationManager calls for factory-reset responses. It
        // reacts only to STATUS_FAILED and shows nothing for other statuses.
        class FactoryResetListener implements CommunicationManager.CostanzaMessageListener {
            @Override
            public int getMessageTypeToListenFor() {
                return Types.TYPE_FACTORY_RESET_RSP;
            }

            @Override
            public void onMessage(CostanzaMessage msg) {
                // The cast relies on the CommunicationManager delivering only messages of the type
                // returned above; any other message class would throw ClassCastException.
                ResponseFactoryReset rspFactoryReset = (ResponseFactoryReset)msg;
                if (rspFactoryReset.getStatus() == ResponseFactoryReset.STATUS_FAILED) {
                    Toast.makeText(getHostApp(), R.string.dbg_factory_reset_failed,
                                    Toast.LENGTH_SHORT).show();
                }
            }
        }
        getCommunicationManager().registerMessageListener(new FactoryResetListener());
    }

    protected void gotoLogActivity() {
        Intent intent = new Intent(this, LogActivity.class);
        startActivity(intent);

    }

    protected void gotoWatchFaceActivity() {
        Intent intent = new Intent(this, WatchFaceActivity.class);
        startActivity(intent);

    }

    /**
     * Checks whether the Automatic FOTA should be disabled.
     * App has to be debuggable for this to work.
     *
     * @return True if the Automatic FOTA should be disabled, else false.
     */
    private boolean isAutomaticFotaDisabled() {

        // The default is false, so on a non-debuggable build the stored preference is never read
        // and automatic FOTA always counts as enabled.
        boolean disableAutomaticFota = false;

        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {

            // The flag lives in the private file "DebugPreferences" under key
            // "DISABLE_AUTOMATIC_FOTA". toggleAutomaticFota writes the same file and key, so both
            // names must change together.
            SharedPreferences preferences = getSharedPreferences("DebugPreferences", Context.MODE_PRIVATE);
            disableAutomaticFota = preferences.getBoolean("DISABLE_AUTOMATIC_FOTA", false);
        }

        return disableAutomaticFota;
    }

    /**
     * Toggles the Automatic FOTA preference by pressing the "disable/enable auto fota"-button.
     * This method just toggles the preference/debug setting for disabling automatic FOTA.
     */
    private void toggleAutomaticFota() {

        final Button toggleAutomaticFotaBtn = (Button) findViewById(R.id.button_toggle_auto_fota);

        SharedPreferences preferences = getSharedPreferences("DebugPreferences", Context.MODE_PRIVATE);

        // The new value is the inverse of what isAutomaticFotaDisabled reports, and the label
        // switches to offer the opposite action. Because that check reads false on a
        // non-debuggable build, each click there writes true and sets the enable label.
        if (isAutomaticFotaDisabled()) {

            SharedPreferences.Editor e = preferences.edit();
            e.putBoolean("DISABLE_AUTOMATIC_FOTA", false);
            // commit() writes synchronously before returning, so a following
            // isAutomaticFotaDisabled call reads the new value. Its boolean result is not checked.
            e.commit();

            toggleAutomaticFotaBtn.setText(R.string.dbg_disable_auto_fota);

        } else {

            SharedPreferences.Editor e = preferences.edit();
            e.putBoolean("DISABLE_AUTOMATIC_FOTA", true);
            e.commit();

            toggleAutomaticFotaBtn.setText(R.string.dbg_enable_auto_fota);

        }
    }

    private CommunicationManager getCommunicationManager () {
        return getHostApp().getCommunicationManager();
    }

    private CostanzaHostApplication getHostApp() {
        // The cast assumes the application object is a CostanzaHostApplication. Any other
        // Application class would throw ClassCastException here and in every helper built on this
        // method.
        return (CostanzaHostApplication)getApplicationContext();
    }

    private FotaSyncManager getFotaSyncManager() {
        return getHostApp().getFotaSyncManager();
    }

    @Override
    public void onStart() {
        Dbg.v("StartupActivity.onStart()");

        // The analytics screen view is sent before super.onStart(). This uses the getInstance
        // variant that takes a context, while the click handlers use the no-argument form.
        Analytics.getInstance(this).sendView("StartupActivity");
        super.onStart();
    }

    @Override
    public void onResume() {
        Dbg.v("StartupActivity.onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Dbg.v("StartupActivity.onPause()");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Dbg.v("StartupActivity.onDestroy()");
        // Removing the listener here pairs with the registration in onCreate; without it the
        // manager could keep calling back into a destroyed activity.
        CommunicationManager cm = getCommunicationManager();
        cm.removeCommunicationListener(this);
        super.onDestroy();
    }

    @Override
    public void onConnect() {
        // runOnUiThread lets these callbacks be invoked from any thread. When called on the UI
        // thread, as from onCreate, the label update runs immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.connectedState)).setText(R.string.dbg_connecting);
            }
        });
    }

    @Override
    public void onOldFirmwareAccessoryConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.connectedState)).setText(R.string.dbg_connected_to_old_fw);
            }
        });
    }

    @Override
    public void onNewFirmwareAccessoryConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.connectedState)).setText(R.string.dbg_connected_to_new_fw);
            }
        });
    }

    @Override
    public void onReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.connectedState)).setText(R.string.dbg_connected);
            }
        });
    }

    @Override
    public void onDisconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.connectedState)).setText(R.string.dbg_no_connection);
            }
        });
    }

}
