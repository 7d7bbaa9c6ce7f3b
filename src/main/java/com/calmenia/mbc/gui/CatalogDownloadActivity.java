/*
 * Starts or follows one catalog download run by the shared CatalogLoader and mirrors its status on
 * a label and a progress bar. onCreate starts a task only when none is running and the extras
 * match a bean in Session._CatalogToDownloadBeans, then registers as observer. onResume and
 * onPause attach and detach the observer. The loader's done or failed callback shows a toast and
 * closes the screen, and a done callback with false is reported as a cancel. The cancel menu item
 * asks the loader to cancel.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogToDownloadBean;
import com.calmenia.mbc.task.catalogLoader.CatalogLoader;

import java.util.Collections;

/**
 * Downloads the catalog of the extras (package file name and reference, found in
 * Session._CatalogToDownloadBeans) and shows the progress of CatalogLoader. With "empty" extras,
 * or while a download runs, it only shows that download. It ends with the download.
 */
public class CatalogDownloadActivity extends AppCompatActivity implements CatalogLoader.Observable {

    private TextView textView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_download);
        setTitle(R.string.menu_download_catalogs);
        textView = findViewById(R.id.tv_download);
        progressBar = findViewById(R.id.pb_download);
        String packageFilename = getIntent().getStringExtra(MainScreenFragment.EXTRA_MESSAGE);
        String reference = getIntent().getStringExtra(MainScreenFragment.EXTRA_MESSAGE_PACKAGE_REFERENCE);
        // Every bean whose reference and package file name both equal the extras starts a task
        // with that single bean. With no match, or with a download already running, nothing new
        // starts and the screen just follows the running one.
        if (!CatalogLoader.getInstance().isInProgress() && Session._CatalogToDownloadBeans != null)
            for (CatalogToDownloadBean c : Session._CatalogToDownloadBeans)
                if (c.reference.equals(reference) && c.package_filename.equals(packageFilename))
                    CatalogLoader.getInstance().startTask(Collections.singletonList(c));
        // A small package may be installed before onResume
        CatalogLoader.getInstance().setObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing running here means the download ended while the screen was away, or the extras
        // started nothing, so there is nothing to show.
        if (!CatalogLoader.getInstance().isInProgress()) {
            finish();
            return;
        }
        CatalogLoader.getInstance().setObserver(this);
        // Pushes the current status once, so the screen is up to date without waiting for the next
        // progress callback.
        onCatalogLoaderProgress(CatalogLoader.getInstance().getStatus(), CatalogLoader.getInstance().getProgress());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with setObserver in onResume, which also refreshes the view from the loader's
        // current state.
        CatalogLoader.getInstance().clearObserver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_cancel_id)
            return super.onOptionsItemSelected(item);
        CatalogLoader.getInstance().cancelTask();
        return true;
    }

    @Override
    public void onCatalogLoaderStarted() {
    }

    @Override
    public void onCatalogLoaderProgress(CatalogLoader.TaskStatus status, int progress) {
        CatalogToDownloadBean c = CatalogLoader.getInstance().getCatalog();
        // The label falls back to an empty name when the loader holds no catalog, and any status
        // other than INSTALLING reads as downloading.
        String name = c == null ? "" : c.name;
        textView.setText(getString(status == CatalogLoader.TaskStatus.INSTALLING ? R.string.installing_catalog : R.string.downloading_catalog, name));
        progressBar.setProgress(progress);
    }

    @Override
    public void onCatalogLoaderDone(boolean success) {
        Toast.makeText(getApplicationContext(), success ? R.string.catalog_downloaded : R.string.catalog_download_canceled, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onCatalogLoaderFailed() {
        Toast.makeText(getApplicationContext(), R.string.catalog_download_failed, Toast.LENGTH_LONG).show();
        finish();
    }
}
