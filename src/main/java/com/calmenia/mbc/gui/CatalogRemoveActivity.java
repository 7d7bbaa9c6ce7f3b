package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#7): confirm and run a catalog's removal through CatalogRemover, showing its progress.
public class CatalogRemoveActivity extends AppCompatActivity {
}
