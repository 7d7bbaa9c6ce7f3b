/*
 * Runs, or reattaches to, the shared CollectionExcelExport task, which writes the collection to
 * the file path passed in the intent. A progress bar shows while it runs, and a result view
 * replaces it when the task reports through onExcelExportDone. The finished flag and the result
 * survive activity recreation through the instance-state bundle, so a rotated screen redraws the
 * result instead of exporting again. On success, the user can open the file in another app through
 * a FileProvider URI.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.task.collectionExcelExport.CollectionExcelExport;

import java.io.File;

public class ExcelExportActivity extends AppCompatActivity implements CollectionExcelExport.Observable {

    private ProgressBar progressBar;
    private LinearLayout LinearLayout_main;
    private TextView textView_export_filename;
    private TextView textView_export_in_progress;
    private TextView textView_open_excel_file;

    /**
     * isExcelExportFinished and bFinalResult are saved in onSaveInstanceState and read back in
     * onCreate under the same keys.
     */
    private String sFileName;
    private boolean isExcelExportFinished;
    private boolean bFinalResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel_export);
        progressBar = findViewById(R.id.excel_export_progressbar);
        LinearLayout_main = findViewById(R.id.LinearLayout_main);
        textView_export_in_progress = findViewById(R.id.textView_export_in_progress);
        textView_export_filename = findViewById(R.id.textView_export_filename);
        textView_open_excel_file = findViewById(R.id.textView_open_excel_file);

        setTitle(R.string.export_excel);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setElevation(2);
        }

        sFileName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_EXCEL_EXPORT_FILE");

        isExcelExportFinished = false;
        if (savedInstanceState != null) {
            isExcelExportFinished = savedInstanceState.getBoolean("isExcelExportFinished");
            bFinalResult = savedInstanceState.getBoolean("bFinalResult");
        }

        // There are three cases. A running task only needs this activity as its new observer. When
        // the export has not finished here, all catalog beans are loaded into
        // Session._CatalogBeans before the export starts. Otherwise the saved result is replayed
        // to redraw the finished view.
        if (CollectionExcelExport.getInstance().isInProgress()) {
            CollectionExcelExport.getInstance().setObserver(this);
        } else if (!isExcelExportFinished) {
            Session._CatalogBeans = CatalogBean.fetchAll();
            CollectionExcelExport.getInstance().startTask(new File(sFileName));
        } else {
            onExcelExportDone(bFinalResult);
        }

    }

    @Override
    protected void onResume() {
        // The observer is re-registered on every resume, so the current activity instance receives
        // the callback.
        CollectionExcelExport.getInstance().setObserver(this);
        super.onResume();
    }

    // force the Menu.Up button to work
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onExcelExportDone(boolean bFinalResult) {
        // Stored so that onSaveInstanceState can keep it.
        this.bFinalResult = bFinalResult;

        isExcelExportFinished = true;
        progressBar.setVisibility(View.GONE);
        textView_export_in_progress.setVisibility(View.GONE);
        LinearLayout_main.setVisibility(View.VISIBLE);

        if (bFinalResult) {
            textView_export_filename.setText(
                    getString(R.string.export_collection_excel_success, sFileName));
        } else {
            textView_export_filename.setText(
                    getString(R.string.export_collection_excel_failed));
            // On failure, the link for opening the file is hidden.
            textView_open_excel_file.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the options menu stays empty.
        return true;
    }

    /**
     * The authority must match the one declared for the FileProvider in the manifest, and the
     * read-grant flag lets the viewing app open the content URI. When no installed app can view
     * it, a toast reports that.
     */
    public void openExcelFile(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider",
                    new File(sFileName));
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.export_open_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("isExcelExportFinished", isExcelExportFinished);
        bundle.putBoolean("bFinalResult", bFinalResult);
    }

}
