/*
 * Exercises the data beans against the app database that Session._db opens, with Robolectric
 * supplying Android. One test round-trips a seeded row through every CreatorDB. The others drive
 * NoteBean, CollectionBean with SublevelBean, SynthesisBean and ObjectBean through their own
 * methods and read the results back from fresh fetches. The exact row counts asserted throughout
 * assume each test starts with empty tables.
 */
package com.calmenia.mbc.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BeansTest {

	/**
	 * Takes column names and values in alternating pairs and stores each value as its
	 * String.valueOf text, so ("collection_nb_t1", 3) puts "3". An odd number of arguments runs
	 * past the array and throws, and insertOrThrow turns a rejected row into an exception.
	 */
	static void insert(String table, Object... columnValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnValues.length; i += 2)
			values.put((String) columnValues[i], String.valueOf(columnValues[i + 1]));
		Session._db.getWritableDatabase().insertOrThrow(table, null, values);
	}

	/**
	 * Each table holds a row whose every column is named after itself; the bean read back by
	 * position must write the same values under the same names, persist again and be deleted.
	 */
	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void everyBeanReadsItsRowInColumnOrderAndRoundTrips() {
		CreatorDB[] creators = { CatalogBean.CREATOR, SublevelBean.CREATOR, ObjectBean.CREATOR, CollectionBean.CREATOR, NoteBean.CREATOR,
				DownloadedCatalogBean.CREATOR, CatalogAllUsersBean.CREATOR, SublevelAllUsersBean.CREATOR, ObjectAllUsersBean.CREATOR, UserBean.CREATOR };
		SQLiteDatabase db = Session._db.getWritableDatabase();
		for (CreatorDB creator : creators) {
			ContentValues row = new ContentValues();
			Cursor info = db.rawQuery("PRAGMA table_info(" + creator.getTableName() + ")", null);
			while (info.moveToNext()) {
				String name = info.getString(1), type = info.getString(2);
				// Gives every column a distinct value, so a bean that reads or writes columns in
				// the wrong order is caught. _id gets 7 so the row can be deleted later by
				// "_id=7", and TEXT columns hold their own name. Other columns hold their
				// position, with ".5" added for REAL: a REAL column at position 4 holds "4.5" and
				// an INTEGER one at position 3 holds "3".
				row.put(name, name.equals("_id") ? "7" : type.equals("TEXT") ? name : info.getPosition() + (type.equals("REAL") ? ".5" : ""));
			}
			info.close();
			db.insertOrThrow(creator.getTableName(), null, row);

			ArrayList<PersistentBean> beans = creator.fetch(Session._db, null, null, null);
			PersistentBean bean = beans.get(0);
			ContentValues back = new ContentValues();
			bean.write(back);
			// Key sets are compared as TreeSets so column order does not matter, and the table
			// name labels a failure.
			assertEquals(creator.getTableName(), new java.util.TreeSet<>(row.keySet()), new java.util.TreeSet<>(back.keySet()));
			for (String column : row.keySet())
				assertEquals(column, row.getAsString(column), back.getAsString(column));

			// With _id cleared, persist stores a second row with a new id, as the next two asserts
			// check; deleting row 7 must then leave exactly that copy.
			bean._id = 0;
			bean.persist();
			assertTrue(bean.getId() != 7);
			assertEquals(2, creator.fetch(Session._db, null, null, null).size());
			creator.delete(Session._db, creator.fetch(Session._db, "_id=7", null, null));
			ArrayList<PersistentBean> left = creator.fetch(Session._db, null, null, null);
			assertEquals(1, left.size());
			assertEquals(bean.getId(), left.get(0).getId());
		}
	}

	@Test
	public void notesAreDeletedPerViewMode() {
		NoteBean.CreateNote("C", "S", "O", "catalog text", Session.ViewMode.CATALOGS);
		NoteBean note = NoteBean.fetchFromReference("C", "S", "O").get(0);
		NoteBean.UpdateNote(note.getId(), "C", "S", "O", "kept", Session.ViewMode.COLLECTION);
		NoteBean.CreateNote("C", "", "", "buy it", Session.ViewMode.TO_BUY);
		NoteBean.CreateNote("D", "", "", "other", Session.ViewMode.TO_BUY);

		// Three notes exist here (C/S/O, catalog C and catalog D); only catalog C's to-buy note
		// goes, leaving two.
		NoteBean.deleteAllNotesInCatalog("C", Session.ViewMode.TO_BUY);
		assertEquals(2, NoteBean.fetchAll().size());
		assertTrue(NoteBean.fetchFromReference("C", "", "").isEmpty());
		assertEquals("other", NoteBean.fetchFromReference("D", "", "").get(0).description_to_buy);

		// Deleting for one view mode blanks only that mode's text. The row survives while
		// description_collection still holds "kept", and goes once the last text is deleted.
		NoteBean.deleteNoteFromId(note.getId(), Session.ViewMode.CATALOGS);
		note = NoteBean.fetchFromReference("C", "S", "O").get(0);
		assertEquals("", note.description);
		assertEquals("kept", note.description_collection);
		NoteBean.deleteNoteFromId(note.getId(), Session.ViewMode.COLLECTION);
		assertTrue(NoteBean.fetchFromReference("C", "S", "O").isEmpty());
	}

	@Test
	public void changeCollectionStoresCountsThatTheSublevelListsRead() {
		// The names run opposite to the references, b for S1 and a for S2, so the synoptic list
		// below, which puts S2 first, shows an order other than insertion.
		insert("sublevel_table", "sublevel_reference", "S1", "sublevel_catalog_reference", "C", "sublevel_name", "b");
		insert("sublevel_table", "sublevel_reference", "S2", "sublevel_catalog_reference", "C", "sublevel_name", "a");
		CollectionBean bean = CollectionBean.fetchFromObjectReference("O1");
		// Traced through the asserts: the two +1 calls with 9 raise to_buy_nb_t2 to 2. The -1 call
		// with 4 leaves collection_nb_t1 at 0 rather than below it. The +1 call with 19 raises
		// to_exchange_nb_t4 to 1.
		bean.changeCollection("O1", "S1", "C", 1, 9);
		bean.changeCollection("O1", "S1", "C", 1, 9);
		bean.changeCollection("O1", "S1", "C", -1, 4);
		bean.changeCollection("O1", "S1", "C", 1, 19);
		assertEquals(2, bean.to_buy_nb_t2);
		assertEquals(0, bean.collection_nb_t1);
		assertEquals(1, bean.to_exchange_nb_t4);
		// A fresh fetch returns the same id, count and catalog reference, so changeCollection has
		// stored the row and not only updated the bean.
		CollectionBean stored = CollectionBean.fetchFromObjectReference("O1");
		assertEquals(bean.getId(), stored.getId());
		assertEquals(2, stored.to_buy_nb_t2);
		assertEquals("C", stored.catalogReference);
		assertTrue(CollectionBean.hasObjectFromCatalogReference("C"));
		assertFalse(CollectionBean.hasObjectFromCatalogReference("D"));

		// Outside the synoptic view, only sublevels holding objects of the mode are listed: S1 for
		// to-buy with its count of 2, and none for the collection.
		ArrayList<SublevelBean> toBuy = SublevelBean.fetchFromCatalogReference("C", Session.ViewMode.TO_BUY);
		assertEquals(1, toBuy.size());
		assertEquals("S1", toBuy.get(0).reference);
		assertEquals(2, toBuy.get(0).nb_type2);
		assertTrue(SublevelBean.fetchFromCatalogReference("C", Session.ViewMode.COLLECTION).isEmpty());

		new CollectionBean().changeCollection("O2", "S2", "C", 1, 5);
		Session._isSynopticView = true;
		// In the synoptic view every sublevel of C is listed, S1 included with 0 objects in the
		// collection, while O2 added with 5 gives S2 its count of 1.
		ArrayList<SublevelBean> synoptic = SublevelBean.fetchFromCatalogReference("C", Session.ViewMode.COLLECTION);
		Session._isSynopticView = false;
		assertEquals("S2", synoptic.get(0).reference);
		assertEquals(1, synoptic.get(0).nb_object_in_collection);
		assertEquals(0, synoptic.get(1).nb_object_in_collection);
	}

	@Test
	public void synthesisSumsCountsAndPricedValues() {
		// Prices use a comma decimal: 3 of type 1 at "12,50" give a collection value_t1 of 37.5,
		// and 1 of type 2 at "2" gives 2.0. The 2 to sell at 12,50 give 25.0, and collection_price
		// 40 becomes totalPrice.
		insert("object_table", "object_reference", "O1", "object_catalog_reference", "C", "object_param_08", "12,50", "object_param_09", "2");
		insert("object_table", "object_reference", "O2", "object_catalog_reference", "C", "object_param_08", "1");
		insert("object_table", "object_reference", "O3", "object_catalog_reference", "E");
		insert("collection_table", "collection_object_reference", "O1", "collection_catalog_reference", "C",
				"collection_nb_t1", 3, "collection_nb_t2", 1, "to_sold_nb_t1", 2, "collection_price", 40);
		CatalogBean c = new CatalogBean(), e = new CatalogBean();
		c.reference = "C";
		e.reference = "E";
		Session._CatalogBeans = new ArrayList<>(Arrays.asList(c, e));

		// every cursor of the summary is closed again
		int open = ShadowCloseGuard.getErrors().size();
		ArrayList<SynthesisBean> all = SynthesisBean.fetchAll();
		assertEquals(open, ShadowCloseGuard.getErrors().size());
		// Two entries come back: the first counts all three objects across catalogs and the second
		// is C with its two, so E gets no entry of its own.
		assertEquals(2, all.size());
		assertEquals(3, all.get(0).nbRefObjCatalog);
		SynthesisBean synthesis = all.get(1);
		assertEquals("C", synthesis.sCatalogReference);
		assertEquals(2, synthesis.nbRefObjCatalog);
		assertEquals(1, synthesis.collection.nbObject);
		assertEquals(3, synthesis.collection.nb_t1);
		assertEquals(37.5, synthesis.collection.value_t1, 1e-9);
		assertEquals(2.0, synthesis.collection.value_t2, 1e-9);
		assertEquals(40.0, synthesis.collection.totalPrice, 1e-9);
		assertEquals(25.0, synthesis.to_sold.value_t1, 1e-9);
		assertEquals(0, synthesis.to_buy.nbObject);
	}

	@Test
	public void picturesAreAddedToTheFirstFreeSlotAndRemovedWithCompaction() throws Exception {
		ObjectBean object = new ObjectBean();
		object.reference = "O1";
		object.catalogReference = "C";
		object.sublevelReference = "S";
		object.picture_filename = "official.jpg";
		object.persist();
		java.io.File source = new java.io.File(Session.getCurrentPictureFolder(), "camera.jpg");
		java.nio.file.Files.write(source.toPath(), new byte[] { 1, 2, 3 });

		// The official picture holds the first slot, so four copies fill slots 2 to 5 and a fifth
		// add finds no free slot and returns false.
		for (int i = 0; i < 4; i++)
			assertTrue(object.addPicture(Session.getAppContext(), source.getPath()));
		assertFalse(object.addPicture(Session.getAppContext(), source.getPath()));
		// Copies get a perso_ name and are stored under mbc_cars_perso/<catalog>/<sublevel>, here
		// C/S.
		String second = object.picture_filename_2;
		assertTrue(second.startsWith("perso_"));
		java.io.File folder = new java.io.File(Session.getCurrentPictureFolder() + "/mbc_cars_perso/C/S");
		assertTrue(new java.io.File(folder, second).isFile());

		String fourth = object.picture_filename_4, fifth = object.picture_filename_5;
		// Removing slot 3 moves slots 4 and 5 down one and blanks the last. It deletes that copy's
		// file, so three of the four copies remain, and persists the new order, as the stored bean
		// shows.
		assertTrue(object.removePicture(Session.getAppContext(), object.picture_filename_3));
		assertEquals(Arrays.asList("official.jpg", second, fourth, fifth, ""), Arrays.asList(object.picture_filename,
				object.picture_filename_2, object.picture_filename_3, object.picture_filename_4, object.picture_filename_5));
		assertEquals(3, folder.list().length);
		ObjectBean stored = ObjectBean.CREATOR.fetch(Session._db, null, null, null).get(0);
		assertEquals(fifth, stored.picture_filename_4);
		assertEquals("", stored.picture_filename_5);
	}
}
