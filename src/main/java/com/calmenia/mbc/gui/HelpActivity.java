package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#5): show the help web page given by the intent's URL and title.
public class HelpActivity extends AppCompatActivity {
}
