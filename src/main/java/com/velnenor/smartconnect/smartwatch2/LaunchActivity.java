/*
 * Activity with no screen of its own that, unless the application reports a security problem,
 * passes the intent's "Address" extra to CostanzaService with a REGISTER command and then closes.
 */
package com.velnenor.smartconnect.smartwatch2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.service.CostanzaService;

/**
 * Launches the extension
 */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CostanzaHostApplication app = (CostanzaHostApplication) getApplicationContext();
        // On a reported security problem the activity ends before the service is started.
        if (app.isSecurityProblem()) {
            finish();
            return;
        }

        String address = getIntent().getStringExtra("Address");
        if (Dbg.d()) {
            String add = address;
            // The extra may be absent, so the debug line prints "null" in its place.
            if (address == null) {
                add = "null";
            }
            Dbg.d("\n\nLaunchActivity started! \n  Address: " + add);
        }

        // Launch the extension
        Intent service = new Intent(LaunchActivity.this, CostanzaService.class);
        service.putExtra("Address", address);
        service.putExtra("SERVICE_COMMAND", "REGISTER");
        startService(service);

        // Finishes right after starting the service.
        finish();
    }

}
