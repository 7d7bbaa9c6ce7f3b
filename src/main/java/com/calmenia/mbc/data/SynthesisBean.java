/*
 * Builds a per-catalog summary of owned, to-buy, to-sell and to-exchange quantities and their
 * values from the SQLite tables object_table and collection_table. fetchAll walks the catalogs
 * held in Session and calls fetch once per catalog that has objects, and it can also add one
 * leading entry that covers every catalog. fetch runs a fixed sequence of raw queries on one
 * database handle, closing each cursor before opening the next. It packs the results into four
 * SynthesisCollection values and returns them in a SynthesisBean.
 */
package com.calmenia.mbc.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

public class SynthesisBean {

	/**
	 * Number of object_table rows in this catalog, or in the whole table when the reference is
	 * null.
	 */
	public int nbRefObjCatalog;
	public String sCatalogName;
	/**
	 * Null for the entry that sums every catalog; fetch then drops every catalog filter.
	 */
	public String sCatalogReference;
	public String icon_filename;
	/**
	 * Only collection carries a total from collection_price; to_buy, to_sold and to_exchange get
	 * 0.0 there.
	 */
	public SynthesisCollection collection;
	public SynthesisCollection to_buy;
	public SynthesisCollection to_sold;
	public SynthesisCollection to_exchange;

	public SynthesisBean(String sCatalogName, String sCatalogReference, String icon_filename, int nbRefObjCatalog, SynthesisCollection collection, SynthesisCollection to_buy, SynthesisCollection to_sold, SynthesisCollection to_exchange) {
		this.nbRefObjCatalog = nbRefObjCatalog;
		this.sCatalogName = sCatalogName;
		this.sCatalogReference = sCatalogReference;
		this.icon_filename = icon_filename;
		this.collection = collection;
		this.to_buy = to_buy;
		this.to_sold = to_sold;
		this.to_exchange = to_exchange;
	}

	/**
	 * Returns an empty list when Session holds no catalogs; otherwise any all-catalog entry comes
	 * first, then catalogs in Session order.
	 */
	public static ArrayList<SynthesisBean> fetchAll() {
		// The capacity is the catalog count, so the extra all-catalog entry may make the list grow
		// by one.
		ArrayList<SynthesisBean> result = new ArrayList<SynthesisBean>(Session._CatalogBeans.size());

		if (!Session._CatalogBeans.isEmpty()) {
			
			// The all-catalog entry is added unless the has_edit_param_names resource reads
			// exactly "yes"; it passes a null reference and an empty icon name.
			if (!Session.getAppContext().getString(R.string.has_edit_param_names).equals("yes")) result.add(fetch(null, Session.getAppContext().getString(R.string.all_objects), ""));
			
			for (CatalogBean bean : Session._CatalogBeans) {

				// initArrays runs for every catalog, including catalogs that the check below then
				// skips.
				Session.initArrays(bean);

				// A catalog gets an entry only when CollectionBean reports an object for its
				// reference.
				if (CollectionBean.hasObjectFromCatalogReference(bean.reference)) result.add(fetch(bean.reference, bean.name, bean.icon_filename));

			}
		}
		return result;
	}

	/**
	 * A null catalogreference sums over all catalogs. Every query reuses the same args array,
	 * which works because each query has either exactly one placeholder or, when args is null,
	 * none.
	 */
	public static SynthesisBean fetch(String catalogreference, String sCatalogName, String icon_filename) {

		// These four resource strings are column names in object_table for price types 1 to 4; the
		// price queries below paste them into SQL.
		String price1=Session.getAppContext().getResources().getString(R.string.prix_type1);
		String price2=Session.getAppContext().getResources().getString(R.string.prix_type2);
		String price3=Session.getAppContext().getResources().getString(R.string.prix_type3);
		String price4=Session.getAppContext().getResources().getString(R.string.prix_type4);

		// catalog reference bound as a query argument; null when all catalogs are summed
		String[] args = (catalogreference != null) ? new String[] { catalogreference } : null;

		// counting objects from catalog reference
		SQLiteDatabase db = Session._db.getWritableDatabase();
		// The WHERE clause and its placeholder are added only when a reference exists, so they
		// always match args.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM object_table " + ((catalogreference != null) ? "WHERE object_catalog_reference=?" : ""), args);
		cursor.moveToFirst();
		// Falls back to 0 when the cursor has no row or no column.
		int nbRefObjCatalog = (cursor.getCount() > 0 && cursor.getColumnCount() > 0) ? cursor.getInt(0) : 0;

		// where opens a clause for a query that has none, while where2 adds the same filter with
		// AND after an existing WHERE; both are empty without a reference.
		String where = "";
		String where2 = "";
		if (catalogreference != null) {
			where = " WHERE collection_catalog_reference=?";
			where2 = " AND collection_table.collection_catalog_reference=?";
		}

		// These doubles have no initializer, so every branch below must assign them or the code
		// will not compile; this is why each else branch sets zeros.
		double collection_all_price_t1, collection_all_price_t2, collection_all_price_t3, collection_all_price_t4, collection_total_price;
		// Counts start at 0 so they stay 0 if the sum query yields no row.
		int collection_nb_t1 = 0, collection_nb_t2 = 0, collection_nb_t3 = 0, collection_nb_t4 = 0;
		double to_buy_all_price_t1, to_buy_all_price_t2, to_buy_all_price_t3, to_buy_all_price_t4;
		int to_buy_nb_t1 = 0, to_buy_nb_t2 = 0, to_buy_nb_t3 = 0, to_buy_nb_t4 = 0;
		double to_sold_all_price_t1, to_sold_all_price_t2, to_sold_all_price_t3, to_sold_all_price_t4;
		int to_sold_nb_t1 = 0, to_sold_nb_t2 = 0, to_sold_nb_t3 = 0, to_sold_nb_t4 = 0;
		double to_exchange_all_price_t1, to_exchange_all_price_t2, to_exchange_all_price_t3, to_exchange_all_price_t4;
		int to_exchange_nb_t1 = 0, to_exchange_nb_t2 = 0, to_exchange_nb_t3 = 0, to_exchange_nb_t4 = 0;

		// Each cursor is closed before the variable is reassigned, so only one cursor is open at a
		// time.
		cursor.close();
		// only count
		cursor = db.rawQuery("SELECT SUM(collection_nb_t1), SUM(collection_nb_t2), SUM(collection_nb_t3), SUM(collection_nb_t4), " + "SUM(to_buy_nb_t1), SUM(to_buy_nb_t2), SUM(to_buy_nb_t3), SUM(to_buy_nb_t4), "
				+ "SUM(to_sold_nb_t1), SUM(to_sold_nb_t2), SUM(to_sold_nb_t3), SUM(to_sold_nb_t4), " + "SUM(to_exchange_nb_t1), SUM(to_exchange_nb_t2), SUM(to_exchange_nb_t3), SUM(to_exchange_nb_t4) " + "FROM collection_table" + where, args);
		cursor.moveToFirst();

		// Indices follow the SELECT order: 0 to 3 are the collection counts, 4 to 7 to_buy, 8 to
		// 11 to_sold, and 12 to 15 to_exchange, each for types 1 to 4.
		if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
			collection_nb_t1 = cursor.getInt(0);
			collection_nb_t2 = cursor.getInt(1);
			collection_nb_t3 = cursor.getInt(2);
			collection_nb_t4 = cursor.getInt(3);
			to_buy_nb_t1 = cursor.getInt(4);
			to_buy_nb_t2 = cursor.getInt(5);
			to_buy_nb_t3 = cursor.getInt(6);
			to_buy_nb_t4 = cursor.getInt(7);
			to_sold_nb_t1 = cursor.getInt(8);
			to_sold_nb_t2 = cursor.getInt(9);
			to_sold_nb_t3 = cursor.getInt(10);
			to_sold_nb_t4 = cursor.getInt(11);
			to_exchange_nb_t1 = cursor.getInt(12);
			to_exchange_nb_t2 = cursor.getInt(13);
			to_exchange_nb_t3 = cursor.getInt(14);
			to_exchange_nb_t4 = cursor.getInt(15);
		}

		cursor.close();
		// Counts collection rows whose four owned counts add to more than zero; for example counts
		// 0, 2, 0 and 1 sum to 3, so that row is counted.
		cursor = db.rawQuery("SELECT COUNT(*) " +
				"FROM collection_table " +				
				"WHERE (collection_nb_t1+collection_nb_t2+collection_nb_t3+collection_nb_t4) > 0" + where2, args);
		cursor.moveToFirst();
		int collection_obj_nb = (cursor.getCount() > 0 && cursor.getColumnCount() > 0) ? cursor.getInt(0) : 0;
		// Price queries run only when some row holds owned items; otherwise all values, total
		// price included, are zero.
		if (collection_obj_nb>0){
			cursor.close();
			// Sums collection_price over joined rows, not limited to rows whose counts are
			// positive.
			cursor = db.rawQuery("SELECT  " +										
					"SUM(collection_table.collection_price) FROM object_table, collection_table " +
					"WHERE collection_table.collection_object_reference=object_table.object_reference" + where2,args);
			cursor.moveToFirst();

			// Any exception while reading the sum gives a total of 0.0.
			try {
				collection_total_price = (cursor.getCount() > 0 && cursor.getColumnCount() > 0) ? cursor.getDouble(0) :0.0;
			}
			catch (Exception e){
				collection_total_price=0.0;
			}

			// Each price column name comes from a string resource and is pasted into the SQL, so
			// it must name a column of object_table; an empty name drops that type, whose column
			// is a plain 0 so each type keeps its index. REPLACE turns a decimal comma into a dot
			// before the multiply, e.g. a price of "12,50" with collection_nb_t1 of 3 adds 37.5.
			String sQuery = "";
			if (price1.length() > 0)
				sQuery = " SUM(REPLACE(object_table." + price1 + ", ',', '.') * collection_table.collection_nb_t1)";
			else
				sQuery = " 0";

			if (price2.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price2 + ", ',', '.') * collection_table.collection_nb_t2)";
			else
				sQuery += ", 0";

			if (price3.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price3 + ", ',', '.') * collection_table.collection_nb_t3)";
			else
				sQuery += ", 0";

			if (price4.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price4 + ", ',', '.') * collection_table.collection_nb_t4)";
			else
				sQuery += ", 0";


			cursor.close();
			cursor = db.rawQuery("SELECT " + sQuery + " " + "FROM object_table, collection_table " + "WHERE collection_table.collection_object_reference=object_table.object_reference" + where2, args);
			cursor.moveToFirst();

			if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {

				// A column is read only for a named price type; unnamed types take 0.0 and skip
				// their placeholder column.
				collection_all_price_t1 = price1.length() > 0 ? cursor.getDouble(0) : 0.0;
				collection_all_price_t2 = price2.length() > 0 ? cursor.getDouble(1) : 0.0;
				collection_all_price_t3 = price3.length() > 0 ? cursor.getDouble(2) : 0.0;
				collection_all_price_t4 = price4.length() > 0 ? cursor.getDouble(3) : 0.0;	

			}
			else{
				collection_all_price_t1 = 0;
				collection_all_price_t2 = 0;
				collection_all_price_t3 = 0;
				collection_all_price_t4 = 0;
			}
		}
		else{
			collection_all_price_t1 = 0;
			collection_all_price_t2 = 0;
			collection_all_price_t3 = 0;
			collection_all_price_t4 = 0;
			collection_total_price = 0;
		}

		cursor.close();
		cursor = db.rawQuery("SELECT COUNT(*) " +
				"FROM collection_table " +
				"WHERE (to_buy_nb_t1+to_buy_nb_t2+to_buy_nb_t3+to_buy_nb_t4) > 0" + where2, args);
		cursor.moveToFirst();
		int to_buy_obj_nb = (cursor.getCount() > 0 && cursor.getColumnCount() > 0) ? cursor.getInt(0) : 0;
		// Same steps as the collection block but weighted by to_buy counts, and with no
		// collection_price total.
		if (to_buy_obj_nb>0){


			String sQuery = "";
			if (price1.length() > 0)
				sQuery = " SUM(REPLACE(object_table." + price1 + ", ',', '.') * collection_table.to_buy_nb_t1)";
			else
				sQuery = " 0";

			if (price2.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price2 + ", ',', '.') * collection_table.to_buy_nb_t2)";
			else
				sQuery += ", 0";

			if (price3.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price3 + ", ',', '.') * collection_table.to_buy_nb_t3)";
			else
				sQuery += ", 0";

			if (price4.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price4 + ", ',', '.') * collection_table.to_buy_nb_t4)";
			else
				sQuery += ", 0";




			// The count cursor is closed here only on this path; on the else path the next
			// section's close handles it.
			cursor.close();
			cursor = db.rawQuery("SELECT " + sQuery + " " + "FROM object_table, collection_table " + "WHERE collection_table.collection_object_reference=object_table.object_reference" + where2, args);
			cursor.moveToFirst();

			if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {


				to_buy_all_price_t1 = price1.length() > 0 ? cursor.getDouble(0) : 0.0;
				to_buy_all_price_t2 = price2.length() > 0 ? cursor.getDouble(1) : 0.0;
				to_buy_all_price_t3 = price3.length() > 0 ? cursor.getDouble(2) : 0.0;
				to_buy_all_price_t4 = price4.length() > 0 ? cursor.getDouble(3) : 0.0;				


			}
			else{
				to_buy_all_price_t1 = 0;
				to_buy_all_price_t2 = 0;
				to_buy_all_price_t3 = 0;
				to_buy_all_price_t4 = 0;
			}

		}
		else{
			to_buy_all_price_t1 = 0;
			to_buy_all_price_t2 = 0;
			to_buy_all_price_t3 = 0;
			to_buy_all_price_t4 = 0;
		}

		cursor.close();
		cursor = db.rawQuery("SELECT COUNT(*) " +
				"FROM collection_table " +				
				"WHERE (to_sold_nb_t1+to_sold_nb_t2+to_sold_nb_t3+to_sold_nb_t4) > 0" + where2, args);
		cursor.moveToFirst();
		int to_sold_obj_nb = (cursor.getCount() > 0 && cursor.getColumnCount() > 0) ? cursor.getInt(0) : 0;
		// Mirrors the to_buy block, using to_sold counts.
		if (to_sold_obj_nb>0){


			String sQuery = "";
			if (price1.length() > 0)
				sQuery = " SUM(REPLACE(object_table." + price1 + ", ',', '.') * collection_table.to_sold_nb_t1)";
			else
				sQuery = " 0";

			if (price2.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price2 + ", ',', '.') * collection_table.to_sold_nb_t2)";
			else
				sQuery += ", 0";

			if (price3.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price3 + ", ',', '.') * collection_table.to_sold_nb_t3)";
			else
				sQuery += ", 0";

			if (price4.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price4 + ", ',', '.') * collection_table.to_sold_nb_t4)";
			else
				sQuery += ", 0";


			cursor.close();
			cursor = db.rawQuery("SELECT " + sQuery + " " + "FROM object_table, collection_table " + "WHERE collection_table.collection_object_reference=object_table.object_reference" + where2, args);
			cursor.moveToFirst();

			if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {


				to_sold_all_price_t1 = price1.length() > 0 ? cursor.getDouble(0) : 0.0;
				to_sold_all_price_t2 = price2.length() > 0 ? cursor.getDouble(1) : 0.0;
				to_sold_all_price_t3 = price3.length() > 0 ? cursor.getDouble(2) : 0.0;
				to_sold_all_price_t4 = price4.length() > 0 ? cursor.getDouble(3) : 0.0;	


			}

			else{
				to_sold_all_price_t1 = 0;
				to_sold_all_price_t2 = 0;
				to_sold_all_price_t3 = 0;
				to_sold_all_price_t4 = 0;
			}

		}
		else{
			to_sold_all_price_t1 = 0;
			to_sold_all_price_t2 = 0;
			to_sold_all_price_t3 = 0;
			to_sold_all_price_t4 = 0;
		}


		cursor.close();
		cursor = db.rawQuery("SELECT COUNT(*) " +
				"FROM collection_table " +				
				"WHERE (to_exchange_nb_t1+to_exchange_nb_t2+to_exchange_nb_t3+to_exchange_nb_t4) > 0" + where2, args);
		cursor.moveToFirst();
		int to_exchange_obj_nb = (cursor.getCount() > 0 && cursor.getColumnCount() > 0) ? cursor.getInt(0) : 0;
		// Mirrors the to_buy block, using to_exchange counts.
		if (to_exchange_obj_nb>0){


			String sQuery = "";
			if (price1.length() > 0)
				sQuery = " SUM(REPLACE(object_table." + price1 + ", ',', '.') * collection_table.to_exchange_nb_t1)";
			else
				sQuery = " 0";

			if (price2.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price2 + ", ',', '.') * collection_table.to_exchange_nb_t2)";
			else
				sQuery += ", 0";

			if (price3.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price3 + ", ',', '.') * collection_table.to_exchange_nb_t3)";
			else
				sQuery += ", 0";

			if (price4.length() > 0)
				sQuery += ", SUM(REPLACE(object_table." + price4 + ", ',', '.') * collection_table.to_exchange_nb_t4)";
			else
				sQuery += ", 0";


			cursor.close();
			cursor = db.rawQuery("SELECT " + sQuery + " " + "FROM object_table, collection_table " + "WHERE collection_table.collection_object_reference=object_table.object_reference" + where2, args);
			cursor.moveToFirst();


			if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {


				to_exchange_all_price_t1 = price1.length() > 0 ? cursor.getDouble(0) : 0.0;
				to_exchange_all_price_t2 = price2.length() > 0 ? cursor.getDouble(1) : 0.0;
				to_exchange_all_price_t3 = price3.length() > 0 ? cursor.getDouble(2) : 0.0;
				to_exchange_all_price_t4 = price4.length() > 0 ? cursor.getDouble(3) : 0.0;	


			}
			else{
				to_exchange_all_price_t1 = 0;
				to_exchange_all_price_t2 = 0;
				to_exchange_all_price_t3 = 0;
				to_exchange_all_price_t4 = 0;
			}

		}
		else{
			to_exchange_all_price_t1 = 0;
			to_exchange_all_price_t2 = 0;
			to_exchange_all_price_t3 = 0;
			to_exchange_all_price_t4 = 0;
		}


		// Closes whichever cursor is still open from the last section.
		cursor.close();

		SynthesisCollection collection = new SynthesisCollection(collection_obj_nb,
				collection_nb_t1, collection_nb_t2, collection_nb_t3, collection_nb_t4,
				collection_all_price_t1, collection_all_price_t2, collection_all_price_t3, collection_all_price_t4, collection_total_price);
		// Passes 0.0 as the total price because only owned items have a collection_price sum.
		SynthesisCollection to_buy = new SynthesisCollection(to_buy_obj_nb,
				to_buy_nb_t1, to_buy_nb_t2, to_buy_nb_t3, to_buy_nb_t4,
				to_buy_all_price_t1, to_buy_all_price_t2, to_buy_all_price_t3, to_buy_all_price_t4,0.0);
		SynthesisCollection to_sold = new SynthesisCollection(to_sold_obj_nb,
				to_sold_nb_t1, to_sold_nb_t2, to_sold_nb_t3, to_sold_nb_t4,
				to_sold_all_price_t1, to_sold_all_price_t2, to_sold_all_price_t3, to_sold_all_price_t4,0.0);
		SynthesisCollection to_exchange = new SynthesisCollection(to_exchange_obj_nb,
				to_exchange_nb_t1, to_exchange_nb_t2, to_exchange_nb_t3, to_exchange_nb_t4,
				to_exchange_all_price_t1, to_exchange_all_price_t2, to_exchange_all_price_t3, to_exchange_all_price_t4,0.0);

		// With a null reference, the returned bean is the all-catalog summary.
		return new SynthesisBean(sCatalogName, catalogreference, icon_filename, nbRefObjCatalog, collection, to_buy, to_sold, to_exchange);
	}

}
