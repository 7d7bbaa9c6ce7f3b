package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

// TODO(#6): let the user enter an activation code and check it with the server.
public class EnterActivationCodeActivity extends AppCompatActivity {
}
