/*
 * Builds the whole schema the first time the database is created. Each table is written as a
 * comma-separated column list that create turns into a CREATE TABLE statement, with _id added
 * first. params expands numbered column families. The *_all_users tables reuse the catalog,
 * sublevel and object lists and add INTEGER count columns, so both copies keep the same column
 * positions. Nothing is migrated when the version changes.
 */
package com.calmenia.mbc.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application database. The beans read their rows by column position, so each table lists
 * its columns in the order of its bean's Cursor constructor. Columns without a type are TEXT.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "mbc.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Seven named columns, then four families of ten parameter columns (names, units, types,
		// show), giving 47 columns after _id.
		String catalog = "catalog_reference,catalog_name,catalog_icon_filename,catalog_nb_object,catalog_nb_picture,"
				+ "catalog_nb_picture_perso,catalog_is_catalog_perso," + params("catalog_param_%02d_name") + ","
				+ params("catalog_param_%02d_unit") + "," + params("catalog_param_%02d_type") + "," + params("catalog_param_%02d_show");
		// The sublevel table reuses the column names catalog_nb_object, catalog_nb_picture and
		// catalog_nb_picture_perso, so these names are not unique to catalog_table.
		String sublevel = "sublevel_reference,sublevel_catalog_reference,sublevel_catalog_name,sublevel_name,"
				+ "sublevel_icon_filename,catalog_nb_object,catalog_nb_picture,catalog_nb_picture_perso,sublevel_is_sublevel_perso";
		// Eight named columns, ten parameters and four more picture names make 22 columns.
		// object_param_01 to object_param_10 are the columns the search matches.
		String object = "object_reference,object_sublevel_reference,object_sublevel_name,object_catalog_reference,"
				+ "object_catalog_name,object_name,object_picture_filename,object_description," + params("object_param_%02d")
				+ ",object_picture_filename_2,object_picture_filename_3,object_picture_filename_4,object_picture_filename_5";
		// These carry a type after a space, so create keeps INTEGER and does not add TEXT.
		String counts = "nb_object_to_buy INTEGER,nb_object_to_sold INTEGER,nb_object_to_exchange INTEGER";

		create(db, "catalog_table", catalog);
		create(db, "sublevel_table", sublevel);
		// Here object_is_object_perso comes straight after the shared object columns. In
		// object_all_users_table it comes after xml_users, the counts and the type columns, so the
		// two tables differ in position from that column on.
		create(db, "object_table", object + ",object_is_object_perso");
		// Each family is numbered t1 to t4 with no zero padding, for example collection_nb_t1 to
		// collection_nb_t4. These columns are NOT NULL DEFAULT 0, so inserts may leave them out.
		create(db, "collection_table", "collection_object_reference,collection_sublevel_reference,collection_catalog_reference,"
				+ params("collection_nb_t%d", 4, " INTEGER NOT NULL DEFAULT 0") + "," + params("to_buy_nb_t%d", 4, " INTEGER NOT NULL DEFAULT 0") + ","
				+ params("to_sold_nb_t%d", 4, " INTEGER NOT NULL DEFAULT 0") + "," + params("to_exchange_nb_t%d", 4, " INTEGER NOT NULL DEFAULT 0")
				+ ",collection_price REAL NOT NULL DEFAULT 0,to_buy_price REAL NOT NULL DEFAULT 0,to_sold_price REAL NOT NULL DEFAULT 0");
		create(db, "note_table", "note_catalog_reference,note_sublevel_reference,note_object_reference,note_description,"
				+ "note_description_collection,note_description_to_buy,note_description_to_sold,note_description_to_exchange");
		create(db, "downloaded_catalog_table", "downloaded_catalog_reference,downloaded_catalog_package_name,"
				+ "downloaded_catalog_package_filename,downloaded_catalog_package_version");
		create(db, "catalog_all_users_table", catalog + "," + counts);
		create(db, "sublevel_all_users_table", sublevel + "," + counts);
		create(db, "object_all_users_table", object + ",xml_users," + counts + ",type_buy,type_sold,type_exchange,object_is_object_perso");
		create(db, "user_table", "user_pseudo,user_email,user_avatar");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Creates the table with _id first, then the given columns; an untyped column is TEXT. */
	private static void create(SQLiteDatabase db, String table, String columns) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		// Splitting on commas means no column definition may contain a comma itself, such as a
		// type with two arguments.
		for (String column : columns.split(","))
			sql.append(", ").append(column).append(column.contains(" ") ? "" : " TEXT");
		db.execSQL(sql.append(")").toString());
	}

	/** "object_param_%02d" gives object_param_01,...,object_param_10. */
	private static String params(String format) {
		// Ten columns with no type, so each one becomes TEXT in create.
		return params(format, 10, "");
	}

	/**
	 * Numbers run from 1 to count inclusive. Locale.ROOT keeps the digits ASCII on any device
	 * locale, so the column names never change with the language.
	 */
	private static String params(String format, int count, String type) {
		StringBuilder columns = new StringBuilder();
		for (int i = 1; i <= count; i++)
			columns.append(i > 1 ? "," : "").append(String.format(java.util.Locale.ROOT, format, i)).append(type);
		return columns.toString();
	}
}
