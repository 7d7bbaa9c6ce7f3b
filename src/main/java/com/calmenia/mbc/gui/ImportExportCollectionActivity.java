/*
 * Lets the user start either a collection import or an export on shared singleton tasks, and
 * follows whichever one runs. A click first asks ManageCollectionActivity.busyMessage whether it
 * may go on. An import then goes through a content picker and PickiT to get a file path before
 * CollectionImport starts, while an export goes straight to CollectionArchiver. The activity
 * becomes observer right after each start and again in onResume, and the started and done
 * callbacks call updateView, which swaps the buttons for the progress view while a task runs.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.collectionArchiver.CollectionArchiver;
import com.calmenia.mbc.task.collectionImport.CollectionImport;
import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;

import java.io.File;

/**
 * Imports a collection file the user picks (CollectionImport adds its rows) and exports the
 * collection as such a file (CollectionArchiver), showing the progress while either runs.
 */
public class ImportExportCollectionActivity extends AppCompatActivity implements View.OnClickListener,
        CollectionArchiver.Observable, CollectionImport.Observable, PickiTCallbacks {

    private TextView textView_import, textView_export, textView_progress, textView_result;
    private View LinearLayout_progress;
    private ProgressBar collection_progressbar;
    private PickiT pickiT;

    /** The picked content goes through PickiT, which reports its file in PickiTonCompleteListener. */
    final ActivityResultLauncher<Intent> pickFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick, or one without a data URI, does nothing; otherwise PickiT
                // resolves the URI to a path, with the SDK level passed along.
                if (result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().getData() != null)
                    pickiT.getPath(result.getData().getData(), Build.VERSION.SDK_INT);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export_collection);
        setTitle(R.string.menu_import_export_collection);
        textView_import = findViewById(R.id.textView_import);
        textView_export = findViewById(R.id.textView_export);
        textView_progress = findViewById(R.id.textView_progress);
        textView_result = findViewById(R.id.textView_result);
        LinearLayout_progress = findViewById(R.id.LinearLayout_progress);
        collection_progressbar = findViewById(R.id.collection_progressbar);
        textView_import.setOnClickListener(this);
        textView_export.setOnClickListener(this);
        pickiT = new PickiT(this, this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches only to a task that is still running; updateView then shows the buttons or
        // the progress to match.
        if (CollectionArchiver.getInstance().isInProgress())
            CollectionArchiver.getInstance().setObserver(this);
        if (CollectionImport.getInstance().isInProgress())
            CollectionImport.getInstance().setObserver(this);
        updateView();
    }

    @Override
    protected void onDestroy() {
        // Detached so a running task no longer calls into this destroyed activity.
        if (CollectionArchiver.getInstance().isInProgress())
            CollectionArchiver.getInstance().setObserver(null);
        if (CollectionImport.getInstance().isInProgress())
            CollectionImport.getInstance().clearObserver();
        super.onDestroy();
    }

    /** The collection file written by an export, in the folder of the app's exports. */
    private File getExportFile() {
        // The name depends only on the folder_catalog string, so each export overwrites the
        // previous one in the app's external files folder.
        return new File(getExternalFilesDir(""), "collection_" + getString(R.string.folder_catalog) + ".zip");
    }

    private void updateView() {
        // Any running task hides both buttons, so no second job can be started from here while one
        // runs.
        boolean running = CollectionArchiver.getInstance().isInProgress() || CollectionImport.getInstance().isInProgress();
        textView_import.setVisibility(running ? View.GONE : View.VISIBLE);
        textView_export.setVisibility(running ? View.GONE : View.VISIBLE);
        LinearLayout_progress.setVisibility(running ? View.VISIBLE : View.GONE);
        // An import shows restoring or importing as CollectionImport.isRestore says; otherwise the
        // label reads exporting, and it is hidden anyway when nothing runs.
        if (CollectionImport.getInstance().isInProgress())
            textView_progress.setText(CollectionImport.getInstance().isRestore() ? R.string.restoring : R.string.importing);
        else
            textView_progress.setText(R.string.exporting);
    }

    @Override
    public void onClick(View v) {
        // A non-zero value is a string resource shown as the reason nothing starts; zero lets the
        // click go on.
        int busy = ManageCollectionActivity.busyMessage();
        if (busy != 0) {
            Toast.makeText(this, busy, Toast.LENGTH_LONG).show();
        } else if (v == textView_import) {
            // Any MIME type is offered, limited to openable content.
            pickFileLauncher.launch(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE));
        } else if (v == textView_export) {
            // Clears the last result so an old message does not stand beside the new run.
            textView_result.setText("");
            CollectionArchiver.getInstance().startExport(getExportFile());
            CollectionArchiver.getInstance().setObserver(this);
        }
    }

    @Override
    public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String reason) {
        // A path PickiT could not resolve ends the import before it starts, with the failure text.
        if (!wasSuccessful) {
            textView_result.setText(R.string.import_failed);
            return;
        }
        textView_result.setText("");
        CollectionImport.getInstance().startTask(path, false);
        CollectionImport.getInstance().setObserver(this);
    }

    @Override
    public void PickiTonUriReturned() {
    }

    @Override
    public void PickiTonStartListener() {
    }

    @Override
    public void PickiTonProgressUpdate(int progress) {
    }

    @Override
    public void onCollectionArchiverStarted() {
        updateView();
    }

    @Override
    public void onCollectionArchiverProgress(CollectionArchiver.TaskStatus status, int percent) {
        // The percent goes straight to the bar; the status is not shown.
        collection_progressbar.setProgress(percent);
    }

    @Override
    public void onCollectionArchiverDone(boolean bFinalResult) {
        // On success the text gives the full path of the written file, taken from getExportFile
        // again.
        textView_result.setText(bFinalResult ? getString(R.string.export_done, getExportFile().getPath()) : getString(R.string.export_failed));
        updateView();
    }

    @Override
    public void onCollectionArchiverFailed() {
    }

    @Override
    public void onCollectionImportStarted() {
        updateView();
    }

    @Override
    public void onCollectionImportProgress(CollectionImport.TaskStatus status, int progress) {
        collection_progressbar.setProgress(progress);
    }

    @Override
    public void onCollectionImportFailed() {
    }

    @Override
    public void onCollectionImportDone(boolean success) {
        // The result text and the view refresh come only from this done callback.
        textView_result.setText(success ? R.string.import_done : R.string.import_failed);
        updateView();
    }
}
