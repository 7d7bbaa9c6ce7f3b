/*
 * Runs the app's main screen: a side drawer, a swipeable set of catalog tabs and an action bar
 * whose items change with the current tab. Selecting a tab stores the matching view mode in
 * Session. Menu visibility is recomputed whenever the menu is created, the activity resumes, the
 * page changes or a display toggle is pressed. While resumed, the activity registers itself as
 * observer of the background task singletons that are still in progress, and their completion
 * callbacks rebuild every page through the adapter. A per-item popup menu reads a string array
 * from the clicked view's tag and dispatches note, edit, export and remove actions from it.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.NoteBean;
import com.calmenia.mbc.task.catalogCloudUpload.CatalogCloudUpload;
import com.calmenia.mbc.task.catalogExportExcel.CatalogExportExcel;
import com.calmenia.mbc.task.catalogImportExcel.CatalogImportExcel;
import com.calmenia.mbc.task.catalogLoader.CatalogLoader;
import com.calmenia.mbc.task.catalogRemover.CatalogRemover;
import com.calmenia.mbc.task.collectionImport.CollectionImport;
import com.calmenia.mbc.task.createAndSendCode.CreateAndSendCode;
import com.calmenia.mbc.task.folderMover.FolderMover;
import com.calmenia.mbc.utils.CustomFragmentStatePagerAdapter;
import com.calmenia.mbc.utils.StorageOptions;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Objects;

/**
 * Implements every task Observable so the activity can be registered with the loader, remover,
 * mover, import, Excel, upload and code tasks. The popup and page listeners are implemented here
 * rather than in separate objects.
 */
public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, ViewPager.OnPageChangeListener,
        CatalogLoader.Observable, CatalogRemover.Observable, FolderMover.Observable, CollectionImport.Observable, CatalogImportExcel.Observable,
        CatalogExportExcel.Observable, CatalogCloudUpload.Observable, CreateAndSendCode.Observable{

    /**
     * Set in onCreateOptionsMenu and null before then; updateMenuVisibility checks for null, so
     * onResume can call it before the menu exists.
     */
    private Menu myMenu;
    /**
     * View whose tag supplied the popup's data; set in manageNote and read in onMenuItemClick,
     * which only receives the MenuItem. Cleared in onDestroy.
     */
    private View lastPopupView;
    /**
     * Page source for mViewPager; notifyDataSetChanged on it rebuilds every page because
     * getItemPosition returns POSITION_NONE.
     */
    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Intent extra keys shared with the activities started from here and elsewhere; a receiver
     * must read an extra under the same key it was put with.
     */
    public static final String EXTRA_MESSAGE_PSEUDO_SENDER = "com.calmenia.mbc.PSEUDO_SENDER";
    public static final String EXTRA_MESSAGE_PSEUDO_RECIPIENT = "com.calmenia.mbc.PSEUDO_RECIPIENT";
    public static final String EXTRA_MESSAGE_EMAIL_SENDER = "com.calmenia.mbc.EMAIL_SENDER";
    public static final String EXTRA_MESSAGE_EMAIL_RECIPIENT = "com.calmenia.mbc.EMAIL_RECIPIENT";
    public static final String EXTRA_MESSAGE_URL = "com.calmenia.mbc.URL";
    public static final String EXTRA_MESSAGE_TYPE_TO_USE = "com.calmenia.mbc.TYPE_TO_USE";
    public static final String EXTRA_MESSAGE_NB_TO_BUY_T1 = "com.calmenia.mbc.NB_TO_BUY_T1";
    public static final String EXTRA_MESSAGE_NB_TO_BUY_T2 = "com.calmenia.mbc.NB_TO_BUY_T2";
    public static final String EXTRA_MESSAGE_NB_TO_BUY_T3 = "com.calmenia.mbc.NB_TO_BUY_T3";
    public static final String EXTRA_MESSAGE_NB_TO_BUY_T4 = "com.calmenia.mbc.NB_TO_BUY_T4";
    public static final String EXTRA_MESSAGE_PRICE_TO_BUY = "com.calmenia.mbc.PRICE_TO_BUY";
    public static final String EXTRA_MESSAGE_NB_TO_SOLD_T1 = "com.calmenia.mbc.NB_TO_SOLD_T1";
    public static final String EXTRA_MESSAGE_NB_TO_SOLD_T2 = "com.calmenia.mbc.NB_TO_SOLD_T2";
    public static final String EXTRA_MESSAGE_NB_TO_SOLD_T3 = "com.calmenia.mbc.NB_TO_SOLD_T3";
    public static final String EXTRA_MESSAGE_NB_TO_SOLD_T4 = "com.calmenia.mbc.NB_TO_SOLD_T4";
    public static final String EXTRA_MESSAGE_PRICE_TO_SOLD = "com.calmenia.mbc.PRICE_TO_SOLD";
    public static final String EXTRA_MESSAGE_NB_TO_EXCHANGE_T1 = "com.calmenia.mbc.NB_TO_EXCHANGE_T1";
    public static final String EXTRA_MESSAGE_NB_TO_EXCHANGE_T2 = "com.calmenia.mbc.NB_TO_EXCHANGE_T2";
    public static final String EXTRA_MESSAGE_NB_TO_EXCHANGE_T3 = "com.calmenia.mbc.NB_TO_EXCHANGE_T3";
    public static final String EXTRA_MESSAGE_NB_TO_EXCHANGE_T4 = "com.calmenia.mbc.NB_TO_EXCHANGE_T4";
    public static final String EXTRA_MESSAGE_PDF_EXPORT_FILE = "com.calmenia.mbc.PDF_EXPORT_FILE";
    public static final String EXTRA_MESSAGE_EXCEL_EXPORT_FILE = "com.calmenia.mbc.EXCEL_EXPORT_FILE";
    public static final String EXTRA_MESSAGE_NOTE_CATALOG_REFERENCE = "com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE";
    public static final String EXTRA_MESSAGE_NOTE_SUBLEVEL_REFERENCE = "com.calmenia.mbc.MESSAGE_NOTE_SUBLEVEL_REFERENCE";
    public static final String EXTRA_MESSAGE_NOTE_OBJECT_REFERENCE = "com.calmenia.mbc.MESSAGE_NOTE_OBJECT_REFERENCE";
    public static final String EXTRA_MESSAGE_MODIFY_OR_CREATE = "com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE";
    public static final String EXTRA_MESSAGE_CATALOG_REF = "com.calmenia.mbc.MESSAGE_CATALOG_REF";
    public static final String EXTRA_MESSAGE_CATALOG_NAME = "com.calmenia.mbc.MESSAGE_CATALOG_NAME";
    public static final String EXTRA_MESSAGE_CATALOG_FOLDER_NAME = "com.calmenia.mbc.MESSAGE_CATALOG_FOLDER_NAME";
    public static final String EXTRA_MESSAGE_OBJECT_REF = "com.calmenia.mbc.MESSAGE_OBJECT_REF";
    public static final String EXTRA_MESSAGE_CATALOG_ICON_FILENAME = "com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME";
    public static final String EXTRA_MESSAGE_CATALOG_NB_OBJECT = "com.calmenia.mbc.MESSAGE_CATALOG_NB_OBJECT";
    public static final String EXTRA_MESSAGE_CATALOG_NB_PICTURE = "com.calmenia.mbc.MESSAGE_CATALOG_NB_PICTURE";
    public static final String EXTRA_MESSAGE_SUBLEVEL_REF = "com.calmenia.mbc.MESSAGE_SUBLEVEL_REF";
    public static final String EXTRA_MESSAGE_SUBLEVEL_NAME = "com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME";
    public static final String EXTRA_MESSAGE_LIST_TO_UPDATE = "com.calmenia.mbc.LIST_TO_UPDATE";


    /**
     * Registered as a field initializer so it exists before the activity reaches STARTED, which
     * the Activity Result API requires. The result code and data are ignored: any return from the
     * create screen just moves the pager.
     */
    ActivityResultLauncher<Intent> createModifyCatalogLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Runs for every return, including a cancelled creation.
                @Override
                public void onActivityResult(ActivityResult result) {

                    mViewPager.setCurrentItem(1);   // PAGE DE LA VUE DE LA LISTE DES CATALOGUES
                }
            });



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or the lookups return null.
        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);


        PagerTabStrip pagerHeader = findViewById(R.id.pager_title_strip);

        // Marking the tab strip as decor makes ViewPager lay it out as a fixed header instead of
        // treating it as one of the adapter's pages.
        android.view.ViewGroup.LayoutParams lp = pagerHeader.getLayoutParams();

        ((ViewPager.LayoutParams) lp).isDecor = true;


        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Shadow drawn on the start edge only, matching the drawer gravity used in onBackPressed.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Setup drawer view
        final Fragment fragmentSettings = new Drawer();

        // fragmentSettings is kept final so the drawer listener below can reach its view each time
        // the drawer opens.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.left_drawer, fragmentSettings).commit();


        // The home button becomes the drawer toggle; a NullPointerException from this setup is
        // swallowed so the screen still builds without an action bar.
        try {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setElevation(2);
            }
        }
        catch (NullPointerException ex) {
        }

        // Both accessibility descriptions use the app name.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                // Each drawer state change resets the title, asks for
                // onCreateOptionsMenu/onPrepareOptionsMenu again and rebuilds the pages, so
                // choices made inside the drawer show up once it closes.
                Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.app_name);
                supportInvalidateOptionsMenu();
                mPagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.app_name);
                supportInvalidateOptionsMenu();
                mPagerAdapter.notifyDataSetChanged();

                // requireView throws IllegalStateException if the drawer fragment's view has not
                // been created.
                TextView emailAccount = fragmentSettings.requireView().findViewById(R.id.email_account);

                TextView pseudoAccount = fragmentSettings.requireView().findViewById(R.id.pseudo_account);

                // Account texts are reloaded from Session on every opening, so changes made while
                // the drawer was closed appear here.
                emailAccount.setText(Session.getIdUser());
                pseudoAccount.setText(Session.getPseudoUser());

                LinearLayout pictureFolderLayout = fragmentSettings.requireView().findViewById(R.id.linearlayout_changePictureFolder);
                TextView pictureFolderExpertText = fragmentSettings.requireView().findViewById(R.id.textView_menu_settings_expert);

                // The picture folder option is shown only when no catalog is loaded and
                // StorageOptions.count is at least 3. For example, a null or empty catalog list
                // with a count of 2 still hides both the row and its label.
                if ( (Session._CatalogBeans == null || Session._CatalogBeans.size() == 0) && StorageOptions.count >= 3) {
                    pictureFolderLayout.setVisibility(LinearLayout.VISIBLE);
                    pictureFolderExpertText.setVisibility(LinearLayout.VISIBLE);
                } else {
                    pictureFolderLayout.setVisibility(LinearLayout.GONE);
                    pictureFolderExpertText.setVisibility(LinearLayout.GONE);
                }
            }


        };
        // Without this listener neither the open/close callbacks above nor the toggle icon
        // animation run.
        mDrawerLayout.addDrawerListener(mDrawerToggle);


        // Double the drawer's edge swipe zone
        try {
            // Reflection reads DrawerLayout's private mLeftDragger and doubles its ViewDragHelper
            // edge size, widening the area where an edge swipe opens the drawer. If either field
            // is not found or cannot be accessed, the trace is printed and the default width
            // stays.
            final Field draggerField = mDrawerLayout.getClass().getDeclaredField("mLeftDragger");
            draggerField.setAccessible(true);
            final ViewDragHelper mVDH = (ViewDragHelper) draggerField.get(mDrawerLayout);
            Objects.requireNonNull(mVDH);
            final Field edgeSizeField = mVDH.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            // For example, an edge size of 20 pixels becomes 40.
            final int newEdgeSize = edgeSizeField.getInt(mVDH) * 2;
            edgeSizeField.setInt(mVDH, newEdgeSize);
        } catch (final NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Pages are managed by the support fragment manager, the same one that holds the drawer
        // fragment.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Registering the activity makes onPageSelected update Session and the menu on each tab
        // change.
        mViewPager.addOnPageChangeListener(this);

        // Must run before count and paths are read below.
        StorageOptions.determineStorageOptions();

        // With one storage location or none, no check is made. Otherwise the current picture
        // folder must equal one of the listed paths exactly. For example, paths A and B with
        // folder C show the warning dialog, while folder B shows nothing.
        if (StorageOptions.count > 1) {
            boolean isPictureFolderFound = false;

            for (int i = 0; i < StorageOptions.count; i++) {
                if (StorageOptions.paths[i].equals(Session.getCurrentPictureFolder())) {
                    isPictureFolderFound = true;
                    break;
                }
            }

            if (isPictureFolderFound == false)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.sdcard_not_in_write_access));
                builder.setNegativeButton(R.string.ok,(dialog, id) -> {
                    dialog.dismiss();
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes the drawer, then returns to page 0, and only on page 0 with the drawer
        // closed does it reach the default behaviour. For example, from page 3 the first press
        // goes to page 0 and the second leaves the screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {

            int currentPage = mViewPager.getCurrentItem();

            if (currentPage != 0) {
                mViewPager.setCurrentItem(0);
            } else {


                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after restoration so the toggle icon matches a drawer state restored by the
        // framework.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can recompute its icon after a rotation or similar change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {

        // Drops the reference to a view of this activity's hierarchy.
        lastPopupView = null;

        // Each task still in progress is detached so it no longer calls back into this destroyed
        // instance; onResume of the next instance attaches again.
        if (CatalogLoader.getInstance().isInProgress()) {
            CatalogLoader.getInstance().clearObserver();
        }

        if (CatalogRemover.getInstance().isInProgress()) {
            CatalogRemover.getInstance().clearObserver();
        }

        if (FolderMover.getInstance().isInProgress()) {
            FolderMover.getInstance().clearObserver();
        }

        if (CollectionImport.getInstance().isInProgress()) {
            CollectionImport.getInstance().clearObserver();
        }

        // These three tasks are detached through setObserver(null) rather than clearObserver.
        if (CatalogImportExcel.getInstance().isInProgress()) {
            CatalogImportExcel.getInstance().setObserver(null);
        }

        if (CatalogExportExcel.getInstance().isInProgress()) {
            CatalogExportExcel.getInstance().setObserver(null);
        }

        if (CatalogCloudUpload.getInstance().isInProgress()) {
            CatalogCloudUpload.getInstance().setObserver(null);
        }

        // The base class is destroyed only after every observer link has been removed.
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle gets the first chance so the home button opens or closes the drawer
        // instead of reaching the cases below.
        if (mDrawerToggle.onOptionsItemSelected(item)) return true;

        // Handle presses on the action bar items
        int itemId = item.getItemId();

        // Each branch below still falls through to the base implementation at the end.
        if (itemId == R.id.menu_allcatalogs_search_id) {
            onSearchRequested();
        }
        else if (itemId == R.id.menu_favorite_id) {
            searchFavorites();
        }
        else if (itemId == R.id.menu_synoptic_id) {   // BOUTON SYNOPTIQUE

            // Flipping the flag then refreshing the menu swaps which of the two display buttons is
            // visible. The rebuilt pages read the new flag.
            Session._isSynopticView = true;
            updateMenuVisibility(myMenu);
            mPagerAdapter.notifyDataSetChanged();
        }
        else if (itemId == R.id.menu_list_id) {   // BOUTON LISTE
            Session._isSynopticView = false;
            updateMenuVisibility(myMenu);
            mPagerAdapter.notifyDataSetChanged();
        }
        else if (itemId == R.id.menu_warn_id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(getString(R.string.warn_news_information));

            // The stored news text is split on '|', each piece is trimmed and formatted with
            // about_endline, and the results are concatenated. For example "A | B" becomes
            // about_endline("A") followed by about_endline("B"). The formatted text replaces the
            // Session value in place.
            String[] sTokens = Session._sWarnNewsInformation.split("\\|");

            Session._sWarnNewsInformation = "";

            for (String sToken : sTokens) {
                Session._sWarnNewsInformation += getString(R.string.about_endline, sToken.trim());
            }

            // CA PEUT ARRIVER SI LA CLE CONTIENT PAR EXEMPLE SALUT\nLES RENCONTRES\n
            Session._sWarnNewsInformation = Session._sWarnNewsInformation.trim();

            builder.setMessage(Session._sWarnNewsInformation);

            // Saving the current news id marks it as read; updateMenuVisibility then hides the
            // warning item because the stored id now equals Session._idWarnNewsInformation.
            builder.setPositiveButton(R.string.ok, (dialog, id) -> {

                // Save permanently
                SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                editor.putString("idWarnNewsInformation", Session._idWarnNewsInformation);
                editor.apply();

                updateMenuVisibility(myMenu);
                dialog.dismiss();
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        else if (itemId == R.id.menu_add_new_catalog_id) {    // BOUTON AJOUTER CATALOGUE
            // Creation passes every reference as an empty string. Going through
            // createModifyCatalogLauncher makes the return land on the catalog list page.
            Intent myIntent = new Intent(this, AddModifyElementActivity.class);

            myIntent.putExtra(EXTRA_MESSAGE_MODIFY_OR_CREATE, "CREATE_CATALOG");
            myIntent.putExtra(EXTRA_MESSAGE_CATALOG_REF, "");
            myIntent.putExtra(EXTRA_MESSAGE_CATALOG_NAME, "");
            myIntent.putExtra(EXTRA_MESSAGE_CATALOG_ICON_FILENAME, "");
            myIntent.putExtra(EXTRA_MESSAGE_SUBLEVEL_REF, "");
            myIntent.putExtra(EXTRA_MESSAGE_SUBLEVEL_NAME, "");
            myIntent.putExtra(EXTRA_MESSAGE_OBJECT_REF, "");

            createModifyCatalogLauncher.launch(myIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        // Reattaches to each task that kept running while the activity was away, so its completion
        // still refreshes the pages.
        if (CatalogLoader.getInstance().isInProgress()) {
            CatalogLoader.getInstance().setObserver(this);
        }

        if (CatalogRemover.getInstance().isInProgress()) {
            CatalogRemover.getInstance().setObserver(this);
        }

        if (FolderMover.getInstance().isInProgress()) {
            FolderMover.getInstance().setObserver(this);
        }

        if (CollectionImport.getInstance().isInProgress()) {
            CollectionImport.getInstance().setObserver(this);
        }

        if (CatalogImportExcel.getInstance().isInProgress()) {
            CatalogImportExcel.getInstance().setObserver(this);
        }

        if (CatalogExportExcel.getInstance().isInProgress()) {
            CatalogExportExcel.getInstance().setObserver(this);
        }

        if (CatalogCloudUpload.getInstance().isInProgress()) {
            CatalogCloudUpload.getInstance().setObserver(this);
        }

        // myMenu is still null on the first resume; the method then does nothing, and
        // onCreateOptionsMenu applies visibility later.
        updateMenuVisibility(myMenu);

        super.onResume();
    }

    // MENU ACTION
    @Override
    public boolean onSearchRequested() {

        // Search is refused with a toast while a catalog removal or download runs; removal is
        // checked first, so its message wins when both run. Returning false tells the framework no
        // search was started.
        if (CatalogRemover.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
            return false;
        }

        if (CatalogLoader.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
            return false;
        }

        Bundle appData = new Bundle();
        appData.putString("CATALOG_REFERENCE", ""); // PARCE QU'ON CHERCHE DANS TOUTE LA COLLECTION
        appData.putString("SUBLEVEL_REFERENCE", "");    // PARCE QU'ON CHERCHE DANS TOUTE LA COLLECTION

        // The last searched word is prefilled and selected (selectInitialQuery true), and the
        // search is not a global one.
        startSearch(Session._sLastResearchedWord, true, appData, false);

        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_activity_actions, menu);

        // Kept so later visibility updates and toggles can reach the items after creation.
        myMenu = menu;

        updateMenuVisibility(myMenu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Applies the visibility rules for the current page. The warning item shows on page 0 only
     * while news is unread. The synoptic/list pair appears only on page 2, where the button for
     * the other mode is shown. Add catalog appears only on page 1, and search and favorites on
     * every page but 0. For example, on page 2 in list mode only synoptic shows from the pair; on
     * page 1 add catalog, search and favorites show.
     */
    private void updateMenuVisibility(Menu menu) {
        // The id of the last news the user acknowledged, or an empty string if none was ever
        // saved.
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String idWarnNewsInformation = preferences.getString("idWarnNewsInformation", "");


        if (menu != null) {
            MenuItem itemAddNewCatalog = myMenu.findItem(R.id.menu_add_new_catalog_id);
            MenuItem itemSearchFavorite = myMenu.findItem(R.id.menu_favorite_id);
            MenuItem itemSearch = myMenu.findItem(R.id.menu_allcatalogs_search_id);
            MenuItem itemSynoptic = myMenu.findItem(R.id.menu_synoptic_id);
            MenuItem itemList = myMenu.findItem(R.id.menu_list_id);
            MenuItem itemWarn = myMenu.findItem(R.id.menu_warn_id);


            // The pager must already be set up; onCreate sets it before the menu can be created.
            int currentPage = mViewPager.getCurrentItem();

            // CONDITIONS D'AFFICHAGE DU BOUTON "NOUVELLE NOUVELLE" DANS LA BARRE D'OUTILS
            if (Session._sWarnNewsInformation != null) {
                // Visible only when the stored id differs from the current news id, the news text
                // is not empty and page 0 is showing. After an acknowledgement the ids match and
                // the item hides. If the Session text is null, the item keeps its previous
                // visibility.
                itemWarn.setVisible(idWarnNewsInformation != null && !idWarnNewsInformation.equals(Session._idWarnNewsInformation) && !Session._sWarnNewsInformation.equals("")  && currentPage == 0);
            }

            String hasEditParamNames = getString(R.string.has_edit_param_names);

            // When the resource flag is "yes", search and favorites are removed from this menu.
            // The locals are set to null so the visibility steps further down skip them.
            if (hasEditParamNames.equals("yes")) {
                menu.removeItem(R.id.menu_allcatalogs_search_id);
                menu.removeItem(R.id.menu_favorite_id);

                itemSearchFavorite = null;
                itemSearch = null;
            }

            // Both display items must exist before either is touched.
            if (itemSynoptic != null && itemList != null) {
                if (currentPage == 2)
                {
                    if (!Session._isSynopticView)
                    {
                        itemSynoptic.setVisible(true);
                        itemList.setVisible(false);
                    }
                    else
                    {
                        itemSynoptic.setVisible(false);
                        itemList.setVisible(true);
                    }
                }
                else
                {
                    itemSynoptic.setVisible(false);
                    itemList.setVisible(false);
                }
            }

            // The item to create a catalog exists only on the catalog list page.
            if (itemAddNewCatalog != null) {
                itemAddNewCatalog.setVisible(currentPage == 1);
            }

            if (itemSearchFavorite != null) {
                itemSearchFavorite.setVisible(currentPage != 0);
            }

            if (itemSearch != null) {
                itemSearch.setVisible(currentPage != 0);
            }
        }


    }

    // MENU ACTION
    public void searchFavorites() {

        // Same guards as onSearchRequested, in the same order. An empty catalog reference is
        // passed to the result screen instead of a specific one.
        if (CatalogRemover.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
        }
        else if (CatalogLoader.getInstance().isInProgress()) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
        }
        else {
            Intent myIntent = new Intent(this, AllSearchResultActivity.class);

            myIntent.putExtra(EXTRA_MESSAGE_NOTE_CATALOG_REFERENCE, "");

            startActivity(myIntent);
        }
    }

    /**
     * Builds the popup for one list item from the String[] stored in its tag. The tag holds, at
     * index 0 the name, 1 the folder reference, 2 the all-notes flag, 3 the note flag, 4 the note
     * id, 5 the personal marker, 6 the icon file name, and 7 and 8 the object and picture counts.
     * Items that do not apply are removed before showing.
     */
    public void manageNote(View v) {

        // No popup at all while a catalog removal runs.
        if (CatalogRemover.getInstance().isInProgress()) {
            return;
        }

        PopupMenu popup = new PopupMenu(this, v);

        popup.setOnMenuItemClickListener(this);

        // Stored so onMenuItemClick can read the same tag after the user picks an item.
        lastPopupView = v;
        MenuInflater inflater = popup.getMenuInflater();

        String hasNote;
        String hasAllNotes;
        String sCatalogPerso;

        inflater.inflate(R.menu.main_activity_popup, popup.getMenu());

        // The tag must be a String[] with at least six entries here; entries 2 and 3 must not be
        // null because equals is called on them.
        String[] strings = (String[]) lastPopupView.getTag();

        hasAllNotes = strings[2];
        hasNote = strings[3];
        sCatalogPerso = strings[5];


        // Only the personal marker gets a default; a null value becomes "" and so counts as not
        // personal below.
        if (sCatalogPerso == null) {
            sCatalogPerso = "";
        }

        if (hasAllNotes.equals("NO")) {
            popup.getMenu().removeItem(R.id.menu_remove_all_notes_id);
        }

        // Editing is offered only for a catalog marked "P", and only in CATALOGS mode.
        if (!sCatalogPerso.equals("P") || Session.getCurrentViewMode() != Session.ViewMode.CATALOGS) {
            popup.getMenu().removeItem(R.id.menu_modify_catalog_id);
        }

        // "NO" hides removal of the note, and "YES" relabels add as modify. Any other value leaves
        // both items as inflated.
        if (hasNote.equals("NO")) {
            popup.getMenu().removeItem(R.id.menu_remove_note_id);
        } else if (hasNote.equals("YES")) {
            MenuItem item = popup.getMenu().findItem(R.id.menu_add_note_id);
            item.setTitle(R.string.menu_modify_note);
        }


        // Removal is hidden while a download, collection import or folder move runs. Otherwise its
        // label is set for the current mode, and any other mode keeps the inflated label.
        if (CatalogLoader.getInstance().isInProgress() || CollectionImport.getInstance().isInProgress() || FolderMover.getInstance().isInProgress()) {
            popup.getMenu().removeItem(R.id.menu_remove_catalog_id);
        }
        else {
            if (Session.getCurrentViewMode() == Session.ViewMode.CATALOGS) {
                MenuItem item = popup.getMenu().findItem(R.id.menu_remove_catalog_id);
                item.setTitle(R.string.menu_remove_catalog);
            }
            else if (Session.getCurrentViewMode() == Session.ViewMode.COLLECTION) {
                MenuItem item = popup.getMenu().findItem(R.id.menu_remove_catalog_id);
                item.setTitle(R.string.menu_remove_collection);
            }
            else if (Session.getCurrentViewMode() == Session.ViewMode.TO_SOLD) {
                MenuItem item = popup.getMenu().findItem(R.id.menu_remove_catalog_id);
                item.setTitle(R.string.menu_remove_to_sold);
            }
            else if (Session.getCurrentViewMode() == Session.ViewMode.TO_BUY) {
                MenuItem item = popup.getMenu().findItem(R.id.menu_remove_catalog_id);
                item.setTitle(R.string.menu_remove_to_buy);
            }
            else if (Session.getCurrentViewMode() == Session.ViewMode.TO_EXCHANGE) {
                MenuItem item = popup.getMenu().findItem(R.id.menu_remove_catalog_id);
                item.setTitle(R.string.menu_remove_to_exchange);
            }
        }

        // EXPORT PDF POSSIBLE UNIQUEMENT DANS LES VUES CATALOGUES ET COLLECTION
        if ((Session.getCurrentViewMode() != Session.ViewMode.CATALOGS && Session.getCurrentViewMode() != Session.ViewMode.COLLECTION) || !getString(R.string.has_export_pdf).equals("yes"))
        {
            // Also hidden unless the has_export_pdf resource reads "yes".
            popup.getMenu().removeItem(R.id.menu_save_as_pdf_id);
        }

        // Excel export needs both a catalog marked "P" and the has_export_catalog_as_excel
        // resource set to "yes".
        if (!sCatalogPerso.equals("P") || !getString(R.string.has_export_catalog_as_excel).equals("yes")) {
            popup.getMenu().removeItem(R.id.menu_save_as_excel_id);
        }

        popup.show();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // The tab position alone decides the current view mode.
        Session.setCurrentViewMode(Session.getViewMode(position));

        // Positions above 1 are the collection-style tabs that also drive the management mode. If
        // the management mode is CATALOGS, the new tab is stored as the last mode and the
        // management mode stays as it is. Otherwise the old mode is stored as last and the new tab
        // becomes the management mode. For example, with COLLECTION active, selecting position 3
        // stores COLLECTION as last and makes getViewMode(3) current.
        if (position > 1)
        {
            if (Session.getManagementMode() == Session.ViewMode.CATALOGS) {
                Session.setLastManagementMode(Session.getViewMode(position));
                Session.setManagementMode(Session.getManagementMode());
            }
            else {
                Session.setLastManagementMode(Session.getManagementMode());
                Session.setManagementMode(Session.getViewMode(position));
            }
        }

        // Menu items depend on the page, so they are re-evaluated after every selection.
        updateMenuVisibility(myMenu);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // The method returns true for every id, so the click is always consumed here.
        int itemId = item.getItemId();

        // The same branch serves add and modify, since manageNote only changes its title.
        // NoteActivity gets the catalog reference and empty sublevel and object references.
        if (itemId == R.id.menu_add_note_id) {
            if (lastPopupView != null) {
                String[] strings = (String[]) lastPopupView.getTag();

                Intent myIntent = new Intent(this, NoteActivity.class);

                myIntent.putExtra(EXTRA_MESSAGE_NOTE_CATALOG_REFERENCE, strings[1]);
                myIntent.putExtra(EXTRA_MESSAGE_NOTE_SUBLEVEL_REFERENCE, "");
                myIntent.putExtra(EXTRA_MESSAGE_NOTE_OBJECT_REFERENCE, "");

                startActivity(myIntent);
            }
        }
        else if (itemId == R.id.menu_remove_note_id) {
            if (lastPopupView != null) {
                String[] strings = (String[]) lastPopupView.getTag();

                // The note id from index 4 is parsed with Long.valueOf, so text that is not a
                // number throws NumberFormatException. Deletion is limited to the current view
                // mode.
                NoteBean.deleteNoteFromId(Long.valueOf(strings[4]), Session._CurrentViewMode);

                Intent myIntent = new Intent(this, WaitingActivity.class);
                startActivity(myIntent);
            }
        }
        else if (itemId == R.id.menu_remove_all_notes_id) {
            if (lastPopupView != null) {
                String[] strings = (String[]) lastPopupView.getTag();

                // Deletes every note of the catalog whose reference is in index 1, for the current
                // view mode.
                NoteBean.deleteAllNotesInCatalog(strings[1], Session._CurrentViewMode);

                Intent myIntent = new Intent(this, WaitingActivity.class);
                startActivity(myIntent);
            }
        }
        else if (itemId == R.id.menu_modify_catalog_id) {
            if (lastPopupView != null) {

                String[] strings = (String[]) lastPopupView.getTag();

                // Modification sends the same extras as creation but with MODIFY_CATALOG and the
                // item's own values. It is started with startActivity, so returning does not move
                // the pager.
                String catalogName = strings[0];
                String catalogFolderName = strings[1];
                String iconFilename = strings[6];

                Intent myIntent = new Intent(this, AddModifyElementActivity.class);

                myIntent.putExtra(EXTRA_MESSAGE_MODIFY_OR_CREATE, "MODIFY_CATALOG");
                myIntent.putExtra(EXTRA_MESSAGE_CATALOG_REF, catalogFolderName);
                myIntent.putExtra(EXTRA_MESSAGE_CATALOG_NAME, catalogName);
                myIntent.putExtra(EXTRA_MESSAGE_CATALOG_ICON_FILENAME, iconFilename);
                myIntent.putExtra(EXTRA_MESSAGE_SUBLEVEL_REF, "");
                myIntent.putExtra(EXTRA_MESSAGE_SUBLEVEL_NAME, "");
                myIntent.putExtra(EXTRA_MESSAGE_OBJECT_REF, "");

                startActivity(myIntent);
            }

        }
        else if (itemId == R.id.menu_save_as_pdf_id) {
            // Only IOException from getCanonicalPath is caught; the export screen receives the
            // path and the catalog reference.
            try {
                String[] strings = (String[]) lastPopupView.getTag();

                String catalogName = strings[0];
                String catalogFolderName = strings[1];

                // The PDF name uses the catalog name cleaned as the Excel one is. For example,
                // "Coins" gives "<external files dir>/Coins.pdf", made canonical. If
                // getCanonicalPath throws, the error is logged and no export starts.
                String pdfExportFile = new File(Session.getAppContext().getExternalFilesDir("") + "/" + Utils.replaceBadCharacters(catalogName) + ".pdf").getCanonicalPath();

                Intent myIntent = new Intent(this, PdfExportActivity.class);

                myIntent.putExtra(EXTRA_MESSAGE_PDF_EXPORT_FILE, pdfExportFile);
                myIntent.putExtra(EXTRA_MESSAGE_CATALOG_REF, catalogFolderName);

                startActivity(myIntent);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (itemId == R.id.menu_save_as_excel_id) {
            // Needs all nine tag entries.
            String[] strings = (String[]) lastPopupView.getTag();

            String catalogName = strings[0];
            String catalogFolderName = strings[1];
            String iconFilename = strings[6];

            String catalogNbObject = strings[7];
            String catalogNbPicture = strings[8];

            // The cleaned name becomes the file name in the app's external files directory with
            // ".xls" appended. For example "My Coins" cleaned to N gives "<dir>/N.xls". This path
            // is absolute but not made canonical, unlike the PDF path.
            String newExcelName = Utils.replaceBadCharacters(catalogName);

            // requireNonNull throws NullPointerException when external storage gives no directory,
            // and no export starts.
            File externalFilesDir = Session.getAppContext().getExternalFilesDir("");
            Objects.requireNonNull(externalFilesDir);
            String excelExportFile = externalFilesDir.getAbsolutePath() + "/" + newExcelName +".xls";

            Intent myIntent = new Intent(this, CatalogExportExcelActivity.class);

            myIntent.putExtra(EXTRA_MESSAGE_EXCEL_EXPORT_FILE, excelExportFile);
            myIntent.putExtra(EXTRA_MESSAGE_CATALOG_REF, catalogFolderName);
            myIntent.putExtra(EXTRA_MESSAGE_CATALOG_NAME, catalogName);
            myIntent.putExtra(EXTRA_MESSAGE_CATALOG_ICON_FILENAME, iconFilename);
            myIntent.putExtra(EXTRA_MESSAGE_CATALOG_NB_OBJECT, catalogNbObject);
            myIntent.putExtra(EXTRA_MESSAGE_CATALOG_NB_PICTURE, catalogNbPicture);

            startActivity(myIntent);

        }
        else if (itemId == R.id.menu_remove_catalog_id) {
            // In CATALOGS mode the work goes to removeCatalog and its own dialog. In the other
            // modes a confirmation names the list being cleared and then zeroes the quantities.
            if (lastPopupView != null) {
                String[] strings = (String[]) lastPopupView.getTag();

                String catalogName = strings[0];
                String catalogFolderName = strings[1];

                // The phrase that names the list in the confirmation; it is empty for any mode not
                // listed.
                final String fromCollection;

                if (Session.getCurrentViewMode() == Session.ViewMode.COLLECTION) {
                    fromCollection = getString(R.string.from_collection);
                }
                else if (Session.getCurrentViewMode() == Session.ViewMode.TO_BUY) {
                    fromCollection = getString(R.string.from_to_buy);
                }
                else if (Session.getCurrentViewMode() == Session.ViewMode.TO_SOLD) {
                    fromCollection = getString(R.string.from_to_sold);
                }
                else if (Session.getCurrentViewMode() == Session.ViewMode.TO_EXCHANGE) {
                    fromCollection = getString(R.string.from_to_exchange);
                }
                else {
                    fromCollection = "";
                }

                if (Session.getCurrentViewMode() == Session.ViewMode.CATALOGS) {
                    removeCatalog(catalogName, catalogFolderName);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage(getString(R.string.confirm_remove_object, catalogName, fromCollection));
                    // Not cancelable, so the dialog closes only through Yes or No.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.dismiss();

                        // The mode is read again when Yes is pressed, and the matching helper
                        // zeroes the four quantity columns of that list.
                        if (Session.getCurrentViewMode() == Session.ViewMode.COLLECTION) {
                            removeFromCollection(catalogFolderName);
                        } else if (Session.getCurrentViewMode() == Session.ViewMode.TO_BUY) {
                            removeFromToBuy(catalogFolderName);
                        } else if (Session.getCurrentViewMode() == Session.ViewMode.TO_SOLD) {
                            removeFromToSold(catalogFolderName);
                        } else if (Session.getCurrentViewMode() == Session.ViewMode.TO_EXCHANGE) {
                            removeFromToExchange(catalogFolderName);
                        }

                        // Notes of the catalog are deleted for the same mode whose quantities were
                        // just cleared.
                        NoteBean.deleteAllNotesInCatalog(catalogFolderName, Session.getCurrentViewMode());

                        // The application context is used for this Intent from inside the dialog
                        // callback.
                        Intent myIntent = new Intent(Session.getAppContext(), WaitingActivity.class);
                        startActivity(myIntent);
                    });
                    builder.setNegativeButton(R.string.no, (dialog, which) -> {
                        dialog.dismiss();
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        return true;
    }


    private void removeFromCollection(String catalogFolderName) {
        // Zeroes the four collection counts of every row with this catalog reference; the rows
        // themselves stay. The reference is bound as an argument rather than joined into the SQL
        // text. If no row matches, nothing changes.
        String sQuery = "UPDATE collection_table SET " +
                "collection_nb_t1=0, " +
                "collection_nb_t2=0, " +
                "collection_nb_t3=0, " +
                "collection_nb_t4=0 " +

                "WHERE " +
                "collection_catalog_reference=?";

        Session._db.getWritableDatabase().execSQL(sQuery, new Object[]{catalogFolderName});
    }


    private void removeFromToBuy(String catalogFolderName) {
        // Same pattern as removeFromCollection, applied to the to-buy counts.
        String sQuery = "UPDATE collection_table SET " +
                "to_buy_nb_t1=0, " +
                "to_buy_nb_t2=0, " +
                "to_buy_nb_t3=0, " +
                "to_buy_nb_t4=0 " +

                "WHERE " +
                "collection_catalog_reference=?";

        Session._db.getWritableDatabase().execSQL(sQuery, new Object[]{catalogFolderName});
    }


    private void removeFromToSold(String catalogFolderName) {
        // Same pattern, applied to the to-sell counts.
        String sQuery = "UPDATE collection_table SET " +
                "to_sold_nb_t1=0, " +
                "to_sold_nb_t2=0, " +
                "to_sold_nb_t3=0, " +
                "to_sold_nb_t4=0 " +

                "WHERE " +
                "collection_catalog_reference=?";

        Session._db.getWritableDatabase().execSQL(sQuery, new Object[]{catalogFolderName});
    }


    private void removeFromToExchange(String catalogFolderName) {
        // Same pattern, applied to the to-exchange counts.
        String sQuery = "UPDATE collection_table SET " +
                "to_exchange_nb_t1=0, " +
                "to_exchange_nb_t2=0, " +
                "to_exchange_nb_t3=0, " +
                "to_exchange_nb_t4=0 " +

                "WHERE " +
                "collection_catalog_reference=?";

        Session._db.getWritableDatabase().execSQL(sQuery, new Object[]{catalogFolderName});
    }

    /**
     * Only asks for confirmation; the deletion itself is left to CatalogRemoveActivity, which
     * receives the displayed name and the folder reference.
     */
    private void removeCatalog(String catalogName, String catalogFolderName) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

        builder1.setIcon(R.drawable.ic_launcher);
        builder1.setTitle(getString(R.string.app_name));
        builder1.setMessage(getString(R.string.confirm_remove_catalog, catalogName));
        builder1.setPositiveButton(R.string.yes, (dialog, id) -> {

            dialog.dismiss();

            Intent myIntent = new Intent(getApplicationContext(), CatalogRemoveActivity.class);

            myIntent.putExtra(EXTRA_MESSAGE_CATALOG_NAME, catalogName);
            myIntent.putExtra(EXTRA_MESSAGE_CATALOG_FOLDER_NAME, catalogFolderName);

            startActivity(myIntent);
        });
        builder1.setNegativeButton(R.string.no, (dialog, id) -> {
            dialog.dismiss();
        });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Override
    public void onCatalogLoaderStarted() {

    }

    @Override
    public void onCatalogLoaderProgress(CatalogLoader.TaskStatus status, int progress) {

    }

    /**
     * Both completion and failure rebuild the pages so the lists show the catalogs as they now
     * are.
     */
    @Override
    public void onCatalogLoaderDone(boolean success) {
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCatalogLoaderFailed() {
        mPagerAdapter.notifyDataSetChanged();
    }


    @Override
    public void onFolderMoverStarted() {

    }

    @Override
    public void onFolderMoverProgress(FolderMover.TaskStatus status, int progress) {

    }

    @Override
    public void onFolderMoverDone(boolean success) {
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCollectionImportStarted() {

    }

    @Override
    public void onCollectionImportProgress(CollectionImport.TaskStatus status, int progress) {

    }

    @Override
    public void onCollectionImportFailed() {

    }

    @Override
    public void onCollectionImportDone(boolean success) {
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * After a removal, the rebuilt pages no longer show the removed catalog.
     */
    @Override
    public void onCatalogRemoverDone(boolean success) {
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCatalogImportExcelDone(boolean success) {
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCatalogExportExcelDone(boolean success) {
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCatalogCloudUploadDone(boolean success) {
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateAndSendCodeDone(boolean success) {

    }


    // CLASSE POUR L'AFFICHAGE DES ONGLETS DE L'ECRAN PRINCIPAL
    public class PagerAdapter extends CustomFragmentStatePagerAdapter {

        /**
         * Argument key under which each page fragment receives its tab position.
         */
        public static final String VIEWPAGER_TYPE_MAIN = "viewpager_main";

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 gets the main screen; every other position gets a catalog list fragment that
         * learns its tab from the position argument.
         */
        @NonNull
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            if (position == 0) {
                fragment = new MainScreenFragment();
            }
            else {
                fragment = new MainCatalogListFragment();
            }

            Bundle args = new Bundle();
            args.putInt(VIEWPAGER_TYPE_MAIN, position);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            // Tabs are added in a fixed order and counting stops at the first empty mode title.
            // For example, a non-empty collection title with an empty to-buy title gives 3 pages:
            // main, list and collection. A later non-empty title is then ignored.
            if (getString(R.string.change_mode_choice_collection).length() == 0) {
                return 2;
            }
            else if (getString(R.string.change_mode_choice_to_buy).length() == 0) {
                return 3;
            }
            else if (getString(R.string.change_mode_choice_to_sold).length() == 0) {
                return 4;
            }
            else if (getString(R.string.change_mode_choice_to_exchange).length() == 0) {
                return 5;
            }
            else {
                return 6;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.tab_main_catalog);
            }
            else if (position == 1) {
                return getString(R.string.tab_catalog_list);
            }
            else if (position == 2) {
                return getString(R.string.change_mode_choice_collection);
            }
            else if (position == 3) {
                return getString(R.string.change_mode_choice_to_buy);
            }
            else if (position == 4) {
                return getString(R.string.change_mode_choice_to_sold);
            }
            else if (position == 5) {
                return getString(R.string.change_mode_choice_to_exchange);
            }
            else {
                // Positions beyond 5 have no title.
                return null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes each notifyDataSetChanged destroy and recreate
            // all pages. Mode toggles and task callbacks rely on this to show fresh content.
            return POSITION_NONE;
        }
    }
}
