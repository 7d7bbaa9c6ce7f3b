/*
 * Lists the objects of the catalog and sublevel held in Session, reading them again on each
 * resume, with ObjectsAdapter drawing the rows. A tap publishes the whole list and the chosen
 * object to Session._ObjectBeans and Session._ObjectBean before ObjectDetailActivity opens. The
 * add action hands the catalog and sublevel to AddModifyElementActivity through intent extras.
 */
package com.calmenia.mbc.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.gui.adapters.ArrayObjectAdapter;
import com.calmenia.mbc.utils.Utils;

import java.io.File;

/**
 * The objects of the current sublevel (Session._SublevelBean) in the current view mode. A tap
 * opens the object detail on that object, with this list as its pages; the action bar adds an
 * object in the catalogs view.
 */
public class ObjectsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ObjectsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setElevation(2);
            // Session._CatalogBean and Session._SublevelBean must be set before this screen
            // starts; both are read here and in onResume.
            bar.setSubtitle(Session._CatalogBean.name);
        }

        adapter = new ObjectsAdapter(this);
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each return: an object may have been added, renamed or moved away.
        setTitle(Session._SublevelBean.name);
        adapter.setItems(ObjectBean.fetchFromSublevelReference(Session._CatalogBean.reference, Session._SublevelBean.reference, Session.getCurrentViewMode()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shares the adapter's own list, so position indexes straight into it.
        Session._ObjectBeans = adapter.getItems();
        Session._ObjectBean = Session._ObjectBeans.get(position);
        startActivity(new Intent(this, ObjectDetailActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.elements_actions, menu);
        // The add action is shown only in the catalogs mode; every other mode hides it.
        menu.findItem(R.id.menu_add_element_id).setVisible(Session.getCurrentViewMode() == Session.ViewMode.CATALOGS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_element_id) {
            Intent intent = new Intent(this, AddModifyElementActivity.class);
            // For a new object the create marker is sent together with an empty object reference.
            intent.putExtra(MainActivity.EXTRA_MESSAGE_MODIFY_OR_CREATE, "CREATE_OBJECT");
            intent.putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_REF, Session._CatalogBean.reference);
            intent.putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NAME, Session._CatalogBean.name);
            intent.putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_ICON_FILENAME, Session._CatalogBean.icon_filename);
            intent.putExtra(MainActivity.EXTRA_MESSAGE_SUBLEVEL_REF, Session._SublevelBean.reference);
            intent.putExtra(MainActivity.EXTRA_MESSAGE_SUBLEVEL_NAME, Session._SublevelBean.name);
            intent.putExtra(MainActivity.EXTRA_MESSAGE_OBJECT_REF, "");
            startActivity(intent);
        }
        // Returned through super, so items not handled here keep the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Rows of objects: first picture, name and description. */
    static class ObjectsAdapter extends ArrayObjectAdapter<ObjectBean> {

        ObjectsAdapter(Context context) {
            super(context, R.layout.object_list_row);
        }

        @Override
        protected void bindView(View v, Context context, ObjectBean object, int position) {
            super.bindView(v, context, object, position);
            ((TextView) v.findViewById(R.id.tv_object_name)).setText(object.name);
            ((TextView) v.findViewById(R.id.tv_object_description)).setText(object.description);

            // The picture is in the catalog's folder, or in the user's one for a picture of their own.
            ImageView picture = v.findViewById(R.id.iv_object_picture);
            // Rows are recycled, so the placeholder is set first; otherwise a row could keep the
            // previous object's picture when this object has none or its file is missing.
            picture.setImageDrawable(Utils.getDrawable(context, R.drawable.no_picture));
            if (object.picture_filename != null && !object.picture_filename.isEmpty())
                for (int folder : new int[] { R.string.folder_catalog, R.string.folder_catalog_perso }) {
                    // E.g. picture folder /p, catalog REF, sublevel S and file a.jpg give
                    // /p/<catalog folder name>/REF/S/a.jpg.
                    File file = new File(Session.getCurrentPictureFolder() + "/" + context.getString(folder) + "/" + object.catalogReference
                            + "/" + object.sublevelReference, object.picture_filename);
                    if (file.exists()) {
                        // Decoded down-sampled for about 160 by 160 px, so a long list does not
                        // load full-size pictures.
                        picture.setImageBitmap(Utils.decodeSampledBitmapFromFile(file.getPath(), 160, 160));
                        break;
                    }
                }
        }
    }
}
