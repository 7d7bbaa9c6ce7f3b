package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#12): import and export the collection files through CollectionImport.
public class ImportExportCollectionActivity extends AppCompatActivity {
}
