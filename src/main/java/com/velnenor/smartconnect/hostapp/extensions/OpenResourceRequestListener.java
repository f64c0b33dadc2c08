/*
 * Answers open-resource indications from the connected device by showing a screen on the phone and
 * replying with a confirmation. onMessage creates the confirmation with a fresh message id and
 * then switches on the requested resource value. Two fixed values open the support or about
 * screen. Any other value is treated as an extension cid, and that extension's configuration
 * activity is launched. The confirmation is sent after the switch, carrying status 1 for success
 * or 0 for failure.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.preferences.AboutPreferences;
import com.velnenor.smartconnect.hostapp.preferences.PreferenceSupportActivity;
import com.velnenor.smartconnect.hostapp.protocol.ConfirmationOpenResource;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationOpenResource;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

/**
 * OpenResourceRequestListener listens to OpenResourceRequest messages and shows different
 * resources based on the resourceToOpen in the request. If the resourceToOpen doesn't match any
 * system resources the application tries to match with extensions. If the extension cannot be
 * found, a failure will be sent as ConfirmationOpenResource messages.
 */
public class OpenResourceRequestListener implements CommunicationManager.CostanzaMessageListener {

    /**
     * Status values written into the confirmation; the extension launcher also returns them
     * directly.
     */
    private static final int FAILURE = 0;

    private static final int SUCCESS = 1;

    private final CostanzaMessageSender mMsgSender;

    private final MessageIdProvider mMsgIdProvider;

    private final Context mContext;

    private final ExtensionManager mExtensionManager;

    public OpenResourceRequestListener(Context context, MessageIdProvider msgIdProvider,
            CostanzaMessageSender msgSender) {
        // Only the application context is kept, so every activity started here must add
        // FLAG_ACTIVITY_NEW_TASK, as Android requires outside an activity.
        mContext = context.getApplicationContext();
        mMsgIdProvider = msgIdProvider;
        mMsgSender = msgSender;

        // The application object must be a CostanzaHostApplication, or construction fails with a
        // ClassCastException.
        CostanzaHostApplication hostApp = (CostanzaHostApplication) context
                .getApplicationContext();
        mExtensionManager = hostApp.getExtensionManager();
    }

    @Override
    public int getMessageTypeToListenFor() {
        // The cast in onMessage relies on this being the only message type routed to this
        // listener.
        return Types.TYPE_OPEN_RESOURCE_IND;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // The confirmation is created before the switch so that each branch only sets its status,
        // and the single send at the end covers every case.
        ConfirmationOpenResource confirmation = new ConfirmationOpenResource(
                mMsgIdProvider.getNewMessageId());

        IndicationOpenResource message = (IndicationOpenResource)msg;
        switch (message.getResourceToOpen()) {
            case IndicationOpenResource.OPEN_RESOURCE_SUPPORT:
                if (Dbg.d()) {
                    Dbg.d("Display support screen, messageType: "
                            + message.getResourceToOpen());
                }
                confirmation.setStatus(SUCCESS);
                showSupport();
                break;

            case IndicationOpenResource.OPEN_RESOURCE_LEGAL:
                if (Dbg.d()) {
                    Dbg.d("Display support screen, messageType: "
                            + message.getResourceToOpen());
                }
                confirmation.setStatus(SUCCESS);
                showAbout();
                break;

            default:
                // The resource value doubles as an extension cid. For example, a value that
                // matches neither constant and no registered extension yields status 0.
                Extension ext = mExtensionManager.getExtensionByCid(message.getResourceToOpen());
                if (ext == null) {
                    if (Dbg.d()) {
                        Dbg.d("Unknown open resource request, messageType: "
                                + message.getResourceToOpen());
                    }
                    confirmation.setStatus(FAILURE);
                } else {
                    int showActivityResult = showExtensionConfigurationActivity(ext);
                    // The launcher returns SUCCESS or FAILURE, so its result can be used as the
                    // status unchanged.
                    confirmation.setStatus(showActivityResult);
                }
                break;
        }
        mMsgSender.send(confirmation);
    }

    private int showExtensionConfigurationActivity(Extension ext) {
        String configActivity = ext.getConfigurationActivityName();
        String packageName = ext.getBasePackageName();
        // Starting from FAILURE covers both missing names and a launch that throws.
        int result = FAILURE;
        // A ComponentName needs both a package and a class, so an extension lacking either one is
        // reported as a failure without any launch attempt.
        if (!TextUtils.isEmpty(configActivity) && !TextUtils.isEmpty(packageName)) {
            if (Dbg.d()) {
                Dbg.d("Launching preference activity: " + configActivity);
            }
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.putExtra("supports_history", true);
                intent.putExtra("supports_actions", true);
                // Gives the extension's activity this host's package name along with the two
                // boolean extras above.
                intent.putExtra("aha_package_name", mContext.getPackageName());
                intent.setComponent(new ComponentName(packageName, configActivity));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only reached when both names are present. Exceptions such as
                // ActivityNotFoundException, when no matching activity exists, are caught below.
                mContext.startActivity(intent);
                result = SUCCESS;
            } catch (Exception e) {
                // The exception is reported to analytics instead of being thrown, so the caller
                // still sends a failure confirmation.
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Could not open settings activity for: " + ext.toString());
                }
            }
        }

        return result;
    }

    /**
     * Called when the option to display support screen is chosen.
     */
    public void showSupport() {
        Intent intent = new Intent(mContext, PreferenceSupportActivity.class);
        // Needed because mContext is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Called when the option to display about screen is chosen.
     */
    public void showAbout() {
        Intent intent = new Intent(mContext, AboutPreferences.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extra passed to the about screen when it is opened for the legal resource.
        intent.putExtra("show_attribution", true);
        mContext.startActivity(intent);
    }

}
