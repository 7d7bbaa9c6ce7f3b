package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#5): wait briefly, then finish so that the previous screen redraws.
public class WaitingActivity extends AppCompatActivity {
}
