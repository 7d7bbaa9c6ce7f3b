package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#7): show and edit the notes of a catalog, sublevel or object.
public class NoteActivity extends AppCompatActivity {
}
