package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#9): show the synthesis of the collection (counts and values per list).
public class SynthesisActivity extends AppCompatActivity {
}
