package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#14): list the news feeds' items.
public class AllRssActivity extends AppCompatActivity {
}
