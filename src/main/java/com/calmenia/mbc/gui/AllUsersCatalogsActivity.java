/*
 * Lists the catalogs that all users have shared, under four bottom-navigation tabs: the full
 * catalog list, a list of users whose catalogs open on selection, the share and reset actions, and
 * a help page. The selected tab, selected user, sort order and loaded lists live in static Session
 * fields, so handlers first change Session and then call updateView, which shows the matching
 * layout. When no catalogs are stored yet, the CatalogAllUsersLoader singleton downloads them and
 * reports back through its observer callbacks. Sharing and resetting run through the
 * CollectionArchiver and SharedObjectRemover singletons. The activity re-registers as their
 * observer in onCreate and onResume, so a recreated screen still gets their progress and results.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;
import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogAllUsersBean;
import com.calmenia.mbc.data.CollectionBean;
import com.calmenia.mbc.data.UserBean;
import com.calmenia.mbc.gui.adapters.AllUsersCatalogsAdapter;
import com.calmenia.mbc.gui.adapters.UsersAdapter;
import com.calmenia.mbc.task.catalogAllUsersLoader.CatalogAllUsersLoader;
import com.calmenia.mbc.task.catalogAllUsersLoader.CatalogAllUsersLoaderTask;
import com.calmenia.mbc.task.catalogLoader.CatalogLoader;
import com.calmenia.mbc.task.catalogRemover.CatalogRemover;
import com.calmenia.mbc.task.collectionArchiver.CollectionArchiver;
import com.calmenia.mbc.task.collectionImport.CollectionImport;
import com.calmenia.mbc.task.sharedObjectRemover.SharedObjectRemover;
import com.calmenia.mbc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the observer for three background singletons (archiver, shared-object remover, all-users
 * loader) and as the click listener for the floating sort buttons and the share-tab entries. Each
 * singleton holds one observer at a time, which is why the activity calls setObserver again
 * whenever it is recreated or resumed.
 */
public class AllUsersCatalogsActivity extends AppCompatActivity implements CollectionArchiver.Observable, SharedObjectRemover.Observable, CatalogAllUsersLoader.Observable, View.OnClickListener {

    private ActionBar bar;
    /**
     * Static, so it outlives a single activity instance across rotation; onDestroy drops it only
     * once its status is FINISHED.
     */
    private static CatalogAllUsersLoaderTask catalogAllUsersLoaderTask;
    private ConstraintLayout listView_linearlayout;
    private ConstraintLayout listView_users_linearlayout;
    private ConstraintLayout share_linearlayout;
    private ConstraintLayout help_linearlayout;
    private ConstraintLayout progress_linearlayout;
    private ProgressBar catalog_progressbar;
    private NavigationBarView all_users_navigation;
    /**
     * Stays null until onCreateOptionsMenu runs; updateMenuVisibility does nothing while it is
     * null, but refreshData reads it directly.
     */
    private Menu myMenu;
    /**
     * Result of the last share run, kept across recreation through the saved-instance bundle
     * together with isArchiveFinished.
     */
    private boolean bFinalResultArchive;
    /**
     * Result of the last reset run, kept across recreation through the saved-instance bundle
     * together with isResetFinished.
     */
    private boolean bFinalResultReset;
    private TextView tv_counter;
    private UsersAdapter adapter_users;
    private AllUsersCatalogsAdapter adapter_catalogs;
    /**
     * True while the four sort choice buttons are shown; floating_sort toggles it and hideFloating
     * clears it.
     */
    private boolean isSortOpen;
    /**
     * Set false when a download starts and true when it ends, whether it succeeded or failed;
     * saved and restored with the other flags.
     */
    private boolean isDownloadFinished;
    private boolean isResetFinished;
    private boolean isArchiveFinished;
    private FloatingActionButton floating_sort_all, floating_sort_buy, floating_sort_sold, floating_sort_exchange, floating_sort;
    /**
     * Object count last written to tv_counter; onCatalogAllUsersLoaderProgress compares against it
     * to limit how often the label is rewritten.
     */
    int nLastNbObjectParsed = 0;

    /**
     * ******************************************************************************************
     * LISTENERS
     * ******************************************************************************************
     */

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        // Shared by both list views, so position i has to be read against whichever adapter the
        // current tab shows. Tab 1 and tab 2 with a chosen user show the catalog list, so i
        // indexes adapter_catalogs. Tab 2 with no chosen user shows the users list, so i indexes
        // adapter_users.
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {

            // Stores the whole visible list and the chosen entry in Session before starting
            // AllUsersSublevelsActivity, which takes its data from there.
            if(Session.nCurrentSelectedAllUsersTab == 1) {
                Session._CatalogAllUsersBeans = adapter_catalogs.getItems();
                Session._CatalogAllUsersBean = Session._CatalogAllUsersBeans.get(i);
                Intent next = new Intent(AllUsersCatalogsActivity.this.getApplicationContext(), AllUsersSublevelsActivity.class);
                AllUsersCatalogsActivity.this.startActivity(next);
            } else if(Session.nCurrentSelectedAllUsersTab == 2 && Session._UserBean == null) {
                // Choosing a user resets the sort order to 0, so that user's catalogs are listed
                // unfiltered.
                Session._AllUsersSortOrder = 0;
                Session._UserBean = adapter_users.getItems().get(i);
                // Setting _UserBean here changes which branch the next click and updateView take:
                // the same tab 2 now shows this user's catalogs instead of the users list.
                Session._CatalogAllUsersBeans = CatalogAllUsersBean.fetchAllForEmail(Session._UserBean.sEmail);
                if(Session._CatalogAllUsersBeans.size() != 0)
                    adapter_catalogs.setItems(new ArrayList<>(Session._CatalogAllUsersBeans));
                else
                    adapter_catalogs.setItems(null);
                // With _UserBean now set, updateView takes its second tab-2 branch and shows
                // listView_linearlayout. Back navigation returns to the users list by clearing
                // _UserBean.
                updateView();
            } else if(Session.nCurrentSelectedAllUsersTab == 2) {
                // Same as the tab-1 branch, applied to the selected user's catalogs.
                Session._CatalogAllUsersBeans = adapter_catalogs.getItems();
                Session._CatalogAllUsersBean = Session._CatalogAllUsersBeans.get(i);
                Intent next = new Intent(AllUsersCatalogsActivity.this.getApplicationContext(), AllUsersSublevelsActivity.class);
                AllUsersCatalogsActivity.this.startActivity(next);
            }
        }
    };

    /**
     * Maps each bottom-navigation item to a tab number in Session (1 catalogs, 2 users, 3 share, 4
     * help); updateView then applies that number.
     */
    private final NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationBarView.OnItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning to the catalogs tab clears the selected user and reloads the full list, so
            // catalogs filtered for one user do not linger in the adapter.
            if(item.getItemId() == R.id.menu_all_catalogs) {
                Session.nCurrentSelectedAllUsersTab = 1;
                Session._UserBean = null;
                Session._CatalogAllUsersBeans = CatalogAllUsersBean.fetchAllForSortOrder();
                if(Session._CatalogAllUsersBeans != null)
                    adapter_catalogs.setItems(new ArrayList<>(Session._CatalogAllUsersBeans));
                else
                    adapter_catalogs.setItems(null);
            }
            else if(item.getItemId() == R.id.menu_all_shops) {
                // Clearing the user here makes tab 2 open on the users list rather than on a
                // previously chosen user's catalogs.
                Session.nCurrentSelectedAllUsersTab = 2;
                Session._UserBean = null;
            }
            else if(item.getItemId() == R.id.menu_all_users_share_collection) {
                // The user selection is left untouched, so returning to tab 2 later by navigation
                // still clears it through the branch above.
                Session.nCurrentSelectedAllUsersTab = 3;
            }
            else if(item.getItemId() == R.id.menu_all_users_help)
                Session.nCurrentSelectedAllUsersTab = 4;

            // Returning true lets the navigation bar show the tapped item as selected.
            updateView();
            return true;
        }
    };

    /**
     * ******************************************************************************************
     * ACTIVITY INTERFACE
     * ******************************************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_users_catalogs);

        bar = getSupportActionBar();
        if (bar != null) {
            // Combines custom view, title and up-arrow display; the up arrow routes to
            // onSupportNavigateUp.
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            bar.setElevation(2.0f);
            bar.setSubtitle(getString(R.string.all_users_catalog_title));

            // Sort orders 0 to 3 map to the all, buy, sold and exchange titles; any other value
            // leaves the default activity title.
            if(Session._AllUsersSortOrder == 0)
                setTitle(getString(R.string.sort_all));
            else if(Session._AllUsersSortOrder == 1)
                setTitle(getString(R.string.sort_buy));
            else if(Session._AllUsersSortOrder == 2)
                setTitle(getString(R.string.sort_sold));
            else if(Session._AllUsersSortOrder == 3)
                setTitle(getString(R.string.sort_exchange));
        }

        listView_linearlayout = findViewById(R.id.listView_linearlayout);
        listView_users_linearlayout = findViewById(R.id.listView_users_linearlayout);
        share_linearlayout = findViewById(R.id.share_linearlayout);
        help_linearlayout = findViewById(R.id.help_linearlayout);
        progress_linearlayout = findViewById(R.id.progress_linearlayout);
        all_users_navigation = findViewById(R.id.all_users_navigation);

        floating_sort = findViewById(R.id.floating_sort);
        catalog_progressbar = findViewById(R.id.catalog_progressbar);
        tv_counter = findViewById(R.id.tv_counter);

        LinearLayout share = findViewById(R.id.LinearLayout_share);
        LinearLayout shared_objects = findViewById(R.id.LinearLayout_shared_objects);
        LinearLayout reset_shared_objects = findViewById(R.id.LinearLayout_reset_shared_objects);
        // Reset before a saved state is read below; a fresh start therefore counts as "download
        // not finished".
        isDownloadFinished = false;

        floating_sort_all = findViewById(R.id.floating_sort_all);
        floating_sort_buy = findViewById(R.id.floating_sort_buy);
        floating_sort_sold = findViewById(R.id.floating_sort_sold);
        floating_sort_exchange = findViewById(R.id.floating_sort_exchange);

        floating_sort.setOnClickListener(this);
        floating_sort_all.setOnClickListener(this);
        floating_sort_buy.setOnClickListener(this);
        floating_sort_sold.setOnClickListener(this);
        floating_sort_exchange.setOnClickListener(this);
        share.setOnClickListener(this);
        shared_objects.setOnClickListener(this);
        reset_shared_objects.setOnClickListener(this);
        // This entry opens ShareCollectionActivity directly instead of going through onClick.
        findViewById(R.id.LinearLayout_who_matches).setOnClickListener(v -> startActivity(new Intent(this, ShareCollectionActivity.class)));

        isSortOpen = false;
        isResetFinished = false;
        isArchiveFinished = false;
        // Starts with the four sort choices hidden and isSortOpen false, so the first tap on
        // floating_sort opens them.
        hideFloating();

        all_users_navigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        adapter_catalogs = new AllUsersCatalogsAdapter(this);
        ListView list_catalogs = findViewById(R.id.list_catalogs);
        list_catalogs.setAdapter(adapter_catalogs);
        // Both lists use the same listener, which works out the meaning of the position from
        // Session's tab state.
        list_catalogs.setOnItemClickListener(listener);

        adapter_users = new UsersAdapter(this);
        ListView list_users = findViewById(R.id.list_users);
        list_users.setAdapter(adapter_users);
        list_users.setOnItemClickListener(listener);

        if (savedInstanceState != null) { // Si != null c'est que l'activité a été recréé !!!
            // The keys must match the ones written in onSaveInstanceState; a missing key reads as
            // false.
            isDownloadFinished = savedInstanceState.getBoolean("isDownloadFinished");
            isArchiveFinished = savedInstanceState.getBoolean("isArchiveFinished");
            bFinalResultArchive = savedInstanceState.getBoolean("bFinalResultArchive");
            isResetFinished = savedInstanceState.getBoolean("isResetFinished");
            bFinalResultReset = savedInstanceState.getBoolean("bFinalResultReset");
        }

        // Lists are always reloaded from storage and the selected user is cleared. A rotation
        // therefore returns tab 2 to its users list even if a user had been chosen.
        Session._CatalogAllUsersBeans = CatalogAllUsersBean.fetchAllForSortOrder();
        Session._UserBeans = UserBean.fetchAll();
        Session._UserBean = null;

        // Three starting cases. With no stored catalogs, a download starts and the progress layout
        // shows. With a download already running, for example after rotation, only the observer is
        // reattached. Otherwise the adapters are filled from the lists loaded just above.
        if ((Session._CatalogAllUsersBeans == null || Session._CatalogAllUsersBeans.isEmpty())) {
            showProgressLayout();
            CatalogAllUsersLoader.getInstance().startTask();
            CatalogAllUsersLoader.getInstance().setObserver(this);
        } else if (CatalogAllUsersLoader.getInstance().isInProgress()) {
            showProgressLayout();
            CatalogAllUsersLoader.getInstance().setObserver(this);
        } else {
            // Only this branch calls updateView; in the other two the layouts stay as
            // showProgressLayout left them until a loader callback arrives.
            updateView();
            if(Session._CatalogAllUsersBeans != null)
                adapter_catalogs.setItems(new ArrayList<>(Session._CatalogAllUsersBeans));
            else
                adapter_catalogs.setItems(null);
            if(Session._UserBeans != null)
                adapter_users.setItems(new ArrayList<>(Session._UserBeans));
            else
                adapter_users.setItems(null);
        }

        // Check si archive toujours en cours quand on toune l'ecran
        if( CollectionArchiver.getInstance().isInProgress() ) {
            // Reattaches so the new instance gets the archiver's remaining callbacks, and redraws
            // the progress state from the current status.
            CollectionArchiver.getInstance().setObserver(this);
            updateArchiveView(CollectionArchiver.getInstance().getStatus());
        }

        // Check si reset toujours en cours quand on toune l'ecran
        if( SharedObjectRemover.getInstance().isInProgress() ) {
            // Same reattachment for a reset that is still running, so its completion still
            // restores this screen's layouts.
            SharedObjectRemover.getInstance().setObserver(this);
            updateResetView(SharedObjectRemover.getInstance().getStatus());
        }
    }

    /**
     * Shows exactly one content layout for the current tab, checks the matching navigation item,
     * and shows or hides the sort button. Tab 2 has two states: with no user chosen the users list
     * is shown; with a user chosen the catalog list is shown. A tab value outside 1 to 4 changes
     * no layout, but titles and menu are still updated.
     */
    private void updateView() {
        if(Session.nCurrentSelectedAllUsersTab == 1) {
            all_users_navigation.getMenu().findItem(R.id.menu_all_catalogs).setChecked(true);
            progress_linearlayout.setVisibility(View.GONE);
            share_linearlayout.setVisibility(View.GONE);
            help_linearlayout.setVisibility(View.GONE);
            listView_users_linearlayout.setVisibility(View.GONE);
            listView_linearlayout.setVisibility(View.VISIBLE);
            all_users_navigation.setVisibility(View.VISIBLE);
            // The sort button is shown only on tab 1, because only that tab lists catalogs in the
            // Session sort order.
            floating_sort.show();
        } else if(Session.nCurrentSelectedAllUsersTab == 2 && Session._UserBean == null) {
            all_users_navigation.getMenu().findItem(R.id.menu_all_shops).setChecked(true);
            progress_linearlayout.setVisibility(View.GONE);
            share_linearlayout.setVisibility(View.GONE);
            help_linearlayout.setVisibility(View.GONE);
            listView_linearlayout.setVisibility(View.GONE);
            listView_users_linearlayout.setVisibility(View.VISIBLE);
            all_users_navigation.setVisibility(View.VISIBLE);
            // hideFloating closes any open sort choices before the main button is hidden, so no
            // choice button is left on screen without it.
            hideFloating();
            floating_sort.hide();
        } else if(Session.nCurrentSelectedAllUsersTab == 2) {
            all_users_navigation.getMenu().findItem(R.id.menu_all_shops).setChecked(true);
            progress_linearlayout.setVisibility(View.GONE);
            share_linearlayout.setVisibility(View.GONE);
            help_linearlayout.setVisibility(View.GONE);
            listView_linearlayout.setVisibility(View.VISIBLE);
            listView_users_linearlayout.setVisibility(View.GONE);
            all_users_navigation.setVisibility(View.VISIBLE);
            hideFloating();
            floating_sort.hide();
        } else if(Session.nCurrentSelectedAllUsersTab == 3) {
            all_users_navigation.getMenu().findItem(R.id.menu_all_users_share_collection).setChecked(true);
            progress_linearlayout.setVisibility(View.GONE);
            share_linearlayout.setVisibility(View.VISIBLE);
            help_linearlayout.setVisibility(View.GONE);
            listView_linearlayout.setVisibility(View.GONE);
            listView_users_linearlayout.setVisibility(View.GONE);
            all_users_navigation.setVisibility(View.VISIBLE);
            hideFloating();
            floating_sort.hide();
        } else if(Session.nCurrentSelectedAllUsersTab == 4) {
            all_users_navigation.getMenu().findItem(R.id.menu_all_users_help).setChecked(true);
            progress_linearlayout.setVisibility(View.GONE);
            share_linearlayout.setVisibility(View.GONE);
            help_linearlayout.setVisibility(View.VISIBLE);
            listView_linearlayout.setVisibility(View.GONE);
            listView_users_linearlayout.setVisibility(View.GONE);
            all_users_navigation.setVisibility(View.VISIBLE);
            hideFloating();
            floating_sort.hide();

            // The help page URL is a formatted string resource; "fr" is passed for a French locale
            // and "en" for every other language.
            WebView webView_help = findViewById(R.id.webview_help);
            if (Utils.getCurrentLocale().getLanguage().equals("fr"))
                webView_help.loadUrl(getString(R.string.url_help_stock_exchange, "fr"));
            else
                webView_help.loadUrl(getString(R.string.url_help_stock_exchange, "en"));
        }
        // Titles and menu items depend on the same tab state, so they are refreshed after every
        // layout change.
        updateTitles();
        updateMenuVisibility();
    }

    /**
     * Sets title and subtitle per tab. On tab 2 the subtitle is the chosen user's display name,
     * built by Session.getDefaultPseudo from pseudo and email. Without a chosen user the subtitle
     * is cleared.
     */
    private void updateTitles() {
        if(Session.nCurrentSelectedAllUsersTab == 1) {
            if(Session._AllUsersSortOrder == 0)
                setTitle(getString(R.string.sort_all));
            else if(Session._AllUsersSortOrder == 1)
                setTitle(getString(R.string.sort_buy));
            else if(Session._AllUsersSortOrder == 2)
                setTitle(getString(R.string.sort_sold));
            else if(Session._AllUsersSortOrder == 3)
                setTitle(getString(R.string.sort_exchange));
            // Uses bar without a null check, unlike onCreate, so it relies on the support action
            // bar being present.
            bar.setSubtitle(getString(R.string.all_users_catalog_title));
        }
        if(Session.nCurrentSelectedAllUsersTab == 2) {
            setTitle(getString(R.string.menu_all_shops));
            if(Session._UserBean != null)
                bar.setSubtitle(Session.getDefaultPseudo(Session._UserBean.sPseudo, Session._UserBean.sEmail));
            else
                bar.setSubtitle(null);
        }
        if(Session.nCurrentSelectedAllUsersTab == 3) {
            setTitle(getString(R.string.menu_all_users_share_collection));
            bar.setSubtitle(null);
        }
        if(Session.nCurrentSelectedAllUsersTab == 4) {
            setTitle(getString(R.string.help));
            bar.setSubtitle(null);
        }
    }

    /**
     * Hides every content layout and the navigation bar, so the user cannot switch tabs while a
     * download is shown.
     */
    private void showProgressLayout() {
        progress_linearlayout.setVisibility(View.VISIBLE);
        share_linearlayout.setVisibility(View.GONE);
        help_linearlayout.setVisibility(View.GONE);
        listView_linearlayout.setVisibility(View.GONE);
        listView_users_linearlayout.setVisibility(View.GONE);
        all_users_navigation.setVisibility(View.GONE);
        floating_sort.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // myMenu may still be null on the first resume; updateMenuVisibility then does nothing and
        // onCreateOptionsMenu applies the same rules later.
        updateMenuVisibility();
        // Reattaches to a running download, since another activity may have taken over as the
        // loader's observer while this one was paused.
        if (CatalogAllUsersLoader.getInstance().isInProgress())
            CatalogAllUsersLoader.getInstance().setObserver(this);
        // Any sort choices left open when the screen was left are closed on return.
        hideFloating();
        // Check si archive toujours en cours quand on revient sur l'ecran
        if( CollectionArchiver.getInstance().isInProgress() ) {
            CollectionArchiver.getInstance().setObserver(this);
            updateArchiveView(CollectionArchiver.getInstance().getStatus());
        }
        // Check si reset toujours en cours quand on revient sur l'ecran
        if( SharedObjectRemover.getInstance().isInProgress() ) {
            SharedObjectRemover.getInstance().setObserver(this);
            updateResetView(SharedObjectRemover.getInstance().getStatus());
        }
        // Runs last, so the tab layout is drawn even after the archive or reset checks above put
        // the progress layout on screen.
        updateView();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same step-by-step logic as the up arrow instead of closing the
        // activity at once.
        onSupportNavigateUp();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Goes back one level at a time. From a chosen user's catalogs it returns to the users
        // list. From tab 2, 3 or 4 it returns to tab 1 with the full list reloaded. Only from tab
        // 1 does it close the activity, so reaching it from tab 2 with a user chosen takes three
        // presses.
        if(Session.nCurrentSelectedAllUsersTab == 2 && Session._UserBean != null) {
            Session._UserBean = null;
            updateView();
        } else if (Session.nCurrentSelectedAllUsersTab != 1) {
            Session.nCurrentSelectedAllUsersTab = 1;
            Session._UserBean = null;
            Session._CatalogAllUsersBeans = CatalogAllUsersBean.fetchAllForSortOrder();
            if(Session._CatalogAllUsersBeans != null)
                adapter_catalogs.setItems(new ArrayList<>(Session._CatalogAllUsersBeans));
            else
                adapter_catalogs.setItems(null);
            updateView();
        }
        else
            finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Only a finished task is released; a task still running keeps its static reference for
        // the next instance.
        if (catalogAllUsersLoaderTask != null && catalogAllUsersLoaderTask.getStatus() == CatalogAllUsersLoader.TaskStatus.FINISHED)
            catalogAllUsersLoaderTask = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate when the activity is recreated.
        outState.putBoolean("isDownloadFinished", isDownloadFinished);
        outState.putBoolean("isArchiveFinished", isArchiveFinished);
        outState.putBoolean("bFinalResultArchive", bFinalResultArchive);
        outState.putBoolean("isResetFinished", isResetFinished);
        outState.putBoolean("bFinalResultReset", bFinalResultReset);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu so that later state changes can toggle its items without rebuilding it.
        getMenuInflater().inflate(R.menu.all_users_catalogs_actions, menu);
        myMenu = menu;
        updateMenuVisibility();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * While the loader runs, only cancel is offered. On tab 1 (and any tab value below 2) refresh
     * and search are offered. On every other tab, none of the three is visible.
     */
    private void updateMenuVisibility() {
        if (myMenu != null) {
            MenuItem cancel = myMenu.findItem(R.id.menu_cancel_id);
            MenuItem search = myMenu.findItem(R.id.menu_search_id);
            MenuItem refresh = myMenu.findItem(R.id.menu_refresh_id);
            if (CatalogAllUsersLoader.getInstance().isInProgress()) {
                refresh.setVisible(false);
                search.setVisible(false);
                cancel.setVisible(true);
            } else if (Session.nCurrentSelectedAllUsersTab < 2) {
                refresh.setVisible(true);
                search.setVisible(true);
                cancel.setVisible(false);
            } else {
                refresh.setVisible(false);
                search.setVisible(false);
                cancel.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Cancel stops the download and closes the screen. If no download is running, the tap does
        // nothing here.
        if (id == R.id.menu_cancel_id) {
            if (CatalogAllUsersLoader.getInstance().isInProgress()) {
                CatalogAllUsersLoader.getInstance().cancelTask();
                finish();
            }
        } else if (id == R.id.menu_refresh_id)
            refreshData();
        else if (id == R.id.menu_search_id)
            onSearchRequested();

        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a full download of all users' catalogs. It is called from the refresh menu and after
     * a successful share or reset, so the lists reflect the server state.
     */
    public void refreshData() {
        showProgressLayout(); // Utilisation de myMenu donc doit etre apres le created
        hideFloating();
        // Sets the same item visibility as updateMenuVisibility's in-progress branch, before the
        // task is started.
        MenuItem cancel = myMenu.findItem(R.id.menu_cancel_id);
        MenuItem search = myMenu.findItem(R.id.menu_search_id);
        MenuItem refresh = myMenu.findItem(R.id.menu_refresh_id);
        refresh.setVisible(false);
        search.setVisible(false);
        cancel.setVisible(true);

        CatalogAllUsersLoader.getInstance().startTask();
        CatalogAllUsersLoader.getInstance().setObserver(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.LinearLayout_share) {
            sharedObjects();
        } else if (v.getId() == R.id.LinearLayout_shared_objects) {
            // Looks for the current user's own entry among all users by comparing emails with
            // Session.getIdUser. If found, it shows that user's catalogs the same way as picking
            // them on tab 2. If no entry matches, a toast says the list is empty and the tab stays
            // unchanged.
            boolean trouve = false;
            for(UserBean user : Session._UserBeans) {
                if(user.sEmail.equals(Session.getIdUser())) {
                    trouve = true;
                    Session._UserBean = user;
                    Session.nCurrentSelectedAllUsersTab = 2;
                    // The sort order is reset so the user's own catalogs are listed unfiltered, as
                    // in the list click handler.
                    Session._AllUsersSortOrder = 0;
                    Session._CatalogAllUsersBeans = CatalogAllUsersBean.fetchAllForEmail(Session._UserBean.sEmail);
                    if(Session._CatalogAllUsersBeans.size() != 0)
                        adapter_catalogs.setItems(new ArrayList<>(Session._CatalogAllUsersBeans));
                    else
                        adapter_catalogs.setItems(null);
                    // Only the first matching user is used.
                    break;
                }
            }
            if (trouve)
                updateView();
            else
                Toast.makeText(this, getString(R.string.my_shared_objects_list_is_empty), Toast.LENGTH_LONG).show();
        } else if (v.getId() == R.id.LinearLayout_reset_shared_objects) {
            resetSharedObjects();
        } else if (v.getId() == R.id.floating_sort) {
            // floating_sort works as a toggle: a second tap closes the choices.
            if(isSortOpen)
                hideFloating();
            else {
                floating_sort_all.show();
                floating_sort_buy.show();
                floating_sort_sold.show();
                // The exchange choice is shown only when this string resource is not empty, so it
                // depends on the resource values in use.
                if(getString(R.string.change_mode_choice_to_exchange).length() != 0)
                    floating_sort_exchange.show();
                isSortOpen = true;
            }
        } else if (v.getId() == R.id.floating_sort_all) {
            // Each sort button follows the same steps: close the choices, store the order in
            // Session, confirm with a snackbar, retitle, then refetch. The order is stored before
            // the refetch because fetchAllForSortOrder takes no argument.
            hideFloating();
            Session._AllUsersSortOrder = 0;
            Snackbar.make(v, R.string.sort_all, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            this.setTitle(getString(R.string.sort_all));
            Session._CatalogAllUsersBeans = CatalogAllUsersBean.fetchAllForSortOrder();

            if(Session._CatalogAllUsersBeans != null)
                adapter_catalogs.setItems(new ArrayList<>(Session._CatalogAllUsersBeans));
            else
                adapter_catalogs.setItems(null);
            // Notifies the list after the new items are set, so the visible rows are redrawn in
            // the new order.
            adapter_catalogs.notifyDataSetChanged();
        } else if (v.getId() == R.id.floating_sort_buy) {
            hideFloating();
            Session._AllUsersSortOrder = 1;
            Snackbar.make(v, R.string.sort_buy, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            this.setTitle(getString(R.string.sort_buy));
            Session._CatalogAllUsersBeans = CatalogAllUsersBean.fetchAllForSortOrder();

            if(Session._CatalogAllUsersBeans != null)
                adapter_catalogs.setItems(new ArrayList<>(Session._CatalogAllUsersBeans));
            else
                adapter_catalogs.setItems(null);
            adapter_catalogs.notifyDataSetChanged();

        } else if (v.getId() == R.id.floating_sort_sold) {
            hideFloating();
            Session._AllUsersSortOrder = 2;
            Snackbar.make(v, R.string.sort_sold, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            this.setTitle(getString(R.string.sort_sold));
            Session._CatalogAllUsersBeans = CatalogAllUsersBean.fetchAllForSortOrder();

            if(Session._CatalogAllUsersBeans != null)
                adapter_catalogs.setItems(new ArrayList<>(Session._CatalogAllUsersBeans));
            else
                adapter_catalogs.setItems(null);
            adapter_catalogs.notifyDataSetChanged();
        } else if (v.getId() == R.id.floating_sort_exchange) {
            hideFloating();
            Session._AllUsersSortOrder = 3;
            Snackbar.make(v, R.string.sort_exchange, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            this.setTitle(getString(R.string.sort_exchange));
            Session._CatalogAllUsersBeans = CatalogAllUsersBean.fetchAllForSortOrder();

            if(Session._CatalogAllUsersBeans != null)
                adapter_catalogs.setItems(new ArrayList<>(Session._CatalogAllUsersBeans));
            else
                adapter_catalogs.setItems(null);
            adapter_catalogs.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Opens the system search prefilled with the last searched word. The word is selected so
        // typing replaces it, and the search stays local to the app rather than global.
        Bundle appDataBundle = new Bundle();
        startSearch(Session._sLastResearchedWord, true, appDataBundle, false);
        return true;
    }

    /**
     * Hides only the four choice buttons; the main floating_sort button keeps its visibility.
     */
    public void hideFloating() {
        floating_sort_all.hide();
        floating_sort_buy.hide();
        floating_sort_sold.hide();
        floating_sort_exchange.hide();
        isSortOpen = false;
    }

    /**
     * Starts sharing the local collection only when every precondition holds, checked in order.
     * Some collection item must have a positive count. The user email must be non-blank and
     * contain "@", and the pseudo must be non-blank. The device must be online, and no catalog
     * removal, catalog download, import or restore may be running. The first failing check shows
     * its toast and stops.
     */
    public void sharedObjects() {
        List<CollectionBean> collection = CollectionBean.fetchAll();
        boolean trouve = false;
        for(CollectionBean bean : collection) {
            // Adds the twelve counters (buy, sold and exchange for t1 to t4). A single item with
            // to_sold_nb_t2 at 1 and all other counters at 0 gives a total of 1, which is enough
            // to allow sharing.
            if(bean.to_buy_nb_t1 + bean.to_buy_nb_t2 + bean.to_buy_nb_t3 + bean.to_buy_nb_t4
                    + bean.to_sold_nb_t1 + bean.to_sold_nb_t2 + bean.to_sold_nb_t3 + bean.to_sold_nb_t4
                    + bean.to_exchange_nb_t1 + bean.to_exchange_nb_t2 + bean.to_exchange_nb_t3 + bean.to_exchange_nb_t4 > 0) {
                trouve = true;
                break;
            }
        }

        if(!trouve)
            Toast.makeText(this, getString(R.string.error_no_collection), Toast.LENGTH_LONG).show();
        else if(Session.getIdUser().trim().length() == 0)
            Toast.makeText(this, getString(R.string.warning_user_email_not_valid), Toast.LENGTH_LONG).show();
        else if(!Session.getIdUser().trim().contains("@"))
            Toast.makeText(this, getString(R.string.warning_user_email_not_valid), Toast.LENGTH_LONG).show();
        else if(Session.getPseudoUser().trim().length() == 0)
            Toast.makeText(this, getString(R.string.warning_user_pseudo_not_valid), Toast.LENGTH_LONG).show();
        else if (!Utils.isOnline())
            Toast.makeText(this, getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
        else if (CatalogRemover.getInstance().isInProgress())
            Toast.makeText(this, getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
        else if (CatalogLoader.getInstance().isInProgress())
            Toast.makeText(this, getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
        else if (CollectionImport.getInstance().isInProgress() && !CollectionImport.getInstance().isRestore())
            Toast.makeText(this, getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
        else if (CollectionImport.getInstance().isInProgress() && CollectionImport.getInstance().isRestore())
            Toast.makeText(this, getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
        else {
            // The activity registers as observer right after starting, so
            // onCollectionArchiverStarted and the progress callbacks drive updateArchiveView.
            CollectionArchiver.getInstance().startTask(false, true);
            CollectionArchiver.getInstance().setObserver(this);
        }
    }

    /**
     * Clears this user's shared objects from the server. Its checks are fewer than sharedObjects':
     * the user id only has to be non-empty, with no trim or "@" test, and no local collection
     * count is required.
     */
    public void resetSharedObjects() {
        if (Session.getIdUser().length() == 0)
            Toast.makeText(this, getString(R.string.warning_user_email_not_valid), Toast.LENGTH_LONG).show();
        else if (!Utils.isOnline())
            Toast.makeText(this, getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
        else if (CatalogRemover.getInstance().isInProgress())
            Toast.makeText(this, getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
        else if (CatalogLoader.getInstance().isInProgress())
            Toast.makeText(this, getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
        else if (CollectionImport.getInstance().isInProgress() && !CollectionImport.getInstance().isRestore())
            Toast.makeText(this, getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
        else if (CollectionImport.getInstance().isInProgress() && CollectionImport.getInstance().isRestore())
            Toast.makeText(this, getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
        else {
            SharedObjectRemover.getInstance().startTask();
            SharedObjectRemover.getInstance().setObserver(this);
            // The task only reports its end, so its progress shows from here
            updateResetView(SharedObjectRemover.TaskStatus.RUNNING);
        }
    }

    /**
     * ******************************************************************************************
     * OBSERVER CALLBACK
     * ******************************************************************************************
     */

    // Cette fonction est appelée par le callback d'archive
    private void updateArchiveView(CollectionArchiver.TaskStatus status) {
        // Only the ARCHIVING and SHARING statuses change the screen; any other status leaves the
        // layouts as they are. The progress bar is hidden because sharing reports no percentage,
        // so only the text label shows.
        if( (status == CollectionArchiver.TaskStatus.ARCHIVING) || (status == CollectionArchiver.TaskStatus.SHARING)) {
            catalog_progressbar.setVisibility(View.GONE);
            progress_linearlayout.setVisibility(View.VISIBLE);
            share_linearlayout.setVisibility(View.GONE);
            all_users_navigation.setVisibility(View.GONE);
            tv_counter.setText(getString(R.string.sharing_collection));
        }
    }

    // Cette fonction est appelée par le callback des reset
    private void updateResetView(SharedObjectRemover.TaskStatus status) {
        // Mirrors updateArchiveView for a reset: while RUNNING, the share tab and navigation are
        // replaced by a text-only progress layout.
        if( status == SharedObjectRemover.TaskStatus.RUNNING ) {
            catalog_progressbar.setVisibility(View.GONE);
            progress_linearlayout.setVisibility(View.VISIBLE);
            share_linearlayout.setVisibility(View.GONE);
            all_users_navigation.setVisibility(View.GONE);
            tv_counter.setText(getString(R.string.reseting_shared_objects));
        }
    }

    @Override
    public void onCatalogAllUsersLoaderDone(boolean bSuccess) {
        if (bSuccess) {
            updateView();
            hideFloating();
            Session._CatalogAllUsersBeans = CatalogAllUsersBean.fetchAllForSortOrder();// Reload the cursor
            Session._UserBeans = UserBean.fetchAll();// Reload the cursor
            Session._UserBean = null;
            if(Session._CatalogAllUsersBeans != null)
                adapter_catalogs.setItems(new ArrayList<>(Session._CatalogAllUsersBeans));
            else
                adapter_catalogs.setItems(null);
            if(Session._UserBeans != null)
                adapter_users.setItems(new ArrayList<>(Session._UserBeans));
            else
                adapter_users.setItems(null);
        } else {
            // Uses the application context because the activity is finished on the next line.
            Toast.makeText(Session.getAppContext(), R.string.all_users_download_failed, Toast.LENGTH_LONG).show();
            finish();
        }

        // Set on both outcomes, then the menu leaves its cancel-only state.
        isDownloadFinished = true;
        updateMenuVisibility();
    }

    @Override
    public void onCatalogAllUsersLoaderStarted() {
        // Clears the done flag and switches to the progress layout, whichever tab was showing.
        isDownloadFinished = false;
        showProgressLayout();
        hideFloating();
    }

    @Override
    public void onCatalogAllUsersLoaderFailed() {
        // Only records that the download ended; the layout is left unchanged here.
        isDownloadFinished = true;
    }

    @Override
    public void onCatalogAllUsersLoaderProgress(CatalogAllUsersLoader.TaskStatus status, int nPercents, int nbObjectParsed, int nbObjects) {
        // Each report re-forces the progress layout, so a tab switch cannot stay visible while the
        // download runs.
        showProgressLayout();
        hideFloating();

        // The percentage goes straight into the bar, whose range is set by the layout.
        catalog_progressbar.setProgress(nPercents);

        // A total of zero means parsing has not started yet, so a preparation message is shown
        // instead of a count.
        if(nbObjects > 0) {
            // Refresh the counter only every 100 parsed objects
            if(nLastNbObjectParsed / 100 != nbObjectParsed / 100) {
                String sLabel = getString(R.string.objects);
                tv_counter.setText(getString(R.string.counter, nbObjectParsed, nbObjects, sLabel));
                // Example: with 180 stored and a report of 230, 180/100 gives 1 and 230/100 gives
                // 2, so the label is rewritten and 230 is stored. A later report of 290 also gives
                // 2, so it is skipped.
                nLastNbObjectParsed = nbObjectParsed;
            }
        } else
            tv_counter.setText(getString(R.string.prepare_data_ongoing));
    }

    @Override
    public void onCollectionArchiverDone(boolean bFinalResult) {
        // Undoes updateArchiveView: the bar is shown again for the next download, and the share
        // tab and navigation come back. A successful share then calls refreshData, which switches
        // straight back to the progress layout to download the updated catalogs.
        isArchiveFinished = true;
        bFinalResultArchive = bFinalResult;
        catalog_progressbar.setVisibility(View.VISIBLE);
        progress_linearlayout.setVisibility(View.GONE);
        all_users_navigation.setVisibility(View.VISIBLE);
        share_linearlayout.setVisibility(View.VISIBLE);

        if (!bFinalResult)
            Toast.makeText(this, R.string.archive_not_done, Toast.LENGTH_LONG).show();
        else {
            // The confirmation includes the user id that the collection was shared under.
            Toast.makeText(this, getString(R.string.share_done, Session.getIdUser()), Toast.LENGTH_LONG).show();
            refreshData();
        }
    }

    @Override
    public void onCollectionArchiverStarted() {
        isArchiveFinished = false;
        // Redraws from the singleton's current status; updateArchiveView ignores any status other
        // than ARCHIVING or SHARING.
        updateArchiveView(CollectionArchiver.getInstance().getStatus());
    }

    @Override
    public void onCollectionArchiverFailed() {
    }

    @Override
    public void onCollectionArchiverProgress(CollectionArchiver.TaskStatus status, int nPercents) {
        // Reads the status from the singleton rather than the status argument, so the redraw
        // follows the archiver's current state.
        updateArchiveView(CollectionArchiver.getInstance().getStatus());
    }

    @Override
    public void onSharedObjectRemoverDone(boolean bFinalResult) {
        // Same restore sequence as onCollectionArchiverDone. It also closes the progress view that
        // resetSharedObjects opened itself, and a successful reset downloads the catalogs again.
        isResetFinished = true;
        bFinalResultReset = bFinalResult;
        catalog_progressbar.setVisibility(View.VISIBLE);
        progress_linearlayout.setVisibility(View.GONE);
        all_users_navigation.setVisibility(View.VISIBLE);
        share_linearlayout.setVisibility(View.VISIBLE);

        if (!bFinalResult)
            Toast.makeText(this, getString(R.string.reset_shared_objects_not_done), Toast.LENGTH_LONG).show();
        else {
            Toast.makeText(this, getString(R.string.reset_shared_objects_done), Toast.LENGTH_LONG).show();
            refreshData();
        }
    }
}
