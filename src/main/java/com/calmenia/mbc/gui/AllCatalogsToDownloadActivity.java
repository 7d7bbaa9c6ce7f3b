/*
 * Chooses one of three paths when it opens. If a catalog load is already running, it hands off to
 * CatalogDownloadActivity and closes. If updates are queued, it starts CatalogLoader on them,
 * clears the queue, hands off and closes. Otherwise it downloads the catalog list XML through the
 * DownloadCatalogXmlFile singleton. The callback copies Session._allCatalogsToDownload into
 * Session._CatalogToDownloadBeans, and showCatalogs then marks each entry against the installed
 * catalogs read from the database.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogToDownloadBean;
import com.calmenia.mbc.data.DownloadedCatalogBean;
import com.calmenia.mbc.gui.adapters.ArrayObjectAdapter;
import com.calmenia.mbc.task.catalogLoader.CatalogLoader;
import com.calmenia.mbc.task.downloadCatalogXmlFile.DownloadCatalogXmlFile;

import java.util.ArrayList;

/**
 * The catalogs the server offers, each marked when it is installed or has an update; a tap asks
 * to download it. Opened with updates queued in Session._ListCatalogsWaitingForDownload (the home
 * screen's update banner), it downloads them at once; opened while a download runs, it shows it.
 */
public class AllCatalogsToDownloadActivity extends AppCompatActivity implements DownloadCatalogXmlFile.Observable, AdapterView.OnItemClickListener {

    private ArrayObjectAdapter<CatalogToDownloadBean> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_catalogs_to_download);
        setTitle(R.string.menu_download_catalogs);
        // Checked first, so no second load or list download starts while a load is already
        // running.
        if (CatalogLoader.getInstance().isInProgress()) {
            Toast.makeText(this, R.string.please_wait_until_end_of_download, Toast.LENGTH_LONG).show();
            showDownload("empty", "empty");
            finish();
            return;
        }
        if (Session._ListCatalogsWaitingForDownload != null && !Session._ListCatalogsWaitingForDownload.isEmpty()) {
            CatalogLoader.getInstance().startTask(Session._ListCatalogsWaitingForDownload);
            // Cleared so that opening this screen again does not start the same updates a second
            // time.
            Session._ListCatalogsWaitingForDownload.clear();
            showDownload("empty", "empty");
            finish();
            return;
        }
        // Left null on the early-finish paths, which is what onResume tests.
        adapter = new ArrayObjectAdapter<CatalogToDownloadBean>(this, android.R.layout.simple_list_item_2) {
            @Override
            protected void bindView(View v, Context context, CatalogToDownloadBean c, int position) {
                String name = c.name;
                // An entry counts as installed when both its reference and its package filename
                // match. Equal versions show catalog_installed, and a different version, for
                // example installed "3" against offered "4", shows catalog_update. If several rows
                // match, the last one decides.
                for (DownloadedCatalogBean d : Session._DownloadedCatalogBeans)
                    if (d.reference.equals(c.reference) && d.package_filename.equals(c.package_filename))
                        name = getString(R.string.catalog_with_state, c.name,
                                getString(d.package_version.equals(c.package_version) ? R.string.catalog_installed : R.string.catalog_update));
                ((TextView) v.findViewById(android.R.id.text1)).setText(name);
                ((TextView) v.findViewById(android.R.id.text2)).setText(getString(R.string.catalog_details, c.description, c.nb_object,
                        c.nb_picture, c.package_file_size_kbytes));
            }
        };
        ListView listView = findViewById(R.id.lv_catalogs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The list URL is three string resources joined by "/".
        DownloadCatalogXmlFile.getInstance().startTask(getString(R.string.catalogsUrl) + "/" + getString(R.string.folder_catalog) + "/"
                + getString(R.string.catalogsFilename));
        DownloadCatalogXmlFile.getInstance().setObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A download may have installed a catalog since
        if (adapter != null && !DownloadCatalogXmlFile.getInstance().isInProgress())
            showCatalogs();
    }

    private void showCatalogs() {
        // Installed catalogs are read again each time, so a catalog installed from
        // CatalogDownloadActivity is marked on return.
        Session._DownloadedCatalogBeans = DownloadedCatalogBean.fetchAll();
        // The adapter gets a copy, so it never shares the session list. A null list is passed
        // through as null.
        adapter.setItems(Session._CatalogToDownloadBeans == null ? null : new ArrayList<>(Session._CatalogToDownloadBeans));
    }

    private void showDownload(String packageFilename, String reference) {
        Intent intent = new Intent(this, CatalogDownloadActivity.class);
        intent.putExtra(MainScreenFragment.EXTRA_MESSAGE, packageFilename);
        intent.putExtra(MainScreenFragment.EXTRA_MESSAGE_PACKAGE_REFERENCE, reference);
        startActivity(intent);
    }

    @Override
    public void onDownloadCatalogXmlFileDone(boolean success) {
        findViewById(R.id.pb_catalogs).setVisibility(View.GONE);
        // A failed download leaves an empty list rather than null, so later resumes show an empty
        // screen.
        Session._CatalogToDownloadBeans = success ? new ArrayList<>(Session._allCatalogsToDownload) : new ArrayList<>();
        if (!success)
            Toast.makeText(this, R.string.catalogs_list_failed, Toast.LENGTH_LONG).show();
        showCatalogs();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CatalogToDownloadBean c = adapter.getItem(position);
        new AlertDialog.Builder(this)
                .setTitle(c.name)
                .setMessage(getString(R.string.confirm_download_catalog, c.name, c.package_file_size_kbytes))
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> showDownload(c.package_filename, c.reference))
                .show();
    }
}
