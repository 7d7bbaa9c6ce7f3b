/*
 * Stores up to five note texts for a catalog, sublevel or object in one note_table row, with one
 * column per view mode. column maps a view mode to its column. Writes touch only that column:
 * CreateNote inserts an empty row and then fills it through UpdateNote. The delete methods blank
 * the column and then drop the rows whose five columns are all empty.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

/**
 * One row of note_table: the notes on a catalog, sublevel or object (empty sublevel and object
 * references for a catalog note), one text per view mode. CATALOGS uses description.
 */
public class NoteBean extends PersistentBean {

	public static final CreatorDB<NoteBean> CREATOR = new CreatorDB<NoteBean>() {
		@Override
		public NoteBean createFromCursor(Cursor cursor) {
			return new NoteBean(cursor);
		}

		@Override
		public String getTableName() {
			return "note_table";
		}
	};

	/**
	 * Appended to a WHERE clause, so it starts with " AND". ifnull makes a NULL column count as
	 * empty, like "".
	 */
	private static final String ALL_EMPTY = " AND ifnull(note_description,'')='' AND ifnull(note_description_collection,'')=''"
			+ " AND ifnull(note_description_to_buy,'')='' AND ifnull(note_description_to_sold,'')='' AND ifnull(note_description_to_exchange,'')=''";

	public String catalogReference;
	public String sublevelReference;
	public String objectReference;
	/**
	 * These defaults make a newly persisted row store empty strings rather than NULL in its five
	 * note columns.
	 */
	public String description = "";
	public String description_collection = "";
	public String description_to_buy = "";
	public String description_to_sold = "";
	public String description_to_exchange = "";

	public static ArrayList<NoteBean> fetchAll() {
		return CREATOR.fetch(Session._db, null, null, null);
	}

	public static ArrayList<NoteBean> fetchFromReference(String catalogReference, String sublevelReference, String objectReference) {
		// All three references must match exactly. A catalog note needs "" for the sublevel and
		// object arguments, because a null reference becomes the text "null".
		return CREATOR.fetch(Session._db, "note_catalog_reference=? AND note_sublevel_reference=? AND note_object_reference=?",
				new String[] { String.valueOf(catalogReference), String.valueOf(sublevelReference), String.valueOf(objectReference) }, null);
	}

	public static void CreateNote(String catalogReference, String sublevelReference, String objectReference, String text, Session.ViewMode viewMode) {
		NoteBean note = new NoteBean();
		note.catalogReference = catalogReference;
		note.sublevelReference = sublevelReference;
		note.objectReference = objectReference;
		// The row must exist first so that its id can be given to UpdateNote; the insert stores
		// empty notes.
		note.persist();
		UpdateNote(note._id, catalogReference, sublevelReference, objectReference, text, viewMode);
	}

	/** Writes text as the view mode's note of row id. */
	public static void UpdateNote(long id, String catalogReference, String sublevelReference, String objectReference, String text, Session.ViewMode viewMode) {
		ContentValues values = new ContentValues();
		// Only this column is set, so the row's other notes are left as they are.
		values.put(column(viewMode), text);
		Session._db.getWritableDatabase().update("note_table", values, "_id=?", new String[] { String.valueOf(id) });
	}

	/** Clears the view mode's note of row id; the row goes when none of its notes is left. */
	public static void deleteNoteFromId(Long id, Session.ViewMode viewMode) {
		delete(viewMode, "_id=?", String.valueOf(id));
	}

	/** Clears the view mode's notes on the catalog and everything in it; empty rows go. */
	public static void deleteAllNotesInCatalog(String catalogReference, Session.ViewMode viewMode) {
		delete(viewMode, "note_catalog_reference=?", String.valueOf(catalogReference));
	}

	private static void delete(Session.ViewMode viewMode, String where, String arg) {
		SQLiteDatabase db = Session._db.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Blanking must come before the delete: the delete removes a row only once all five of its
		// columns are empty.
		values.put(column(viewMode), "");
		db.update("note_table", values, where, new String[] { arg });
		// The where and its argument are the same as in the update, so only the rows just blanked
		// are checked.
		db.delete("note_table", where + ALL_EMPTY, new String[] { arg });
	}

	private static String column(Session.ViewMode viewMode) {
		// CATALOGS gives note_description, and a list mode gives, for example,
		// note_description_to_buy.
		return viewMode == Session.ViewMode.CATALOGS ? "note_description" : "note_description_" + CollectionBean.listOf(viewMode);
	}

	public NoteBean() {
	}

	public NoteBean(Cursor cursor) {
		// Positions 1 to 8 follow the column order of write.
		_id = cursor.getLong(0);
		catalogReference = cursor.getString(1);
		sublevelReference = cursor.getString(2);
		objectReference = cursor.getString(3);
		description = cursor.getString(4);
		description_collection = cursor.getString(5);
		description_to_buy = cursor.getString(6);
		description_to_sold = cursor.getString(7);
		description_to_exchange = cursor.getString(8);
	}

	@Override
	protected String getTableName() {
		return "note_table";
	}

	@Override
	protected void write(ContentValues values) {
		values.put("_id", _id);
		values.put("note_catalog_reference", catalogReference);
		values.put("note_sublevel_reference", sublevelReference);
		values.put("note_object_reference", objectReference);
		values.put("note_description", description);
		values.put("note_description_collection", description_collection);
		values.put("note_description_to_buy", description_to_buy);
		values.put("note_description_to_sold", description_to_sold);
		values.put("note_description_to_exchange", description_to_exchange);
	}
}
