package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#7): lists the objects of the current sublevel (Session._SublevelBean), in the pattern of AllUsersObjectsActivity.
public class ObjectsActivity extends AppCompatActivity {
}
