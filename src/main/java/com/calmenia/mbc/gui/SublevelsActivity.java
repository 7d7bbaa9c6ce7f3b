package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#7): lists the sublevels of the current catalog (Session._CatalogBean), in the pattern of AllUsersSublevelsActivity.
public class SublevelsActivity extends AppCompatActivity {
}
