/*
 * Displays the support page from a string resource in an in-app WebView with JavaScript enabled,
 * under the support menu title; the action bar's home button returns to the extensions list and
 * finishes this screen.
 */
package com.velnenor.smartconnect.hostapp.preferences;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.smartconnect.smartwatch2.R;

/**
 * This Activity shows the support web page in a WebView.
 */
public class PreferenceSupportActivity extends Activity {
    WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and only sets the action bar's icon and display options.
        initActionBar();
        setContentView(R.layout.activity_preference_support);
        wv = (WebView) findViewById(R.id.support_webview);
        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links loading inside this WebView instead of
        // handing them to a browser.
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(getString(R.string.preference_support_link_string));
        
        
        
        setTitle(getString(R.string.preference_menu_support_string));
    }
    
    @SuppressWarnings("deprecation")
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP |
                    ActionBar.DISPLAY_SHOW_HOME |
                    ActionBar.DISPLAY_USE_LOGO |
                    ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setIcon(R.drawable.preferences_header_icon);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, ExtensionsListActivity.class);
                // CLEAR_TOP brings back an existing list instance and closes everything above it
                // instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
