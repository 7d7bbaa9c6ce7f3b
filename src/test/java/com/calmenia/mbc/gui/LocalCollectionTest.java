/*
 * Each test gets a fresh database seeded by setUp, and drives the real screens the way a user
 * would. Screens are opened either by building an activity directly or through next, which follows
 * the intent the previous screen started. Much of the state passes through Session's static fields
 * (the current catalog, sublevel, object list and view mode). So tests set those fields before
 * building a screen, and tearDown resets what would otherwise leak into the next test. Saves,
 * moves and removals run in the background, so tests wait on AsyncTaskExecutorTest.awaitMain for
 * the screen to finish before checking the database and the picture folders.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.CollectionBean;
import com.calmenia.mbc.data.NoteBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.task.AsyncTaskExecutorTest;
import com.calmenia.mbc.task.elementModifier.ElementModifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The user's own collection: browse, create, modify, move and remove catalogs, sublevels, objects and notes. */
@RunWith(RobolectricTestRunner.class)
public class LocalCollectionTest {

	private CatalogBean catalog;

	/** Catalog c1 "Cars" (the user's, parameter "Year") with sublevels s1 "Vans" and s2 "Buses", and object o1 "Camper" in s1. */
	@Before
	public void setUp() {
		// modifyObjectIntent and the object list screens fill this list, so it is cleared to keep
		// a list from an earlier test out of this one.
		Session._ObjectBeans = null;
		catalog = new CatalogBean();
		catalog.reference = "c1";
		catalog.name = "Cars";
		catalog.icon_filename = "";
		catalog.nb_object = "1";
		catalog.isCatalogPerso = "P";
		catalog.param_name[0] = "Year";
		catalog.persist();
		Session._CatalogBean = catalog;
		// initArrays takes its parameters from the catalog, which is where the form's "Year" field
		// hint comes from in the sublevel and object test.
		Session.initArrays(catalog);
		new SublevelBean("s1", "c1", "Cars", "Vans", "", "1", "0", "1", "P").persist();
		new SublevelBean("s2", "c1", "Cars", "Buses", "", "0", "0", "0", "P").persist();
		ObjectBean object = new ObjectBean();
		object.reference = "o1";
		object.catalogReference = "c1";
		object.sublevelReference = "s1";
		object.catalogName = "Cars";
		object.sublevelName = "Vans";
		object.name = "Camper";
		object.picture_filename = "perso_o1.jpg";
		object.isObjectPerso = "P";
		object.persist();
	}

	/** Session's state outlives a test: leave it as a start finds it. */
	@After
	public void tearDown() {
		Session._CatalogBeans = null;
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Fails on a null intent if the screen started nothing, or on the assert if it started
		// another screen. The new activity is built from that exact intent, so its extras are the
		// ones the app set.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The name is set before OK is pressed; the wait ends when the form finishes itself, which the
	 * empty-name test shows does not happen for a refused name.
	 */
	private static void save(AddModifyElementActivity form, String name) throws InterruptedException {
		((EditText) form.findViewById(R.id.et_name)).setText(name);
		form.findViewById(R.id.btn_ok).performClick();
		AsyncTaskExecutorTest.awaitMain(form::isFinishing);
	}

	/** A catalog row's popup entry, the row tagged as MainCatalogListFragment tags it. */
	private static void popup(MainActivity main, int itemId, String hasNote, String noteId) {
		View row = main.findViewById(R.id.pager);
		// manageNote reads the tagged row before the menu click, so the click acts on catalog c1.
		// hasNote fills two slots of the tag and noteId the fifth.
		row.setTag(new String[] { "Cars", "c1", hasNote, hasNote, noteId, "P", "", "1", "0" });
		main.manageNote(row);
		main.onMenuItemClick(new RoboMenuItem(itemId));
	}

	private static void confirm() {
		// Presses OK on the newest dialog, then idles the looper so the confirmed action's posted
		// work runs before the test checks anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static MainActivity main(Session.ViewMode viewMode) {
		// The view mode is set after setup, so it applies to the actions the test triggers next.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Session.setCurrentViewMode(viewMode);
		return main;
	}

	/**
	 * Besides the intent, this sets Session's current sublevel, object list and object to s1 and
	 * o1. The new-catalog test calls it only for that effect and ignores the intent.
	 */
	private static Intent modifyObjectIntent() {
		Session._SublevelBean = SublevelBean.fetchFromSublevelReference("s1").get(0);
		Session._ObjectBeans = ObjectBean.fetchFromSublevelReference("c1", "s1", Session.ViewMode.CATALOGS);
		Session._ObjectBean = Session._ObjectBeans.get(0);
		// as ObjectDetailActivity's editObject builds it
		return new Intent(Session.getAppContext(), AddModifyElementActivity.class)
				.putExtra(MainActivity.EXTRA_MESSAGE_MODIFY_OR_CREATE, "MODIFY_OBJECT")
				.putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_REF, "c1").putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NAME, "Cars")
				.putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_ICON_FILENAME, "").putExtra(MainActivity.EXTRA_MESSAGE_SUBLEVEL_REF, "s1")
				.putExtra(MainActivity.EXTRA_MESSAGE_SUBLEVEL_NAME, "Vans").putExtra(MainActivity.EXTRA_MESSAGE_OBJECT_REF, "o1");
	}

	@Test
	public void aNewCatalogFromTheMainWindowIsTheUsersOwn() throws Exception {
		MainActivity main = main(Session.ViewMode.CATALOGS);
		shadowOf(main).clickMenuItem(R.id.menu_add_new_catalog_id);
		save(next(main, AddModifyElementActivity.class), "Stamps");

		// Index 1 is the second catalog, after the c1 seeded by setUp.
		CatalogBean created = CatalogBean.fetchAll().get(1);
		assertEquals("Stamps", created.name);
		assertEquals("P", created.isCatalogPerso);
		// The main window's catalog list in Session was refreshed to hold both catalogs.
		assertEquals(2, Session._CatalogBeans.size());
	}

	/** The detail counts only the types its catalog's PRICE parameters name: a catalog made in the app names them. */
	@Test
	public void anObjectOfANewCatalogHasItsTypesToCount() throws Exception {
		MainActivity main = main(Session.ViewMode.CATALOGS);
		shadowOf(main).clickMenuItem(R.id.menu_add_new_catalog_id);
		save(next(main, AddModifyElementActivity.class), "Stamps");
		modifyObjectIntent();
		// The arrays come from the new catalog while Session's current object is still o1, so the
		// type label shown comes from the new catalog's parameters.
		Session.initArrays(CatalogBean.fetchAll().get(1));
		Session._ModeDetailOrManageCollection = true;
		ObjectDetailActivity detail = Robolectric.buildActivity(ObjectDetailActivity.class).setup().get();

		TextView type1 = detail.findViewById(R.id.tv_title_collection_type1);
		assertTrue(type1.isShown());
		assertEquals("Boxed", type1.getText().toString());
	}

	@Test
	public void aCatalogRenamedFromItsPopupRenamesItsSublevelsAndObjectsToo() throws Exception {
		MainActivity main = main(Session.ViewMode.CATALOGS);
		popup(main, R.id.menu_modify_catalog_id, "NO", "0");
		AddModifyElementActivity form = next(main, AddModifyElementActivity.class);
		// The form opens filled with the catalog's current name.
		assertEquals("Cars", ((EditText) form.findViewById(R.id.et_name)).getText().toString());
		save(form, "Old cars");

		assertEquals("Old cars", CatalogBean.fetchFromCatalogReference("c1").get(0).name);
		// s2 holds no object, so this checks that the rename reaches every sublevel row and not
		// only rows reached through objects.
		assertEquals("Old cars", SublevelBean.fetchFromSublevelReference("s2").get(0).catalogName);
		assertEquals("Old cars", ObjectBean.fetchFromReference("o1", "s1").get(0).catalogName);
	}

	@Test
	public void aLongTapOnTheUsersSublevelRenamesIt() throws Exception {
		SublevelsActivity sublevels = Robolectric.buildActivity(SublevelsActivity.class).setup().get();
		ListView list = sublevels.findViewById(android.R.id.list);
		// Position 1 holds s1 "Vans", the same row the sublevel and object test clicks.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AddModifyElementActivity form = next(sublevels, AddModifyElementActivity.class);
		assertEquals("Vans", ((EditText) form.findViewById(R.id.et_name)).getText().toString());
		save(form, "Campers");

		assertEquals("Campers", SublevelBean.fetchFromSublevelReference("s1").get(0).name);
		assertEquals("Campers", ObjectBean.fetchFromReference("o1", "s1").get(0).sublevelName);
	}

	@Test
	public void anEmptyNameIsRefused() throws Exception {
		AddModifyElementActivity form = Robolectric.buildActivity(AddModifyElementActivity.class, modifyObjectIntent()).setup().get();
		((EditText) form.findViewById(R.id.et_name)).setText("  ");
		form.findViewById(R.id.btn_ok).performClick();
		// A refused name starts no background work to wait for, so the test sleeps briefly and
		// idles the looper. A save that had gone through would then have finished the form.
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();

		assertFalse(form.isFinishing());
		assertEquals(form.getString(R.string.name_is_empty), ShadowToast.getTextOfLatestToast());
		// The spaces-only name is treated as empty, and the stored name is unchanged.
		assertEquals("Camper", ObjectBean.fetchFromReference("o1", "s1").get(0).name);
	}

	@Test
	public void sublevelsAndObjectsOpenDownToTheObjectDetailAndAreCreatedFromTheActionBar() throws Exception {
		SublevelsActivity sublevels = Robolectric.buildActivity(SublevelsActivity.class).setup().get();
		ListView list = sublevels.findViewById(android.R.id.list);
		// Both seeded sublevels are listed; clicking position 1 makes s1 the current sublevel
		// before the objects screen opens.
		assertEquals(2, list.getCount());
		list.performItemClick(null, 1, 1);
		assertEquals("s1", Session._SublevelBean.reference);
		ObjectsActivity objects = next(sublevels, ObjectsActivity.class);

		shadowOf(objects).clickMenuItem(R.id.menu_add_element_id);
		AddModifyElementActivity form = next(objects, AddModifyElementActivity.class);
		((EditText) form.findViewById(R.id.et_description)).setText("Blue");
		// Child 2 of the form's element layout is the first parameter field; its hint is the
		// catalog's first parameter name.
		EditText year = (EditText) ((android.view.ViewGroup) form.findViewById(R.id.ll_element)).getChildAt(2);
		assertEquals("Year", year.getHint().toString());
		year.setText("1968");
		save(form, "Bus");
		// Index 0 is the new "Bus", ahead of "Camper" in the list.
		ObjectBean bus = ObjectBean.fetchFromSublevelReference("c1", "s1", Session.ViewMode.CATALOGS).get(0);
		assertEquals(List.of("Blue", "1968", "P", "Vans"), List.of(bus.description, bus.param_01, bus.isObjectPerso, bus.sublevelName));
		// Adding the object raises both the sublevel's and the catalog's object count from the
		// seeded 1 to 2.
		assertEquals("2", SublevelBean.fetchFromSublevelReference("s1").get(0).nb_object);
		assertEquals("2", CatalogBean.fetchFromCatalogReference("c1").get(0).nb_object);

		// A fresh objects screen loads the list again. Position 1 is now Camper, and Session holds
		// the whole list of two so the detail screen can page through it.
		objects = Robolectric.buildActivity(ObjectsActivity.class).setup().get();
		list = objects.findViewById(android.R.id.list);
		list.performItemClick(null, 1, 1);
		assertEquals("Camper", Session._ObjectBean.name);
		assertEquals(2, Session._ObjectBeans.size());
		assertEquals("Bus", Session._ObjectBeans.get(0).name);
		// The detail title joins the catalog and sublevel names.
		assertEquals("Cars / Vans", next(objects, ObjectDetailActivity.class).getTitle().toString());

		// Back on the sublevels screen, the same action-bar entry creates a sublevel: personal and
		// with no objects.
		shadowOf(sublevels).clickMenuItem(R.id.menu_add_element_id);
		save(next(sublevels, AddModifyElementActivity.class), "Trucks");
		SublevelBean trucks = SublevelBean.fetchFromSublevelName("c1", "Trucks").get(0);
		assertEquals(List.of("P", "0"), List.of(trucks.isSublevelPerso, trucks.nb_object));
	}

	@Test
	public void aModifiedObjectIsStoredAndShownAgain() throws Exception {
		AddModifyElementActivity form = Robolectric.buildActivity(AddModifyElementActivity.class, modifyObjectIntent()).setup().get();
		assertEquals("Camper", ((EditText) form.findViewById(R.id.et_name)).getText().toString());
		save(form, "Camper van");

		assertEquals("Camper van", ObjectBean.fetchFromReference("o1", "s1").get(0).name);
		// Session's current object is updated too, so the detail screen reopened after the form
		// shows the new name.
		assertEquals("Camper van", Session._ObjectBean.name);
	}

	/** The move carries the object's counts, notes and pictures; both sublevels' counts follow. */
	@Test
	public void anObjectMovedFromItsEditorEndsInTheChosenSublevel() throws Exception {
		// The personal picture sits under mbc_cars_perso in a folder per catalog and sublevel
		// reference, so a move between sublevels has to move the file.
		File picture = new File(Session.getCurrentPictureFolder() + "/mbc_cars_perso/c1/s1/perso_o1.jpg");
		picture.getParentFile().mkdirs();
		picture.createNewFile();
		new CollectionBean().changeCollection("o1", "s1", "c1", 2, 4);
		NoteBean.CreateNote("c1", "s1", "o1", "dented", Session.ViewMode.CATALOGS);
		AddModifyElementActivity form = Robolectric.buildActivity(AddModifyElementActivity.class, modifyObjectIntent()).setup().get();
		form.findViewById(R.id.btn_move).performClick();
		Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
		SublevelSelectorActivity selector = Robolectric.buildActivity(SublevelSelectorActivity.class, intent).setup().get();
		((ListView) selector.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		AsyncTaskExecutorTest.awaitMain(selector::isFinishing);

		assertEquals("Buses", ObjectBean.fetchFromReference("o1", "s2").get(0).sublevelName);
		assertEquals("s2", Session._ObjectBean.sublevelReference);
		SublevelBean from = SublevelBean.fetchFromSublevelReference("s1").get(0), to = SublevelBean.fetchFromSublevelReference("s2").get(0);
		// Counts follow the object: s1 drops to no objects and no personal pictures, and s2 gains
		// one of each.
		assertEquals(List.of("0", "0", "1", "1"), List.of(from.nb_object, from.nb_picture_perso, to.nb_object, to.nb_picture_perso));
		// In the COLLECTION view only s2 is listed, because the collection count set above moved
		// with the object.
		ArrayList<SublevelBean> inCollection = SublevelBean.fetchFromCatalogReference("c1", Session.ViewMode.COLLECTION);
		assertEquals(1, inCollection.size());
		assertEquals(2, inCollection.get(0).nb_type1);
		assertEquals("s2", inCollection.get(0).reference);
		assertEquals(1, NoteBean.fetchFromReference("c1", "s2", "o1").size());
		assertTrue(new File(Session.getCurrentPictureFolder() + "/mbc_cars_perso/c1/s2/perso_o1.jpg").exists());
		assertFalse(picture.exists());

		// Passing the selector's result back to the form closes the form as well.
		shadowOf(form).receiveResult(intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		assertTrue(form.isFinishing());
	}

	/** Recreated (turned) while the move runs, the selector shows its progress and closes at the move's end. */
	@Test
	public void aSelectorRecreatedDuringTheMoveClosesAtItsEnd() throws Exception {
		AddModifyElementActivity form = Robolectric.buildActivity(AddModifyElementActivity.class, modifyObjectIntent()).setup().get();
		form.findViewById(R.id.btn_move).performClick();
		ActivityController<SublevelSelectorActivity> controller = Robolectric.buildActivity(SublevelSelectorActivity.class,
				shadowOf(form).getNextStartedActivityForResult().intent).setup();
		// The move waits for the database while this thread holds a transaction
		SQLiteDatabase db = Session._db.getWritableDatabase();
		// Holding the transaction keeps the move in progress long enough for the recreate to
		// happen mid-move.
		db.beginTransaction();
		((ListView) controller.get().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		AsyncTaskExecutorTest.awaitMain(ElementModifier.getInstance()::isInProgress);
		// The selector is recreated while the move is still blocked, so the new instance has to
		// pick up the running move rather than start another.
		controller.recreate();
		// Ending the transaction lets the move reach the database and finish.
		db.endTransaction();
		SublevelSelectorActivity selector = controller.get();
		assertEquals(View.VISIBLE, selector.findViewById(R.id.pb_move_object).getVisibility());
		AsyncTaskExecutorTest.awaitMain(selector::isFinishing);
		// The recreated selector, not the original, returns RESULT_OK once the move ends.
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		assertEquals("s2", ObjectBean.fetchFromReference("o1", "s2").get(0).sublevelReference);
	}

	@Test
	public void aCatalogNoteIsAddedThenRemovedFromThePopup() throws Exception {
		// In the TO_BUY view, a note's text goes into description_to_buy and description stays
		// empty.
		MainActivity main = main(Session.ViewMode.TO_BUY);
		popup(main, R.id.menu_add_note_id, "NO", "0");
		NoteActivity note = next(main, NoteActivity.class);
		((EditText) note.findViewById(R.id.et_note)).setText("Only red ones");
		note.findViewById(R.id.btn_ok).performClick();
		assertTrue(note.isFinishing());
		// A catalog-level note is stored with empty sublevel and object references.
		NoteBean stored = NoteBean.fetchFromReference("c1", "", "").get(0);
		assertEquals(List.of("", "Only red ones"), List.of(stored.description, stored.description_to_buy));

		// Removal uses the note id carried in the row's tag.
		popup(main, R.id.menu_remove_note_id, "YES", String.valueOf(stored.getId()));
		assertTrue(NoteBean.fetchAll().isEmpty());

		// One object note and one catalog note: removing all notes from the catalog's popup
		// removes both.
		NoteBean.CreateNote("c1", "s1", "o1", "scratched", Session.ViewMode.TO_BUY);
		NoteBean.CreateNote("c1", "", "", "all", Session.ViewMode.TO_BUY);
		popup(main, R.id.menu_remove_all_notes_id, "YES", "0");
		assertTrue(NoteBean.fetchAll().isEmpty());
	}

	@Test
	public void aCatalogRemovedFromThePopupLosesItsRowsAndFolders() throws Exception {
		// One file in the catalog's official picture folder and its personal folder, to check that
		// removal deletes both.
		File official = new File(Session.getCurrentPictureFolder() + "/mbc_cars/c1/s1/o1.jpg"), perso = new File(Session.getCurrentPictureFolder() + "/mbc_cars_perso/c1");
		official.getParentFile().mkdirs();
		official.createNewFile();
		perso.mkdirs();
		new CollectionBean().changeCollection("o1", "s1", "c1", 1, 4);
		NoteBean.CreateNote("c1", "", "", "mine", Session.ViewMode.CATALOGS);
		MainActivity main = main(Session.ViewMode.CATALOGS);
		popup(main, R.id.menu_remove_catalog_id, "YES", "0");
		confirm();
		// Confirming does not remove anything in place; it starts the removal screen, which runs
		// the work and finishes itself.
		CatalogRemoveActivity remove = next(main, CatalogRemoveActivity.class);
		AsyncTaskExecutorTest.awaitMain(remove::isFinishing);

		assertEquals(100, ((ProgressBar) remove.findViewById(R.id.pb_remove_catalog)).getProgress());
		// c1 was the only catalog, so every table its rows were spread over must now be empty; the
		// table name labels any failure.
		for (String table : new String[] { "catalog_table", "sublevel_table", "object_table", "collection_table", "note_table" })
			assertEquals(table, 0, android.database.DatabaseUtils.queryNumEntries(Session._db.getReadableDatabase(), table));
		// The parent of the object's folder is the catalog's folder, which is gone, while the
		// mbc_cars root below is kept.
		assertFalse(official.getParentFile().getParentFile().exists());
		assertFalse(perso.exists());
		assertTrue(new File(Session.getCurrentPictureFolder() + "/mbc_cars").isDirectory());
	}

	/** Reopened from the home screen's banner once the removal is over, the screen only closes. */
	@Test
	public void theRemoveScreenReopenedWithNothingRunningRemovesNothing() {
		Intent intent = new Intent(Session.getAppContext(), CatalogRemoveActivity.class)
				.putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NAME, "empty").putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_FOLDER_NAME, "empty");
		assertTrue(Robolectric.buildActivity(CatalogRemoveActivity.class, intent).setup().get().isFinishing());
		// The seeded catalog is still there, since the reopened screen ran no removal.
		assertEquals(1, CatalogBean.fetchAll().size());
	}

	/** Outside the catalogs view the popup empties only that list's counts and notes, and keeps the catalog. */
	@Test
	public void removingACatalogFromAListEmptiesOnlyThatList() {
		CollectionBean counts = new CollectionBean();
		counts.changeCollection("o1", "s1", "c1", 2, 4);
		// Two count changes on the same object, one landing in each list, so removing from
		// COLLECTION can be seen to leave the to-buy count of 1.
		counts.changeCollection("o1", "s1", "c1", 1, 8);
		NoteBean.CreateNote("c1", "", "", "wanted", Session.ViewMode.TO_BUY);
		// The update sets the collection text on the same note, so a single note carries text for
		// both lists.
		NoteBean.UpdateNote(NoteBean.fetchAll().get(0).getId(), "c1", "", "", "shelf", Session.ViewMode.COLLECTION);
		MainActivity main = main(Session.ViewMode.COLLECTION);
		popup(main, R.id.menu_remove_catalog_id, "YES", "0");
		confirm();

		counts = CollectionBean.fetchFromObjectReference("o1");
		assertEquals(List.of(0, 1), List.of(counts.collection_nb_t1, counts.to_buy_nb_t1));
		NoteBean note = NoteBean.fetchAll().get(0);
		assertEquals(List.of("", "wanted"), List.of(note.description_collection, note.description_to_buy));
		assertEquals(1, CatalogBean.fetchAll().size());
	}

	/** A list's view mode shows only the objects with a count in that list; the synoptic collection view shows them all. */
	@Test
	public void aListShowsOnlyTheObjectsItHolds() {
		ObjectBean other = new ObjectBean();
		other.reference = "o2";
		other.catalogReference = "c1";
		other.sublevelReference = "s1";
		other.name = "Hearse";
		other.persist();
		// Only o2 gets a count, and the TO_BUY and COLLECTION views differ because of it.
		new CollectionBean().changeCollection("o2", "s1", "c1", 1, 9);

		assertEquals(2, ObjectBean.fetchFromSublevelReference("c1", "s1", Session.ViewMode.CATALOGS).size());
		assertEquals("o2", ObjectBean.fetchFromSublevelReference("c1", "s1", Session.ViewMode.TO_BUY).get(0).reference);
		assertEquals(1, ObjectBean.fetchFromSublevelReference("c1", "s1", Session.ViewMode.TO_BUY).size());
		assertTrue(ObjectBean.fetchFromSublevelReference("c1", "s1", Session.ViewMode.COLLECTION).isEmpty());
		// The synoptic view lists every object of the sublevel in the COLLECTION view, whether or
		// not it has a count.
		Session._isSynopticView = true;
		assertEquals(2, ObjectBean.fetchFromSublevelReference("c1", "s1", Session.ViewMode.COLLECTION).size());
	}
}
