/*
 * Uses a bare ProgressBar as its whole content and finishes itself 300 ms later through a
 * main-looper Handler, so the activity beneath resumes.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a spinner for a moment after a change, then closes: the screen below resumes and its
 * lists load the changed data again.
 */
public class WaitingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        // No code removes this posted callback, so finish runs 300 ms after creation even if the
        // user has already left.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 300);
    }
}
