/*
 * Drives a folder move through the shared FolderMover task. It starts the task with the source and
 * target folders from the intent, or attaches to a move already running, and shows a status line
 * that follows the task's status. The task calls back through the Observable methods: progress
 * updates the text, and completion shows a toast and closes the screen. The cancel menu item only
 * sets the shared status to CANCELING, and it is offered only while the status is COPYING.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.folderMover.FolderMover;

public class FolderMoveActivity extends AppCompatActivity implements FolderMover.Observable {

    private TextView progressTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_move);

        String sFromFolder = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_FROM_FOLDER");
        String sToFolder = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_TO_FOLDER");

        LinearLayout layoutProgressBar = findViewById(R.id.folder_progressbar_layout);
        progressTextView = layoutProgressBar.findViewById(R.id.text5);

        // When a move is already running, the folders in this launch's extras are ignored: the
        // user is told to wait, this activity becomes the observer, and the text is set from the
        // current status. Otherwise the task is started first and then observed.
        if (FolderMover.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), R.string.please_wait_until_end_of_move, Toast.LENGTH_LONG).show();
            FolderMover.getInstance().setObserver(this);
            updateProgress(FolderMover.getInstance().getStatus());
        } else {
            FolderMover.getInstance().startTask(sFromFolder, sToFolder);
            FolderMover.getInstance().setObserver(this);
        }

        setTitle(R.string.please_wait_while_moving);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setElevation(2);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registration happens only while the task runs; after the move ends, nothing is
        // attached.
        if (FolderMover.getInstance().isInProgress()) {
            FolderMover.getInstance().setObserver(this);
            updateProgress(FolderMover.getInstance().getStatus());
        }
    }

    private void updateProgress(final FolderMover.TaskStatus taskStatus) {
        // COPYING shows the target folder only when Session._CatalogBeans is non-null. Any status
        // outside these three cases leaves the text as it was.
        if (taskStatus == FolderMover.TaskStatus.COPYING && Session._CatalogBeans != null) {
            progressTextView.setText(getString(R.string.move_to, FolderMover.getInstance().getToFolder()));
        } else if (taskStatus == FolderMover.TaskStatus.CANCELING) {
            progressTextView.setText(getString(R.string.cancel_after_copy));
        } else if (taskStatus == FolderMover.TaskStatus.REMOVING) {
            progressTextView.setText(getString(R.string.remove_after_copy));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inf = getMenuInflater();
        inf.inflate(R.menu.folder_move_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // force the Menu.Up button to work
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_cancel_id:
                // Cancel is offered only during COPYING; any other status gets a toast saying the
                // move cannot be canceled.
                if (FolderMover.getInstance().getStatus() == FolderMover.TaskStatus.COPYING) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.drawable.ic_stop);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage(getString(R.string.confirm_stop_move));
                    String no = getString(R.string.no);
                    builder.setNegativeButton(no, (dialog, which) -> dialog.dismiss());
                    String yes = getString(R.string.yes);
                    builder.setPositiveButton(yes, (dialog, which) -> {
                        // Setting the status is the whole cancel request here; updateProgress then
                        // shows the cancel-after-copy message for that status.
                        FolderMover.getInstance().setStatus(FolderMover.TaskStatus.CANCELING);
                        dialog.dismiss();
                    });
                    builder.show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.cancel_moving_impossible, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Starting needs no change on screen; the status text comes from progress callbacks.
     */
    @Override
    public void onFolderMoverStarted() {
    }

    @Override
    public void onFolderMoverDone(final boolean bFinalResult) {
        // The toast reports whether the folder moved, and the screen closes in both cases.
        String toastMessage;
        if (bFinalResult)
            toastMessage = getString(R.string.folder_moved);
        else
            toastMessage = getString(R.string.folder_not_moved);
        Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onFolderMoverProgress(final FolderMover.TaskStatus taskStatus, final int nbFilesMoved) {
        // The moved-file count is not displayed; only the status drives the text.
        updateProgress(taskStatus);
    }

}
