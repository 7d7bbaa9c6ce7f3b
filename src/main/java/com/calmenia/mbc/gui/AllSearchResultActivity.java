/*
 * Lists objects in one of two modes: a word search, or favorites. onCreate only reads the mode and
 * the filters and sets up the list. onResume runs the query again on every return and updates the
 * title. search builds a set of WHERE clauses joined by AND, with their arguments kept in the same
 * order. A tap stores the results and the chosen object, catalog and sublevel in Session, then
 * opens the detail screen.
 */
package com.calmenia.mbc.gui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.SublevelBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The main window's searchable activity: the objects of the collection whose name, description,
 * sublevel or searched parameters (use_for_search_menu) hold the word, in the catalog and
 * sublevel of the search's app data, everywhere when they are empty. Started with
 * MESSAGE_NOTE_CATALOG_REFERENCE instead, it lists the objects that carry a note (favorites). A
 * tap opens the object detail with the results as its pages.
 */
public class AllSearchResultActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ObjectsActivity.ObjectsAdapter adapter;
    /** Null for the favorites. */
    private String sSearchWord;
    /**
     * "" means no restriction. In favorites mode sCatalogRef may become null when the extra is
     * absent, and TextUtils.isEmpty treats that as no restriction too.
     */
    private String sCatalogRef = "";
    private String sSublevelRef = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // A search intent must carry QUERY, because a null query would fail on trim.
            sSearchWord = intent.getStringExtra(SearchManager.QUERY).trim();
            Session._sLastResearchedWord = sSearchWord;
            Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
            if (appData != null) {
                sCatalogRef = appData.getString("CATALOG_REFERENCE", "");
                sSublevelRef = appData.getString("SUBLEVEL_REFERENCE", "");
            }
        } else {
            sCatalogRef = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_NOTE_CATALOG_REFERENCE);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setElevation(2);
        }

        adapter = new ObjectsActivity.ObjectsAdapter(this);
        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each return: an object may have been renamed, or its note removed.
        adapter.setItems(search());
        int count = adapter.getCount();
        if (sSearchWord == null)
            setTitle(R.string.my_favorite_objects);
        else
            setTitle((count == 0 ? getString(R.string.no_object) : getResources().getQuantityString(R.plurals.nb_objects, count, count)) + " : " + sSearchWord);
    }

    private ArrayList<ObjectBean> search() {
        ArrayList<String> where = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        // Each restriction adds its clause and its argument together, so the ? placeholders and
        // the arguments stay in step.
        if (!TextUtils.isEmpty(sCatalogRef)) {
            where.add("object_catalog_reference=?");
            args.add(sCatalogRef);
        }
        if (!TextUtils.isEmpty(sSublevelRef)) {
            where.add("object_sublevel_reference=?");
            args.add(sSublevelRef);
        }
        if (sSearchWord == null) {
            where.add("object_reference IN (SELECT note_object_reference FROM note_table WHERE note_catalog_reference=object_catalog_reference"
                    + " AND note_sublevel_reference=object_sublevel_reference AND ifnull(note_description,'')||ifnull(note_description_collection,'')"
                    + "||ifnull(note_description_to_buy,'')||ifnull(note_description_to_sold,'')||ifnull(note_description_to_exchange,'')<>'')");
        } else {
            // The word is bound as an argument, not written into the SQL. A % or _ in the word
            // still acts as a LIKE wildcard.
            String like = "%" + sSearchWord + "%";
            StringBuilder match = new StringBuilder("(object_name LIKE ? OR object_description LIKE ? OR object_sublevel_name LIKE ?");
            Collections.addAll(args, like, like, like);
            // The array must have at least ten entries, and entry i stands for parameter i+1.
            // Example: "YES" at index 2 adds object_param_03.
            String[] searched = getResources().getStringArray(R.array.use_for_search_menu);
            for (int i = 0; i < 10; i++)
                if (searched[i].equals("YES")) {
                    match.append(String.format(Locale.ROOT, " OR object_param_%02d LIKE ?", i + 1));
                    args.add(like);
                }
            where.add(match.append(")").toString());
        }
        return ObjectBean.CREATOR.fetch(Session._db, TextUtils.join(" AND ", where), args.toArray(new String[0]),
                "lower(object_catalog_name) ASC, lower(object_sublevel_name) ASC," + getString(R.string.object_sort_order));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The detail screen receives the whole result list, so it can page through the results.
        Session._ObjectBeans = adapter.getItems();
        Session._ObjectBean = Session._ObjectBeans.get(position);
        // get(0) needs the catalog and sublevel rows of the object to exist.
        Session._CatalogBean = CatalogBean.fetchFromCatalogReference(Session._ObjectBean.catalogReference).get(0);
        Session._SublevelBean = SublevelBean.fetchFromSublevelReference(Session._ObjectBean.sublevelReference).get(0);
        // Loads the parameter arrays for the object's own catalog, which may differ from the
        // catalog that was open before.
        Session.initArrays(Session._CatalogBean);
        startActivity(new Intent(this, ObjectDetailActivity.class).putExtra("com.calmenia.mbc.MESSAGE_SEARCH_RESULT", "YES"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
