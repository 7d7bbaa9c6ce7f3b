/*
 * Tests search from the main window, the favorites list and the collection synthesis over a small
 * catalog database seeded in setUp. search rebuilds the ACTION_SEARCH intent the system would
 * deliver, with catalog and sublevel references as app data, and builds the result activity from
 * it. next follows the last activity started and checks its class, while names and row read the
 * list adapters back. tearDown clears Session's static catalog list and last searched word, so no
 * test sees another's cached values.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.CollectionBean;
import com.calmenia.mbc.data.NoteBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.SublevelBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search and favorites of the main window, and the synthesis of the collection. */
@RunWith(RobolectricTestRunner.class)
public class SearchSynthesisTest {

	/** Catalogs Cars (c1, sublevel Vans: Red camper at 12,50 and Jeep), Trucks (c2, Vans: Camper van) and Boats (c3, Sails: Sailboat). */
	@Before
	public void setUp() {
		catalog("c1", "Cars");
		catalog("c2", "Trucks");
		catalog("c3", "Boats");
		// Both c1 and c2 have a sublevel named Vans, so results must keep the catalog each object
		// came from, as the "Trucks / Vans" title checks.
		new SublevelBean("s1", "c1", "Cars", "Vans", "", "2", "0", "0", "").persist();
		new SublevelBean("s2", "c2", "Trucks", "Vans", "", "1", "0", "0", "").persist();
		new SublevelBean("s3", "c3", "Boats", "Sails", "", "1", "0", "0", "").persist();
		// param_08 holds the price, with a decimal comma; the synthesis values below are computed
		// from it.
		object("o1", "c1", "Cars", "s1", "Vans", "Red camper", "12,50");
		object("o2", "c1", "Cars", "s1", "Vans", "Jeep", "4");
		object("o3", "c2", "Trucks", "s2", "Vans", "Camper van", "");
		object("o4", "c3", "Boats", "s3", "Sails", "Sailboat", "");
	}

	@After
	public void tearDown() {
		// Session keeps these in static fields that outlive the activities, so they are reset
		// after every test.
		Session._CatalogBeans = null;
		Session._sLastResearchedWord = null;
	}

	private static void catalog(String reference, String name) {
		CatalogBean catalog = new CatalogBean();
		catalog.reference = reference;
		catalog.name = name;
		catalog.icon_filename = "";
		catalog.persist();
	}

	private static void object(String reference, String catalogRef, String catalogName, String sublevelRef, String sublevelName, String name, String price) {
		ObjectBean object = new ObjectBean();
		object.reference = reference;
		object.catalogReference = catalogRef;
		object.catalogName = catalogName;
		object.sublevelReference = sublevelRef;
		object.sublevelName = sublevelName;
		object.name = name;
		object.description = "";
		object.param_08 = price;
		object.persist();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The search intent the system delivers for MainActivity's startSearch: to its default searchable, with its app data. */
	private static AllSearchResultActivity search(String word, String catalogRef, String sublevelRef) throws PackageManager.NameNotFoundException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// onSearchRequested must return true, but no search intent is delivered here, so the next
		// steps build the one the system would send.
		assertTrue(main.onSearchRequested());
		// Reads MainActivity's android.app.default_searchable meta-data, so the intent targets the
		// same activity the manifest names.
		String searchable = main.getPackageManager().getActivityInfo(main.getComponentName(), PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable");
		Bundle appData = new Bundle();
		// Empty references narrow nothing: an empty catalog and sublevel search every catalog.
		appData.putString("CATALOG_REFERENCE", catalogRef);
		appData.putString("SUBLEVEL_REFERENCE", sublevelRef);
		Intent intent = new Intent(Intent.ACTION_SEARCH).setComponent(new ComponentName(main, searchable))
				.putExtra(SearchManager.QUERY, word).putExtra(SearchManager.APP_DATA, appData);
		return Robolectric.buildActivity(AllSearchResultActivity.class, intent).setup().get();
	}

	private static String names(Activity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.append(((ObjectBean) list.getAdapter().getItem(i)).name).append(';');
		return names.toString();
	}

	@Test
	public void aWordSearchedInTheMainWindowFindsItsObjectsInEveryCatalogAndOpensThem() throws Exception {
		AllSearchResultActivity result = search("CAMPER", "", "");

		// The match ignores case: CAMPER finds "Red camper" in Cars and "Camper van" in Trucks,
		// but not Sailboat; the title carries the count and the word.
		assertEquals("Red camper;Camper van;", names(result));
		assertEquals("2 objects : CAMPER", result.getTitle().toString());
		assertEquals("CAMPER", Session._sLastResearchedWord);

		ListView list = result.findViewById(android.R.id.list);
		// Position 1 is Camper van; opening it must switch Session to its own catalog c2 and
		// sublevel s2.
		list.performItemClick(null, 1, 1);
		ObjectDetailActivity detail = next(result, ObjectDetailActivity.class);
		assertEquals("Trucks / Vans", detail.getTitle().toString());
		assertNull(detail.getSupportActionBar().getSubtitle());
		assertEquals("c2", Session._CatalogBean.reference);
		assertEquals("s2", Session._SublevelBean.reference);
	}

	@Test
	public void anEmptyResultSaysSo() throws Exception {
		AllSearchResultActivity result = search("zeppelin", "", "");

		assertEquals("", names(result));
		assertEquals("No object : zeppelin", result.getTitle().toString());
		assertEquals(View.VISIBLE, result.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void theAppDataNarrowsTheSearchToItsCatalogAndSublevel() throws Exception {
		// Catalog c1 alone keeps Red camper; adding sublevel s2, which belongs to c2, leaves
		// nothing, so both filters apply together.
		assertEquals("Red camper;", names(search("camper", "c1", "")));
		assertEquals("", names(search("camper", "c1", "s2")));
	}

	@Test
	public void aNotedObjectShowsInTheFavorites() {
		// Only the note on o2 makes the favorites; o3's note has empty text and c3's note names no
		// object.
		NoteBean.CreateNote("c1", "s1", "o2", "mint", Session.ViewMode.TO_BUY);
		NoteBean.CreateNote("c2", "s2", "o3", "", Session.ViewMode.COLLECTION);
		NoteBean.CreateNote("c3", "", "", "catalog note", Session.ViewMode.CATALOGS);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_favorite_id);

		AllSearchResultActivity favorites = next(main, AllSearchResultActivity.class);
		assertEquals("Jeep;", names(favorites));
		assertEquals(main.getString(R.string.my_favorite_objects), favorites.getTitle().toString());
	}

	@Test
	public void theSynthesisOfACollectionShowsItsCountsAndValues() {
		// The third argument is a count: Boxed 3 + 2 = 5 for o1 and o2, valued 3 × 12,50 + 2 × 4 =
		// 45.50.
		new CollectionBean().changeCollection("o1", "s1", "c1", 3, 4);
		new CollectionBean().changeCollection("o2", "s1", "c1", 2, 4);
		new CollectionBean().changeCollection("o3", "s2", "c2", 1, 8);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.linearlayout_displaySynthesis).performClick();

		SynthesisActivity synthesis = next(main, SynthesisActivity.class);
		ListView list = synthesis.findViewById(android.R.id.list);
		// all objects, Cars and Trucks; Boats holds nothing
		assertEquals(3, list.getAdapter().getCount());
		// Row 0 totals all four objects; o3 lands under To buy with value 0.00 because its price
		// is empty.
		assertEquals("All objects: 4 objects\n" + "Collection: 2 objects\n    Boxed: 5, value 45.50\n    Price paid: 0.00\n"
				+ "To buy: 1 object\n    Boxed: 1, value 0.00\n" + "To sell: 0 objects\n" + "To exchange: 0 objects", row(list, 0));
		// Row 2 is Trucks, holding o3 alone, so its Collection line shows only the price paid.
		assertEquals("Trucks: 1 object\n" + "Collection: 0 objects\n    Price paid: 0.00\n" + "To buy: 1 object\n    Boxed: 1, value 0.00\n"
				+ "To sell: 0 objects\n" + "To exchange: 0 objects", row(list, 2));
	}

	private static String row(ListView list, int position) {
		// Joins the synthesis name and detail views of a freshly inflated row with a newline.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tv_synthesis_name)).getText() + "\n" + ((TextView) row.findViewById(R.id.tv_synthesis_detail)).getText();
	}
}
