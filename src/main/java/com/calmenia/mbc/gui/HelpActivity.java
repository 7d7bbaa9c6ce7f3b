/*
 * Builds its WebView in code, loads the URL from the extras, and routes Back through the page
 * history while Up closes at once.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the help web page given by "com.calmenia.mbc.MESSAGE_URL_WEBSITE", titled by
 * "com.calmenia.mbc.MESSAGE_TITLE_WEBSITE"; its links open in the same view.
 */
public class HelpActivity extends AppCompatActivity {

    public static final String EXTRA_MESSAGE_URL_WEBSITE = "com.calmenia.mbc.MESSAGE_URL_WEBSITE";
    public static final String EXTRA_MESSAGE_TITLE_WEBSITE = "com.calmenia.mbc.MESSAGE_TITLE_WEBSITE";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_MESSAGE_TITLE_WEBSITE));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        webView = new WebView(this);
        // Without a WebViewClient, tapped links would be handed to another app instead of loading
        // here.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_MESSAGE_URL_WEBSITE));
    }

    @Override
    public void onBackPressed() {
        // Back steps back through the help pages before leaving
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up leaves the help at once, whatever page history there is.
        finish();
        return true;
    }
}
