package com.velnenor.smartconnect.hostapp.debugevents;

import android.content.Context;
import android.os.Build;
import android.os.DropBoxManager;

import com.velnenor.smartconnect.hostapp.Dbg;

/**
 * Class used to report MTBF errors Dropbox.
 * By default we report crashes. Other cases can be added.
 * This class is to be considered as "extended Log messages" useful for
 * analyzing the frequency of error occurrences.
 * Sony specific.
 */
public class MTBFReporter {

    private static final String ACC_NAME = "Costanza-FW";

    private MTBFReporter() {
        // Utility class
    }

    /**
     * Add entry to the Dropbox if the device it of type SONY.
     *
     * @param context the application context
     * @param message the message to send
     */
    public static void addDropboxEntry(Context context, String message) {
        if (Build.MANUFACTURER.toLowerCase().startsWith("sony")) {
            Dbg.d("Adding somc_acc_entry item of type 'crash' to dropbox.");
            String dropBoxEntry = "accname: " + ACC_NAME
                    + "\n"
                    + "type: crash\n"
                    + message + "\n";
            sendDropBoxData(context, "somc_acc_entry", dropBoxEntry);
        }
    }

    private static void sendDropBoxData(Context context, String tag, String msg) {
        DropBoxManager dbm = (DropBoxManager)context.getSystemService(Context.DROPBOX_SERVICE);
        if (dbm != null) {
            dbm.addText(tag, msg);
        }
    }
}
