package com.velnenor.smartconnect.hostapp.config;

import android.content.Context;

import com.velnenor.smartconnect.hostapp.HostAppAefConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ConfigReader. Base class that reads the config
 * file for a specific Smart accessory.
 *
 */
public class ConfigReader {

    /**
     * Reads the configuration XML files which contain the source for the information that would be
     * normally added through the registration phase.
     *
     * @param context
     *            The application context.
     * @param preconfigFiles
     *            The resource id of the array of files that will be parsed for static data.
     * @return A list of the available HostApps created from the static file.
     */
    public synchronized List<HostAppAefConfig> readPreConfiguredHostApps(final Context context,
            final int preconfigFiles) {
        // synchronized locks this reader only, so separate ConfigReader instances can still read
        // at once.
        ArrayList<HostAppAefConfig> hostApps = new ArrayList<HostAppAefConfig>();
        // preconfigFiles must be a string-array resource id; otherwise Resources.NotFoundException
        // is thrown.
        String[] files = context.getResources().getStringArray(preconfigFiles);
        for (String file : files) {
            RegistrationParser parser = new RegistrationParser(context);
            HostAppAefConfig hostAppAefConfig = parser.parse(file);
            // Files the parser returns null for are skipped, so the list can be shorter than the
            // array, and empty when none parse.
            if (hostAppAefConfig != null) {
                hostApps.add(hostAppAefConfig);
            }
        }

        return hostApps;
    }
}
