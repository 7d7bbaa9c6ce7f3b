package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#10): export a catalog to Excel through CatalogExportExcel and upload it through CatalogCloudUpload.
public class CatalogExportExcelActivity extends AppCompatActivity {
}
