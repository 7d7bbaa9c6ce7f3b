/*
 * Runs two long tasks held as singletons, CollectionArchiver and CollectionImport, from buttons on
 * one screen. A tap first asks busyMessage whether a catalog remove, download or folder move is
 * running, and refuses with a toast if so. Otherwise it starts the task and registers this screen
 * as its observer. Observers are reattached in onResume and dropped in onDestroy, so a task that
 * outlives a screen reports to the next one. updateView redraws the buttons, archive date and
 * progress label from the tasks' state after every start and end.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.catalogLoader.CatalogLoader;
import com.calmenia.mbc.task.catalogRemover.CatalogRemover;
import com.calmenia.mbc.task.collectionArchiver.CollectionArchiver;
import com.calmenia.mbc.task.collectionImport.CollectionImport;
import com.calmenia.mbc.task.folderMover.FolderMover;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Archives the collection (CollectionArchiver, kept as its archive file) and restores that archive
 * (CollectionImport), showing the progress while either runs.
 */
public class ManageCollectionActivity extends AppCompatActivity implements View.OnClickListener,
        CollectionArchiver.Observable, CollectionImport.Observable {

    private TextView textView_archive_date, textView_archive, textView_restore, textView_progress, textView_result;
    private View LinearLayout_progress;
    private ProgressBar collection_progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_collection);
        setTitle(R.string.menu_archive_restore_collection);
        textView_archive_date = findViewById(R.id.textView_archive_date);
        textView_archive = findViewById(R.id.textView_archive);
        textView_restore = findViewById(R.id.textView_restore);
        textView_progress = findViewById(R.id.textView_progress);
        textView_result = findViewById(R.id.textView_result);
        LinearLayout_progress = findViewById(R.id.LinearLayout_progress);
        collection_progressbar = findViewById(R.id.collection_progressbar);
        textView_archive.setOnClickListener(this);
        textView_restore.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A task may have started before this screen was recreated, e.g. after a rotation, so it
        // is observed again only while it still runs.
        if (CollectionArchiver.getInstance().isInProgress())
            CollectionArchiver.getInstance().setObserver(this);
        if (CollectionImport.getInstance().isInProgress())
            CollectionImport.getInstance().setObserver(this);
        updateView();
    }

    @Override
    protected void onDestroy() {
        // Only running tasks are detached; a finished one is left as it is.
        if (CollectionArchiver.getInstance().isInProgress())
            CollectionArchiver.getInstance().setObserver(null);
        if (CollectionImport.getInstance().isInProgress())
            CollectionImport.getInstance().clearObserver();
        super.onDestroy();
    }

    /** The wait message of a task that changes the catalogs or their folder, or 0 when none runs. */
    static int busyMessage() {
        if (CatalogRemover.getInstance().isInProgress())
            return R.string.please_wait_until_end_of_remove;
        if (CatalogLoader.getInstance().isInProgress())
            return R.string.please_wait_until_end_of_download;
        return FolderMover.getInstance().isInProgress() ? R.string.please_wait_until_end_of_move : 0;
    }

    private void updateView() {
        File archive = CollectionArchiver.getArchiveFile();
        // While either task runs, both buttons are hidden, so a second task cannot be started from
        // here.
        boolean running = CollectionArchiver.getInstance().isInProgress() || CollectionImport.getInstance().isInProgress();
        // The archive file's modification time serves as the archive date, formatted in the
        // device's locale.
        textView_archive_date.setText(archive.isFile()
                ? getString(R.string.archive_date, DateFormat.getDateTimeInstance().format(new Date(archive.lastModified())))
                : getString(R.string.no_archive));
        textView_archive.setVisibility(running ? View.GONE : View.VISIBLE);
        // Restore is offered only when an archive file exists and no task is running.
        textView_restore.setVisibility(running || !archive.isFile() ? View.GONE : View.VISIBLE);
        LinearLayout_progress.setVisibility(running ? View.VISIBLE : View.GONE);
        // When nothing runs the progress block is hidden, so the archiving label set then is not
        // visible.
        if (CollectionImport.getInstance().isInProgress())
            textView_progress.setText(CollectionImport.getInstance().isRestore() ? R.string.restoring : R.string.importing);
        else
            textView_progress.setText(R.string.archiving);
    }

    @Override
    public void onClick(View v) {
        // The busy check comes before either action, so neither task starts while catalogs or
        // their folder are changing.
        int busy = busyMessage();
        if (busy != 0) {
            Toast.makeText(this, busy, Toast.LENGTH_LONG).show();
        } else if (v == textView_archive) {
            // Clears the previous run's result before the new run reports.
            textView_result.setText("");
            CollectionArchiver.getInstance().startTask(true, false);
            // The observer is set right after starting, so progress and the done message reach
            // this screen.
            CollectionArchiver.getInstance().setObserver(this);
        } else if (v == textView_restore) {
            // Restore asks for confirmation first; only Yes starts the import of the archive file.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_save)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.confirm_restore)
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        textView_result.setText("");
                        CollectionImport.getInstance().startTask(CollectionArchiver.getArchiveFile().getPath(), true);
                        CollectionImport.getInstance().setObserver(this);
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    @Override
    public void onCollectionArchiverStarted() {
        updateView();
    }

    @Override
    public void onCollectionArchiverProgress(CollectionArchiver.TaskStatus status, int percent) {
        collection_progressbar.setProgress(percent);
    }

    @Override
    public void onCollectionArchiverDone(boolean bFinalResult) {
        // bFinalResult picks the success or failure text; updateView then brings the buttons back.
        textView_result.setText(bFinalResult ? R.string.archive_done : R.string.archive_failed);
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
        // The same import task serves both restore and plain import, so its isRestore flag chooses
        // which messages to show.
        if (CollectionImport.getInstance().isRestore())
            textView_result.setText(success ? R.string.restore_done : R.string.restore_failed);
        else
            textView_result.setText(success ? R.string.import_done : R.string.import_failed);
        updateView();
    }
}
