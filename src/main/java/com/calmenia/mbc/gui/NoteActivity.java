/*
 * Loads the stored note for the catalog, sublevel and object references passed in the intent, and
 * shows its text for the current view mode. On OK the trimmed text decides what happens. With no
 * stored note, a text creates one. An empty text deletes the stored note, and any other text
 * updates it, always for the current mode only.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.NoteBean;

import java.util.ArrayList;

/**
 * Shows and edits the current view mode's note on a catalog, sublevel or object (empty sublevel
 * and object references for a catalog). OK stores it; emptied, the note is removed.
 */
public class NoteActivity extends AppCompatActivity {

    /**
     * Indexed by ViewMode ordinal, so its order must follow the enum: CATALOGS, COLLECTION,
     * TO_BUY, TO_SOLD, TO_EXCHANGE.
     */
    private static final int[] MODE_NAMES = { R.string.change_mode_choice_catalogs, R.string.change_mode_choice_collection,
            R.string.change_mode_choice_to_buy, R.string.change_mode_choice_to_sold, R.string.change_mode_choice_to_exchange };

    private String sCatalogRef, sSublevelRef, sObjectRef;
    private EditText et_note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        setTitle(R.string.note);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            bar.setSubtitle(MODE_NAMES[Session.getCurrentViewMode().ordinal()]);
        }

        sCatalogRef = getIntent().getStringExtra(MainActivity.EXTRA_MESSAGE_NOTE_CATALOG_REFERENCE);
        sSublevelRef = getIntent().getStringExtra(MainActivity.EXTRA_MESSAGE_NOTE_SUBLEVEL_REFERENCE);
        sObjectRef = getIntent().getStringExtra(MainActivity.EXTRA_MESSAGE_NOTE_OBJECT_REFERENCE);

        et_note = findViewById(R.id.et_note);
        ArrayList<NoteBean> notes = NoteBean.fetchFromReference(sCatalogRef, sSublevelRef, sObjectRef);
        if (!notes.isEmpty()) {
            NoteBean note = notes.get(0);
            // Same order as ViewMode; e.g. TO_BUY has ordinal 2 and shows description_to_buy.
            String[] texts = { note.description, note.description_collection, note.description_to_buy, note.description_to_sold, note.description_to_exchange };
            et_note.setText(texts[Session.getCurrentViewMode().ordinal()]);
        }

        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            String sText = et_note.getText().toString().trim();
            // Read again at OK time instead of kept from onCreate, so the create, delete or update
            // choice reflects what is stored now.
            ArrayList<NoteBean> stored = NoteBean.fetchFromReference(sCatalogRef, sSublevelRef, sObjectRef);
            if (stored.isEmpty()) {
                if (!sText.isEmpty())
                    NoteBean.CreateNote(sCatalogRef, sSublevelRef, sObjectRef, sText, Session.getCurrentViewMode());
            } else if (sText.isEmpty())
                NoteBean.deleteNoteFromId(stored.get(0).getId(), Session.getCurrentViewMode());
            else
                NoteBean.UpdateNote(stored.get(0).getId(), sCatalogRef, sSublevelRef, sObjectRef, sText, Session.getCurrentViewMode());
            // Closes in every case, including when nothing changed because both the text and the
            // store were empty.
            finish();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
