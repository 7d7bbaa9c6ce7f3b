package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#10): pick an .xls file or a cloud catalog and import it through CatalogImportExcel.
public class CatalogImportExcelActivity extends AppCompatActivity {
}
