/*
 * Maps rows of sublevel_all_users_table to beans that carry a sublevel's descriptive strings plus
 * counts of objects to buy, sell and exchange, and passes them between components as Parcelables.
 * The static fetch methods build SQL where clauses and delegate to CREATOR, which builds each bean
 * from a cursor row. write supplies the column values used for saves. All database access goes
 * through Session._db. The cursor constructor reads columns by position, so the table's column
 * order must match the order write lists them, and the parcel constructor must read fields in the
 * order writeToParcel writes them.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmenia.mbc.R;
import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

public class SublevelAllUsersBean extends PersistentBean implements Parcelable 
{	
	/**
	 * Serves both Parcelable unpacking and database reads; its getTableName names the table that
	 * CREATOR.fetch and delete work on.
	 */
	public static final CreatorDB<SublevelAllUsersBean> CREATOR = new CreatorDB<SublevelAllUsersBean>() 
	{
		@Override
		public SublevelAllUsersBean createFromParcel(Parcel in) 
		{
			return new SublevelAllUsersBean(in);
		}
		
		@Override
		public SublevelAllUsersBean[] newArray(int size) 
		{
			return new SublevelAllUsersBean[size];
		}
		
		@Override
		public SublevelAllUsersBean createFromCursor(Cursor cursor) 
		{
			return new SublevelAllUsersBean(cursor);
		}
		
		@Override
		public String getTableName() 
		{
			return "sublevel_all_users_table";			
		}
	};
	public String reference;
	public String catalogReference;
	public String catalogName;
	public String name;
	public String icon_filename;
	public String nb_object;
	public String nb_picture;
	public String nb_picture_perso;
	public String isSublevelPerso;
	/**
	 * Set through UpdateNbObject; fetchFromCatalogReferenceForSortOrder uses these counts to keep
	 * sublevels with at least one such object.
	 */
	public int nb_object_to_buy;
	public int nb_object_to_sold;
	public int nb_object_to_exchange;
		
	/**
	 * Sorted by the ORDER BY text held in the sublevel_sort_order string resource.
	 */
	public static ArrayList<SublevelAllUsersBean> fetchAll()
	{
		return CREATOR.fetch(Session._db, null, null, 
				             Session.getAppContext().getResources().getString(R.string.sublevel_sort_order));
	}

	public static ArrayList<SublevelAllUsersBean> fetchFromCatalogReference(String catalogReference)
	{
		// sqlEscapeString wraps the value in quotes and doubles inner quotes, so a'b becomes
		// 'a''b'. A null reference becomes the text 'null' through String.valueOf.
		String whereClause = "sublevel_catalog_reference="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(catalogReference));
		return CREATOR.fetch(Session._db, whereClause, null, 
				             Session.getAppContext().getResources().getString(R.string.sublevel_sort_order));
	}
	
	public static ArrayList<SublevelAllUsersBean> fetchFromSublevelReference(String sublevelReference)
	{
		String whereClause = "sublevel_reference="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(sublevelReference));
		// No order clause is given, so rows come back in whatever order SQLite returns.
		return CREATOR.fetch(Session._db, whereClause, null, null);
	}
	
	/**
	 * LIKE matches the email anywhere in xml_users; its \, % and _ are escaped so they match only
	 * themselves. Each distinct sublevel found must have a row in sublevel_all_users_table, or
	 * get(0) throws.
	 */
	public static ArrayList<SublevelAllUsersBean> fetchFromEmail(String email, String sCatalogReference)
	{
		SQLiteDatabase db = Session._db.getWritableDatabase();
		// Both values are bound as arguments, while the ORDER BY text comes from a resource and is
		// appended as it stands.
		String whereCondition = " WHERE object_catalog_reference=? AND xml_users LIKE ? ESCAPE '\\'";
		String query = "SELECT DISTINCT object_sublevel_reference FROM object_all_users_table" +
			whereCondition + " ORDER BY " + 
			Session.getAppContext().getResources().getString(R.string.sublevel_in_object_sort_order);
		Cursor cur = db.rawQuery(query,
				new String[] { String.valueOf(sCatalogReference), "%" + escapeLike(email) + "%" });
		// Calling moveToFirst before the count test lets the do-while read the first row; an empty
		// result leaves beans empty.
		cur.moveToFirst();
		ArrayList<SublevelAllUsersBean> beans = new ArrayList<SublevelAllUsersBean>();
		if (cur.getCount() > 0)
		{
			do
			{
				// DISTINCT returns each sublevel once, and the result keeps the object table's
				// sort order rather than sublevel_sort_order.
				String sSublevelReference = cur.getString(0);
				ArrayList<SublevelAllUsersBean> bean = fetchFromSublevelReference(sSublevelReference);
				beans.add(bean.get(0));
			}
			while (cur.moveToNext());
		}
		
		cur.close();
		
		return beans;
	}
		
	/**
	 * Niveaux du catalogue filtrés selon l'ordre de tri "tous les utilisateurs".
	 */
	public static ArrayList<SublevelAllUsersBean> fetchFromCatalogReferenceForSortOrder(String sCatalogReference)
	{
		// Values 1, 2 and 3 keep only the catalog's sublevels whose buy, sell or exchange count is
		// above zero. Any other value returns every sublevel of the catalog.
		if (Session._AllUsersSortOrder == 1)         // Objets à acheter
		{
			String whereClause = "sublevel_catalog_reference="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(sCatalogReference)) + " AND nb_object_to_buy>0";
			return CREATOR.fetch(Session._db, whereClause, null, 
				                 Session.getAppContext().getResources().getString(R.string.sublevel_sort_order));
		}
		else if (Session._AllUsersSortOrder == 2)  // Tous les objets vendeurs
		{
			String whereClause = "sublevel_catalog_reference="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(sCatalogReference)) + " AND nb_object_to_sold>0";
			return CREATOR.fetch(Session._db, whereClause, null, 
				                 Session.getAppContext().getResources().getString(R.string.sublevel_sort_order));
		}
		else if (Session._AllUsersSortOrder == 3)  // Tous les objets échangeables
		{
			String whereClause = "sublevel_catalog_reference="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(sCatalogReference)) + " AND nb_object_to_exchange>0";
			return CREATOR.fetch(Session._db, whereClause, null, 
				                 Session.getAppContext().getResources().getString(R.string.sublevel_sort_order));
		}
		else
			return fetchFromCatalogReference(sCatalogReference);
	}

	public static void delete(ArrayList<SublevelAllUsersBean> beans)
	{
		CREATOR.delete(Session._db, beans);
	}
	
	public SublevelAllUsersBean(Parcel in) 
	{
		// Reads fields in exactly the order writeToParcel writes them; any mismatch would shift
		// every later field.
		this._id = in.readLong();
		this.reference = in.readString();
		this.catalogReference = in.readString();
		this.catalogName = in.readString();
		this.name = in.readString();
		this.icon_filename = in.readString();
		this.nb_object = in.readString();
		this.nb_picture = in.readString();
		this.nb_picture_perso = in.readString();
		this.isSublevelPerso = in.readString();
		this.nb_object_to_buy = in.readInt();
		this.nb_object_to_sold = in.readInt();
		this.nb_object_to_exchange = in.readInt();
	}
	
	public SublevelAllUsersBean(Cursor cursor)
	{
		// Reads columns by position 0 to 12, matching the order in which write lists them.
		this._id = cursor.getLong(0);
		this.reference = cursor.getString(1);
		this.catalogReference = cursor.getString(2);
		this.catalogName = cursor.getString(3);
		this.name = cursor.getString(4);
		this.icon_filename = cursor.getString(5);
		this.nb_object = cursor.getString(6);
		this.nb_picture = cursor.getString(7);
		this.nb_picture_perso = cursor.getString(8);
		this.isSublevelPerso = cursor.getString(9);
		this.nb_object_to_buy = cursor.getInt(10);
		this.nb_object_to_sold = cursor.getInt(11);
		this.nb_object_to_exchange = cursor.getInt(12);
	}
	
	@Override
	protected String getTableName() 
	{
		return "sublevel_all_users_table";
	}
	
	@Override
	protected void write(ContentValues values)
	{
		// Keys are the column names of sublevel_all_users_table, and _id is written along with the
		// data fields.
		values.put("_id", _id);
		values.put("sublevel_reference", reference);
		values.put("sublevel_catalog_reference", catalogReference);
		values.put("sublevel_catalog_name", catalogName);
		values.put("sublevel_name", name);
		values.put("sublevel_icon_filename", icon_filename);
		values.put("catalog_nb_object", nb_object);
		values.put("catalog_nb_picture", nb_picture);
		values.put("catalog_nb_picture_perso", nb_picture_perso);
		values.put("sublevel_is_sublevel_perso", isSublevelPerso);
		values.put("nb_object_to_buy", nb_object_to_buy);
		values.put("nb_object_to_sold", nb_object_to_sold);
		values.put("nb_object_to_exchange", nb_object_to_exchange);
	}
	
	@Override
	public int describeContents() 
	{
		// The parcel holds no file descriptors, so no content flags are set.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeLong(this._id);
		dest.writeString(this.reference);
		dest.writeString(this.catalogReference);
		dest.writeString(this.catalogName);		
		dest.writeString(this.name);
		dest.writeString(this.icon_filename);
		dest.writeString(this.nb_object);
		dest.writeString(this.nb_picture);
		dest.writeString(this.nb_picture_perso);	
		dest.writeString(this.isSublevelPerso);
		dest.writeInt(this.nb_object_to_buy);
		dest.writeInt(this.nb_object_to_sold);
		dest.writeInt(this.nb_object_to_exchange);
	}
	
	/**
	 * Mise à jour du nombre d'objets à acheter, vendre et échanger dans le niveau.
	 */
	public static void UpdateNbObject(String reference, int buyObject,
			                          int soldObject, int exchangeObjects) 
	{
		// Updates every row whose sublevel_reference equals reference. If no row matches, nothing
		// changes, and a null reference matches only the text "null".
		SQLiteDatabase db = Session._db.getWritableDatabase();
		ContentValues newValue = new ContentValues();
		newValue.put("nb_object_to_buy", buyObject);
		newValue.put("nb_object_to_sold", soldObject);
		newValue.put("nb_object_to_exchange", exchangeObjects);
		db.update("sublevel_all_users_table", newValue, 
				    " sublevel_reference=?", new String[] { String.valueOf(reference) });
		db.beginTransaction();
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
