/*
 * Shows a swipeable detail view of the objects in Session._ObjectBeans, one PageFragment per list
 * position, where the user can share an object and manage its pictures, notes, prices and
 * collection counts. The activity keeps Session._ObjectBean pointing at the selected page. From
 * it, the activity rebuilds the share subject, text and image paths on each selection and resume.
 * The static fields bViewFullScreen, bFullScreenPictureTwo and myMenu are shared with the pages,
 * which read them when they redraw in onResume. Menu actions and full-screen toggles flip Session
 * or static flags and then start WaitingActivity. Session._ObjectBeans and Session._ObjectBean
 * must be set before the activity is created.
 */
package com.calmenia.mbc.gui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;
import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.NoteBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.utils.CustomFragmentStatePagerAdapter;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Hosts the ViewPager and the action bar, owns the share payload rebuilt by setSharedText, and
 * handles the options menu. Pages are built by PagerAdapter from positions in
 * Session._ObjectBeans.
 */
public class ObjectDetailActivity extends AppCompatActivity {

    /**
     * Intent extra key under which onClick passes EditPictureActivity the full path of a picture
     * whose name holds the prefix_catalog_perso string.
     */
    public static final String EXTRA_MESSAGE_CROP_PICTURE_FILENAME = "com.calmenia.mbc.MESSAGE_CROP_PICTURE_FILENAME";

    /**
     * True while pages show the full-screen picture layout instead of the object row. Because it
     * is static it outlives an activity instance, so onCreate resets it and then restores only
     * this activity's saved value. switchToFullScreen in each page reads it.
     */
    public static boolean bViewFullScreen = false;
    /**
     * Set by displayObjectFullScreen: true when the tapped view was imageView_right, so
     * updateCurrentPicture puts the right-hand picture into the full-screen view instead of the
     * left one.
     */
    public static boolean bFullScreenPictureTwo;
    /**
     * Menu from the latest onCreateOptionsMenu. It is static so that the static
     * updateMenuVisibility, which pages also call, can reach it. It stays null until the menu is
     * first created; updateMenuVisibility then catches the resulting exception.
     */
    public static Menu myMenu;
    private ActionBar bar;
    /**
     * Share subject and body of the current object, rebuilt by setSharedText and read only when
     * the share item is chosen.
     */
    private String sShareText;
    private String sShareTitle;
    /**
     * Absolute paths of the current object's picture files that existed when setSharedText last
     * ran. There are at most five, because the list is cleared and then filled from the five
     * picture slots.
     */
    private ArrayList<String> sShareImage;
    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Keeps the global current object in step with the visible page. Each selection replaces
     * Session._ObjectBean, retitles the bar and rebuilds the share payload, so sharing and
     * editObject act on the object on screen.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The position equals the index in Session._ObjectBeans because PagerAdapter counts
            // and builds its pages from that same list.
            Session._ObjectBean = Session._ObjectBeans.get(position);

            bar.setTitle(Session._ObjectBean.catalogName + " / " + Session._ObjectBean.sublevelName);

            setSharedText();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_object_detail);

        // Title from the object chosen before this activity started; onPageSelected and onResume
        // keep it current afterwards.
        setTitle(Session._ObjectBean.catalogName + " / " + Session._ObjectBean.sublevelName);

        PagerTabStrip pagerTabStrip = findViewById(R.id.pager_title_strip);
        // Marking the strip as a decor view makes the ViewPager lay it out as a fixed header next
        // to the pages instead of treating it as a page.
        ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
        layoutParams.isDecor = true;

        // The static flag may still hold a value from an earlier instance, so it starts false and
        // only this activity's saved state can turn it back on.
        bViewFullScreen = false;
        if (savedInstanceState != null) {
            bViewFullScreen = savedInstanceState.getBoolean("bViewFullScreen");
        }

        // Created before the pager view is looked up; it is attached once the pager is found
        // below.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

        bar = getSupportActionBar();
        if (bar != null) {
            // Shows a custom view, the title and the up arrow. Up is then handled by
            // onSupportNavigateUp.
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            bar.setElevation(2);
        }

        // Results opened from a search, marked by the extra equal to "YES", get no subtitle. Any
        // other launch, including one with no extra, shows the label of the current view mode.
        String sSearch = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SEARCH_RESULT");
        if (sSearch == null || !sSearch.equals("YES")) {
            // The five view modes each map to one subtitle string; a mode outside these leaves the
            // subtitle unset.
            if (Session.getCurrentViewMode() == Session.ViewMode.CATALOGS) {
                bar.setSubtitle(R.string.change_mode_choice_catalogs);
            } else if (Session.getCurrentViewMode() == Session.ViewMode.COLLECTION) {
                bar.setSubtitle(R.string.change_mode_choice_collection);
            } else if (Session.getCurrentViewMode() == Session.ViewMode.TO_BUY) {
                bar.setSubtitle(R.string.change_mode_choice_to_buy);
            } else if (Session.getCurrentViewMode() == Session.ViewMode.TO_SOLD) {
                bar.setSubtitle(R.string.change_mode_choice_to_sold);
            } else if (Session.getCurrentViewMode() == Session.ViewMode.TO_EXCHANGE) {
                bar.setSubtitle(R.string.change_mode_choice_to_exchange);
            }
        }

        // Capacity five matches the five picture slots that addSharedImage can fill.
        sShareImage = new ArrayList<>(5);

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        // The listener only hears selections made after it is added, which is why onResume also
        // sets the title and the share text itself.
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the full-screen flag is kept here; each page saves its own picture index.
        outState.putBoolean("bViewFullScreen", bViewFullScreen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the page of Session._ObjectBean, which other code may have replaced while another
        // activity was in front.
        mViewPager.setCurrentItem(Session._ObjectBeans.indexOf(Session._ObjectBean), true);
        // Refreshes the adapter against the current Session._ObjectBeans, whose size and names
        // give the page count and the tab titles.
        mPagerAdapter.notifyDataSetChanged();
        // The object may have moved to another sublevel there
        setTitle(Session._ObjectBean.catalogName + " / " + Session._ObjectBean.sublevelName);

        // Rebuilds the share payload for the object now shown.
        setSharedText();
    }

    @Override
    public void onBackPressed() {
        // In full-screen mode, Back leaves full screen instead of closing the activity. The pages
        // read the cleared flag in switchToFullScreen the next time they run updateView.
        if (bViewFullScreen) {
            bViewFullScreen = false;
            startActivity(new Intent(getApplication(), WaitingActivity.class));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only finishes, so the activity that started this one shows again.
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.object_details_actions, menu);
        // Kept for updateMenuVisibility, which the pages also call.
        myMenu = menu;

        // Shows only one of the view-details and manage-collection items, matching the current
        // mode.
        updateMenuVisibility();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the manage-collection item while details are displayed and the view-details item while
     * the collection panel is displayed, so the visible item always leads to the other mode. An
     * item missing from the menu is skipped. A null myMenu throws on findItem, and the exception
     * is caught and printed.
     */
    private static void updateMenuVisibility() {
        try {
            MenuItem view_details = myMenu.findItem(R.id.menu_view_details_id);
            MenuItem manage_collection = myMenu.findItem(R.id.menu_manage_collection_id);
            if (manage_collection != null) {
                manage_collection.setVisible(!Session._ModeDetailOrManageCollection);
            }
            if (view_details != null) {
                view_details.setVisible(Session._ModeDetailOrManageCollection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Shares the text and each existing picture of the current object through one chooser.
        if (id == R.id.menu_item_share_id) {
            ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(this).setType("image/*");
            // Each stored path is checked again at share time, so a file deleted since
            // setSharedText is skipped.
            for (String fileShare : sShareImage) {
                File myPictureFile = new File(fileShare);
                try {
                    if (myPictureFile.exists()) {
                        // Files are handed over as content URIs from the FileProvider registered
                        // under the package name plus ".provider".
                        builder.addStream(FileProvider.getUriForFile(getApplicationContext(),
                                getPackageName() + ".provider",
                                myPictureFile));
                    }
                } catch (IllegalArgumentException illegalArgumentException) {
                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // provider's configured roots. The picture is then copied, under the same
                    // name, into the app's external files folder "to_remove", and the copy's URI
                    // is shared instead. A failed copy drops only that picture.
                    illegalArgumentException.printStackTrace();
                    final String sFolderName = "to_remove";
                    try {
                        File destFile = new File(getApplicationContext().getExternalFilesDir(sFolderName), myPictureFile.getName());
                        Utils.copyFile(myPictureFile, Objects.requireNonNull(getApplicationContext().getExternalFilesDir(sFolderName)).getAbsolutePath(), myPictureFile.getName());
                        builder.addStream(FileProvider.getUriForFile(getApplicationContext(),
                                getPackageName() + ".provider",
                                destFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            // Subject and text come from the latest setSharedText, which ran for the object of the
            // selected page.
            builder.setSubject(sShareTitle);
            builder.setText(sShareText);

            Intent mIntent = builder.getIntent();
            // Lets the receiving app read the content URIs added as streams.
            mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // createChooser shows the app list even when a default app exists for this intent.
            startActivity(Intent.createChooser(mIntent, "Choose Application"));
        }
        // Toggles the picture toolbar flag read by showHidePictureToolbar, then starts
        // WaitingActivity. The four branches are separate ifs, but their distinct ids mean at most
        // one of them runs.
        if (id == R.id.menu_manage_picture_id) {
            Session.SwitchManagePictureToolBarVisibility();
            startActivity(new Intent(getApplication(), WaitingActivity.class));
        }
        // Both mode items flip the same Session flag. updateMenuVisibility swaps which item is
        // visible before WaitingActivity starts.
        if (id == R.id.menu_view_details_id) {
            Session.SwitchModeDetailOrManageCollection();
            updateMenuVisibility();
            startActivity(new Intent(getApplication(), WaitingActivity.class));
        }
        if (id == R.id.menu_manage_collection_id) {
            Session.SwitchModeDetailOrManageCollection();
            updateMenuVisibility();
            startActivity(new Intent(getApplication(), WaitingActivity.class));
        }
        // Each branch still passes the item to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the tapped view: imageView_right selects the right-hand picture, and any other view
     * selects the left one. Full screen is then switched on.
     */
    public void displayObjectFullScreen(View view) {
        bFullScreenPictureTwo = view.getId() == R.id.imageView_right;
        // Set before WaitingActivity starts, so pages see it when they next redraw.
        bViewFullScreen = true;
        startActivity(new Intent(getApplication(), WaitingActivity.class));
    }

    /**
     * Clears full screen and starts WaitingActivity, as Back does in that mode.
     */
    public void closeFullScreen(View view) {
        bViewFullScreen = false;
        startActivity(new Intent(getApplication(), WaitingActivity.class));
    }

    /**
     * Builds the share subject and body from Session._ObjectBean. The body adds an object line,
     * then one line per parameter that has something to show. For example, a first parameter named
     * Year whose converted value is 1999 appends "Year : 1999" and a newline, while a value that
     * Utils.Convert turns into blank text adds nothing. The image list is then rebuilt from the
     * five picture slots.
     */
    private void setSharedText() {
        // Per-parameter settings read from resources, indexed 0 to 9 like Session.arrays_param,
        // and passed as the fifth and fourth arguments of Utils.Convert.
        final String[] myDisplayParam = this.getResources().getStringArray(R.array.display_param_in_object_list);
        final String[] myHideWhenEmptyOrZero = this.getResources().getStringArray(R.array.hide_value_if_empty_or_0);

        // For example, catalog Coins, sublevel Europe and object Euro give the subject "Coins /
        // Europe / Euro".
        sShareTitle = Session._ObjectBean.catalogName + " / " + Session._ObjectBean.sublevelName + " / " + Session._ObjectBean.name;
        // The body starts with catalog and sublevel on one line, then the object_upper label with
        // name and description; each line ends in a newline.
        sShareText = Session._ObjectBean.catalogName + " / " + Session._ObjectBean.sublevelName + "\n" + this.getString(R.string.object_upper) + " : " + Session._ObjectBean.name + " / " + Session._ObjectBean.description + "\n";

        String converted = Utils.Convert(Session._ObjectBean.param_01, Session.arrays_unit_param[0], Session.arrays_type_param[0], myHideWhenEmptyOrZero[0], myDisplayParam[0]);
        // trim() makes a value made only of spaces count as empty, so its line is left out.
        if (converted.trim().length() != 0)
            sShareText += Session.arrays_param[0] + " : " + converted + "\n";

        converted = Utils.Convert(Session._ObjectBean.param_02, Session.arrays_unit_param[1], Session.arrays_type_param[1], myHideWhenEmptyOrZero[1], myDisplayParam[1]);
        if (converted.trim().length() != 0)
            sShareText += Session.arrays_param[1] + " : " + converted + "\n";

        converted = Utils.Convert(Session._ObjectBean.param_03, Session.arrays_unit_param[2], Session.arrays_type_param[2], myHideWhenEmptyOrZero[2], myDisplayParam[2]);
        if (converted.trim().length() != 0)
            sShareText += Session.arrays_param[2] + " : " + converted + "\n";

        converted = Utils.Convert(Session._ObjectBean.param_04, Session.arrays_unit_param[3], Session.arrays_type_param[3], myHideWhenEmptyOrZero[3], myDisplayParam[3]);
        if (converted.trim().length() != 0)
            sShareText += Session.arrays_param[3] + " : " + converted + "\n";

        converted = Utils.Convert(Session._ObjectBean.param_05, Session.arrays_unit_param[4], Session.arrays_type_param[4], myHideWhenEmptyOrZero[4], myDisplayParam[4]);
        if (converted.trim().length() != 0)
            sShareText += Session.arrays_param[4] + " : " + converted + "\n";

        converted = Utils.Convert(Session._ObjectBean.param_06, Session.arrays_unit_param[5], Session.arrays_type_param[5], myHideWhenEmptyOrZero[5], myDisplayParam[5]);
        if (converted.trim().length() != 0)
            sShareText += Session.arrays_param[5] + " : " + converted + "\n";

        converted = Utils.Convert(Session._ObjectBean.param_07, Session.arrays_unit_param[6], Session.arrays_type_param[6], myHideWhenEmptyOrZero[6], myDisplayParam[6]);
        if (converted.trim().length() != 0)
            sShareText += Session.arrays_param[6] + " : " + converted + "\n";

        converted = Utils.Convert(Session._ObjectBean.param_08, Session.arrays_unit_param[7], Session.arrays_type_param[7], myHideWhenEmptyOrZero[7], myDisplayParam[7]);
        if (converted.trim().length() != 0)
            sShareText += Session.arrays_param[7] + " : " + converted + "\n";

        converted = Utils.Convert(Session._ObjectBean.param_09, Session.arrays_unit_param[8], Session.arrays_type_param[8], myHideWhenEmptyOrZero[8], myDisplayParam[8]);
        if (converted.trim().length() != 0)
            sShareText += Session.arrays_param[8] + " : " + converted + "\n";

        converted = Utils.Convert(Session._ObjectBean.param_10, Session.arrays_unit_param[9], Session.arrays_type_param[9], myHideWhenEmptyOrZero[9], myDisplayParam[9]);
        if (converted.trim().length() != 0)
            sShareText += Session.arrays_param[9] + " : " + converted + "\n";

        // Clearing first keeps the previous object's paths out of the share.
        sShareImage.clear();

        // Slots are tried in order from the first to the fifth, so shared pictures keep the slot
        // order.
        addSharedImage(Session._ObjectBean.picture_filename);
        addSharedImage(Session._ObjectBean.picture_filename_2);
        addSharedImage(Session._ObjectBean.picture_filename_3);
        addSharedImage(Session._ObjectBean.picture_filename_4);
        addSharedImage(Session._ObjectBean.picture_filename_5);
    }

    /**
     * Adds a picture's path to the share list if the file exists. It looks first in the
     * folder_catalog folder and then in the folder_catalog_perso folder, each under the catalog
     * and sublevel references of Session._ObjectBean. A null or empty name adds nothing, and so
     * does a file found in neither folder. Any exception is swallowed, so one bad slot does not
     * stop the others.
     */
    private void addSharedImage(String filename) {
        try {
            if ((filename != null) && (filename.length() != 0)) {
                File sd = new File(Session.getCurrentPictureFolder() + "/"
                        + Session.getAppContext().getString(R.string.folder_catalog)
                        + "/" + Session._ObjectBean.catalogReference
                        + "/" + Session._ObjectBean.sublevelReference);
                File dest = new File(sd, filename);

                // A file present under folder_catalog takes precedence; folder_catalog_perso is
                // tried only when it is absent.
                if (dest.exists()) {
                    sShareImage.add(dest.getPath());
                } else {
                    sd = new File(Session.getCurrentPictureFolder() + "/"
                            + Session.getAppContext().getString(R.string.folder_catalog_perso)
                            + "/" + Session._ObjectBean.catalogReference
                            + "/" + Session._ObjectBean.sublevelReference);
                    dest = new File(sd, filename);

                    if (dest.exists()) {
                        sShareImage.add(dest.getPath());
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * One page of the pager, bound to the object at its position in Session._ObjectBeans. onResume
     * looks up the views and attaches text watchers and click listeners; updateView then fills
     * everything from the bean, its note and its collection record. Note and price edits are
     * written to the database on each text change. The counter buttons change counts and redraw.
     * Pictures come from PickiT or the camera, pass through a temporary camera.jpg and are added
     * by addFromFile; up to five slots are shown two at a time with markers.
     */
    public static class PageFragment extends Fragment implements View.OnClickListener, PickiTCallbacks {
        // The argument specifying the page.
        private static final String PAGE_TYPE = "page_type";
        /**
         * This page's object, reloaded from Session._ObjectBeans by updateView and
         * updateAllCollection. The watchers and counter buttons act on it.
         */
        private ObjectBean obj;
        /**
         * Index 0 to 4 of the slot shown on the left; updateCurrentPicture shows the following
         * slot on the right.
         */
        private int nCurrentPicture = 0;
        /**
         * Number of the highest filled picture slot, 0 to 5, as last set by
         * updateMarkerAndArrowsVisibility. addFromFile and removeCurrentPicture place
         * nCurrentPicture from it.
         */
        private int nMaxPicture = 1;
        /**
         * Position of this page, which is also its object's index in Session._ObjectBeans.
         */
        private int nNumObject;
        /**
         * Notes stored for this object; only the first entry is shown and updated.
         */
        ArrayList<NoteBean> note;

        private TextView tv_object_description;

        /**
         * Note fields, one per view mode; each gets a watcher in onResume that saves its text.
         */
        private EditText edt_note_catalog;
        private EditText edt_note_collection;
        private EditText edt_note_to_buy;
        private EditText edt_note_to_sell;
        private EditText edt_note_to_exchange;

        /**
         * Collection section: price field, unit label and three counters, one per price parameter.
         */
        private EditText edt_price_collection;
        private TextView tv_unit_collection;
        private TextView tv_nb_collection_type1;
        private TextView tv_nb_collection_type2;
        private TextView tv_nb_collection_type3;

        /**
         * To-buy section, built like the collection section.
         */
        private EditText edt_price_to_buy;
        private TextView tv_unit_to_buy;
        private TextView tv_nb_to_buy_type1;
        private TextView tv_nb_to_buy_type2;
        private TextView tv_nb_to_buy_type3;

        /**
         * To-sell section, built like the collection section.
         */
        private EditText edt_price_to_sell;
        private TextView tv_unit_to_sell;
        private TextView tv_nb_to_sell_type1;
        private TextView tv_nb_to_sell_type2;
        private TextView tv_nb_to_sell_type3;

        /**
         * Exchange section counters; this section has no price field or unit.
         */
        private TextView tv_nb_to_exchange_type1;
        private TextView tv_nb_to_exchange_type2;
        private TextView tv_nb_to_exchange_type3;

        /**
         * Resolves picked content URIs to file paths; created in onCreateView.
         */
        private PickiT pickiT;

        /**
         * The text watcher set on each field by view id. onResume runs again each time the page
         * comes back, and replaces a field's watcher instead of adding one more.
         */
        private final HashMap<Integer, TextWatcher> watchers = new HashMap<>();

        /**
         * Swaps a field's watcher. HashMap.put stores the new watcher under the view id and
         * returns the one stored before, which is removed before the new one is added. On the
         * first call put returns null, so there is no earlier watcher to remove.
         */
        private void watch(EditText edt, TextWatcher watcher) {
            edt.removeTextChangedListener(watchers.put(edt.getId(), watcher));
            edt.addTextChangedListener(watcher);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // PickiT gets this fragment as its callback target, so resolved paths arrive in
            // PickiTonCompleteListener.
            pickiT = new PickiT(getContext(), this, getActivity());

            // Missing arguments fall back to position 0.
            nNumObject = getArguments() != null ? getArguments().getInt(PAGE_TYPE) : 0;
            // Runs checkAllPictures on this page's bean before any view reads its picture names.
            Session._ObjectBeans.get(nNumObject).checkAllPictures();

            // A recreated fragment takes back the picture index and count it saved. nNumObject is
            // restored too, but updateView reads it from the arguments again.
            if (savedInstanceState != null) {
                nCurrentPicture = savedInstanceState.getInt("nCurrentPicture");
                nMaxPicture = savedInstanceState.getInt("nMaxPicture");
                nNumObject = savedInstanceState.getInt("nNumObject");
            }

            // Inflate the layout resource that'll be returned
            return inflater.inflate(R.layout.object_row, container, false);
        }

        /**
         * Refreshes notes, prices and counters from the database and the bean, drawing values in
         * blue when set and in dark gray when zero. The text fields already carry watchers from
         * onResume, so each setText here fires them and writes the shown value straight back.
         * Without a context it returns before touching any view.
         */
        @SuppressLint("SetTextI18n")
        private void updateAllCollection() {
            Context context = getContext();
            if (context == null) {
                return;
            }

            obj = Session._ObjectBeans.get(nNumObject);
            // Fetched again so the first-note checks here and in the watchers see the current
            // rows.
            note = NoteBean.fetchFromReference(obj.catalogReference, obj.sublevelReference, obj.reference);
            // Without a stored note, the note fields keep whatever text they already hold.
            if (note.size() > 0) {
                edt_note_catalog.setText(note.get(0).description);
                edt_note_collection.setText(note.get(0).description_collection);
                edt_note_to_buy.setText(note.get(0).description_to_buy);
                edt_note_to_sell.setText(note.get(0).description_to_sold);
                edt_note_to_exchange.setText(note.get(0).description_to_exchange);

                // Blue marks the note fields that were loaded from a stored note.
                edt_note_catalog.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                edt_note_collection.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                edt_note_to_buy.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                edt_note_to_sell.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                edt_note_to_exchange.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            }

            // A zero price leaves the field untouched and greys the unit. Otherwise the price is
            // shown with two decimals and the default locale's separator, so 12.5 may appear as
            // "12,50"; the watchers turn a comma back into a dot when they parse it.
            if (!(obj.collection.collection_price == 0)) {
                edt_price_collection.setText(String.format(Locale.getDefault(), "%.2f", obj.collection.collection_price));
                tv_unit_collection.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_unit_collection.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            if (!(obj.collection.to_buy_price == 0)) {
                edt_price_to_buy.setText(String.format(Locale.getDefault(), "%.2f", obj.collection.to_buy_price));
                tv_unit_to_buy.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_unit_to_buy.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            if (!(obj.collection.to_sold_price == 0)) {
                edt_price_to_sell.setText(String.format(Locale.getDefault(),"%.2f", obj.collection.to_sold_price));
                tv_unit_to_sell.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_unit_to_sell.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }

            // Counters are rewritten every time, zero included; only their colour depends on the
            // value.
            tv_nb_collection_type1.setText(String.format(Locale.getDefault(), "%d", obj.collection.collection_nb_t1));
            tv_nb_collection_type2.setText(String.format(Locale.getDefault(), "%d", obj.collection.collection_nb_t2));
            tv_nb_collection_type3.setText(String.format(Locale.getDefault(), "%d", obj.collection.collection_nb_t3));

            tv_nb_to_buy_type1.setText(String.format(Locale.getDefault(), "%d", obj.collection.to_buy_nb_t1));
            tv_nb_to_buy_type2.setText(String.format(Locale.getDefault(), "%d", obj.collection.to_buy_nb_t2));
            tv_nb_to_buy_type3.setText(String.format(Locale.getDefault(), "%d", obj.collection.to_buy_nb_t3));

            tv_nb_to_sell_type1.setText(String.format(Locale.getDefault(), "%d", obj.collection.to_sold_nb_t1));
            tv_nb_to_sell_type2.setText(String.format(Locale.getDefault(), "%d", obj.collection.to_sold_nb_t2));
            tv_nb_to_sell_type3.setText(String.format(Locale.getDefault(), "%d", obj.collection.to_sold_nb_t3));

            tv_nb_to_exchange_type1.setText(String.format(Locale.getDefault(), "%d", obj.collection.to_exchange_nb_t1));
            tv_nb_to_exchange_type2.setText(String.format(Locale.getDefault(), "%d", obj.collection.to_exchange_nb_t2));
            tv_nb_to_exchange_type3.setText(String.format(Locale.getDefault(), "%d", obj.collection.to_exchange_nb_t3));

            // Price fields stay blue whatever their value; only the unit labels show whether a
            // price is zero.
            edt_price_collection.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            edt_price_to_buy.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            edt_price_to_sell.setTextColor(ContextCompat.getColor(context, R.color.color_blue));

            if (obj.collection.collection_nb_t1 != 0) {
                tv_nb_collection_type1.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_collection_type1.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            if (obj.collection.collection_nb_t2 != 0) {
                tv_nb_collection_type2.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_collection_type2.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            if (obj.collection.collection_nb_t3 != 0) {
                tv_nb_collection_type3.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_collection_type3.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }

            if (obj.collection.to_buy_nb_t1 != 0) {
                tv_nb_to_buy_type1.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_to_buy_type1.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            if (obj.collection.to_buy_nb_t2 != 0) {
                tv_nb_to_buy_type2.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_to_buy_type2.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            if (obj.collection.to_buy_nb_t3 != 0) {
                tv_nb_to_buy_type3.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_to_buy_type3.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }

            if (obj.collection.to_sold_nb_t1 != 0) {
                tv_nb_to_sell_type1.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_to_sell_type1.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            if (obj.collection.to_sold_nb_t2 != 0) {
                tv_nb_to_sell_type2.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_to_sell_type2.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            if (obj.collection.to_sold_nb_t3 != 0) {
                tv_nb_to_sell_type3.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_to_sell_type3.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }

            if (obj.collection.to_exchange_nb_t1 != 0) {
                tv_nb_to_exchange_type1.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_to_exchange_type1.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            if (obj.collection.to_exchange_nb_t2 != 0) {
                tv_nb_to_exchange_type2.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_to_exchange_type2.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            if (obj.collection.to_exchange_nb_t3 != 0) {
                tv_nb_to_exchange_type3.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            } else {
                tv_nb_to_exchange_type3.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
        }

        /**
         * Looks up the views again on each resume and swaps the watchers through watch, so a page
         * that comes back keeps one watcher per field. A view that is not found ends the wiring
         * through the ignored NullPointerException, and updateView then runs with whatever was
         * found.
         */
        @Override
        public void onResume() {
            try {
                if (getView() == null) {
                    return;
                }
                tv_object_description = getView().findViewById(R.id.tv_object_description);
                LinearLayout all_params_linearlayout = getView().findViewById(R.id.all_params_linearlayout);
                LinearLayout manage_collection_linearlayout = getView().findViewById(R.id.manage_collection_linearlayout);

                // Brings the activity menu in line with the current mode each time a page resumes.
                updateMenuVisibility();

                LinearLayout layout_collection = getView().findViewById(R.id.layout_collection);
                LinearLayout layout_to_buy = getView().findViewById(R.id.layout_to_buy);
                LinearLayout layout_to_sell = getView().findViewById(R.id.layout_to_sell);
                LinearLayout layout_to_exchange = getView().findViewById(R.id.layout_to_exchange);

                edt_note_catalog = getView().findViewById(R.id.edt_note_catalog);
                edt_note_collection = getView().findViewById(R.id.edt_note_collection);

                edt_price_collection = getView().findViewById(R.id.edt_price_collection);
                tv_unit_collection = getView().findViewById(R.id.tv_unit_collection);

                LinearLayout layout_collection_type1 = getView().findViewById(R.id.layout_collection_type1);
                LinearLayout layout_collection_type2 = getView().findViewById(R.id.layout_collection_type2);
                LinearLayout layout_collection_type3 = getView().findViewById(R.id.layout_collection_type3);

                tv_nb_collection_type1 = getView().findViewById(R.id.tv_nb_collection_type1);
                tv_nb_collection_type2 = getView().findViewById(R.id.tv_nb_collection_type2);
                tv_nb_collection_type3 = getView().findViewById(R.id.tv_nb_collection_type3);
                TextView tv_title_collection_type1 = getView().findViewById(R.id.tv_title_collection_type1);
                TextView tv_title_collection_type2 = getView().findViewById(R.id.tv_title_collection_type2);
                TextView tv_title_collection_type3 = getView().findViewById(R.id.tv_title_collection_type3);

                ImageView img_minus_collection_type1 = getView().findViewById(R.id.img_minus_collection_type1);
                ImageView img_plus_collection_type1 = getView().findViewById(R.id.img_plus_collection_type1);

                ImageView img_minus_collection_type2 = getView().findViewById(R.id.img_minus_collection_type2);
                ImageView img_plus_collection_type2 = getView().findViewById(R.id.img_plus_collection_type2);

                ImageView img_minus_collection_type3 = getView().findViewById(R.id.img_minus_collection_type3);
                ImageView img_plus_collection_type3 = getView().findViewById(R.id.img_plus_collection_type3);

                edt_note_to_buy = getView().findViewById(R.id.edt_note_to_buy);

                edt_price_to_buy = getView().findViewById(R.id.edt_price_to_buy);
                tv_unit_to_buy = getView().findViewById(R.id.tv_unit_to_buy);

                LinearLayout layout_to_buy_type1 = getView().findViewById(R.id.layout_to_buy_type1);
                LinearLayout layout_to_buy_type2 = getView().findViewById(R.id.layout_to_buy_type2);
                LinearLayout layout_to_buy_type3 = getView().findViewById(R.id.layout_to_buy_type3);

                tv_nb_to_buy_type1 = getView().findViewById(R.id.tv_nb_to_buy_type1);
                tv_nb_to_buy_type2 = getView().findViewById(R.id.tv_nb_to_buy_type2);
                tv_nb_to_buy_type3 = getView().findViewById(R.id.tv_nb_to_buy_type3);
                TextView tv_title_to_buy_type1 = getView().findViewById(R.id.tv_title_to_buy_type1);
                TextView tv_title_to_buy_type2 = getView().findViewById(R.id.tv_title_to_buy_type2);
                TextView tv_title_to_buy_type3 = getView().findViewById(R.id.tv_title_to_buy_type3);

                ImageView img_minus_to_buy_type1 = getView().findViewById(R.id.img_minus_to_buy_type1);
                ImageView img_plus_to_buy_type1 = getView().findViewById(R.id.img_plus_to_buy_type1);

                ImageView img_minus_to_buy_type2 = getView().findViewById(R.id.img_minus_to_buy_type2);
                ImageView img_plus_to_buy_type2 = getView().findViewById(R.id.img_plus_to_buy_type2);

                ImageView img_minus_to_buy_type3 = getView().findViewById(R.id.img_minus_to_buy_type3);
                ImageView img_plus_to_buy_type3 = getView().findViewById(R.id.img_plus_to_buy_type3);

                edt_note_to_sell = getView().findViewById(R.id.edt_note_to_sell);

                edt_price_to_sell = getView().findViewById(R.id.edt_price_to_sell);
                tv_unit_to_sell = getView().findViewById(R.id.tv_unit_to_sell);

                LinearLayout layout_to_sell_type1 = getView().findViewById(R.id.layout_to_sell_type1);
                LinearLayout layout_to_sell_type2 = getView().findViewById(R.id.layout_to_sell_type2);
                LinearLayout layout_to_sell_type3 = getView().findViewById(R.id.layout_to_sell_type3);

                tv_nb_to_sell_type1 = getView().findViewById(R.id.tv_nb_to_sell_type1);
                tv_nb_to_sell_type2 = getView().findViewById(R.id.tv_nb_to_sell_type2);
                tv_nb_to_sell_type3 = getView().findViewById(R.id.tv_nb_to_sell_type3);
                TextView tv_title_to_sell_type1 = getView().findViewById(R.id.tv_title_to_sell_type1);
                TextView tv_title_to_sell_type2 = getView().findViewById(R.id.tv_title_to_sell_type2);
                TextView tv_title_to_sell_type3 = getView().findViewById(R.id.tv_title_to_sell_type3);

                ImageView img_minus_to_sell_type1 = getView().findViewById(R.id.img_minus_to_sell_type1);
                ImageView img_plus_to_sell_type1 = getView().findViewById(R.id.img_plus_to_sell_type1);

                ImageView img_minus_to_sell_type2 = getView().findViewById(R.id.img_minus_to_sell_type2);
                ImageView img_plus_to_sell_type2 = getView().findViewById(R.id.img_plus_to_sell_type2);

                ImageView img_minus_to_sell_type3 = getView().findViewById(R.id.img_minus_to_sell_type3);
                ImageView img_plus_to_sell_type3 = getView().findViewById(R.id.img_plus_to_sell_type3);

                edt_note_to_exchange = getView().findViewById(R.id.edt_note_to_exchange);

                LinearLayout layout_to_exchange_type1 = getView().findViewById(R.id.layout_to_exchange_type1);
                LinearLayout layout_to_exchange_type2 = getView().findViewById(R.id.layout_to_exchange_type2);
                LinearLayout layout_to_exchange_type3 = getView().findViewById(R.id.layout_to_exchange_type3);

                tv_nb_to_exchange_type1 = getView().findViewById(R.id.tv_nb_to_exchange_type1);
                tv_nb_to_exchange_type2 = getView().findViewById(R.id.tv_nb_to_exchange_type2);
                tv_nb_to_exchange_type3 = getView().findViewById(R.id.tv_nb_to_exchange_type3);
                TextView tv_title_to_exchange_type1 = getView().findViewById(R.id.tv_title_to_exchange_type1);
                TextView tv_title_to_exchange_type2 = getView().findViewById(R.id.tv_title_to_exchange_type2);
                TextView tv_title_to_exchange_type3 = getView().findViewById(R.id.tv_title_to_exchange_type3);

                ImageView img_minus_to_exchange_type1 = getView().findViewById(R.id.img_minus_to_exchange_type1);
                ImageView img_plus_to_exchange_type1 = getView().findViewById(R.id.img_plus_to_exchange_type1);

                ImageView img_minus_to_exchange_type2 = getView().findViewById(R.id.img_minus_to_exchange_type2);
                ImageView img_plus_to_exchange_type2 = getView().findViewById(R.id.img_plus_to_exchange_type2);

                ImageView img_minus_to_exchange_type3 = getView().findViewById(R.id.img_minus_to_exchange_type3);
                ImageView img_plus_to_exchange_type3 = getView().findViewById(R.id.img_plus_to_exchange_type3);

                // Each edit of the collection price is parsed and written to collection_table at
                // once, one update per change.
                watch(edt_price_collection, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The writable database is fetched on each change rather than kept.
                        SQLiteDatabase db = Session._db.getWritableDatabase();

                        // The new values for the columns
                        ContentValues values = new ContentValues();

                        String sString = edt_price_collection.getText().toString().trim();
                        try {
                            // A comma decimal separator is accepted: "12,50" becomes "12.50" and
                            // parses to 12.5. Empty or unparsable text stores 0.
                            sString = sString.replace(",", ".");
                            obj.collection.collection_price = Double.parseDouble(sString);
                        } catch (NumberFormatException numberFormatException) {
                            obj.collection.collection_price = 0D;
                        }
                        // The column receives the parsed double, not the typed text, so "12.50" is
                        // stored as 12.5.
                        values.put("collection_price", obj.collection.collection_price);

                        String whereClause = " collection_object_reference=?";

                        // Without a collection_table row for this reference, the row is created
                        // (a count change of 0), holding the price just set.
                        if (db.update("collection_table", values, whereClause, new String[]{String.valueOf(obj.reference)}) == 0)
                            obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 0, 4);
                    }
                });

                // Same flow as the collection price, for the to_buy_price column. A missing row
                // again leads to changeCollection with delta 0 and code 4.
                watch(edt_price_to_buy, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        SQLiteDatabase db = Session._db.getWritableDatabase();

                        // The new values for the columns
                        ContentValues values = new ContentValues();

                        String sString = edt_price_to_buy.getText().toString().trim();
                        try {
                            sString = sString.replace(",", ".");
                            obj.collection.to_buy_price = Double.parseDouble(sString);
                        } catch (NumberFormatException numberFormatException) {
                            obj.collection.to_buy_price = 0D;
                        }
                        values.put("to_buy_price", obj.collection.to_buy_price);

                        String whereClause = " collection_object_reference=?";

                        if (db.update("collection_table", values, whereClause, new String[]{String.valueOf(obj.reference)}) == 0)
                            obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 0, 4);
                    }
                });

                // Same flow as the collection price, for the to_sold_price column, with the same
                // fallback call when no row is updated.
                watch(edt_price_to_sell, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        SQLiteDatabase db = Session._db.getWritableDatabase();

                        // The new values for the columns
                        ContentValues values = new ContentValues();

                        String sString = edt_price_to_sell.getText().toString().trim();
                        try {
                            sString = sString.replace(",", ".");
                            obj.collection.to_sold_price = Double.parseDouble(sString);
                        } catch (NumberFormatException numberFormatException) {
                            obj.collection.to_sold_price = 0D;
                        }
                        values.put("to_sold_price", obj.collection.to_sold_price);

                        String whereClause = " collection_object_reference=?";

                        if (db.update("collection_table", values, whereClause, new String[]{String.valueOf(obj.reference)}) == 0)
                            obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 0, 4);
                    }
                });

                // Saves the catalog note on each change: the first stored note is updated, or a
                // note is created when none exists. The list is fetched again straight away so the
                // next change updates that note instead of creating another. Session._NoteBeans is
                // then reloaded with every note.
                watch(edt_note_catalog, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Trimmed, so leading and trailing spaces are not passed on.
                        String sString = edt_note_catalog.getText().toString().trim();
                        if (note.size() > 0) {
                            NoteBean.UpdateNote(note.get(0).getId(), obj.catalogReference, obj.sublevelReference, obj.reference, sString, Session.ViewMode.CATALOGS);
                        } else {
                            NoteBean.CreateNote(obj.catalogReference, obj.sublevelReference, obj.reference, sString, Session.ViewMode.CATALOGS);
                        }
                        note = NoteBean.fetchFromReference(obj.catalogReference, obj.sublevelReference, obj.reference);
                        Session._NoteBeans = NoteBean.fetchAll();
                    }
                });

                // Same flow as the catalog note, passing Session.ViewMode.COLLECTION for this
                // field.
                watch(edt_note_collection, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        String sString = edt_note_collection.getText().toString().trim();
                        if (note.size() > 0) {
                            NoteBean.UpdateNote(note.get(0).getId(), obj.catalogReference, obj.sublevelReference, obj.reference, sString, Session.ViewMode.COLLECTION);
                        } else {
                            NoteBean.CreateNote(obj.catalogReference, obj.sublevelReference, obj.reference, sString, Session.ViewMode.COLLECTION);
                        }
                        note = NoteBean.fetchFromReference(obj.catalogReference, obj.sublevelReference, obj.reference);
                        Session._NoteBeans = NoteBean.fetchAll();
                    }
                });

                // Same flow as the catalog note, passing Session.ViewMode.TO_BUY.
                watch(edt_note_to_buy, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        String sString = edt_note_to_buy.getText().toString().trim();
                        if (note.size() > 0) {
                            NoteBean.UpdateNote(note.get(0).getId(), obj.catalogReference, obj.sublevelReference, obj.reference, sString, Session.ViewMode.TO_BUY);
                        } else {
                            NoteBean.CreateNote(obj.catalogReference, obj.sublevelReference, obj.reference, sString, Session.ViewMode.TO_BUY);
                        }
                        note = NoteBean.fetchFromReference(obj.catalogReference, obj.sublevelReference, obj.reference);
                        Session._NoteBeans = NoteBean.fetchAll();
                    }
                });

                // Same flow as the catalog note, passing Session.ViewMode.TO_SOLD.
                watch(edt_note_to_sell, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        String sString = edt_note_to_sell.getText().toString().trim();
                        if (note.size() > 0) {
                            NoteBean.UpdateNote(note.get(0).getId(), obj.catalogReference, obj.sublevelReference, obj.reference, sString, Session.ViewMode.TO_SOLD);
                        } else {
                            NoteBean.CreateNote(obj.catalogReference, obj.sublevelReference, obj.reference, sString, Session.ViewMode.TO_SOLD);
                        }
                        note = NoteBean.fetchFromReference(obj.catalogReference, obj.sublevelReference, obj.reference);
                        Session._NoteBeans = NoteBean.fetchAll();
                    }
                });

                // Same flow as the catalog note, passing Session.ViewMode.TO_EXCHANGE.
                watch(edt_note_to_exchange, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        String sString = edt_note_to_exchange.getText().toString().trim();
                        if (note.size() > 0) {
                            NoteBean.UpdateNote(note.get(0).getId(), obj.catalogReference, obj.sublevelReference, obj.reference, sString, Session.ViewMode.TO_EXCHANGE);
                        } else {
                            NoteBean.CreateNote(obj.catalogReference, obj.sublevelReference, obj.reference, sString, Session.ViewMode.TO_EXCHANGE);
                        }
                        note = NoteBean.fetchFromReference(obj.catalogReference, obj.sublevelReference, obj.reference);
                        Session._NoteBeans = NoteBean.fetchAll();
                    }
                });

                // Find the names of up to three price parameters and the unit of the last one
                String PriceType1 = "";
                String PriceType2 = "";
                String PriceType3 = "";
                String PriceUnit = "";
                int i;
                // Scans the ten parameter types in order, comparing case-sensitively with "PRICE";
                // only the first three matches are taken. For example, with PRICE at positions 2,
                // 5, 7 and 9, the titles come from 2, 5 and 7, the unit from 7, and 9 is ignored.
                for (i = 0; i < 10; i++) {
                    if (Session.arrays_type_param[i].equals("PRICE")) {
                        if (PriceType1.isEmpty()) {
                            PriceType1 = Session.arrays_param[i];
                            PriceUnit = Session.arrays_unit_param[i];
                        } else {
                            if (PriceType2.isEmpty()) {
                                PriceType2 = Session.arrays_param[i];
                                PriceUnit = Session.arrays_unit_param[i];
                            } else {
                                if (PriceType3.isEmpty()) {
                                    PriceType3 = Session.arrays_param[i];
                                    PriceUnit = Session.arrays_unit_param[i];
                                }
                            }
                        }
                    }
                }

                // Collection mode: a two-line description, the parameter block hidden and the
                // manage panel shown. A section whose mode label string is empty in the current
                // resources is hidden. Within a section, each counter row without a matching price
                // parameter is hidden.
                if (Session._ModeDetailOrManageCollection) {
                    tv_object_description.setMaxLines(2);
                    all_params_linearlayout.setVisibility(View.GONE);
                    manage_collection_linearlayout.setVisibility(View.VISIBLE);

                    if (getString(R.string.change_mode_choice_collection).length() == 0) {
                        layout_collection.setVisibility(View.GONE);
                    } else {
                        layout_collection.setVisibility(View.VISIBLE);
                        // All three rows share one unit, the one kept by the scan above.
                        tv_unit_collection.setText(PriceUnit);
                        if (PriceType1.isEmpty()) {
                            layout_collection_type1.setVisibility(View.GONE);
                        } else {
                            tv_title_collection_type1.setText(PriceType1);
                        }
                        if (PriceType2.isEmpty()) {
                            layout_collection_type2.setVisibility(View.GONE);
                        } else {
                            tv_title_collection_type2.setText(PriceType2);
                        }
                        if (PriceType3.isEmpty()) {
                            layout_collection_type3.setVisibility(View.GONE);
                        } else {
                            tv_title_collection_type3.setText(PriceType3);
                        }
                    }
                    if (getString(R.string.change_mode_choice_to_buy).length() == 0) {
                        layout_to_buy.setVisibility(View.GONE);
                    } else {
                        layout_to_buy.setVisibility(View.VISIBLE);
                        tv_unit_to_buy.setText(PriceUnit);
                        if (PriceType1.isEmpty()) {
                            layout_to_buy_type1.setVisibility(View.GONE);
                        } else {
                            tv_title_to_buy_type1.setText(PriceType1);
                        }
                        if (PriceType2.isEmpty()) {
                            layout_to_buy_type2.setVisibility(View.GONE);
                        } else {
                            tv_title_to_buy_type2.setText(PriceType2);
                        }
                        if (PriceType3.isEmpty()) {
                            layout_to_buy_type3.setVisibility(View.GONE);
                        } else {
                            tv_title_to_buy_type3.setText(PriceType3);
                        }
                    }
                    if (getString(R.string.change_mode_choice_to_sold).length() == 0) {
                        layout_to_sell.setVisibility(View.GONE);
                    } else {
                        layout_to_sell.setVisibility(View.VISIBLE);
                        tv_unit_to_sell.setText(PriceUnit);
                        if (PriceType1.isEmpty()) {
                            layout_to_sell_type1.setVisibility(View.GONE);
                        } else {
                            tv_title_to_sell_type1.setText(PriceType1);
                        }
                        if (PriceType2.isEmpty()) {
                            layout_to_sell_type2.setVisibility(View.GONE);
                        } else {
                            tv_title_to_sell_type2.setText(PriceType2);
                        }
                        if (PriceType3.isEmpty()) {
                            layout_to_sell_type3.setVisibility(View.GONE);
                        } else {
                            tv_title_to_sell_type3.setText(PriceType3);
                        }
                    }
                    if (getString(R.string.change_mode_choice_to_exchange).length() == 0) {
                        layout_to_exchange.setVisibility(View.GONE);
                    } else {
                        // The exchange section has no price field, so no unit text is set.
                        layout_to_exchange.setVisibility(View.VISIBLE);

                        if (PriceType1.isEmpty()) {
                            layout_to_exchange_type1.setVisibility(View.GONE);
                        } else {
                            tv_title_to_exchange_type1.setText(PriceType1);
                        }
                        if (PriceType2.isEmpty()) {
                            layout_to_exchange_type2.setVisibility(View.GONE);
                        } else {
                            tv_title_to_exchange_type2.setText(PriceType2);
                        }
                        if (PriceType3.isEmpty()) {
                            layout_to_exchange_type3.setVisibility(View.GONE);
                        } else {
                            tv_title_to_exchange_type3.setText(PriceType3);
                        }
                    }
                } else {
                    // Detail mode: the whole description without ellipsis, with the parameter
                    // block shown instead of the collection panel.
                    tv_object_description.setMaxLines(Integer.MAX_VALUE);
                    tv_object_description.setEllipsize(null);
                    all_params_linearlayout.setVisibility(View.VISIBLE);
                    manage_collection_linearlayout.setVisibility(View.GONE);
                }

                // setOnClickListener replaces any earlier listener, so registering again on each
                // resume still leaves one listener per view; onClick dispatches by view id.
                tv_object_description.setOnClickListener(this);
                requireView().findViewById(R.id.imageView_picture_from_pickit).setOnClickListener(this);
                requireView().findViewById(R.id.imageView_picture_from_camera).setOnClickListener(this);
                requireView().findViewById(R.id.imageView_modify_picture).setOnClickListener(this);
                requireView().findViewById(R.id.imageView_remove_picture).setOnClickListener(this);
                requireView().findViewById(R.id.imageView_popup).setOnClickListener(this);
                requireView().findViewById(R.id.imageView_picture_1).setOnClickListener(this);
                requireView().findViewById(R.id.imageView_picture_2).setOnClickListener(this);
                requireView().findViewById(R.id.imageView_picture_3).setOnClickListener(this);
                requireView().findViewById(R.id.imageView_picture_4).setOnClickListener(this);
                requireView().findViewById(R.id.imageView_picture_5).setOnClickListener(this);

                requireView().findViewById(R.id.img_minus_collection_type1).setOnClickListener(this);
                img_minus_collection_type1.setOnClickListener(this);
                img_plus_collection_type1.setOnClickListener(this);

                img_minus_collection_type2.setOnClickListener(this);
                img_plus_collection_type2.setOnClickListener(this);

                img_minus_collection_type3.setOnClickListener(this);
                img_plus_collection_type3.setOnClickListener(this);

                img_minus_to_buy_type1.setOnClickListener(this);
                img_plus_to_buy_type1.setOnClickListener(this);

                img_minus_to_buy_type2.setOnClickListener(this);
                img_plus_to_buy_type2.setOnClickListener(this);

                img_minus_to_buy_type3.setOnClickListener(this);
                img_plus_to_buy_type3.setOnClickListener(this);

                img_minus_to_sell_type1.setOnClickListener(this);
                img_plus_to_sell_type1.setOnClickListener(this);

                img_minus_to_sell_type2.setOnClickListener(this);
                img_plus_to_sell_type2.setOnClickListener(this);

                img_minus_to_sell_type3.setOnClickListener(this);
                img_plus_to_sell_type3.setOnClickListener(this);

                img_minus_to_exchange_type1.setOnClickListener(this);
                img_plus_to_exchange_type1.setOnClickListener(this);

                img_minus_to_exchange_type2.setOnClickListener(this);
                img_plus_to_exchange_type2.setOnClickListener(this);

                img_minus_to_exchange_type3.setOnClickListener(this);
                img_plus_to_exchange_type3.setOnClickListener(this);

            } catch (NullPointerException ignored) {

            }
            // Fills every view from the bean; updateAllDescriptionsItem and updateAllCollection
            // rely on the lookups above having run.
            updateView();
            super.onResume();
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);

            // Saved so that a recreated page shows the same picture; onCreateView restores it.
            outState.putInt("nCurrentPicture", nCurrentPicture);
            outState.putInt("nMaxPicture", nMaxPicture);
            outState.putInt("nNumObject", nNumObject);
        }

        /**
         * Registered as a field so the launcher exists before the fragment starts, as the Activity
         * Result API requires. On RESULT_OK with data, PickiT resolves the returned URI and
         * reports the path through PickiTonCompleteListener. A cancelled pick does nothing.
         */
        final ActivityResultLauncher<Intent> pictureCloudLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    if (data != null) {
                        if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
                            pickiT.getPath(data.getData(), Build.VERSION.SDK_INT);
                        }
                    }
                });

        /**
         * A capture intent without an output URI returns a small bitmap in the "data" extra. It is
         * written as a quality-100 JPEG to camera.jpg in the current picture folder, added through
         * addFromFile, and then the temporary file is deleted. A missing extras bundle or a write
         * error shows error_while_add_picture.
         */
        final ActivityResultLauncher<Intent> pictureFromCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Bundle extras = data.getExtras();

                            File pathToCameraFile = new File(Session.getCurrentPictureFolder());
                            File cameraFile = new File(pathToCameraFile, "camera.jpg");
                            String sNewPictureFilename = cameraFile.getAbsolutePath();

                            if (extras != null) {
                                Bitmap imageBitmap;

                                try {
                                    imageBitmap = extras.getParcelable("data");
                                    if (imageBitmap != null) {
                                        // FileOutputStream creates camera.jpg or truncates a file
                                        // left from an earlier add.
                                        FileOutputStream fOut = new FileOutputStream(cameraFile);
                                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                        fOut.flush();
                                        fOut.close();

                                        imageBitmap.recycle();
                                    }

                                    addFromFile(sNewPictureFilename);

                                    // Now remove temp file
                                    if (cameraFile.exists()) {
                                        // A failed delete is only logged; the next add overwrites
                                        // the file.
                                        if (!cameraFile.delete()) {
                                            final String msg = "Cannot delete " + cameraFile.getAbsolutePath();
                                            Log.v("MBC", msg);
                                        }
                                    }
                                } catch (IOException | NullPointerException e) {
                                    Toast.makeText(Session.getAppContext(), getString(R.string.error_while_add_picture), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Session.getAppContext(), getString(R.string.error_while_add_picture), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

        /**
         * Dispatches by view id: picture sources, editing and removal of the current picture,
         * object editing, marker taps that select a picture, and the plus and minus buttons of the
         * twelve counters. Each counter button calls changeCollection with a delta of 1 or -1 and
         * a code fixed per row, then redraws with updateAllCollection. The codes are 4 to 6 for
         * the collection rows, 8 to 10 for to-buy, 12 to 14 for to-sell and 16 to 18 for exchange.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.imageView_picture_from_pickit) {
                // A filled fifth slot is taken as reaching the limit of five pictures. Otherwise a
                // picker for openable images is launched; a device without one shows
                // install_file_chooser.
                if ((Session._ObjectBeans.get(nNumObject).picture_filename_5 == null)
                        || (Session._ObjectBeans.get(nNumObject).picture_filename_5.length() == 0)) {
                    try {
                        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for images that can be
                        // opened as a stream.
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        pictureCloudLauncher.launch(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getContext(), R.string.install_file_chooser, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Session.getAppContext(), Session.getAppContext().getString(R.string.add_picture_limit_reached), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.imageView_modify_picture) {
                Intent intent = new Intent(Session.getAppContext(), EditPictureActivity.class);
                String pictureName = "";
                // Maps the current index to its slot name: 0 gives picture_filename and 4 gives
                // picture_filename_5.
                if (nCurrentPicture == 0) {
                    pictureName = Session._ObjectBeans.get(nNumObject).picture_filename;
                }
                if (nCurrentPicture == 1) {
                    pictureName = Session._ObjectBeans.get(nNumObject).picture_filename_2;
                }
                if (nCurrentPicture == 2) {
                    pictureName = Session._ObjectBeans.get(nNumObject).picture_filename_3;
                }
                if (nCurrentPicture == 3) {
                    pictureName = Session._ObjectBeans.get(nNumObject).picture_filename_4;
                }
                if (nCurrentPicture == 4) {
                    pictureName = Session._ObjectBeans.get(nNumObject).picture_filename_5;
                }

                // Only names containing the prefix_catalog_perso string may be edited. The editor
                // receives the full path under folder_catalog_perso, the catalog reference and the
                // sublevel reference.
                if (!pictureName.contains(Session.getAppContext().getString(R.string.prefix_catalog_perso))) {
                    Toast.makeText(Session.getAppContext(), getString(R.string.modify_official_picture_is_forbidden), Toast.LENGTH_LONG).show();
                } else {
                    intent.putExtra(EXTRA_MESSAGE_CROP_PICTURE_FILENAME,
                            Session.getCurrentPictureFolder() + "/"
                                    + Session.getAppContext().getString(R.string.folder_catalog_perso) + "/"
                                    + Session._ObjectBeans.get(nNumObject).catalogReference + "/"
                                    + Session._ObjectBeans.get(nNumObject).sublevelReference
                                    + "/" + pictureName);
                    startActivity(intent);
                }
            } else if (id == R.id.imageView_picture_from_camera) {
                if ((Session._ObjectBeans.get(nNumObject).picture_filename_5 == null)
                        || (Session._ObjectBeans.get(nNumObject).picture_filename_5.length() == 0)) {
                    // The camera is offered only when Session reports all permissions declared,
                    // under the same five-picture limit as the picker.
                    if (Session._areAllPermissionsDeclared) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        pictureFromCameraLauncher.launch(takePictureIntent);
                    } else {
                        Toast.makeText(Session.getAppContext(), Session.getAppContext().getString(R.string.please_accept_camera_permission), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Session.getAppContext(), Session.getAppContext().getString(R.string.add_picture_limit_reached), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.imageView_remove_picture) {
                removeCurrentPicture();
            } else if (id == R.id.imageView_popup) {
                editObject();
            } else if (id == R.id.imageView_picture_1) {
                // Picture indexes begin at 0
                nCurrentPicture = 0;
                updateCurrentPicture();
            } else if (id == R.id.imageView_picture_2) {
                nCurrentPicture = 1;
                updateCurrentPicture();
            } else if (id == R.id.imageView_picture_3) {
                nCurrentPicture = 2;
                updateCurrentPicture();
            } else if (id == R.id.imageView_picture_4) {
                nCurrentPicture = 3;
                updateCurrentPicture();
            } else if (id == R.id.imageView_picture_5) {
                nCurrentPicture = 4;
                updateCurrentPicture();
            } else if (id == R.id.img_minus_collection_type1) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 4);
                updateAllCollection();
            } else if (id == R.id.img_plus_collection_type1) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 4);
                updateAllCollection();
            } else if (id == R.id.img_minus_collection_type2) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 5);
                updateAllCollection();
            } else if (id == R.id.img_plus_collection_type2) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 5);
                updateAllCollection();
            } else if (id == R.id.img_minus_collection_type3) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 6);
                updateAllCollection();
            } else if (id == R.id.img_plus_collection_type3) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 6);
                updateAllCollection();
            } else if (id == R.id.img_minus_to_buy_type1) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 8);
                updateAllCollection();
            } else if (id == R.id.img_plus_to_buy_type1) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 8);
                updateAllCollection();
            } else if (id == R.id.img_minus_to_buy_type2) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 9);
                updateAllCollection();
            } else if (id == R.id.img_plus_to_buy_type2) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 9);
                updateAllCollection();
            } else if (id == R.id.img_minus_to_buy_type3) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 10);
                updateAllCollection();
            } else if (id == R.id.img_plus_to_buy_type3) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 10);
                updateAllCollection();
            } else if (id == R.id.img_minus_to_sell_type1) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 12);
                updateAllCollection();
            } else if (id == R.id.img_plus_to_sell_type1) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 12);
                updateAllCollection();
            } else if (id == R.id.img_minus_to_sell_type2) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 13);
                updateAllCollection();
            } else if (id == R.id.img_plus_to_sell_type2) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 13);
                updateAllCollection();
            } else if (id == R.id.img_minus_to_sell_type3) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 14);
                updateAllCollection();
            } else if (id == R.id.img_plus_to_sell_type3) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 14);
                updateAllCollection();
            } else if (id == R.id.img_minus_to_exchange_type1) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 16);
                updateAllCollection();
            } else if (id == R.id.img_plus_to_exchange_type1) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 16);
                updateAllCollection();
            } else if (id == R.id.img_minus_to_exchange_type2) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 17);
                updateAllCollection();
            } else if (id == R.id.img_plus_to_exchange_type2) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 17);
                updateAllCollection();
            } else if (id == R.id.img_minus_to_exchange_type3) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, -1, 18);
                updateAllCollection();
            } else if (id == R.id.img_plus_to_exchange_type3) {
                obj.collection.changeCollection(obj.reference, obj.sublevelReference, obj.catalogReference, 1, 18);
                updateAllCollection();
            }
        }

        /**
         * Opens AddModifyElementActivity in modify mode for objects whose isObjectPerso is "P",
         * with null treated as an empty value; any other object only shows cannot_edit_object.
         * Catalog and sublevel come from Session._CatalogBean and Session._SublevelBean. The
         * object reference comes from Session._ObjectBean, which the activity keeps on the
         * selected page.
         */
        private void editObject() {

            try {
                if (getView() == null) {
                    return;
                }

                String sObjectPerso = Session._ObjectBean.isObjectPerso;
                if (sObjectPerso == null) {
                    sObjectPerso = "";
                }

                if (sObjectPerso.equals("P")) {
                    Intent intent = new Intent(getView().getContext(), AddModifyElementActivity.class);
                    intent.putExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE", "MODIFY_OBJECT");
                    intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", Session._CatalogBean.reference);
                    intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", Session._CatalogBean.name);
                    intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME", Session._CatalogBean.icon_filename);
                    intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", Session._SublevelBean.reference);
                    intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", Session._SublevelBean.name);
                    intent.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF", Session._ObjectBean.reference);
                    startActivity(intent);
                } else {
                    Toast.makeText(Session.getAppContext(), getString(R.string.cannot_edit_object), Toast.LENGTH_LONG).show();
                }
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            }
        }

        /**
         * Adds the file as a picture of this page's bean. On success, the nb_picture_perso
         * counters of its sublevel and catalog are raised by one and saved. These counters are
         * strings with null counting as 0, so "3" becomes "4" and null becomes "1". The pictures
         * are then checked again, the page is redrawn and the newest picture is selected.
         */
        private void addFromFile(String sFilename) {
            boolean bResult = Session._ObjectBeans.get(nNumObject).addPicture(Session.getAppContext(), sFilename);
            if (bResult) {
                // The sublevel is fetched by reference; when none is found, its counter is left
                // alone.
                ArrayList<SublevelBean> uniqueSublevel = SublevelBean.fetchFromSublevelReference(Session._ObjectBeans.get(nNumObject).sublevelReference);
                if (uniqueSublevel.size() > 0) {
                    int nb_pict = 0;
                    if (uniqueSublevel.get(0).nb_picture_perso != null) {
                        nb_pict = Integer.parseInt(uniqueSublevel.get(0).nb_picture_perso);
                    }
                    nb_pict++;
                    uniqueSublevel.get(0).nb_picture_perso = String.valueOf(nb_pict);
                    uniqueSublevel.get(0).persist();
                }

                // The catalog is fetched the same way and is likewise skipped when none is found.
                ArrayList<CatalogBean> uniqueCatalog = CatalogBean.fetchFromCatalogReference(Session._ObjectBeans.get(nNumObject).catalogReference);
                if (uniqueCatalog.size() > 0) {
                    int nb_pict = 0;
                    if (uniqueCatalog.get(0).nb_picture_perso != null) {
                        nb_pict = Integer.parseInt(uniqueCatalog.get(0).nb_picture_perso);
                    }
                    nb_pict++;
                    uniqueCatalog.get(0).nb_picture_perso = String.valueOf(nb_pict);
                    uniqueCatalog.get(0).persist();
                }

                Session._ObjectBeans.get(nNumObject).checkAllPictures();
                // updateView ends with updateMarkerAndArrowsVisibility, which sets nMaxPicture to
                // the highest filled slot, so it has to run before the index below is chosen. With
                // three pictures, nMaxPicture is 3 and the left view shows index 2.
                updateView();
                nCurrentPicture = nMaxPicture - 1;
                if (nCurrentPicture >= nMaxPicture) {
                    nCurrentPicture = 0;
                }
                // Redraws with the new index, since updateView drew the old one.
                updateCurrentPicture();
            } else {
                Toast.makeText(getContext(), R.string.error_while_add_picture, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Removes the picture shown on the left, under the same prefix_catalog_perso rule as
         * editing, and lowers the sublevel and catalog nb_picture_perso counters by one, with null
         * counting as 0. After the redraw the index is pulled back inside the remaining slots: if
         * nMaxPicture drops to 3 while index 3 was shown, the index becomes 2.
         */
        private void removeCurrentPicture() {
            String pictureName = "";
            if (nCurrentPicture == 0) {
                pictureName = Session._ObjectBeans.get(nNumObject).picture_filename;
            }
            if (nCurrentPicture == 1) {
                pictureName = Session._ObjectBeans.get(nNumObject).picture_filename_2;
            }
            if (nCurrentPicture == 2) {
                pictureName = Session._ObjectBeans.get(nNumObject).picture_filename_3;
            }
            if (nCurrentPicture == 3) {
                pictureName = Session._ObjectBeans.get(nNumObject).picture_filename_4;
            }
            if (nCurrentPicture == 4) {
                pictureName = Session._ObjectBeans.get(nNumObject).picture_filename_5;
            }

            // Names without the prefix_catalog_perso string are refused with
            // remove_official_picture_is_forbidden.
            if (!pictureName.contains(Session.getAppContext().getString(R.string.prefix_catalog_perso))) {
                Toast.makeText(Session.getAppContext(), getString(R.string.remove_official_picture_is_forbidden), Toast.LENGTH_LONG).show();
            } else {
                if (Session._ObjectBeans.get(nNumObject).removePicture(Session.getAppContext(), pictureName)) {
                    ArrayList<SublevelBean> uniqueSublevel = SublevelBean.fetchFromSublevelReference(Session._ObjectBeans.get(nNumObject).sublevelReference);
                    if (uniqueSublevel.size() > 0) {
                        int nb_pict = 0;
                        if (uniqueSublevel.get(0).nb_picture_perso != null) {
                            nb_pict = Integer.parseInt(uniqueSublevel.get(0).nb_picture_perso);
                        }
                        nb_pict--;
                        uniqueSublevel.get(0).nb_picture_perso = String.valueOf(nb_pict);
                        uniqueSublevel.get(0).persist();
                    }

                    ArrayList<CatalogBean> uniqueCatalog = CatalogBean.fetchFromCatalogReference(Session._ObjectBeans.get(nNumObject).catalogReference);
                    if (uniqueCatalog.size() > 0) {
                        int nb_pict = 0;
                        if (uniqueCatalog.get(0).nb_picture_perso != null) {
                            nb_pict = Integer.parseInt(uniqueCatalog.get(0).nb_picture_perso);
                        }
                        nb_pict--;
                        uniqueCatalog.get(0).nb_picture_perso = String.valueOf(nb_pict);
                        uniqueCatalog.get(0).persist();
                    }

                    // Checked again so the slot names reflect the removal before the redraw.
                    Session._ObjectBeans.get(nNumObject).checkAllPictures();
                    updateView();

                    if (nCurrentPicture > (nMaxPicture - 1)) {
                        nCurrentPicture = nMaxPicture - 1;
                    }
                    if (nCurrentPicture < 0) {
                        nCurrentPicture = nMaxPicture - 1;
                    }
                    updateCurrentPicture();
                }
            }
        }

        /**
         * Redraws the whole page. nNumObject and the bean are read from the arguments again, so
         * the page shows its own position whatever a saved state restored. The steps run in a
         * fixed order: layout switches first, then texts and collection, then the picture pair,
         * and last the markers, which also set nMaxPicture for callers that use it afterwards.
         */
        private void updateView() {
            nNumObject = getArguments() != null ? getArguments().getInt(PAGE_TYPE) : 0;
            obj = Session._ObjectBeans.get(nNumObject);
            note = NoteBean.fetchFromReference(obj.catalogReference, obj.sublevelReference, obj.reference);

            switchToFullScreen();
            showHidePictureToolbar();
            showHideTwoPictures();
            updateAllDescriptionsItem();
            updateAllCollection();
            updateCurrentPicture();
            updateMarkerAndArrowsVisibility();
        }

        /**
         * Two-picture mode shows imageView_right and removes the previous and next arrows from the
         * layout. Single mode hides imageView_right and makes the arrows INVISIBLE, so they keep
         * their space.
         */
        private void showHideTwoPictures() {
            try {
                if (getView() == null) {
                    return;
                }
                if (Session._bDisplayTwoPictures) {
                    getView().findViewById(R.id.imageView_right).setVisibility(View.VISIBLE);

                    getView().findViewById(R.id.imageView_previous_picture).setVisibility(View.GONE);
                    getView().findViewById(R.id.imageView_next_picture).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.imageView_right).setVisibility(View.GONE);

                    getView().findViewById(R.id.imageView_previous_picture).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.imageView_next_picture).setVisibility(View.INVISIBLE);
                }
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            }
        }

        /**
         * Chooses between the full-screen layout and the normal object row from the static
         * bViewFullScreen.
         */
        private void switchToFullScreen() {
            try {
                if (getView() == null) {
                    return;
                }
                if (bViewFullScreen) {
                    getView().findViewById(R.id.LinearLayoutFullScreen).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.layout_object_row).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.LinearLayoutFullScreen).setVisibility(View.GONE);
                    getView().findViewById(R.id.layout_object_row).setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            }
        }

        /**
         * Shows the picture toolbar only while Session._isManagePictureToolbarVisible is set; the
         * manage-picture menu item toggles that flag.
         */
        private void showHidePictureToolbar() {
            try {
                if (getView() == null) {
                    return;
                }
                LinearLayout layout_toolbar = getView().findViewById(R.id.linearlayout_toolbar_picture);
                if (Session._isManagePictureToolbarVisible) {
                    layout_toolbar.setVisibility(View.VISIBLE);
                } else {
                    layout_toolbar.setVisibility(View.GONE);
                }
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            }
        }

        /**
         * Sets the description and places the ten parameters. Parameter i goes to the text-view
         * pair chosen by entry i of display_param_order, so an entry "3" for the first parameter
         * puts it in textView8 and textView9. tv_object_description must already have been found
         * by onResume.
         */
        private void updateAllDescriptionsItem() {
            tv_object_description.setText(Session._ObjectBeans.get(nNumObject).description);
            // display_param_order gives, for each parameter, the slot "1" to "10" that initParam
            // maps to views.
            String[] myDisplayOrder = this.getResources().getStringArray(R.array.display_param_order);
            String[] myHideWhenEmptyOrZero = this.getResources().getStringArray(R.array.hide_value_if_empty_or_0);
            initParam(Session.arrays_param[0], Session.arrays_unit_param[0], Session.arrays_type_param[0], myDisplayOrder[0], myHideWhenEmptyOrZero[0], Session._ObjectBeans.get(nNumObject).param_01);
            initParam(Session.arrays_param[1], Session.arrays_unit_param[1], Session.arrays_type_param[1], myDisplayOrder[1], myHideWhenEmptyOrZero[1], Session._ObjectBeans.get(nNumObject).param_02);
            initParam(Session.arrays_param[2], Session.arrays_unit_param[2], Session.arrays_type_param[2], myDisplayOrder[2], myHideWhenEmptyOrZero[2], Session._ObjectBeans.get(nNumObject).param_03);
            initParam(Session.arrays_param[3], Session.arrays_unit_param[3], Session.arrays_type_param[3], myDisplayOrder[3], myHideWhenEmptyOrZero[3], Session._ObjectBeans.get(nNumObject).param_04);
            initParam(Session.arrays_param[4], Session.arrays_unit_param[4], Session.arrays_type_param[4], myDisplayOrder[4], myHideWhenEmptyOrZero[4], Session._ObjectBeans.get(nNumObject).param_05);
            initParam(Session.arrays_param[5], Session.arrays_unit_param[5], Session.arrays_type_param[5], myDisplayOrder[5], myHideWhenEmptyOrZero[5], Session._ObjectBeans.get(nNumObject).param_06);
            initParam(Session.arrays_param[6], Session.arrays_unit_param[6], Session.arrays_type_param[6], myDisplayOrder[6], myHideWhenEmptyOrZero[6], Session._ObjectBeans.get(nNumObject).param_07);
            initParam(Session.arrays_param[7], Session.arrays_unit_param[7], Session.arrays_type_param[7], myDisplayOrder[7], myHideWhenEmptyOrZero[7], Session._ObjectBeans.get(nNumObject).param_08);
            initParam(Session.arrays_param[8], Session.arrays_unit_param[8], Session.arrays_type_param[8], myDisplayOrder[8], myHideWhenEmptyOrZero[8], Session._ObjectBeans.get(nNumObject).param_09);
            initParam(Session.arrays_param[9], Session.arrays_unit_param[9], Session.arrays_type_param[9], myDisplayOrder[9], myHideWhenEmptyOrZero[9], Session._ObjectBeans.get(nNumObject).param_10);
        }

        /**
         * Shows the slot at nCurrentPicture in imageView_left and the following slot in
         * imageView_right, and marks the current marker as focused. The full-screen view gets the
         * left picture, or the right one when bFullScreenPictureTwo is set. Each file is looked
         * for under folder_catalog, then folder_catalog_perso, and decoded for a 400 by 400
         * request; a file in neither shows no_picture. An empty first slot, an empty current slot
         * or any exception, such as a null slot name, shows no_picture in all three views.
         */
        private void updateCurrentPicture() {
            if (getView() == null) {
                return;
            }

            String sFileName1;
            String sFileName2;

            ImageView imageView_left = getView().findViewById(R.id.imageView_left);
            ImageView imageView_right = getView().findViewById(R.id.imageView_right);
            ImageView imageFullScreen = getView().findViewById(R.id.imageFullScreen);
            ImageView imageView_picture_1 = getView().findViewById(R.id.imageView_picture_1);
            ImageView imageView_picture_2 = getView().findViewById(R.id.imageView_picture_2);
            ImageView imageView_picture_3 = getView().findViewById(R.id.imageView_picture_3);
            ImageView imageView_picture_4 = getView().findViewById(R.id.imageView_picture_4);
            ImageView imageView_picture_5 = getView().findViewById(R.id.imageView_picture_5);

            try {
                // Nothing is shown unless the first slot has a name, whatever the index.
                if (Session._ObjectBeans.get(nNumObject).picture_filename.length() > 0) {

                    sFileName1 = Session._ObjectBeans.get(nNumObject).picture_filename;
                    sFileName2 = Session._ObjectBeans.get(nNumObject).picture_filename_2;

                    // All markers are reset first, so only the current one ends up focused.
                    imageView_picture_1.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker));
                    imageView_picture_2.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker));
                    imageView_picture_3.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker));
                    imageView_picture_4.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker));
                    imageView_picture_5.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker));

                    if (nCurrentPicture == 0) {
                        sFileName1 = Session._ObjectBeans.get(nNumObject).picture_filename;
                        sFileName2 = Session._ObjectBeans.get(nNumObject).picture_filename_2;
                        imageView_picture_1.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker_focused));
                    }
                    if (nCurrentPicture == 1) {
                        sFileName1 = Session._ObjectBeans.get(nNumObject).picture_filename_2;
                        sFileName2 = Session._ObjectBeans.get(nNumObject).picture_filename_3;
                        imageView_picture_2.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker_focused));
                    }
                    if (nCurrentPicture == 2) {
                        sFileName1 = Session._ObjectBeans.get(nNumObject).picture_filename_3;
                        sFileName2 = Session._ObjectBeans.get(nNumObject).picture_filename_4;
                        imageView_picture_3.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker_focused));
                    }
                    if (nCurrentPicture == 3) {
                        sFileName1 = Session._ObjectBeans.get(nNumObject).picture_filename_4;
                        sFileName2 = Session._ObjectBeans.get(nNumObject).picture_filename_5;
                        imageView_picture_4.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker_focused));
                    }
                    // The fifth slot has no following picture, so the right view gets no_picture.
                    if (nCurrentPicture == 4) {
                        sFileName1 = Session._ObjectBeans.get(nNumObject).picture_filename_5;
                        sFileName2 = "";
                        imageView_picture_5.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker_focused));
                    }

                    // An empty current slot blanks all three views.
                    if (sFileName1.length() > 0) {
                        File sd = new File(Session.getCurrentPictureFolder() + "/"
                                + Session.getAppContext().getString(R.string.folder_catalog)
                                + "/" + Session._ObjectBeans.get(nNumObject).catalogReference
                                + "/" + Session._ObjectBeans.get(nNumObject).sublevelReference);
                        File dest = new File(sd, sFileName1);
                        if (dest.exists()) {
                            imageView_left.setImageBitmap(Utils.decodeSampledBitmapFromFile(dest.getPath(), 400, 400));
                            imageFullScreen.setImageBitmap(Utils.decodeSampledBitmapFromFile(dest.getPath(), 400, 400));
                        } else {
                            sd = new File(Session.getCurrentPictureFolder() + "/"
                                    + Session.getAppContext().getString(R.string.folder_catalog_perso)
                                    + "/" + Session._ObjectBeans.get(nNumObject).catalogReference
                                    + "/" + Session._ObjectBeans.get(nNumObject).sublevelReference);
                            dest = new File(sd, sFileName1);
                            if (dest.exists()) {
                                imageView_left.setImageBitmap(Utils.decodeSampledBitmapFromFile(dest.getPath(), 400, 400));
                                imageFullScreen.setImageBitmap(Utils.decodeSampledBitmapFromFile(dest.getPath(), 400, 400));
                            } else {
                                imageView_left.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                                imageFullScreen.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                            }
                        }

                        sd = new File(Session.getCurrentPictureFolder() + "/"
                                + Session.getAppContext().getString(R.string.folder_catalog)
                                + "/" + Session._ObjectBeans.get(nNumObject).catalogReference
                                + "/" + Session._ObjectBeans.get(nNumObject).sublevelReference);
                        dest = new File(sd, sFileName2);
                        // An empty right-hand name shows no_picture without checking the disk.
                        if (sFileName2.length() == 0) {
                            imageView_right.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                        } else {
                            if (dest.exists()) {
                                imageView_right.setImageBitmap(Utils.decodeSampledBitmapFromFile(dest.getPath(), 400, 400));
                                // The full-screen view switches to this picture only when the
                                // right view was the one tapped.
                                if (bFullScreenPictureTwo)
                                    imageFullScreen.setImageBitmap(Utils.decodeSampledBitmapFromFile(dest.getPath(), 400, 400));
                            } else {
                                sd = new File(Session.getCurrentPictureFolder() + "/"
                                        + Session.getAppContext().getString(R.string.folder_catalog_perso)
                                        + "/" + Session._ObjectBeans.get(nNumObject).catalogReference
                                        + "/" + Session._ObjectBeans.get(nNumObject).sublevelReference);
                                dest = new File(sd, sFileName2);
                                if (dest.exists()) {
                                    imageView_right.setImageBitmap(Utils.decodeSampledBitmapFromFile(dest.getPath(), 400, 400));
                                    if (bFullScreenPictureTwo)
                                        imageFullScreen.setImageBitmap(Utils.decodeSampledBitmapFromFile(dest.getPath(), 400, 400));
                                } else {
                                    imageView_right.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                                }
                            }
                        }
                    } else {
                        imageView_left.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                        imageView_right.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                        imageFullScreen.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                    }
                } else {
                    imageView_left.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                    imageView_right.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                    imageFullScreen.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                }
            } catch (Exception e) {
                imageView_left.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                imageView_right.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                imageFullScreen.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
                e.printStackTrace();
            }
        }

        /**
         * Shows a marker for each filled slot and sets nMaxPicture to the number of the highest
         * filled slot, from 0 with no pictures up to 5. A slot counts as filled when its name is
         * neither null nor empty. For example, names in slots 1 to 3 give nMaxPicture 3 and three
         * markers.
         */
        private void updateMarkerAndArrowsVisibility() {
            if (getView() == null) {
                return;
            }
            ImageView imageView_picture_1 = getView().findViewById(R.id.imageView_picture_1);
            ImageView imageView_picture_2 = getView().findViewById(R.id.imageView_picture_2);
            ImageView imageView_picture_3 = getView().findViewById(R.id.imageView_picture_3);
            ImageView imageView_picture_4 = getView().findViewById(R.id.imageView_picture_4);
            ImageView imageView_picture_5 = getView().findViewById(R.id.imageView_picture_5);

            // Starts at 0, so an object without pictures ends with nMaxPicture 0.
            nMaxPicture = 0;

            // Let's update picture markers
            if ((Session._ObjectBeans.get(nNumObject).picture_filename != null)
                    && (Session._ObjectBeans.get(nNumObject).picture_filename.length() != 0)) {
                imageView_picture_1.setVisibility(View.VISIBLE);
                nMaxPicture = 1;
            } else {
                imageView_picture_1.setVisibility(View.GONE);
            }

            if ((Session._ObjectBeans.get(nNumObject).picture_filename_2 != null)
                    && (Session._ObjectBeans.get(nNumObject).picture_filename_2.length() != 0)) {
                imageView_picture_2.setVisibility(View.VISIBLE);
                nMaxPicture = 2;
            } else {
                imageView_picture_1.setVisibility(View.GONE);
                imageView_picture_2.setVisibility(View.GONE);
            }

            if ((Session._ObjectBeans.get(nNumObject).picture_filename_3 != null)
                    && (Session._ObjectBeans.get(nNumObject).picture_filename_3.length() != 0)) {
                imageView_picture_3.setVisibility(View.VISIBLE);
                nMaxPicture = 3;
            } else {
                imageView_picture_3.setVisibility(View.GONE);
            }

            if ((Session._ObjectBeans.get(nNumObject).picture_filename_4 != null)
                    && (Session._ObjectBeans.get(nNumObject).picture_filename_4.length() != 0)) {
                imageView_picture_4.setVisibility(View.VISIBLE);
                nMaxPicture = 4;
            } else {
                imageView_picture_4.setVisibility(View.GONE);
            }

            if ((Session._ObjectBeans.get(nNumObject).picture_filename_5 != null)
                    && (Session._ObjectBeans.get(nNumObject).picture_filename_5.length() != 0)) {
                imageView_picture_5.setVisibility(View.VISIBLE);
                nMaxPicture = 5;
            } else {
                imageView_picture_5.setVisibility(View.GONE);
            }
        }

        /**
         * Fills one parameter row. paramDisplay "1" to "10" picks the value and label views: "1"
         * gives textView4 and textView5, and each step moves two numbers on, up to textView22 and
         * textView23 for "10". A null or empty name hides both views. A PRICE parameter gets its
         * label prefixed with the type_price string. The value is formatted by Utils.Convert with
         * "YES" as its last argument.
         */
        private void initParam(String paramName, String paramUnit, String paramType, String paramDisplay, String paramHideWhenEmptyOrZero, String paramValue) {
            @IdRes int nId_value = 0;
            @IdRes int nId_param = 0;

            switch (paramDisplay) {
                case "1":
                    nId_value = R.id.textView4;
                    nId_param = R.id.textView5;
                    break;
                case "2":
                    nId_value = R.id.textView6;
                    nId_param = R.id.textView7;
                    break;
                case "3":
                    nId_value = R.id.textView8;
                    nId_param = R.id.textView9;
                    break;
                case "4":
                    nId_value = R.id.textView10;
                    nId_param = R.id.textView11;
                    break;
                case "5":
                    nId_value = R.id.textView12;
                    nId_param = R.id.textView13;
                    break;
                case "6":
                    nId_value = R.id.textView14;
                    nId_param = R.id.textView15;
                    break;
                case "7":
                    nId_value = R.id.textView16;
                    nId_param = R.id.textView17;
                    break;
                case "8":
                    nId_value = R.id.textView18;
                    nId_param = R.id.textView19;
                    break;
                case "9":
                    nId_value = R.id.textView20;
                    nId_param = R.id.textView21;
                    break;
                case "10":
                    nId_value = R.id.textView22;
                    nId_param = R.id.textView23;
                    break;
            }

            // The view check comes after the ids are chosen; a page without a view sets nothing.
            if (getView() == null) {
                return;
            }

            TextView valueTextView = getView().findViewById(nId_value);
            TextView textView = getView().findViewById(nId_param);

            if (paramName == null) {
                textView.setVisibility(View.GONE);
                valueTextView.setVisibility(View.GONE);
            } else if (paramName.length() == 0) {
                textView.setVisibility(View.GONE);
                valueTextView.setVisibility(View.GONE);
            } else {
                if (paramType.equals("PRICE"))
                    textView.setText(getString(R.string.type_price) + " " + paramName);
                else
                    textView.setText(paramName);
                // Unlike setSharedText, this call passes the fixed "YES" as the last argument.
                valueTextView.setText(Utils.Convert(paramValue, paramUnit, paramType, paramHideWhenEmptyOrZero, "YES"));
            }
        }

        /**
         * PickiT callbacks other than completion need no action here.
         */
        @Override
        public void PickiTonStartListener() {

        }

        /**
         * Receives the path PickiT resolved from the picked URI. Only paths containing .png, .jpg
         * or .jpeg in any letter case are accepted; for example, /storage/a/IMG.JPG passes. A path
         * with none of these shows error_while_add_picture.
         */
        @Override
        public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String Reason) {
            if (!(path.toLowerCase().contains(".png")
                    || path.toLowerCase().contains(".jpg")
                    || path.toLowerCase().contains(".jpeg"))) {
                Toast.makeText(getContext(), R.string.error_while_add_picture, Toast.LENGTH_LONG).show();
            } else {
                Bitmap imageBitmap = null;
                try {
                    // A detached fragment has no activity to read through, so it only shows the
                    // error.
                    if (getActivity() == null) {
                        Toast.makeText(Session.getAppContext(), getString(R.string.error_while_add_picture), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The picked file is decoded and re-encoded as JPEG into camera.jpg, the same
                    // temporary name the camera path uses, and then added. A file that does not
                    // decode yields a null bitmap, and the compress call then fails into the
                    // catch. OutOfMemoryError is caught too, so a very large image only shows the
                    // error message. Either way the streams are closed.
                    try (InputStream inputStream = getActivity().getContentResolver().openInputStream(Uri.fromFile(new File(path)))) {
                        imageBitmap = BitmapFactory.decodeStream(inputStream);
                    }

                    File pathToCameraFile = new File(Session.getCurrentPictureFolder());
                    File cameraFile = new File(pathToCameraFile, "camera.jpg");
                    String sNewPictureFilename = cameraFile.getAbsolutePath();

                    try (FileOutputStream fOut = new FileOutputStream(cameraFile)) {
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    }

                    imageBitmap.recycle();

                    // addFromFile receives the absolute path of camera.jpg, not the picked path,
                    // so it always gets a JPEG file.
                    addFromFile(sNewPictureFilename);
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    Toast.makeText(Session.getAppContext(), getString(R.string.error_while_add_picture), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void PickiTonProgressUpdate(int progress) {

        }

        @Override
        public void PickiTonUriReturned() {

        }

    }

    /**
     * Builds pages on demand from Session._ObjectBeans. The count and tab titles come from that
     * list, and each page learns its position through the PAGE_TYPE argument.
     */
    public static class PagerAdapter extends CustomFragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // A new fragment on each call; the position travels in the arguments, so a recreated
            // fragment still finds its object.
            Fragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt(PageFragment.PAGE_TYPE, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Read from the live list on each call, so the page count follows Session._ObjectBeans
            // after notifyDataSetChanged.
            return Session._ObjectBeans.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The object name is the title shown in the pager tab strip.
            return Session._ObjectBeans.get(position).name;
        }

    }

}
