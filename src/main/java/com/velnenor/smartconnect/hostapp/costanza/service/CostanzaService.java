package com.velnenor.smartconnect.hostapp.costanza.service;

import android.content.Intent;

import com.velnenor.smartconnect.hostapp.service.HostAppService;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * The host app service of the accessory. Started by {@link CostanzaEventReceiver} and the launch
 * activity; every start intent is handed to {@link HostAppService} with this package and the
 * device registration of the accessory.
 */
public class CostanzaService extends HostAppService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which handleCommand skips.
        handleCommand(intent, getPackageName(), R.array.devices);
        return START_STICKY;
    }
}
