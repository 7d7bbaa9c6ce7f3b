package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#10): export a catalog to a PDF file.
public class PdfExportActivity extends AppCompatActivity {
}
