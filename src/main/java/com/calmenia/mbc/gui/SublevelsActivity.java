/*
 * Lists the sublevels of the catalog held in Session and sends each gesture to another screen. A
 * plain tap stores the chosen sublevel in Session and opens ObjectsActivity. A rename or a create
 * goes through startElementActivity, which packs the catalog fields from Session with a sublevel
 * reference and name into extras for AddModifyElementActivity. The list is built once in onCreate
 * and filled again on every onResume, so changes made in the screens it starts appear on return.
 * Session._CatalogBean must be set before this activity starts, because onResume and
 * startElementActivity read it directly.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.gui.adapters.SublevelSelectorAdapter;

/**
 * The sublevels of the current catalog (Session._CatalogBean) in the current view mode. A tap
 * opens a sublevel's objects; a long tap on the user's own sublevel renames it; the action bar
 * adds a sublevel in the catalogs view.
 */
public class SublevelsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Created in onCreate and filled in onResume. The click handlers read rows back through it, so
     * a list position is the same index in its items.
     */
    private SublevelSelectorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setElevation(2);
        }

        adapter = new SublevelSelectorAdapter(this);
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each return: a sublevel may have been added, renamed or emptied.
        setTitle(Session._CatalogBean.name);
        adapter.setItems(SublevelBean.fetchFromCatalogReference(Session._CatalogBean.reference, Session.getCurrentViewMode()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Session carries the choice to ObjectsActivity, since the Intent holds no extras.
        Session._SublevelBean = adapter.getItem(position);
        startActivity(new Intent(this, ObjectsActivity.class));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        SublevelBean sublevel = adapter.getItem(position);
        // Only a sublevel whose isSublevelPerso equals "P" opens the rename screen. Returning
        // false leaves the long press unconsumed for any other sublevel. Putting the constant
        // first means a null flag simply counts as not "P".
        if (!"P".equals(sublevel.isSublevelPerso))
            return false;
        startElementActivity("MODIFY_SUBLEVEL", sublevel.reference, sublevel.name);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.elements_actions, menu);
        // The shared elements menu is relabelled for sublevels. Its add item is visible only in
        // the CATALOGS view mode, so in other modes it cannot be chosen.
        menu.findItem(R.id.menu_add_element_id).setTitle(R.string.menu_add_sublevel)
                .setVisible(Session.getCurrentViewMode() == Session.ViewMode.CATALOGS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_element_id)
            startElementActivity("CREATE_SUBLEVEL", "", "");
        return super.onOptionsItemSelected(item);
    }

    /**
     * modifyOrCreate is the mode string the next screen reads. The catalog fields always come from
     * Session._CatalogBean, and the object reference is always empty because only sublevels are
     * edited from here.
     */
    private void startElementActivity(String modifyOrCreate, String sublevelRef, String sublevelName) {
        Intent intent = new Intent(this, AddModifyElementActivity.class);
        intent.putExtra(MainActivity.EXTRA_MESSAGE_MODIFY_OR_CREATE, modifyOrCreate);
        intent.putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_REF, Session._CatalogBean.reference);
        intent.putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NAME, Session._CatalogBean.name);
        intent.putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_ICON_FILENAME, Session._CatalogBean.icon_filename);
        intent.putExtra(MainActivity.EXTRA_MESSAGE_SUBLEVEL_REF, sublevelRef);
        intent.putExtra(MainActivity.EXTRA_MESSAGE_SUBLEVEL_NAME, sublevelName);
        intent.putExtra(MainActivity.EXTRA_MESSAGE_OBJECT_REF, "");
        startActivity(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just finishes this activity, so the screen below it resumes.
        finish();
        return true;
    }
}
