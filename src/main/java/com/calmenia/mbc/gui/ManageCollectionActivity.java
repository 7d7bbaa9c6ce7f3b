package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#12): archive and restore the collection through CollectionArchiver and CollectionImport.
public class ManageCollectionActivity extends AppCompatActivity {
}
