/*
 * Lets the user pick a target sublevel for an object and starts a "MOVE_OBJECT" task on the shared
 * ElementModifier singleton. Intent extras supply the object's reference and name and a sublevel
 * reference, and the list shows the sublevels fetched for the session catalog. Tapping a row swaps
 * the list for a progress bar, starts the task and registers this activity as observer, and
 * onElementModifierDone then sets the result and finishes. On each resume, updateView checks
 * whether the singleton is still busy, so a screen rebuilt mid-move shows the progress bar and
 * takes over as observer.
 */
package com.calmenia.mbc.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.gui.adapters.SublevelSelectorAdapter;
import com.calmenia.mbc.task.elementModifier.ElementModifier;

import java.util.ArrayList;

public class SublevelSelectorActivity extends AppCompatActivity
        implements
        ElementModifier.Observable {

    /**
     * The click listener maps a row position back to its bean through this list, which is the same
     * list handed to the adapter.
     */
    private ArrayList<SublevelBean> allSublevels;
    private SublevelSelectorAdapter adapter;
    private ProgressBar pb_move_object;
    private LinearLayout ll_sublevel_selector;
    /**
     * Read from the intent extra and passed to the move task right after the object name.
     */
    private String sSublevelRef;
    private String sObjectName, sObjectRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sublevel_selector);

        // Retreive Intent bundle
        sSublevelRef = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF");
        sObjectRef = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF");
        sObjectName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_OBJECT_NAME");

        ll_sublevel_selector = findViewById(R.id.ll_sublevel_selector);
        pb_move_object = findViewById(R.id.pb_move_object);

        // The object name is formatted into the move_object string, so the title names the object
        // being moved.
        setTitle(getString(R.string.move_object, sObjectName));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setSubtitle(R.string.move_existing_object_subtitle);
            bar.setElevation(2F);
        }

        // Position-to-bean lookup relies on this adapter holding allSublevels, set a few lines
        // below.
        adapter = new SublevelSelectorAdapter(this);
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);

        // get all current catalog sublevels
        allSublevels = SublevelBean.fetchFromCatalogReference(Session._CatalogBean.reference);
        adapter.setItems(allSublevels);
    }

    /**
     * Kept as a field so onCreate and updateView bind the same handler to the list.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes allSublevels directly, since that list is what the adapter was
            // given.
            String logoFileName = allSublevels.get(position).icon_filename;
            String sublevelRef = allSublevels.get(position).reference;
            String sublevelName = allSublevels.get(position).name;

            // Hiding the list before the task starts leaves nothing tappable, so a second row
            // cannot start another move.
            ll_sublevel_selector.setVisibility(View.GONE);
            pb_move_object.setVisibility(View.VISIBLE);

            startTaskModifier(logoFileName, sublevelRef, sublevelName);
        }
    };

    private void startTaskModifier(String parentLogoFileName,
                                   String sublevelRef,
                                   String sublevelName) {

        // Positional arguments are target reference, target name, target icon file, object
        // reference, object name and the sublevel reference from the intent, followed by 0 and
        // fourteen empty strings filling the remaining parameters.
        ElementModifier.getInstance().startTask("MOVE_OBJECT",
                sublevelRef,
                sublevelName,
                parentLogoFileName,
                sObjectRef,
                sObjectName,
                sSublevelRef, 0,
                "", "", "", "", "", "",
                "", "", "", "", "", "", "", "");

        // Registered right after starting, so the done callback reaches this activity.
        ElementModifier.getInstance().setObserver(this);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate, so an idle screen rebuilds
        // its list here.
        updateView();
        super.onResume();
    }

    /**
     * RESULT_OK after a move, RESULT_CANCELED after a failed one, so the caller can tell them
     * apart.
     */
    @Override
    public void onElementModifierDone(boolean isError) {
        // The result intent carries no extras, so the result code is the only outcome signal.
        Intent data = new Intent();
        setResult(isError ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing without setResult returns RESULT_CANCELED, the same code the caller gets for a
        // failed move.
        finish();
        return true;
    }

    private void updateView() {

        if (!ElementModifier.getInstance().isInProgress()) {

            ll_sublevel_selector.setVisibility(View.VISIBLE);
            pb_move_object.setVisibility(View.GONE);

            // A fresh adapter replaces the one from onCreate, and the field now points to it; it
            // gets the same allSublevels list, so row positions still match.
            adapter = new SublevelSelectorAdapter(this);
            ListView listView = findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(listener);
            adapter.setItems(allSublevels);
        } else {
            ll_sublevel_selector.setVisibility(View.GONE);
            pb_move_object.setVisibility(View.VISIBLE);
            // A screen recreated mid-move takes the move's end over from the one it replaces
            ElementModifier.getInstance().setObserver(this);
        }
    }
}
