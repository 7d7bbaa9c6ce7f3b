/*
 * Decides in onCreate what to show. If an import is running, it only waits for the callback. If a
 * result was saved before a recreation, it shows that result again. Otherwise it starts the import
 * from the extras, or closes when there is no file. The observer is registered in every onResume,
 * so the instance on screen is the one that receives the result. The result is saved in the
 * instance state.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.catalogImportExcel.CatalogImportExcel;

/**
 * Shows the running catalog import, or starts it with the extras: the .xls file (a local path,
 * or the name of a catalog published on the web service, which is fetched first), the catalog's
 * name and its size in KB. Then shows the result, or why the file was refused.
 */
public class CatalogCloudDownloaderActivity extends AppCompatActivity implements CatalogImportExcel.Observable {

    private String sCatalogName;
    /**
     * A Boolean so that null can mean no result yet.
     */
    private Boolean importResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel_export);
        setTitle(R.string.import_catalog_excel);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String excelFileName = getIntent().getStringExtra(MainScreenFragment.EXTRA_MESSAGE);
        sCatalogName = getIntent().getStringExtra(MainScreenFragment.EXTRA_MESSAGE_PACKAGE_NAME);
        String size = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE");
        ((TextView) findViewById(R.id.textView_export_in_progress)).setText(
                getString(R.string.importing_catalog, sCatalogName + (size == null || size.isEmpty() ? "" : " (" + size + " KB)")));
        if (savedInstanceState != null)
            importResult = (Boolean) savedInstanceState.getSerializable("importResult");

        // While an import runs, nothing more happens here, and its result arrives through the
        // observer set in onResume.
        if (CatalogImportExcel.getInstance().isInProgress())
            return;
        if (importResult != null)
            onCatalogImportExcelDone(importResult);
        else if (excelFileName != null && !excelFileName.equals("empty"))
            CatalogImportExcel.getInstance().startTask(excelFileName, sCatalogName, size);
        else
            finish();
    }

    @Override
    protected void onResume() {
        // Registered again on every resume, so the instance on screen after a rotation receives
        // the callback.
        CatalogImportExcel.getInstance().setObserver(this);
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onCatalogImportExcelDone(boolean success) {
        importResult = success;
        findViewById(R.id.excel_export_progressbar).setVisibility(View.GONE);
        findViewById(R.id.textView_export_in_progress).setVisibility(View.GONE);
        findViewById(R.id.LinearLayout_main).setVisibility(View.VISIBLE);
        findViewById(R.id.textView_open_excel_file).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textView_export_filename)).setText(
                success ? getString(R.string.import_excel_done, sCatalogName) : getString(CatalogImportExcel.getInstance().getError()));
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saving a null Boolean keeps the "no result yet" state after a recreation.
        bundle.putSerializable("importResult", importResult);
    }
}
