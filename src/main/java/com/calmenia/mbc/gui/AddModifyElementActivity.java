/*
 * Drives a single edit form for six modes. onCreate reads the mode and references from the intent,
 * fills the name field and, for objects, adds one field for each parameter named in
 * Session.arrays_param. save packs the form into a fixed 14-slot array, hands it to the
 * ElementModifier singleton and registers as its observer. The activity closes with RESULT_OK when
 * the callback reports success. The move button opens SublevelSelectorActivity, and this screen
 * also closes when that screen returns OK.
 */
package com.calmenia.mbc.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.task.elementModifier.ElementModifier;

import java.util.Arrays;

/**
 * Creates or modifies a catalog, a sublevel or an object, as MESSAGE_MODIFY_OR_CREATE says
 * (CREATE_ or MODIFY_ followed by CATALOG, SUBLEVEL or OBJECT), through ElementModifier. An
 * object also has a description and the parameters the current catalog names, and a modified one
 * can be moved to another sublevel. An empty name is refused.
 */
public class AddModifyElementActivity extends AppCompatActivity implements ElementModifier.Observable {

    /**
     * Everything here comes from intent extras, and an extra that is absent leaves its field null.
     */
    private String sModifyOrCreate, sCatalogRef, sCatalogName, sCatalogIcon, sSublevelRef, sSublevelName;
    /**
     * Set only in MODIFY_OBJECT, so a non-null object means an existing object is being edited.
     */
    private ObjectBean object;
    private EditText et_name, et_description;
    /**
     * Slot i matches parameter i of the current catalog, and it stays null for a parameter the
     * catalog leaves unnamed.
     */
    private final EditText[] et_params = new EditText[10];
    private Button btn_ok;

    // A finished move leaves nothing to edit here: back to the object.
    private final ActivityResultLauncher<Intent> moveLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK)
                    finish();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_element);

        Intent intent = getIntent();
        sModifyOrCreate = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_MODIFY_OR_CREATE);
        sCatalogRef = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_REF);
        sCatalogName = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NAME);
        sCatalogIcon = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_ICON_FILENAME);
        sSublevelRef = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_SUBLEVEL_REF);
        sSublevelName = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_SUBLEVEL_NAME);
        String sObjectRef = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_OBJECT_REF);

        et_name = findViewById(R.id.et_name);
        et_description = findViewById(R.id.et_description);
        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(v -> save());

        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // The mode extra must be present, because a switch on a null String throws
        // NullPointerException. An unknown mode matches no case and sets no title.
        switch (sModifyOrCreate) {
            case "CREATE_CATALOG":
                setTitle(R.string.menu_add_catalog);
                break;
            case "MODIFY_CATALOG":
                setTitle(R.string.menu_modify_catalog);
                et_name.setText(sCatalogName);
                break;
            case "CREATE_SUBLEVEL":
                setTitle(R.string.menu_add_sublevel);
                break;
            case "MODIFY_SUBLEVEL":
                setTitle(R.string.menu_modify_sublevel);
                et_name.setText(sSublevelName);
                break;
            case "CREATE_OBJECT":
                setTitle(R.string.menu_add_object);
                break;
            case "MODIFY_OBJECT":
                setTitle(R.string.menu_modify_object);
                // The object already held in Session is reused when its reference matches.
                // Otherwise it is read from object_table, and get(0) needs a row with that
                // reference to exist.
                object = Session._ObjectBean != null && Session._ObjectBean.reference.equals(sObjectRef) ? Session._ObjectBean
                        : ObjectBean.CREATOR.fetch(Session._db, "object_reference=?", new String[] { sObjectRef }, null).get(0);
                et_name.setText(object.name);
                et_description.setText(object.description);
                Button btn_move = findViewById(R.id.btn_move);
                btn_move.setVisibility(View.VISIBLE);
                btn_move.setOnClickListener(v -> moveObject());
                break;
        }

        // Matches both CREATE_OBJECT and MODIFY_OBJECT, so new objects also get the description
        // and parameter fields.
        if (sModifyOrCreate.endsWith("_OBJECT")) {
            et_description.setVisibility(View.VISIBLE);
            // One field per parameter the catalog names, after the description
            LinearLayout ll_element = findViewById(R.id.ll_element);
            for (int i = 0; i < 10; i++) {
                // Session.arrays_param and arrays_unit_param need ten non-null entries for the
                // current catalog. An empty name means the parameter is unused and gets no field.
                if (Session.arrays_param[i].isEmpty())
                    continue;
                et_params[i] = new EditText(this);
                et_params[i].setHint(Session.arrays_unit_param[i].isEmpty() ? Session.arrays_param[i]
                        : Session.arrays_param[i] + " (" + Session.arrays_unit_param[i] + ")");
                if (object != null)
                    et_params[i].setText(object.params()[i]);
                // Each field is inserted just before the OK button, so the fields appear in
                // parameter order between the description and the button.
                ll_element.addView(et_params[i], ll_element.indexOfChild(btn_ok));
            }
        }
    }

    private void save() {
        // Trimming makes a name made only of spaces count as empty.
        String sName = et_name.getText().toString().trim();
        if (sName.isEmpty()) {
            Toast.makeText(this, R.string.name_is_empty, Toast.LENGTH_LONG).show();
            return;
        }

        // Catalog reference, name and icon, description, then the ten parameters; a parameter
        // without a field keeps its value.
        String[] values = new String[14];
        // Slots not set below stay "", for example the parameters of a new object that have no
        // field.
        Arrays.fill(values, "");
        values[0] = sCatalogRef;
        // Only a catalog mode puts the typed name in the catalog-name slot. In a sublevel mode it
        // goes in the sublevel-name argument instead, and in an object mode it goes in the
        // object-name argument.
        values[1] = sModifyOrCreate.endsWith("_CATALOG") ? sName : sCatalogName;
        values[2] = sCatalogIcon;
        values[3] = et_description.getText().toString().trim();
        // Example: if parameter 3 has no field, a modified object keeps object.params()[3] in
        // values[7], while a new object leaves it "".
        for (int i = 0; i < 10; i++)
            if (et_params[i] != null)
                values[4 + i] = et_params[i].getText().toString().trim();
            else if (object != null)
                values[4 + i] = object.params()[i];

        // Disabled so the element cannot be submitted twice while the task runs.
        // onElementModifierDone re-enables it only on error.
        btn_ok.setEnabled(false);
        // On create, the object reference is "" and the sublevel passed last is the screen's
        // sSublevelRef. On modify, they are the object's own reference and current sublevel.
        ElementModifier.getInstance().startTask(sModifyOrCreate,
                sSublevelRef,
                sModifyOrCreate.endsWith("_SUBLEVEL") ? sName : sSublevelName,
                "",
                object == null ? "" : object.reference,
                sName,
                object == null ? sSublevelRef : object.sublevelReference, 0,
                values);
        ElementModifier.getInstance().setObserver(this);
    }

    private void moveObject() {
        Intent intent = new Intent(this, SublevelSelectorActivity.class);
        // SublevelSelectorActivity receives the object's current sublevel and its reference and
        // name.
        intent.putExtra(MainActivity.EXTRA_MESSAGE_SUBLEVEL_REF, object.sublevelReference);
        intent.putExtra(MainActivity.EXTRA_MESSAGE_OBJECT_REF, object.reference);
        intent.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_NAME", object.name);
        moveLauncher.launch(intent);
    }

    @Override
    public void onElementModifierDone(boolean isError) {
        // On failure the form stays filled in, so the user can try again.
        if (isError) {
            Toast.makeText(this, R.string.element_not_saved, Toast.LENGTH_LONG).show();
            btn_ok.setEnabled(true);
            return;
        }
        // RESULT_OK lets the starting screen know the element was saved.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
