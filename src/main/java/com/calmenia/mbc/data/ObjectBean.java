/*
 * Maps object_table rows to beans and manages each object's five picture slots. The cursor
 * constructor also loads the object's CollectionBean, so each fetched object costs one more query.
 * addPicture and removePicture keep the slots packed through checkAllPictures, copy or delete the
 * file in the object's personal folder, and store the object with persist.
 * fetchFromSublevelReference narrows the objects to one list's holdings by joining against
 * collection_table.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.calmenia.mbc.R;
import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One row of object_table, with the object's counts from collection_table. Its five picture
 * slots are filled from the first; pictures the user added are named with prefix_catalog_perso
 * and kept in folder_catalog_perso/catalogReference/sublevelReference.
 */
public class ObjectBean extends PersistentBean {

	public static final CreatorDB<ObjectBean> CREATOR = new CreatorDB<ObjectBean>() {
		@Override
		public ObjectBean createFromCursor(Cursor cursor) {
			return new ObjectBean(cursor);
		}

		@Override
		public String getTableName() {
			return "object_table";
		}
	};

	public String reference;
	public String sublevelReference;
	public String sublevelName;
	public String catalogReference;
	public String catalogName;
	public String name;
	public String picture_filename;
	public String description;
	public String param_01, param_02, param_03, param_04, param_05, param_06, param_07, param_08, param_09, param_10;
	public String picture_filename_2, picture_filename_3, picture_filename_4, picture_filename_5;
	public String isObjectPerso;
	/**
	 * Never null after either constructor; for an object with no collection row it is an unstored
	 * bean.
	 */
	public CollectionBean collection;

	public ObjectBean() {
		collection = new CollectionBean();
	}

	/** Columns in object_table order: references and names 1 to 8, params 9 to 18, pictures 19 to 22, perso 23. */
	public ObjectBean(Cursor cursor) {
		_id = cursor.getLong(0);
		reference = cursor.getString(1);
		sublevelReference = cursor.getString(2);
		sublevelName = cursor.getString(3);
		catalogReference = cursor.getString(4);
		catalogName = cursor.getString(5);
		name = cursor.getString(6);
		picture_filename = cursor.getString(7);
		description = cursor.getString(8);
		param_01 = cursor.getString(9);
		param_02 = cursor.getString(10);
		param_03 = cursor.getString(11);
		param_04 = cursor.getString(12);
		param_05 = cursor.getString(13);
		param_06 = cursor.getString(14);
		param_07 = cursor.getString(15);
		param_08 = cursor.getString(16);
		param_09 = cursor.getString(17);
		param_10 = cursor.getString(18);
		picture_filename_2 = cursor.getString(19);
		picture_filename_3 = cursor.getString(20);
		picture_filename_4 = cursor.getString(21);
		picture_filename_5 = cursor.getString(22);
		isObjectPerso = cursor.getString(23);
		collection = CollectionBean.fetchFromObjectReference(reference);
	}

	/**
	 * Slot order: index 0 is picture_filename and index 4 is picture_filename_5. setPictures
	 * writes them back in the same order.
	 */
	private String[] pictures() {
		return new String[] { picture_filename, picture_filename_2, picture_filename_3, picture_filename_4, picture_filename_5 };
	}

	private void setPictures(String[] p) {
		picture_filename = p[0];
		picture_filename_2 = p[1];
		picture_filename_3 = p[2];
		picture_filename_4 = p[3];
		picture_filename_5 = p[4];
	}

	/** Turns null slots into "" and moves the filled slots to the front, in their order. */
	public void checkAllPictures() {
		// {"a", null, "", "b", null} becomes {"a", "b", "", "", ""}.
		String[] packed = { "", "", "", "", "" };
		int n = 0;
		for (String picture : pictures())
			if (picture != null && picture.length() > 0)
				packed[n++] = picture;
		setPictures(packed);
	}

	private File persoFolder(Context context) {
		// The folder is built from the current picture folder, the personal folder name, the
		// catalog reference and the sublevel reference.
		return new File(Session.getCurrentPictureFolder() + "/" + context.getString(R.string.folder_catalog_perso) + "/" + catalogReference + "/" + sublevelReference);
	}

	/**
	 * Copies the file into the personal folder under a new personal name, puts that name in the
	 * first empty slot and stores the object. False when all five slots are full or the copy fails.
	 */
	public boolean addPicture(Context context, String sourceFilePath) {
		// After packing, the first "" is the first free slot and every filled slot comes before
		// it.
		checkAllPictures();
		String[] p = pictures();
		// -1 when all five slots hold a picture.
		int slot = java.util.Arrays.asList(p).indexOf("");
		if (slot < 0)
			return false;
		// The slot keeps two pictures added within the same millisecond apart
		String fileName = String.format(Locale.ROOT, "%s%s_%d_%d.jpg", context.getString(R.string.prefix_catalog_perso),
				Utils.replaceBadCharacters(reference), System.currentTimeMillis(), slot);
		try {
			// On failure the slots and the stored row are left unchanged.
			Utils.copyFile(new File(sourceFilePath), persoFolder(context).getPath(), fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The slot is filled only once the copy has succeeded.
		p[slot] = fileName;
		setPictures(p);
		persist();
		return true;
	}

	/**
	 * Deletes the personal picture's file, empties its slot, moves the later pictures up and
	 * stores the object. False when no slot holds that name.
	 */
	public boolean removePicture(Context context, String pictureName) {
		String[] p = pictures();
		int slot = java.util.Arrays.asList(p).indexOf(pictureName);
		// An empty name is refused because it would match an empty slot.
		if (slot < 0 || pictureName.length() == 0)
			return false;
		// The result of delete is not checked, so the slot is cleared even when the file was not
		// there.
		new File(persoFolder(context), pictureName).delete();
		p[slot] = "";
		setPictures(p);
		// Repacking moves the later pictures up: removing "b" from {"a", "b", "c", "", ""} leaves
		// {"a", "c", "", "", ""}.
		checkAllPictures();
		persist();
		return true;
	}

	@Override
	protected String getTableName() {
		return "object_table";
	}

	@Override
	protected void write(ContentValues values) {
		values.put("_id", _id);
		values.put("object_reference", reference);
		values.put("object_sublevel_reference", sublevelReference);
		values.put("object_sublevel_name", sublevelName);
		values.put("object_catalog_reference", catalogReference);
		values.put("object_catalog_name", catalogName);
		values.put("object_name", name);
		values.put("object_picture_filename", picture_filename);
		values.put("object_description", description);
		String[] params = { param_01, param_02, param_03, param_04, param_05, param_06, param_07, param_08, param_09, param_10 };
		for (int i = 0; i < 10; i++)
			values.put(String.format(Locale.ROOT, "object_param_%02d", i + 1), params[i]);
		values.put("object_picture_filename_2", picture_filename_2);
		values.put("object_picture_filename_3", picture_filename_3);
		values.put("object_picture_filename_4", picture_filename_4);
		values.put("object_picture_filename_5", picture_filename_5);
		values.put("object_is_object_perso", isObjectPerso);
	}

	/**
	 * The objects of a sublevel of a catalog. In a list's view mode only those with a count in
	 * that list, except in the synoptic collection view, which keeps them all.
	 */
	public static ArrayList<ObjectBean> fetchFromSublevelReference(String catalogReference, String sublevelReference, Session.ViewMode viewMode) {
		String where = "object_catalog_reference=? AND object_sublevel_reference=?";
		// CATALOGS mode and the synoptic collection view skip the filter; every other mode keeps
		// only objects with a count above 0 in its list.
		if (viewMode != Session.ViewMode.CATALOGS && !(Session._isSynopticView && viewMode == Session.ViewMode.COLLECTION)) {
			String p = CollectionBean.listOf(viewMode) + "_nb_t";
			where += " AND object_reference IN (SELECT collection_object_reference FROM collection_table WHERE collection_catalog_reference=object_catalog_reference"
					+ " AND (" + p + "1+" + p + "2+" + p + "3+" + p + "4)>0)";
		}
		// The ORDER BY text comes from a string resource.
		return CREATOR.fetch(Session._db, where, new String[] { String.valueOf(catalogReference), String.valueOf(sublevelReference) },
				Session.getAppContext().getString(R.string.object_sort_order));
	}

	public static ArrayList<ObjectBean> fetchFromReference(String reference, String sublevelReference) {
		// Unlike the other fetches, the references are bound as given, without String.valueOf.
		return CREATOR.fetch(Session._db, "object_reference=? AND object_sublevel_reference=?", new String[] { reference, sublevelReference }, null);
	}

	/** The ten parameters, param_01 first. */
	public String[] params() {
		return new String[] { param_01, param_02, param_03, param_04, param_05, param_06, param_07, param_08, param_09, param_10 };
	}

	/**
	 * p needs at least ten entries; entries after the tenth are ignored.
	 */
	public void setParams(String[] p) {
		param_01 = p[0];
		param_02 = p[1];
		param_03 = p[2];
		param_04 = p[3];
		param_05 = p[4];
		param_06 = p[5];
		param_07 = p[6];
		param_08 = p[7];
		param_09 = p[8];
		param_10 = p[9];
	}
}
