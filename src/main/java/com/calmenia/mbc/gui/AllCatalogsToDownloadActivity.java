package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#11): list the catalogs available for download and start one.
public class AllCatalogsToDownloadActivity extends AppCompatActivity {
}
