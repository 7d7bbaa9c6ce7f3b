package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#9): search the local catalogs and list the matching objects.
public class AllSearchResultActivity extends AppCompatActivity {
}
