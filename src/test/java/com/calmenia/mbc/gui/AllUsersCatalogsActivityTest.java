/*
 * Drives the other-collectors screens end to end: each test writes users' shared offers with share
 * into the folder WebServiceStandIn serves, opens the activities through Robolectric and reads
 * what is on show. Screens that a click would start are built from the intent Robolectric records,
 * and awaitMain waits for each background load to show. The Session statics set in setUp outlive a
 * test, so each test resets them, gets a new served folder and stops the server afterwards. Two
 * tests also send mail to a local GreenMail SMTP server.
 */
package com.calmenia.mbc.gui;

import static com.calmenia.mbc.standin.Shares.object;
import static com.calmenia.mbc.standin.Shares.share;
import static com.calmenia.mbc.task.AsyncTaskExecutorTest.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calmenia.mbc.R;
import com.calmenia.mbc.StartTest;
import com.calmenia.mbc.data.SharedSublevel;
import com.calmenia.mbc.standin.WebServiceStandIn;
import com.calmenia.mbc.task.catalogAllUsersLoader.CatalogAllUsersLoader;
import com.google.android.material.navigation.NavigationBarView;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class AllUsersCatalogsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File dataDir;

    /**
     * Alice and Bob both hold F40 (O1 in C1/S1), Alice to buy and Bob to sell, which the matching
     * and mail tests rely on. Beetle is the only object of C2 and the only exchange offer.
     */
    static final String ALICE_BUYS_F40 = object("C1", "S1", "O1", "F40", "to_buy", "1,0,0,0");
    static final String ALICE_SELLS_TESTAROSSA = object("C1", "S1", "O2", "Testarossa", "to_sold", "0,2,0,0");
    static final String BOB_SELLS_F40 = object("C1", "S1", "O1", "F40", "to_sold", "1,0,0,0");
    static final String BOB_EXCHANGES_BEETLE = object("C2", "S1", "O3", "Beetle", "to_exchange", "1,0,0,0");

    @Before
    public void setUp() throws Exception {
        // Sort order and selected tab are static and would otherwise carry over from an earlier
        // test.
        Session._AllUsersSortOrder = 0;
        Session.nCurrentSelectedAllUsersTab = 1;
        // Alice is the current user, and her address is the sender the mail test expects.
        Session.setIdUser("alice@x.org");
        Session.setPseudoUser("Alice");
        // data is the root WebServiceStandIn serves, and share is given the same folder for each
        // user's offers.
        dataDir = folder.newFolder("data");
        WebServiceStandIn.start(dataDir);
        StartTest.createProviders();
    }

    @After
    public void stop() {
        WebServiceStandIn.stop();
    }

    /** Each catalog row as its texts on show: name, then the offers. */
    static List<String> rows(ListView list) {
        // Each row view is built anew with no view to reuse. Only the visible texts among the five
        // ids are joined with " | ", so a row such as "Catalog C1 | 1 offer to buy | 2 offers to
        // sell" leaves out any count view that is not visible.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String text = "";
            for (int id : new int[] { R.id.tv_sublevel_name, R.id.tv_pseudo, R.id.tv_nb_object_to_buy, R.id.tv_nb_object_to_sold, R.id.tv_nb_object_to_exchange }) {
                TextView view = row.findViewById(id);
                if (view != null && view.getVisibility() == View.VISIBLE)
                    text += (text.isEmpty() ? "" : " | ") + view.getText();
            }
            rows.add(text);
        }
        return rows;
    }

    static AllUsersCatalogsActivity openLoaded(int nbCatalogs) throws InterruptedException {
        // setup runs the activity through create, start and resume. The wait ends once the catalog
        // list holds nbCatalogs rows and is visible, so the load has finished.
        AllUsersCatalogsActivity activity = Robolectric.buildActivity(AllUsersCatalogsActivity.class).setup().get();
        ListView catalogs = activity.findViewById(R.id.list_catalogs);
        awaitMain(() -> catalogs.getAdapter().getCount() == nbCatalogs && catalogs.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void twoUsersSharedListsShowWithTheirCountsPerSort() throws Exception {
        share(dataDir, "alice@x.org", "Alice", ALICE_BUYS_F40, ALICE_SELLS_TESTAROSSA);
        share(dataDir, "bob@x.org", "", BOB_SELLS_F40, BOB_EXCHANGES_BEETLE);
        AllUsersCatalogsActivity activity = openLoaded(2);
        ListView catalogs = activity.findViewById(R.id.list_catalogs);
        // C1 counts 2 offers to sell, Alice's Testarossa and Bob's F40, so the current user's own
        // offers are counted with the others'.
        assertEquals(List.of("Catalog C1 | 1 offer to buy | 2 offers to sell", "Catalog C2 | 1 offer to exchange"), rows(catalogs));

        // The sort buttons filter as well: buy keeps only C1 and exchange only C2.
        activity.findViewById(R.id.floating_sort).performClick();
        activity.findViewById(R.id.floating_sort_buy).performClick();
        assertEquals(List.of("Catalog C1 | 1 offer to buy"), rows(catalogs));
        activity.findViewById(R.id.floating_sort_exchange).performClick();
        assertEquals(List.of("Catalog C2 | 1 offer to exchange"), rows(catalogs));

        // The shops: both users, then Bob's catalogs without counts
        ((NavigationBarView) activity.findViewById(R.id.all_users_navigation)).setSelectedItemId(R.id.menu_all_shops);
        ListView users = activity.findViewById(R.id.list_users);
        // Bob shared with an empty pseudo and is listed as "bob", the part of his address before
        // the at sign.
        assertEquals(List.of("Alice", "bob"), rows(users));
        shadowOf(users).performItemClick(1);
        assertEquals(List.of("Catalog C1", "Catalog C2"), rows(catalogs));
    }

    /** A new user, from the launcher, opens Other collectors on a service nobody shares with yet; shared, her lists show; withdrawn, they go. */
    @Test
    public void sharedListsAppearAndWithdrawnOnesGo() throws Exception {
        // startAsNewUser leaves the home screen of a new user. The rows inserted next give that
        // user an F40 to buy and a Testarossa with a to-sell count of 2 in C1.
        Activity main = StartTest.startAsNewUser(dataDir);
        for (String[] o : new String[][] { { "O1", "F40", "to_buy_nb_t1", "1" }, { "O2", "Testarossa", "to_sold_nb_t2", "2" } }) {
            CollectionArchiveTest.insert("object_table", "object_reference", o[0], "object_name", o[1], "object_catalog_reference", "C1",
                    "object_catalog_name", "Catalog C1", "object_sublevel_reference", "C1S1", "object_sublevel_name", "Sub S1");
            CollectionArchiveTest.insert("collection_table", "collection_object_reference", o[0], o[2], o[3]);
        }
        // textView_btn_02 starts the other-collectors screen, built here from the recorded intent.
        main.findViewById(R.id.textView_btn_02).performClick();
        Activity activity = StartTest.start(shadowOf(main).getNextStartedActivity());
        ListView catalogs = activity.findViewById(R.id.list_catalogs);
        ListView users = activity.findViewById(R.id.list_users);
        // The wait is on the loader itself because an empty service gives no row count to wait
        // for; the screen must stay open with an empty list.
        awaitMain(() -> !CatalogAllUsersLoader.getInstance().isInProgress() && catalogs.getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());
        assertEquals(0, catalogs.getAdapter().getCount());

        ((NavigationBarView) activity.findViewById(R.id.all_users_navigation)).setSelectedItemId(R.id.menu_all_users_share_collection);
        // Sharing uploads the two local rows: the one user listed is this new user, and
        // Testarossa's count of 2 still shows as one offer.
        activity.findViewById(R.id.LinearLayout_share).performClick();
        awaitMain(() -> users.getAdapter().getCount() == 1 && catalogs.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Ann"), rows(users));
        assertEquals(List.of("Catalog C1 | 1 offer to buy | 1 offer to sell"), rows(catalogs));

        ((NavigationBarView) activity.findViewById(R.id.all_users_navigation)).setSelectedItemId(R.id.menu_all_users_share_collection);
        activity.findViewById(R.id.LinearLayout_reset_shared_objects).performClick();
        // Progress text and layout are checked straight after the tap, before any wait, so they
        // must show on the click itself.
        assertEquals(activity.getString(R.string.reseting_shared_objects), ((TextView) activity.findViewById(R.id.tv_counter)).getText().toString());
        assertTrue(activity.findViewById(R.id.progress_linearlayout).isShown());
        awaitMain(() -> users.getAdapter().getCount() == 0 && catalogs.getVisibility() == View.VISIBLE);
        assertEquals(0, catalogs.getAdapter().getCount());
    }

    /** The share tab opens the shared-objects screen, which lists who sells what Alice (her address has a plus) wants to buy. */
    @Test
    public void sharedObjectsListShowsWhoMatches() throws Exception {
        // The plus in Alice's address must survive sharing and matching, since Bob is found for
        // her below.
        Session.setIdUser("alice+cars@x.org");
        share(dataDir, "alice+cars@x.org", "Alice", ALICE_BUYS_F40, ALICE_SELLS_TESTAROSSA);
        share(dataDir, "bob@x.org", "", BOB_SELLS_F40, BOB_EXCHANGES_BEETLE);
        AllUsersCatalogsActivity catalogs = openLoaded(2);
        ((NavigationBarView) catalogs.findViewById(R.id.all_users_navigation)).setSelectedItemId(R.id.menu_all_users_share_collection);
        // who_matches starts ShareCollectionActivity, which is built next from the recorded
        // intent.
        catalogs.findViewById(R.id.LinearLayout_who_matches).performClick();

        ShareCollectionActivity activity = Robolectric.buildActivity(ShareCollectionActivity.class, shadowOf(catalogs).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.LinearLayout_shared_objects).performClick();
        ExpandableListView list = activity.findViewById(R.id.expandableListView_shared_objects);
        awaitMain(() -> list.getVisibility() == View.VISIBLE);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Two groups come back. Under the first, Sub S1 lists Bob as the seller of the F40 Alice
        // wants; the first sublevel of the second lists no one.
        assertEquals(2, adapter.getGroupCount());
        SharedSublevel toBuy = (SharedSublevel) adapter.getChild(0, 0);
        assertEquals("Sub S1", toBuy.getSublevelName());
        assertEquals("bob@x.org", toBuy.getEmails().get(0).getEmail());
        assertEquals("bob@x.org sells: F40", toBuy.getEmails().get(0).getDescription());
        assertEquals(0, ((SharedSublevel) adapter.getChild(1, 0)).getNbEmails());
    }

    /** Search and reset show their progress from the tap; after a list, the status text shows again. */
    @Test
    public void searchAndResetShowTheirProgressThenTheirEnd() throws Exception {
        share(dataDir, "alice@x.org", "Alice", ALICE_BUYS_F40);
        share(dataDir, "bob@x.org", "", BOB_SELLS_F40);
        AllUsersCatalogsActivity catalogs = openLoaded(1);
        ((NavigationBarView) catalogs.findViewById(R.id.all_users_navigation)).setSelectedItemId(R.id.menu_all_users_share_collection);
        catalogs.findViewById(R.id.LinearLayout_who_matches).performClick();
        ShareCollectionActivity activity = Robolectric.buildActivity(ShareCollectionActivity.class, shadowOf(catalogs).getNextStartedActivity()).setup().get();
        View search = activity.findViewById(R.id.LinearLayout_shared_objects), reset = activity.findViewById(R.id.LinearLayout_reset_shared_objects);
        TextView status = activity.findViewById(R.id.textview_search_in_progress);

        search.performClick();
        // The button hides and the progress bar shows on the click, before the search ends.
        assertFalse(search.isShown());
        assertTrue(activity.findViewById(R.id.shared_object_progressbar).isShown());
        awaitMain(() -> activity.findViewById(R.id.expandableListView_shared_objects).isShown());
        // Back leaves the result list before the next tap.
        activity.onBackPressed();

        reset.performClick();
        assertFalse(reset.isShown());
        assertTrue(status.isShown());
        assertEquals(activity.getString(R.string.reseting_shared_objects), status.getText().toString());
        awaitMain(() -> activity.getString(R.string.reset_shared_objects_done).equals(status.getText().toString()));
        activity.onBackPressed();
        search.performClick();
        // After the reset Alice has nothing shared, so a new search ends with the empty-list
        // status text, which is visible.
        awaitMain(() -> activity.getString(R.string.my_shared_objects_list_is_empty).equals(status.getText().toString()));
        assertTrue(status.isShown());
    }

    /** Searching from the all-users screen finds Bob's object; the result stays when the screen is recreated. */
    @Test
    public void searchFindsAnObjectOfAnotherUser() throws Exception {
        share(dataDir, "bob@x.org", "", BOB_SELLS_F40, BOB_EXCHANGES_BEETLE);
        AllUsersCatalogsActivity catalogs = openLoaded(2);
        // The activity's android.app.default_searchable meta-data names the search screen.
        // Resolving an ACTION_SEARCH intent to it checks that the manifest points at
        // AllUsersSearchResultActivity.
        String searchable = catalogs.getPackageManager()
                .getActivityInfo(catalogs.getComponentName(), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
        Intent search = new Intent(Intent.ACTION_SEARCH).setClassName(catalogs, searchable);
        assertEquals(AllUsersSearchResultActivity.class.getName(), catalogs.getPackageManager().resolveActivity(search, 0).activityInfo.name);

        ActivityController<AllUsersSearchResultActivity> controller = Robolectric.buildActivity(AllUsersSearchResultActivity.class,
                search.putExtra(SearchManager.QUERY, "beetle")).setup();
        ListView list = controller.get().findViewById(R.id.search_list);
        // The query "beetle" finds Beetle, so matching ignores case; the title gives the result
        // count and repeats the query.
        awaitMain(() -> list.getAdapter().getCount() == 1);
        assertEquals("1 object : beetle", controller.get().getSupportActionBar().getTitle().toString());
        assertEquals("Beetle", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text1)).getText().toString());

        // Recreated, the screen shows the results it had instead of searching again
        Session._db.getWritableDatabase().delete("object_all_users_table", null, null);
        // With the table emptied, a new search would find nothing, so one row after recreate shows
        // that the kept results were reused.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ListView) controller.get().findViewById(R.id.search_list)).getAdapter().getCount());
    }

    /** Bob's objects, from the first catalog and sublevel of the all-users screen. */
    private Activity openObjects() throws Exception {
        // Opens the first catalog, then its first sublevel, building each next screen from the
        // intent the click recorded, since Robolectric does not start activities itself.
        AllUsersCatalogsActivity catalogs = openLoaded(1);
        shadowOf((ListView) catalogs.findViewById(R.id.list_catalogs)).performItemClick(0);
        Activity sublevels = Robolectric.buildActivity(AllUsersSublevelsActivity.class, shadowOf(catalogs).getNextStartedActivity()).setup().get();
        shadowOf((ListView) sublevels.findViewById(android.R.id.list)).performItemClick(0);
        return Robolectric.buildActivity(AllUsersObjectsActivity.class, shadowOf(sublevels).getNextStartedActivity()).setup().get();
    }

    private static String withPicture(String object, String picture) {
        // Adds the picture element just before the closing OBJECT tag, so it relies on the object
        // output containing "</OBJECT>".
        return object.replace("</OBJECT>", "<object_picture_filename>" + picture + "</object_picture_filename></OBJECT>");
    }

    private static void png(File file, int width) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a black PNG one pixel high whose width marks which file a view shows; parent
        // folders are created first.
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    private static int width(ImageView view) {
        // Gives -1 while the view shows no bitmap yet.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    /** A row that showed a web picture, reused for an object with a local one, keeps the local one when the web one arrives. */
    @Test
    public void reusedObjectRowKeepsItsOwnPicture() throws Exception {
        // F40's web.png is served under dataDir and is 3 wide; Testarossa's mine.png is already in
        // the local picture folder and is 5 wide.
        share(dataDir, "bob@x.org", "Bob", withPicture(BOB_SELLS_F40, "web.png"),
                withPicture(object("C1", "S1", "O2", "Testarossa", "to_sold", "1,0,0,0"), "mine.png"));
        png(new File(dataDir, "pictures/mbc_cars/C1/C1S1/web.png"), 3);
        png(new File(Session.getCurrentPictureFolder(), "mbc_cars/C1/C1S1/mine.png"), 5);
        ListView list = openObjects().findViewById(android.R.id.list);
        // The row made for F40 is passed back as the convertView for Testarossa, as a scrolling
        // list would reuse it while F40's web picture is still loading.
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        // A second, fresh view for F40 only signals when the web picture has been delivered; after
        // that, the reused row must still show the 5-wide local picture.
        ImageView web = list.getAdapter().getView(0, null, list).findViewById(R.id.imageView_object);
        // Picasso hands its results over after a delay of its own
        awaitMain(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return width(web) == 3;
        });
        assertEquals(5, width(row.findViewById(R.id.imageView_object)));
    }

    /** From an object's detail, a tap on the other user's row and the send menu (confirmed) start sending him an e-mail; a price that is no number is left out. */
    private EmailActivity sendToBob() throws Exception {
        // F40's to_sold_price "ask" is not a number, so the user row below reads "To sell: 1
        // Boxed" with no price; Testarossa is there to be removed from the list.
        share(dataDir, "bob@x.org", "Bob", BOB_SELLS_F40.replace("</OBJECT>", "<to_sold_price>ask</to_sold_price></OBJECT>"),
                object("C1", "S1", "O2", "Testarossa", "to_sold", "0,2,0,0"));
        Activity objects = openObjects();
        shadowOf((ListView) objects.findViewById(android.R.id.list)).performItemClick(0);
        ActivityController<AllUsersObjectDetailActivity> controller = Robolectric.buildActivity(AllUsersObjectDetailActivity.class,
                shadowOf(objects).getNextStartedActivity()).setup();
        Activity detail = controller.get();
        // The list loses an object while the detail is in the background: back, it stays on F40
        controller.pause();
        Session._ObjectAllUsersBeans.remove(1);
        controller.resume();
        ShadowLooper.idleMainLooper();
        // Testarossa (index 1) was removed while paused, and the pager now has one page, so the
        // detail rereads the list on resume.
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
        ViewGroup users = detail.findViewById(R.id.linear_layout_users);
        assertEquals("Bob", ((TextView) users.getChildAt(0).findViewById(R.id.tv_pseudo)).getText().toString());
        assertEquals("To sell: 1 Boxed", ((TextView) users.getChildAt(0).findViewById(R.id.tv_details)).getText().toString());
        users.getChildAt(0).performClick();

        EmailActivity email = Robolectric.buildActivity(EmailActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The send menu opens a dialog, and its positive button confirms the sending.
        shadowOf(email).clickMenuItem(R.id.menu_send_email_id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return email;
    }

    /** The e-mail reaches Bob, and Alice a copy; then the screen says so and closes. */
    @Test
    public void emailFromObjectDetailReachesTheSmtpServer() throws Exception {
        // Authentication is turned off so the server accepts the app's login, unlike the server of
        // the next test.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        try {
            EmailActivity email = sendToBob();
            // Runs the main-thread work the confirmation posted before waiting for the two
            // messages, one to Bob and Alice's copy.
            ShadowLooper.idleMainLooper();
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            awaitMain(email::isFinishing);
            assertEquals(email.getString(R.string.email_sent_to_recipient, "Bob"), ShadowToast.getTextOfLatestToast());
            // Both recipients share one domain, and the first message is the one to Bob: from
            // Alice, with a subject ending in catalog, sublevel and object names.
            MimeMessage toBob = smtp.getReceivedMessagesForDomain("x.org")[0];
            assertEquals("alice@x.org", toBob.getFrom()[0].toString());
            assertTrue(toBob.getSubject(), toBob.getSubject().endsWith("Catalog C1 / Sub S1 / F40"));
            List<String> to = new ArrayList<>();
            for (MimeMessage message : smtp.getReceivedMessages())
                to.add(message.getAllRecipients()[0].toString());
            assertEquals(List.of("bob@x.org", "alice@x.org"), to);
        } finally {
            // Stopping in finally frees the SMTP port for later tests even when an assert fails.
            smtp.stop();
        }
    }

    /** The mail server refuses the app's login: the screen stays, with the message, and says it was not sent. */
    @Test
    public void aRefusedEmailKeepsTheScreenAndSaysSo() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.start();
        try {
            EmailActivity email = sendToBob();
            String notSent = email.getString(R.string.email_not_sent_to_recipient, "Bob");
            awaitMain(() -> notSent.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(email.isFinishing());
            assertEquals(0, smtp.getReceivedMessages().length);
        } finally {
            smtp.stop();
        }
    }
}
