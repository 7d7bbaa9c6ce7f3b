/*
 * Builds the legal notice screen in code: a padded text view inside a scroll view, with an up
 * arrow that simply closes the screen.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;

/**
 * Shows the legal notice.
 */
public class LegalsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.legals);
        ActionBar actionBar = getSupportActionBar();
        // The support action bar is null when the theme has none, so the up arrow is only turned
        // on when one exists.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        TextView text = new TextView(this);
        text.setText(R.string.legals_text);
        // Turns 16 dp into pixels; at density 2.0 that is 32 px on each side, and the cast drops
        // any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
