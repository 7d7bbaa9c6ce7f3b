package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#5): show the legal notice.
public class LegalsActivity extends AppCompatActivity {
}
