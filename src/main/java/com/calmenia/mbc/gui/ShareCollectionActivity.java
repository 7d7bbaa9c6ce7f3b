/*
 * Drives a screen with three background jobs: sharing the user's collection, fetching objects
 * others have shared, and clearing the user's shared objects. Each job runs in a singleton
 * (CollectionArchiver, SharedObjectImport, SharedObjectRemover) that outlives the activity. The
 * activity registers itself as observer when it starts a job, and again in onCreate and onResume
 * while a job is running, so callbacks reach the current instance. It redraws through the
 * update*View methods and the done callbacks. Each job's finished and result flags go into the
 * saved Bundle, so a recreated screen can show the last result again. While any finished flag is
 * set, back and up return to the three-option view instead of leaving.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CollectionBean;
import com.calmenia.mbc.gui.adapters.SharedCatalogsAdapter;
import com.calmenia.mbc.task.catalogLoader.CatalogLoader;
import com.calmenia.mbc.task.catalogRemover.CatalogRemover;
import com.calmenia.mbc.task.collectionArchiver.CollectionArchiver;
import com.calmenia.mbc.task.collectionImport.CollectionImport;
import com.calmenia.mbc.task.sharedObjectImport.SharedObjectImport;
import com.calmenia.mbc.task.sharedObjectRemover.SharedObjectRemover;
import com.calmenia.mbc.utils.Utils;

import java.util.List;

/**
 * Implements the three task observer interfaces so the singletons can call back into this screen.
 * The click listener serves the three action rows.
 */
public class ShareCollectionActivity extends AppCompatActivity implements View.OnClickListener,
        SharedObjectImport.Observable, CollectionArchiver.Observable, SharedObjectRemover.Observable {

    /**
     * Panel holding the progress bar and status text. It is shown while a job runs and again,
     * without the bar, for a job's final message.
     */
    private LinearLayout LinearLayout_progress;
    private LinearLayout LinearLayout_share;
    private LinearLayout LinearLayout_shared_objects;
    private ExpandableListView expandableListView_shared_objects;
    /**
     * Parent layout whose gravity is switched to TOP when the shared-objects list is displayed.
     */
    private LinearLayout shared_object_parent;
    private ProgressBar shared_object_progressbar;
    /**
     * Status text reused for every job's running message and final message.
     */
    private TextView textview_search_in_progress;
    private ImageView imageView_share_done;
    private ImageView imageView_shared_objects_done;
    private LinearLayout LinearLayout_reset_shared_objects;
    private ImageView imageView_reset_shared_objects_done;
    private ImageView imageView_welcome_share;
    /**
     * Stays null until onCreateOptionsMenu runs; updateMenuVisibility checks for that before
     * touching it.
     */
    private Menu myMenu;

    // sharing is an event. We have to always show last result.
    private boolean isImportSharedObjectsFinished;
    /**
     * Outcome of the last import. It is passed back into onSharedObjectImportDone when a FINISHED
     * status is redrawn, because the status alone does not carry the outcome.
     */
    private boolean bFinalResultImportSharedObjects;

    /**
     * Set by the archive done callback and cleared by resetAllVisibility. While true, back and up
     * dismiss the result instead of closing the screen.
     */
    private boolean isArchiveFinished;
    private boolean bFinalResultArchive;

    /**
     * Same pair of finished and result flags as above, for the reset job.
     */
    private boolean isResetFinished;
    private boolean bFinalResultReset;

    // ---------------- Events methods -----------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_collection);
        this.setTitle(R.string.share_collection);

        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar returns null when the theme has no action bar, so the display
        // options are applied only when one exists.
        if (actionBar != null) {
            // DISPLAY_HOME_AS_UP shows the up arrow, whose press arrives in onSupportNavigateUp.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(2);
        }

        // Collect "GUI" widgets
        shared_object_parent = findViewById(R.id.shared_object_parent);
        LinearLayout_progress = findViewById(R.id.LinearLayout_progress);
        LinearLayout_share = findViewById(R.id.LinearLayout_share);
        LinearLayout_shared_objects = findViewById(R.id.LinearLayout_shared_objects);
        LinearLayout_reset_shared_objects = findViewById(R.id.LinearLayout_reset_shared_objects);
        shared_object_progressbar = findViewById(R.id.shared_object_progressbar);
        expandableListView_shared_objects = findViewById(R.id.expandableListView_shared_objects);
        textview_search_in_progress = findViewById(R.id.textview_search_in_progress);
        imageView_share_done = findViewById(R.id.imageView_share_done);
        imageView_shared_objects_done = findViewById(R.id.imageView_shared_objects_done);
        imageView_reset_shared_objects_done = findViewById(R.id.imageView_reset_shared_objects_done);
        imageView_welcome_share = findViewById(R.id.imageView_welcome_share);

        // Restore previous states
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState. getBoolean returns
            // false for a missing key, so a first launch starts with no result panel.
            isImportSharedObjectsFinished = savedInstanceState.getBoolean("isImportSharedObjectsFinished");
            bFinalResultImportSharedObjects = savedInstanceState.getBoolean("bFinalResultImportSharedObjects");

            isArchiveFinished = savedInstanceState.getBoolean("isArchiveFinished");
            bFinalResultArchive = savedInstanceState.getBoolean("bFinalResultArchive");

            isResetFinished = savedInstanceState.getBoolean("isResetFinished");
            bFinalResultReset = savedInstanceState.getBoolean("bFinalResultReset");
        }

        // Set callbacks
        this.LinearLayout_share.setOnClickListener(this);
        this.LinearLayout_shared_objects.setOnClickListener(this);
        this.LinearLayout_reset_shared_objects.setOnClickListener(this);

        // Update view
        if (SharedObjectImport.getInstance().isInProgress()) {
            SharedObjectImport.getInstance().setObserver(this);
            updateImportSharedView(SharedObjectImport.getInstance().getStatus());
        } else if (isImportSharedObjectsFinished) {
            updateImportSharedView(SharedObjectImport.getInstance().getStatus());
        }

        // Same restore order for the archiver: live job first, then a saved result.
        if (CollectionArchiver.getInstance().isInProgress()) {
            CollectionArchiver.getInstance().setObserver(this);
            updateArchiveView(CollectionArchiver.getInstance().getStatus());
        } else if (isArchiveFinished) {
            updateArchiveView(CollectionArchiver.getInstance().getStatus());
        }

        // Same restore order for the remover.
        if (SharedObjectRemover.getInstance().isInProgress()) {
            SharedObjectRemover.getInstance().setObserver(this);
            updateResetView(SharedObjectRemover.getInstance().getStatus());
        } else if (isResetFinished) {
            updateResetView(SharedObjectRemover.getInstance().getStatus());
        }
    }

    /**
     * Returns to the three-option view: rows and welcome image visible, list and progress panel
     * hidden. All three finished flags are cleared, so the next back or up press leaves the
     * screen.
     */
    private void resetAllVisibility() {
        LinearLayout_share.setVisibility(View.VISIBLE);
        LinearLayout_shared_objects.setVisibility(View.VISIBLE);
        LinearLayout_reset_shared_objects.setVisibility(View.VISIBLE);
        imageView_welcome_share.setVisibility(View.VISIBLE);

        expandableListView_shared_objects.setVisibility(View.GONE);

        LinearLayout_progress.setVisibility(View.GONE);
        shared_object_progressbar.setVisibility(View.GONE);
        // A list of shared objects hid the status text; the next job shows it again
        textview_search_in_progress.setVisibility(View.VISIBLE);
        imageView_share_done.setVisibility(View.GONE);
        imageView_shared_objects_done.setVisibility(View.GONE);
        imageView_reset_shared_objects_done.setVisibility(View.GONE);

        // Clearing the flags also stops onSaveInstanceState from bringing a dismissed result back
        // after recreation.
        isResetFinished = false;
        isArchiveFinished = false;
        isImportSharedObjectsFinished = false;
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow first dismisses a displayed result and closes the activity only when none
        // is shown. Returning true marks the navigation as handled.
        if (isResetFinished || isArchiveFinished || isImportSharedObjectsFinished) {
            resetAllVisibility();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as up: dismiss a shown result, otherwise fall through to the
        // default behavior.
        if (isResetFinished || isArchiveFinished || isImportSharedObjectsFinished) {
            resetAllVisibility();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Re-attaches as observer for any job still running, for example after returning from
        // another screen, and refreshes its progress view. Finished jobs are not redrawn here;
        // their panels stay as they were.
        super.onResume();

        if (SharedObjectImport.getInstance().isInProgress()) {
            SharedObjectImport.getInstance().setObserver(this);
            updateImportSharedView(SharedObjectImport.getInstance().getStatus());
        }

        if (CollectionArchiver.getInstance().isInProgress()) {
            CollectionArchiver.getInstance().setObserver(this);
            updateArchiveView(CollectionArchiver.getInstance().getStatus());
        }

        if (SharedObjectRemover.getInstance().isInProgress()) {
            SharedObjectRemover.getInstance().setObserver(this);
            updateResetView(SharedObjectRemover.getInstance().getStatus());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_actions, menu);
        // Keeping the menu lets updateMenuVisibility toggle the cancel item later from task
        // callbacks.
        myMenu = menu;
        updateMenuVisibility();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the cancel item, then shows it again only while CollectionArchiver reports in
     * progress. Import and reset therefore never offer cancel.
     */
    public void updateMenuVisibility() {
        if (myMenu != null) {
            MenuItem mItem = myMenu.findItem(R.id.menu_cancel_id);
            mItem.setVisible(false);

            if (CollectionArchiver.getInstance().isInProgress()) {
                mItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Cancel stops the archiver if it is still running and, either way, returns the screen to
        // the three-option view.
        if (id == R.id.menu_cancel_id) {
            if (CollectionArchiver.getInstance().isInProgress()) {
                CollectionArchiver.getInstance().cancelTask();
            }

            resetAllVisibility();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * RUNNING hides the rows and any list and shows the progress panel with the searching text.
     * FINISHED hands off to the done callback with the stored result. Any other status only
     * refreshes the menu.
     */
    private void updateImportSharedView(SharedObjectImport.TaskStatus status) {
        if (status == SharedObjectImport.TaskStatus.RUNNING) {
            LinearLayout_share.setVisibility(View.GONE);
            LinearLayout_shared_objects.setVisibility(View.GONE);
            LinearLayout_reset_shared_objects.setVisibility(View.GONE);
            expandableListView_shared_objects.setVisibility(View.GONE);

            LinearLayout_progress.setVisibility(View.VISIBLE);
            shared_object_progressbar.setVisibility(View.VISIBLE);
            textview_search_in_progress.setText(this.getString(R.string.searching_please_wait));
            imageView_share_done.setVisibility(View.GONE);
            imageView_shared_objects_done.setVisibility(View.GONE);
            imageView_reset_shared_objects_done.setVisibility(View.GONE);

        } else if (status == SharedObjectImport.TaskStatus.FINISHED) {
            onSharedObjectImportDone(bFinalResultImportSharedObjects);
        }
        updateMenuVisibility();
    }

    private void updateArchiveView(CollectionArchiver.TaskStatus status) {
        // ARCHIVING and SHARING both show the same sharing progress panel.
        if (status == CollectionArchiver.TaskStatus.ARCHIVING ||
                status == CollectionArchiver.TaskStatus.SHARING) {
            LinearLayout_share.setVisibility(View.GONE);
            LinearLayout_shared_objects.setVisibility(View.GONE);
            LinearLayout_reset_shared_objects.setVisibility(View.GONE);
            expandableListView_shared_objects.setVisibility(View.GONE);

            LinearLayout_progress.setVisibility(View.VISIBLE);
            shared_object_progressbar.setVisibility(View.VISIBLE);
            textview_search_in_progress.setText(this.getString(R.string.sharing_collection));
            imageView_share_done.setVisibility(View.GONE);
            imageView_shared_objects_done.setVisibility(View.GONE);
            imageView_reset_shared_objects_done.setVisibility(View.GONE);
        } else if (status == CollectionArchiver.TaskStatus.FINISHED) {
            // The status carries no outcome, so the stored bFinalResultArchive decides which
            // result message is shown. That value was recorded by the last callback or restored
            // from the Bundle.
            onCollectionArchiverDone(bFinalResultArchive);
        }
        updateMenuVisibility();
    }

    /**
     * Same pattern as the import view: RUNNING draws the progress panel with the resetting text,
     * FINISHED redraws the saved result.
     */
    private void updateResetView(SharedObjectRemover.TaskStatus status) {
        if (status == SharedObjectRemover.TaskStatus.RUNNING) {
            LinearLayout_share.setVisibility(View.GONE);
            LinearLayout_shared_objects.setVisibility(View.GONE);
            LinearLayout_reset_shared_objects.setVisibility(View.GONE);
            expandableListView_shared_objects.setVisibility(View.GONE);

            LinearLayout_progress.setVisibility(View.VISIBLE);
            shared_object_progressbar.setVisibility(View.VISIBLE);
            textview_search_in_progress.setText(this.getString(R.string.reseting_shared_objects));
            imageView_share_done.setVisibility(View.GONE);
            imageView_shared_objects_done.setVisibility(View.GONE);
            imageView_reset_shared_objects_done.setVisibility(View.GONE);

        } else if (status == SharedObjectRemover.TaskStatus.FINISHED) {
            onSharedObjectRemoverDone(bFinalResultReset);
        }
        updateMenuVisibility();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by the id of the tapped row to one of the three job starters.
        int id = v.getId();

        if (id == R.id.LinearLayout_share) {
            sharedObjects();
        } else if (id == R.id.LinearLayout_shared_objects) {
            getSharedObjects();
        } else if (id == R.id.LinearLayout_reset_shared_objects) {
            resetSharedObjects();
        }
    }

    /**
     * Checks its preconditions in order and shows a Toast for the first that fails: something to
     * share, a user id, network access, and no catalog removal, catalog download, collection
     * import or restore in progress. Only then does it start the archiver.
     */
    public void sharedObjects() {
        // Check that at least one collection has objects to buy, sell or exchange
        boolean bCount = false;
        // Scans all collections and stops at the first whose twelve buy, sell and exchange
        // counters sum above zero. For example, a collection with only to_exchange_nb_t2 = 1 gives
        // count 1 and passes. An empty list leaves bCount false and the error Toast is shown.
        List<CollectionBean> myList = CollectionBean.fetchAll();
        for (CollectionBean collectionBean : myList) {
            int count = collectionBean.to_buy_nb_t1
                    + collectionBean.to_buy_nb_t2
                    + collectionBean.to_buy_nb_t3
                    + collectionBean.to_buy_nb_t4
                    + collectionBean.to_sold_nb_t1
                    + collectionBean.to_sold_nb_t2
                    + collectionBean.to_sold_nb_t3
                    + collectionBean.to_sold_nb_t4
                    + collectionBean.to_exchange_nb_t1
                    + collectionBean.to_exchange_nb_t2
                    + collectionBean.to_exchange_nb_t3
                    + collectionBean.to_exchange_nb_t4;
            if (count > 0) {
                bCount = true;
                break;
            }
        }

        if (!bCount) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.error_no_collection), Toast.LENGTH_LONG).show();
            return;
        }

        // A zero-length user id stops the action with a warning before any network check.
        if (Session.getIdUser().length() == 0) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.warning_user_email_not_valid), Toast.LENGTH_LONG).show();
            return;
        }

        if (!Utils.isOnline()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        if (CatalogRemover.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
            return;
        }

        if (CatalogLoader.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
            return;
        }

        // One singleton handles both import and restore. The pair of checks blocks either kind,
        // and isRestore only selects which message is shown.
        if (CollectionImport.getInstance().isInProgress() && !CollectionImport.getInstance().isRestore()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
            return;
        }

        if (CollectionImport.getInstance().isInProgress() && CollectionImport.getInstance().isRestore()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
            return;
        }

        // No progress panel is drawn here. It appears when the archiver calls
        // onCollectionArchiverStarted or onCollectionArchiverProgress, which route through
        // updateArchiveView.
        CollectionArchiver.getInstance().startTask(false, true);
        CollectionArchiver.getInstance().setObserver(this);
        // Refreshing the menu here shows the cancel item once the archiver reports in progress.
        updateMenuVisibility();
    }


    /**
     * Runs the same guard sequence as sharedObjects, minus the check that some collection has
     * objects.
     */
    public void getSharedObjects() {

        if (Session.getIdUser().length() == 0) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.warning_user_email_not_valid), Toast.LENGTH_LONG).show();
            return;
        }

        if (!Utils.isOnline()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        if (CatalogRemover.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
            return;
        }

        if (CatalogLoader.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
            return;
        }

        if (CollectionImport.getInstance().isInProgress() && !CollectionImport.getInstance().isRestore()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
            return;
        }

        if (CollectionImport.getInstance().isInProgress() && CollectionImport.getInstance().isRestore()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
            return;
        }

        // The task only reports its end, so the progress panel is shown here as it starts
        SharedObjectImport.getInstance().startTask();
        SharedObjectImport.getInstance().setObserver(this);
        updateImportSharedView(SharedObjectImport.TaskStatus.RUNNING);
    }

    /**
     * Same guard sequence. After starting the remover, it draws the running panel directly from
     * RUNNING rather than querying the task.
     */
    public void resetSharedObjects() {

        if (Session.getIdUser().length() == 0) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.warning_user_email_not_valid), Toast.LENGTH_LONG).show();
            return;
        }

        if (!Utils.isOnline()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        if (CatalogRemover.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
            return;
        }

        if (CatalogLoader.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
            return;
        }

        if (CollectionImport.getInstance().isInProgress() && !CollectionImport.getInstance().isRestore()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
            return;
        }

        if (CollectionImport.getInstance().isInProgress() && CollectionImport.getInstance().isRestore()) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
            return;
        }

        SharedObjectRemover.getInstance().startTask();
        SharedObjectRemover.getInstance().setObserver(this);
        updateResetView(SharedObjectRemover.TaskStatus.RUNNING);
    }


    // ------------------ CollectionArchiver.Observable Methods -----------------

    @Override
    public void onCollectionArchiverDone(boolean bFinalResult) {
        // Records the outcome for later redraws and for the saved state. It then shows the
        // progress panel without its bar, the share done image, and a success or failure message.
        isArchiveFinished = true;
        bFinalResultArchive = bFinalResult;

        LinearLayout_share.setVisibility(View.GONE);
        LinearLayout_shared_objects.setVisibility(View.GONE);
        LinearLayout_reset_shared_objects.setVisibility(View.GONE);

        LinearLayout_progress.setVisibility(View.VISIBLE);
        shared_object_progressbar.setVisibility(View.GONE);
        textview_search_in_progress.setVisibility(View.VISIBLE);
        expandableListView_shared_objects.setVisibility(View.GONE);
        imageView_share_done.setVisibility(View.VISIBLE);
        imageView_shared_objects_done.setVisibility(View.GONE);
        imageView_reset_shared_objects_done.setVisibility(View.GONE);

        if (!bFinalResult) {
            textview_search_in_progress.setText(getApplicationContext().getString(R.string.archive_not_done));
        } else {
            // The share_done text is formatted with the current user id as its argument.
            textview_search_in_progress.setText(getApplicationContext().getString(R.string.share_done, Session.getIdUser()));
        }

        updateMenuVisibility();
    }

    @Override
    public void onCollectionArchiverFailed() {

    }

    @Override
    public void onCollectionArchiverStarted() {
        // Reads the phase from the singleton so the view matches whichever phase the archiver is
        // in.
        updateArchiveView(CollectionArchiver.getInstance().getStatus());
    }

    @Override
    public void onCollectionArchiverProgress(CollectionArchiver.TaskStatus status, int percent) {
        // Both arguments go unused: the current status is read from the singleton, and the
        // percentage is not displayed.
        updateArchiveView(CollectionArchiver.getInstance().getStatus());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the six flags under the keys onCreate reads back. A key renamed in only one place
        // would silently read as false.
        super.onSaveInstanceState(outState);
        outState.putBoolean("isImportSharedObjectsFinished", isImportSharedObjectsFinished);
        outState.putBoolean("bFinalResultImportSharedObjects", bFinalResultImportSharedObjects);

        outState.putBoolean("isArchiveFinished", isArchiveFinished);
        outState.putBoolean("bFinalResultArchive", bFinalResultArchive);

        outState.putBoolean("isResetFinished", isResetFinished);
        outState.putBoolean("bFinalResultReset", bFinalResultReset);
    }


    @Override
    public void onSharedObjectRemoverDone(boolean bFinalResult) {
        // Same layout as the archive result, but with the reset done image and the reset messages.
        isResetFinished = true;
        bFinalResultReset = bFinalResult;

        LinearLayout_share.setVisibility(View.GONE);
        LinearLayout_shared_objects.setVisibility(View.GONE);
        LinearLayout_reset_shared_objects.setVisibility(View.GONE);

        LinearLayout_progress.setVisibility(View.VISIBLE);
        shared_object_progressbar.setVisibility(View.GONE);
        textview_search_in_progress.setVisibility(View.VISIBLE);

        expandableListView_shared_objects.setVisibility(View.GONE);

        imageView_share_done.setVisibility(View.GONE);
        imageView_shared_objects_done.setVisibility(View.GONE);
        imageView_reset_shared_objects_done.setVisibility(View.VISIBLE);

        if (!bFinalResult) {
            textview_search_in_progress.setText(getApplicationContext().getString(R.string.reset_shared_objects_not_done));
        } else {
            textview_search_in_progress.setText(getApplicationContext().getString(R.string.reset_shared_objects_done));
        }

        updateMenuVisibility();
    }

    /**
     * Records the result, hides every done image and the welcome image, then chooses between
     * showing the list or an empty-list message.
     */
    @Override
    public void onSharedObjectImportDone(boolean bFinalResult) {
        isImportSharedObjectsFinished = true;
        bFinalResultImportSharedObjects = bFinalResult;
        imageView_share_done.setVisibility(View.GONE);
        imageView_shared_objects_done.setVisibility(View.GONE);
        imageView_reset_shared_objects_done.setVisibility(View.GONE);

        imageView_welcome_share.setVisibility(View.GONE);

        // The branch depends on the contents of Session._SharedCatalogs, not on bFinalResult. A
        // failed import with an empty list therefore shows the empty-list message.
        if (Session._SharedCatalogs.size() > 0) {
            LinearLayout_share.setVisibility(View.GONE);
            LinearLayout_shared_objects.setVisibility(View.GONE);
            LinearLayout_progress.setVisibility(View.GONE);
            LinearLayout_reset_shared_objects.setVisibility(View.GONE);
            shared_object_progressbar.setVisibility(View.GONE);
            textview_search_in_progress.setVisibility(View.GONE);
            // TOP gravity places the list at the top of the parent rather than where the centered
            // panels sat.
            shared_object_parent.setGravity(Gravity.TOP);
            expandableListView_shared_objects.setVisibility(View.VISIBLE);

            // A new adapter over Session._SharedCatalogs is built on each call, including redraws
            // after the activity is recreated.
            SharedCatalogsAdapter adapter = new SharedCatalogsAdapter(this, Session._SharedCatalogs);
            expandableListView_shared_objects.setAdapter(adapter);


        } else {
            LinearLayout_share.setVisibility(View.GONE);
            LinearLayout_shared_objects.setVisibility(View.GONE);
            LinearLayout_reset_shared_objects.setVisibility(View.GONE);
            expandableListView_shared_objects.setVisibility(View.GONE);

            LinearLayout_progress.setVisibility(View.VISIBLE);
            shared_object_progressbar.setVisibility(View.GONE);
            // With no shared objects, the progress panel without its bar is reused to show the
            // empty-list message.
            textview_search_in_progress.setText(this.getString(R.string.my_shared_objects_list_is_empty));

        }

        updateMenuVisibility();
    }
}
