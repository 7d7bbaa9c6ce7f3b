package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#10): download a cloud catalog and show the CatalogImportExcel progress.
public class CatalogCloudDownloaderActivity extends AppCompatActivity {
}
