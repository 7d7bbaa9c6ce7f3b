package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#8): edit (crop, rotate) an object's picture.
public class EditPictureActivity extends AppCompatActivity {
}
