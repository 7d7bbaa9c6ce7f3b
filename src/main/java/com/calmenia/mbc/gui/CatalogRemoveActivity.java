/*
 * Starts a removal on the shared CatalogRemover unless one is running, then registers as its
 * observer to drive the progress bar and to close with a toast when done. The label and the final
 * toast take the name from the remover, so they name the running removal rather than the extras.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.catalogRemover.CatalogRemover;

/**
 * Removes the catalog named in the extras through CatalogRemover and shows its progress. Opened
 * with "empty" extras, or again while it runs, it only shows the running removal.
 */
public class CatalogRemoveActivity extends AppCompatActivity implements CatalogRemover.Observable {

    private ProgressBar pb_remove_catalog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_remove);
        setTitle(R.string.menu_remove_catalog);

        String sFolderName = getIntent().getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_FOLDER_NAME);
        CatalogRemover remover = CatalogRemover.getInstance();
        // A running removal wins: the new extras are ignored and this screen just follows it.
        if (!remover.isInProgress()) {
            // With nothing running, a missing or "empty" folder name leaves nothing to do.
            if (sFolderName == null || sFolderName.equals("empty")) {
                finish();
                return;
            }
            remover.startTask(getIntent().getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NAME), sFolderName);
        }
        remover.setObserver(this);

        pb_remove_catalog = findViewById(R.id.pb_remove_catalog);
        ((TextView) findViewById(R.id.tv_remove_catalog)).setText(getString(R.string.removing_catalog, remover.getCatalogName()));
    }

    @Override
    public void onCatalogRemoverProgress(int progress) {
        pb_remove_catalog.setProgress(progress);
    }

    @Override
    public void onCatalogRemoverDone(boolean success) {
        String sName = CatalogRemover.getInstance().getCatalogName();
        Toast.makeText(getApplicationContext(), getString(success ? R.string.catalog_removed : R.string.catalog_not_removed, sName), Toast.LENGTH_LONG).show();
        finish();
    }
}
