/*
 * Loads the stored inbox HTML into a JavaScript-enabled WebView that fills the activity.
 */
package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import app.push.core.PushPreferences;

/**
 * Shows the stored inbox HTML.
 */
public class InboxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Relative links in the HTML resolve against this stored URL; null when none was saved.
        String baseUrl = getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_INBOX_URL", null);
        webView.loadDataWithBaseURL(baseUrl, PushPreferences.getInboxHtml(this), "text/html", "utf-8", null);
        setContentView(webView);
    }
}
