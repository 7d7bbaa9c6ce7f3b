/*
 * Maps catalog_table rows to beans and back. Reads go through CREATOR, which builds each bean from
 * its cursor by column position. Writes go through the inherited persist, which uses write to fill
 * the columns by name. The column order of the table must therefore match the positions used in
 * the cursor constructor.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One row of catalog_table: a catalog and the names, units, types and show flags of its ten
 * object parameters (Session.initArrays reads them). isCatalogPerso is "P" for a catalog the
 * user made.
 */
public class CatalogBean extends PersistentBean {

	public static final CreatorDB<CatalogBean> CREATOR = new CreatorDB<CatalogBean>() {
		@Override
		public CatalogBean createFromCursor(Cursor cursor) {
			return new CatalogBean(cursor);
		}

		@Override
		public String getTableName() {
			return "catalog_table";
		}
	};

	public String reference;
	public String name;
	public String icon_filename;
	public String nb_object;
	public String nb_picture;
	public String nb_picture_perso;
	public String isCatalogPerso;
	/**
	 * All four arrays always hold ten entries; index 0 is parameter 01 and index 9 is parameter
	 * 10.
	 */
	public String[] param_name = new String[10];
	public String[] param_unit = new String[10];
	public String[] param_type = new String[10];
	public String[] param_show = new String[10];

	public static ArrayList<CatalogBean> fetchAll() {
		// Sorting on lower(catalog_name) puts names in order regardless of letter case.
		return CREATOR.fetch(Session._db, null, null, "lower(catalog_name) ASC");
	}

	public static ArrayList<CatalogBean> fetchFromCatalogReference(String catalogReference) {
		// String.valueOf turns a null reference into the text "null", which then matches no row.
		return CREATOR.fetch(Session._db, "catalog_reference=?", new String[] { String.valueOf(catalogReference) }, null);
	}

	public CatalogBean() {
	}

	/** Columns 1 to 7, then the names at 8, units at 18, types at 28 and show flags at 38. */
	public CatalogBean(Cursor cursor) {
		_id = cursor.getLong(0);
		reference = cursor.getString(1);
		name = cursor.getString(2);
		icon_filename = cursor.getString(3);
		nb_object = cursor.getString(4);
		nb_picture = cursor.getString(5);
		nb_picture_perso = cursor.getString(6);
		isCatalogPerso = cursor.getString(7);
		// For i = 0 the constructor reads columns 8, 18, 28 and 38; for i = 9 it reads 17, 27, 37
		// and 47, which is the last column used.
		for (int i = 0; i < 10; i++) {
			param_name[i] = cursor.getString(8 + i);
			param_unit[i] = cursor.getString(18 + i);
			param_type[i] = cursor.getString(28 + i);
			param_show[i] = cursor.getString(38 + i);
		}
	}

	@Override
	protected String getTableName() {
		return "catalog_table";
	}

	@Override
	protected void write(ContentValues values) {
		// persist removes this value for a new row and sets it again for an existing one.
		values.put("_id", _id);
		values.put("catalog_reference", reference);
		values.put("catalog_name", name);
		values.put("catalog_icon_filename", icon_filename);
		values.put("catalog_nb_object", nb_object);
		values.put("catalog_nb_picture", nb_picture);
		values.put("catalog_nb_picture_perso", nb_picture_perso);
		values.put("catalog_is_catalog_perso", isCatalogPerso);
		for (int i = 0; i < 10; i++) {
			// For i = 0 the prefix is "catalog_param_01_", giving catalog_param_01_name and the
			// other three columns. Locale.ROOT keeps the two digits ASCII in every device locale.
			String param = String.format(Locale.ROOT, "catalog_param_%02d_", i + 1);
			values.put(param + "name", param_name[i]);
			values.put(param + "unit", param_unit[i]);
			values.put(param + "type", param_type[i]);
			values.put(param + "show", param_show[i]);
		}
	}
}
