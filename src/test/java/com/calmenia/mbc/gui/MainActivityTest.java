/*
 * Drives MainActivity under Robolectric through its tabs, action bar, home-screen links and
 * per-row popup menus, and checks which screen each action starts and with which extras. The data
 * must be persisted first, through catalog() and twoCatalogs(), because main() builds the activity
 * and its lists are filled during setup. tab() selects a pager page and finds that page's
 * MainCatalogListFragment list. popup() opens a row's menu on that list and can click one entry,
 * and yes() confirms the dialog a removal shows. Started intents are read with
 * getNextStartedActivity and reduced to a short class name by name(), while Session holds the view
 * mode and chosen catalog shared with the app.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calmenia.mbc.R;
import com.calmenia.mbc.StartTest;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.CollectionBean;
import com.calmenia.mbc.data.NoteBean;
import com.calmenia.mbc.data.SublevelBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Persists a catalog with fixed counts of 3 objects and 4 pictures, which the Excel export
	 * test reads back as "3 4". type fills isCatalogPerso: twoCatalogs passes "P" for the user's
	 * own catalog and "D" for a downloaded one.
	 */
	static CatalogBean catalog(String reference, String name, String type) {
		CatalogBean catalog = new CatalogBean();
		catalog.reference = reference;
		catalog.name = name;
		catalog.isCatalogPerso = type;
		catalog.icon_filename = "";
		catalog.nb_object = "3";
		catalog.nb_picture = "4";
		catalog.persist();
		return catalog;
	}

	/**
	 * setup() runs the activity through create, start and resume and makes it visible, so views
	 * and fragments exist before a test reads them.
	 */
	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Shows the tab and returns its list. */
	static ListView tab(MainActivity main, int position) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position);
		// Runs pending main-thread work so the fragment of the newly selected page is attached and
		// its list filled before the search below.
		ShadowLooper.idleMainLooper();
		// The manager holds several tab fragments, so they are matched by their "viewpager_main"
		// argument rather than by order; only pages the pager has already created can be found.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof MainCatalogListFragment && fragment.requireArguments().getInt("viewpager_main") == position)
				return ((MainCatalogListFragment) fragment).getListView();
		throw new AssertionError("no tab " + position);
	}

	/** Opens the popup of the row and returns its entries; picks the entry titled pick if one is given. */
	static List<String> popup(ListView list, int row, String pick) {
		// row is a child index of the list as laid out, so only rows on screen can be used; the
		// tap goes to the row's tv_catalog_popup view, which opens a popup window.
		list.getChildAt(row).findViewById(R.id.tv_catalog_popup).performClick();
		ShadowLooper.idleMainLooper();
		// The menu is read from the latest popup window the application shadow saw, and its
		// content view is cast to a ListView.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		List<String> entries = new ArrayList<>();
		// Every entry is recorded even after pick has been clicked, so the caller always gets the
		// whole menu; a null pick clicks nothing.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			String entry = menu.getAdapter().getItem(i).toString();
			entries.add(entry);
			if (entry.equals(pick))
				menu.performItemClick(menu.getChildAt(i), i, i);
		}
		// Lets the click's effects (a dialog, a started screen or changed data) run before the
		// caller checks them.
		ShadowLooper.idleMainLooper();
		return entries;
	}

	@Test
	public void theMainWindowHasItsTabsAndEachSetsItsViewMode() {
		MainActivity main = main();
		ViewPager pager = main.findViewById(R.id.pager);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		assertEquals(List.of("Home", "Catalogs", "Collection", "To buy", "To sell", "To exchange"), titles);
		// Position 4 is the "To sell" tab, and selecting it is enough to switch Session to the
		// TO_SOLD view mode.
		pager.setCurrentItem(4);
		assertEquals(Session.ViewMode.TO_SOLD, Session.getCurrentViewMode());
	}

	@Test
	public void theHomeScreenOpensAboutAndTheHelpPage() throws Exception {
		MainActivity main = main();
		// The welcome text opens the about screen, which must show the app version string.
		main.findViewById(R.id.textWelcome).performClick();
		Activity about = StartTest.start(shadowOf(main).getNextStartedActivity());
		assertTrue(StartTest.screenText(about).contains(main.getString(R.string.app_version)));

		// The help button opens a screen whose first content child is a WebView loaded with the
		// English help URL, the default locale under Robolectric.
		main.findViewById(R.id.textView_btn_09).performClick();
		Activity help = StartTest.start(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.menu_help), help.getTitle());
		WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(main.getString(R.string.urlHelp_en), shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void theActionBarCreatesACatalogAndSearchesTheFavorites() {
		MainActivity main = main();
		// Selecting a tab sets the view mode, as the first test shows for tab 4, so the menu items
		// below act on the Catalogs tab.
		tab(main, 1);
		shadowOf(main).clickMenuItem(R.id.menu_add_new_catalog_id);
		Intent create = shadowOf(main).getNextStartedActivity();
		assertEquals("CREATE_CATALOG", create.getStringExtra(MainActivity.EXTRA_MESSAGE_MODIFY_OR_CREATE));
		shadowOf(main).clickMenuItem(R.id.menu_favorite_id);
		assertEquals(".AllSearchResultActivity", name(shadowOf(main).getNextStartedActivity()));
	}

	/** Cars (the user's, a catalog note and a sublevel note) and Trains (downloaded, no note). */
	private static void twoCatalogs() {
		// Cars is persisted first, and the tests treat it as row 0 with Trains as row 1.
		catalog("cars", "Cars", "P");
		catalog("trains", "Trains", "D");
		// An empty sublevel reference makes a note on the catalog itself, while "s1" makes a
		// sublevel note; both belong to Cars.
		NoteBean.CreateNote("cars", "", "", "Red ones", Session.ViewMode.CATALOGS);
		NoteBean.CreateNote("cars", "s1", "", "Vans", Session.ViewMode.CATALOGS);
	}

	@Test
	public void eachEntryOfACatalogRowsPopupOpensItsScreen() {
		twoCatalogs();
		MainActivity main = main();
		ListView list = tab(main, 1);
		// Row 1 is Trains, which has no note and is downloaded, so its menu lacks the note,
		// catalog-modify and Excel entries that Cars on row 0 shows.
		assertEquals(List.of("Add a note", "Remove the catalog", "Save as PDF"), popup(list, 1, null));
		assertEquals(List.of("Modify the note", "Remove the note", "Remove all notes", "Modify the catalog", "Remove the catalog",
				"Save as PDF", "Save as Excel"), popup(list, 0, "Modify the note"));
		Intent note = shadowOf(main).getNextStartedActivity();
		assertEquals(".NoteActivity cars", name(note) + " " + note.getStringExtra(MainActivity.EXTRA_MESSAGE_NOTE_CATALOG_REFERENCE));
		// An empty object reference marks the note being edited as the catalog-level one.
		assertEquals("", note.getStringExtra(MainActivity.EXTRA_MESSAGE_NOTE_OBJECT_REFERENCE));

		popup(list, 0, "Modify the catalog");
		Intent modify = shadowOf(main).getNextStartedActivity();
		assertEquals(".AddModifyElementActivity MODIFY_CATALOG cars Cars", name(modify) + " " + modify.getStringExtra(MainActivity.EXTRA_MESSAGE_MODIFY_OR_CREATE)
				+ " " + modify.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_REF) + " " + modify.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NAME));

		popup(list, 0, "Save as PDF");
		Intent pdf = shadowOf(main).getNextStartedActivity();
		assertEquals(".PdfExportActivity cars", name(pdf) + " " + pdf.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_REF));
		// The export path ends with the catalog's name, Cars, rather than its reference.
		assertTrue(pdf.getStringExtra(MainActivity.EXTRA_MESSAGE_PDF_EXPORT_FILE).endsWith("/Cars.pdf"));

		popup(list, 0, "Save as Excel");
		Intent excel = shadowOf(main).getNextStartedActivity();
		// The counts 3 and 4 come from catalog() and are passed on as extras.
		assertEquals(".CatalogExportExcelActivity cars 3 4", name(excel) + " " + excel.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_REF) + " "
				+ excel.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NB_OBJECT) + " " + excel.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NB_PICTURE));
		assertTrue(excel.getStringExtra(MainActivity.EXTRA_MESSAGE_EXCEL_EXPORT_FILE).endsWith("/Cars.xls"));

		popup(list, 0, "Remove the catalog");
		// Removal asks for confirmation first, and only the yes answer starts
		// CatalogRemoveActivity, whose folder name extra is the reference "cars".
		yes();
		Intent remove = shadowOf(main).getNextStartedActivity();
		assertEquals(".CatalogRemoveActivity Cars cars", name(remove) + " " + remove.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NAME)
				+ " " + remove.getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_FOLDER_NAME));
	}

	@Test
	public void notesRemovedFromARowsPopupLeaveItsRowOnceTheWaitIsOver() throws Exception {
		twoCatalogs();
		// The controller is kept so the test can pause and resume the activity as a return from
		// the waiting screen would.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ListView list = tab(main, 1);
		popup(list, 0, "Remove the note");
		// Only the catalog note is removed, so the sublevel note "Vans" is the one left.
		assertEquals(1, NoteBean.fetchAll().size());
		// The removal starts a WaitingActivity, and one second of main-looper time lets it finish
		// by itself.
		Activity waiting = StartTest.start(shadowOf(main).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(waiting.isFinishing());
		// After the redraw, row 0 offers "Add a note" because the catalog note is gone, yet still
		// "Remove all notes" because of the sublevel note.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Add a note", "Remove all notes", "Modify the catalog", "Remove the catalog", "Save as PDF", "Save as Excel"),
				popup(list, 0, "Remove all notes"));
		// "Remove all notes" also deletes the sublevel note and again redraws through
		// WaitingActivity.
		assertEquals(0, NoteBean.fetchAll().size());
		assertEquals(".WaitingActivity", name(shadowOf(main).getNextStartedActivity()));
	}

	@Test
	public void listTabsShowTheCatalogsHoldingSomethingAndRemovalZeroesOnlyThatList() {
		twoCatalogs();
		// The sublevel's "10" is the total that the synoptic view shows at the end of this test.
		new SublevelBean("s1", "cars", "Cars", "Vans", "", "10", "0", "0", "").persist();
		// These two changes put object o1 of Cars in both the collection list and the to-buy list,
		// as the tabs below show.
		new CollectionBean().changeCollection("o1", "s1", "cars", 2, 4);
		new CollectionBean().changeCollection("o1", "s1", "cars", 1, 9);
		MainActivity main = main();
		ListView toBuy = tab(main, 3);
		// Trains holds nothing, so only Cars is listed in the To buy tab.
		assertEquals(1, toBuy.getAdapter().getCount());
		assertEquals("1 Loose", ((TextView) toBuy.getChildAt(0).findViewById(R.id.tv_catalog_details)).getText().toString());

		ListView collection = tab(main, 2);
		assertEquals("2 Boxed", ((TextView) collection.getChildAt(0).findViewById(R.id.tv_catalog_details)).getText().toString());
		assertTrue(popup(collection, 0, "Remove from the collection").contains("Remove from the collection"));
		yes();
		CollectionBean counts = CollectionBean.fetchFromObjectReference("o1");
		// After the confirmation, only the collection count falls to 0, while the to-buy count of
		// 1 is kept.
		assertEquals("0 1", counts.collection_nb_t1 + " " + counts.to_buy_nb_t2);
		assertEquals(".WaitingActivity", name(shadowOf(main).getNextStartedActivity()));

		// Puts o1 back into the collection so the synoptic view has something to count.
		new CollectionBean().changeCollection("o1", "s1", "cars", 1, 5);
		// In synoptic mode a row shows "sublevel: held / total", so "Vans: 1 / 10" pairs the new
		// count with the sublevel's total.
		shadowOf(main).clickMenuItem(R.id.menu_synoptic_id);
		ShadowLooper.idleMainLooper();
		// The list is looked up again, since the switch can rebuild the tab's list.
		collection = tab(main, 2);
		assertEquals("Vans: 1 / 10", ((TextView) collection.getChildAt(0).findViewById(R.id.tv_catalog_details)).getText().toString());
	}

	@Test
	public void aTapOnACatalogBrowsesIntoIt() {
		twoCatalogs();
		MainActivity main = main();
		ListView list = tab(main, 1);
		// Tapping Trains on row 1 stores it in Session._CatalogBean before SublevelsActivity is
		// started.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(".SublevelsActivity", name(shadowOf(main).getNextStartedActivity()));
		assertEquals("trains", Session._CatalogBean.reference);
	}

	/** Answers yes to the dialog shown. */
	private static void yes() {
		// Clicks the positive button of the most recent alert dialog, then idles so the answer's
		// effects run before the caller checks them.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String name(Intent intent) {
		String name = intent.getComponent().getClassName();
		// Keeps the last segment with its dot, for example com.calmenia.mbc.gui.NoteActivity gives
		// ".NoteActivity", which the assertions join with extras.
		return name.substring(name.lastIndexOf('.'));
	}
}
