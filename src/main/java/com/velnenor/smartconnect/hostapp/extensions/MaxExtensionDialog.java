/*
 * Shows an activity with the max_extension_dialog layout and title; its one OK button closes it.
 * The content view must be set before findViewById, or the button lookup would find nothing to
 * attach the listener to.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velnenor.smartconnect.smartwatch2.R;

/**
 * A dialog for notifying you that there are too many running extensions.
 */
public class MaxExtensionDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.max_extension_dialog);

        setTitle(R.string.dialog_too_many_apps_title);

        Button ok_button = (Button)findViewById(R.id.max_extension_dialog_ok_button);
        ok_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Any throwable from finish is printed and swallowed.
                    finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    } // onCreate()

}
