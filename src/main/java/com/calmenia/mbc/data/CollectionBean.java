/*
 * Maps collection_table rows, one per object, and changes single counts in place. Reads use
 * CREATOR or the private query helper, which returns raw string rows for the aggregate queries.
 * changeCollection finds or creates the object's row, then updates one count column in SQL and
 * re-reads the row into this bean. LISTS ties the four list names to their column groups, and
 * listOf maps a view mode to one of them.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

/**
 * One row of collection_table: the counts of one object in the four lists (collection, to buy,
 * to sell, to exchange), each in four types, and three prices. Column positions: 1 to 3 are the
 * object, sublevel and catalog references, 4 to 7 collection_nb_t1..t4, 8 to 11 to_buy, 12 to 15
 * to_sold, 16 to 19 to_exchange, then collection_price, to_buy_price and to_sold_price.
 */
public class CollectionBean extends PersistentBean {

	public static final CreatorDB<CollectionBean> CREATOR = new CreatorDB<CollectionBean>() {
		@Override
		public CollectionBean createFromCursor(Cursor cursor) {
			return new CollectionBean(cursor);
		}

		@Override
		public String getTableName() {
			return "collection_table";
		}
	};

	/**
	 * The order must match the column groups 4 to 7, 8 to 11, 12 to 15 and 16 to 19.
	 * changeCollection, write and hasObjectFromCatalogReference all index into it by that order.
	 */
	private static final String[] LISTS = { "collection", "to_buy", "to_sold", "to_exchange" };

	public String objectReference;
	public String sublevelReference;
	public String catalogReference;
	public int collection_nb_t1, collection_nb_t2, collection_nb_t3, collection_nb_t4;
	public int to_buy_nb_t1, to_buy_nb_t2, to_buy_nb_t3, to_buy_nb_t4;
	public int to_sold_nb_t1, to_sold_nb_t2, to_sold_nb_t3, to_sold_nb_t4;
	public int to_exchange_nb_t1, to_exchange_nb_t2, to_exchange_nb_t3, to_exchange_nb_t4;
	public double collection_price;
	public double to_buy_price;
	public double to_sold_price;

	public static ArrayList<CollectionBean> fetchAll() {
		return CREATOR.fetch(Session._db, null, null, null);
	}

	/** The object's row, or a new empty bean (not yet stored) when it has none. */
	public static CollectionBean fetchFromObjectReference(String objectReference) {
		ArrayList<CollectionBean> beans = CREATOR.fetch(Session._db, "collection_object_reference=?", new String[] { String.valueOf(objectReference) }, null);
		// The returned empty bean has _id 0, so its first persist inserts a new row instead of
		// replacing one.
		if (beans.isEmpty()) {
			CollectionBean bean = new CollectionBean();
			bean.objectReference = objectReference;
			return bean;
		}
		return beans.get(0);
	}

	/** Column prefix of a view mode's list: collection, to_buy, to_sold or to_exchange. */
	public static String listOf(Session.ViewMode viewMode) {
		// Ordinals 0 and 1 both give "collection", 2 gives "to_buy", 3 "to_sold" and 4
		// "to_exchange". No other ordinal has an entry.
		return LISTS[Math.max(viewMode.ordinal() - 1, 0)];
	}

	/** One {sublevel reference, number of objects held} per sublevel of the catalog that holds some. */
	public static ArrayList<String[]> fetchAllFromCatalogReferenceForSynopticView(String catalogReference) {
		// COUNT(*) counts rows, that is objects, and only rows whose four collection counts add up
		// to more than 0. Each value comes back as a string.
		return query("SELECT collection_sublevel_reference, COUNT(*) FROM collection_table WHERE collection_catalog_reference=? AND "
				+ "(collection_nb_t1+collection_nb_t2+collection_nb_t3+collection_nb_t4)>0 GROUP BY collection_sublevel_reference", catalogReference);
	}

	/**
	 * One {sublevel reference, t1, t2, t3, t4} per sublevel of the catalog with something in the
	 * view mode's list; tN is the sum of that list's type N counts.
	 */
	public static ArrayList<String[]> fetchAllFromCatalogReferenceForViewMode(Session.ViewMode viewMode, String catalogReference) {
		// For a to-buy view mode p is "to_buy_nb_t", so the sums are over to_buy_nb_t1 to
		// to_buy_nb_t4.
		String p = listOf(viewMode) + "_nb_t";
		return query("SELECT collection_sublevel_reference, SUM(" + p + "1), SUM(" + p + "2), SUM(" + p + "3), SUM(" + p + "4) FROM collection_table"
				+ " WHERE collection_catalog_reference=? AND (" + p + "1+" + p + "2+" + p + "3+" + p + "4)>0 GROUP BY collection_sublevel_reference", catalogReference);
	}

	/** True when an object of the catalog has a count above 0 in any list. */
	public static boolean hasObjectFromCatalogReference(String catalogReference) {
		// Starting at "0" lets every one of the sixteen terms be added as "+column", giving
		// "0+collection_nb_t1+...+to_exchange_nb_t4".
		StringBuilder sum = new StringBuilder("0");
		for (String list : LISTS)
			for (int t = 1; t <= 4; t++)
				sum.append('+').append(list).append("_nb_t").append(t);
		return !query("SELECT _id FROM collection_table WHERE collection_catalog_reference=? AND (" + sum + ")>0 LIMIT 1", catalogReference).isEmpty();
	}

	/**
	 * Reads every column of every row as a string and closes the cursor before returning. The
	 * single argument binds the one ? in sql.
	 */
	private static ArrayList<String[]> query(String sql, String catalogReference) {
		ArrayList<String[]> rows = new ArrayList<>();
		Cursor cursor = Session._db.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(catalogReference) });
		while (cursor.moveToNext()) {
			String[] row = new String[cursor.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = cursor.getString(i);
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	/**
	 * Adds delta to the count at column position columnIndex (4 to 19, see the class comment),
	 * never below 0. The object's row is created first when it has none. This bean then holds the
	 * stored row.
	 */
	public void changeCollection(String objectReference, String sublevelReference, String catalogReference, int delta, int columnIndex) {
		// A bean that has not been stored takes the id of the object's existing row, so a second
		// row is not inserted for the same object.
		if (_id == 0) {
			CollectionBean stored = fetchFromObjectReference(objectReference);
			_id = stored._id;
		}
		this.objectReference = objectReference;
		this.sublevelReference = sublevelReference;
		this.catalogReference = catalogReference;
		// Inserts this bean's current values, which gives it the id used by the update below.
		if (_id == 0)
			persist();
		// For columnIndex 9: (9 - 4) / 4 = 1 picks to_buy, and (9 - 4) % 4 + 1 = 2 gives
		// to_buy_nb_t2. Index 19 gives to_exchange_nb_t4.
		String column = LISTS[(columnIndex - 4) / 4] + "_nb_t" + ((columnIndex - 4) % 4 + 1);
		SQLiteDatabase db = Session._db.getWritableDatabase();
		// The sum and the floor at 0 are worked out in SQL from the stored value, not from this
		// bean's fields; a count of 1 with delta -3 becomes 0.
		db.execSQL("UPDATE collection_table SET " + column + "=MAX(0," + column + "+?) WHERE _id=?", new Object[] { delta, _id });
		// Re-reading brings every field of this bean in line with the row just updated.
		Cursor cursor = db.rawQuery("SELECT * FROM collection_table WHERE _id=?", new String[] { String.valueOf(_id) });
		if (cursor.moveToFirst())
			read(cursor);
		cursor.close();
	}

	public CollectionBean() {
	}

	public CollectionBean(Cursor cursor) {
		read(cursor);
	}

	/**
	 * Reads by position, so it relies on the column order given in the class comment.
	 */
	private void read(Cursor cursor) {
		_id = cursor.getLong(0);
		objectReference = cursor.getString(1);
		sublevelReference = cursor.getString(2);
		catalogReference = cursor.getString(3);
		collection_nb_t1 = cursor.getInt(4);
		collection_nb_t2 = cursor.getInt(5);
		collection_nb_t3 = cursor.getInt(6);
		collection_nb_t4 = cursor.getInt(7);
		to_buy_nb_t1 = cursor.getInt(8);
		to_buy_nb_t2 = cursor.getInt(9);
		to_buy_nb_t3 = cursor.getInt(10);
		to_buy_nb_t4 = cursor.getInt(11);
		to_sold_nb_t1 = cursor.getInt(12);
		to_sold_nb_t2 = cursor.getInt(13);
		to_sold_nb_t3 = cursor.getInt(14);
		to_sold_nb_t4 = cursor.getInt(15);
		to_exchange_nb_t1 = cursor.getInt(16);
		to_exchange_nb_t2 = cursor.getInt(17);
		to_exchange_nb_t3 = cursor.getInt(18);
		to_exchange_nb_t4 = cursor.getInt(19);
		collection_price = cursor.getDouble(20);
		to_buy_price = cursor.getDouble(21);
		to_sold_price = cursor.getDouble(22);
	}

	@Override
	protected String getTableName() {
		return "collection_table";
	}

	@Override
	protected void write(ContentValues values) {
		values.put("_id", _id);
		values.put("collection_object_reference", objectReference);
		values.put("collection_sublevel_reference", sublevelReference);
		values.put("collection_catalog_reference", catalogReference);
		int[] counts = { collection_nb_t1, collection_nb_t2, collection_nb_t3, collection_nb_t4, to_buy_nb_t1, to_buy_nb_t2, to_buy_nb_t3, to_buy_nb_t4,
				to_sold_nb_t1, to_sold_nb_t2, to_sold_nb_t3, to_sold_nb_t4, to_exchange_nb_t1, to_exchange_nb_t2, to_exchange_nb_t3, to_exchange_nb_t4 };
		// i / 4 picks the list and i % 4 + 1 the type; i = 6 writes to_buy_nb_t3, the seventh
		// entry of counts.
		for (int i = 0; i < 16; i++)
			values.put(LISTS[i / 4] + "_nb_t" + (i % 4 + 1), counts[i]);
		values.put("collection_price", collection_price);
		values.put("to_buy_price", to_buy_price);
		values.put("to_sold_price", to_sold_price);
	}
}
