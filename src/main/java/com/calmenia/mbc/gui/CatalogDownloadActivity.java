package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#11): download a catalog package through CatalogLoader and show its progress.
public class CatalogDownloadActivity extends AppCompatActivity {
}
