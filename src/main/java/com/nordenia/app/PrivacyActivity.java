/*
 * Shows one of two site pages in a WebView that fills the screen, choosing the title and URL from
 * the intent's page extra.
 */
package com.nordenia.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the site's privacy policy ("page" = "privacy") or user agreement ("agreement").
 */
public class PrivacyActivity extends AppCompatActivity {

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the exact value agreement selects the user agreement; a missing extra or any other
        // value falls back to the privacy policy.
        boolean agreement = "agreement".equals(getIntent().getStringExtra("page"));
        setTitle(agreement ? R.string.user_agreement : R.string.privacy_policy);
        webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(agreement ? "https://chat.example/agreement.html" : "https://chat.example/privacy.html");
    }
}
