/*
 * Runs a catalog export through the shared CatalogExportExcel task and then, on request, a publish
 * through CatalogCloudUpload, switching one screen between a progress view and a result view. Both
 * tasks report back through the Done callbacks, which record the outcome in exportResult or
 * publishResult and rebuild the result view. Those two nullable fields are kept across recreation,
 * so onCreate can tell a running task, a finished one and a fresh start apart. The result view
 * offers opening and publishing the file.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.catalogCloudUpload.CatalogCloudUpload;
import com.calmenia.mbc.task.catalogExportExcel.CatalogExportExcel;
import com.calmenia.mbc.utils.Utils;

import java.io.File;

/**
 * Exports one catalog to the .xls file MainActivity names (its pictures in a zip beside it), then
 * lets the user open the file or publish both on the web service through CatalogCloudUpload.
 */
public class CatalogExportExcelActivity extends AppCompatActivity implements CatalogExportExcel.Observable, CatalogCloudUpload.Observable {

    private String sFileName, sCatalogName, sCatalogIcon, sCatalogNbObject, sCatalogNbPicture;
    /**
     * null means that step has not finished yet; true or false is its outcome.
     */
    private Boolean exportResult, publishResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel_export);
        setTitle(R.string.menu_save_as_excel);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        sFileName = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_EXCEL_EXPORT_FILE);
        sCatalogName = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NAME);
        sCatalogIcon = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_ICON_FILENAME);
        sCatalogNbObject = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NB_OBJECT);
        sCatalogNbPicture = intent.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NB_PICTURE);

        if (savedInstanceState != null) {
            exportResult = (Boolean) savedInstanceState.getSerializable("exportResult");
            publishResult = (Boolean) savedInstanceState.getSerializable("publishResult");
        }
        // Order matters: a running upload beats a running export, and a saved publish result beats
        // a saved export result, since publishing only follows a successful export. A new export
        // starts only with nothing running and nothing saved, so a recreated screen does not
        // export twice.
        if (CatalogCloudUpload.getInstance().isInProgress())
            showProgress(R.string.publishing_catalog);
        else if (CatalogExportExcel.getInstance().isInProgress())
            showProgress(R.string.exporting);
        else if (publishResult != null)
            onCatalogCloudUploadDone(publishResult);
        else if (exportResult != null)
            onCatalogExportExcelDone(exportResult);
        else {
            showProgress(R.string.exporting);
            CatalogExportExcel.getInstance().startTask(sFileName, intent.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_REF),
                    sCatalogName, sCatalogIcon, sCatalogNbObject, sCatalogNbPicture);
        }
    }

    @Override
    protected void onResume() {
        // Both observers are set on every resume, so a task started by an earlier instance reports
        // to this one.
        CatalogExportExcel.getInstance().setObserver(this);
        CatalogCloudUpload.getInstance().setObserver(this);
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showProgress(int text) {
        findViewById(R.id.excel_export_progressbar).setVisibility(View.VISIBLE);
        TextView inProgress = findViewById(R.id.textView_export_in_progress);
        inProgress.setText(text);
        inProgress.setVisibility(View.VISIBLE);
        findViewById(R.id.LinearLayout_main).setVisibility(View.GONE);
    }

    private void showResult(String text, boolean canOpen, boolean canPublish) {
        findViewById(R.id.excel_export_progressbar).setVisibility(View.GONE);
        findViewById(R.id.textView_export_in_progress).setVisibility(View.GONE);
        findViewById(R.id.LinearLayout_main).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textView_export_filename)).setText(text);
        findViewById(R.id.textView_open_excel_file).setVisibility(canOpen ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_publish_catalog).setVisibility(canPublish ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCatalogExportExcelDone(boolean success) {
        exportResult = success;
        // A failed export hides both actions; a successful one shows the file name with open and
        // publish.
        showResult(success ? getString(R.string.export_catalog_excel_success, sFileName) : getString(R.string.export_catalog_excel_failed),
                success, success);
    }

    @Override
    public void onCatalogCloudUploadDone(boolean success) {
        publishResult = success;
        // After an upload the file stays openable, and publishing is offered again only if it
        // failed, so the user can retry.
        showResult(getString(success ? R.string.publish_catalog_done : R.string.publish_catalog_failed), true, !success);
    }

    public void publishCatalog(View view) {
        // Offline, the toast is shown and the result view stays as it was.
        if (!Utils.isOnline()) {
            Toast.makeText(this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        showProgress(R.string.publishing_catalog);
        // The zip sent with the .xls is named by CatalogExportExcel.zipFileName from the same file
        // name, matching the one the export wrote beside it.
        CatalogCloudUpload.getInstance().startTask(getString(R.string.url_upload_catalog), sFileName, CatalogExportExcel.zipFileName(sFileName),
                sCatalogIcon, sCatalogName, sCatalogNbObject, sCatalogNbPicture);
        // Attached right after the start so the done callback reaches this instance.
        CatalogCloudUpload.getInstance().setObserver(this);
    }

    public void openExcelFile(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The viewing app gets read access to the content URI through this flag.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority, package name plus ".provider", has to match a FileProvider declared
            // with that authority, or getUriForFile throws.
            intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(sFileName)), "application/vnd.ms-excel");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the Excel type.
            Toast.makeText(getApplicationContext(), getString(R.string.export_open_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A null is stored and read back as null, keeping the "not finished" meaning.
        bundle.putSerializable("exportResult", exportResult);
        bundle.putSerializable("publishResult", publishResult);
    }
}
