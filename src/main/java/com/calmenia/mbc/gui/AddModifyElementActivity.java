package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#7): create or modify a catalog, sublevel or object.
public class AddModifyElementActivity extends AppCompatActivity {
}
