/*
 * Holds one row of object_all_users_table and moves it between the SQLite database, ContentValues
 * and Android Parcels. The static fetch methods build a WHERE clause by joining strings, take
 * their ORDER BY from a string resource, and pass both to CREATOR.fetch on Session._db. CREATOR
 * then builds one bean per cursor row through the Cursor constructor. write maps fields to column
 * names for saving. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.calmenia.mbc.R;
import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;
import java.util.Locale;

public class ObjectAllUsersBean extends PersistentBean implements Parcelable {

	/**
	 * Filter key for every sublevel query below; it is stored in the object_sublevel_reference
	 * column.
	 */
	public String sublevelReference;
	public String sublevelName;
	public String catalogReference;
	public String catalogName;
	public String reference;
	public String name;
	public String picture_filename;
	public String description;
	public String param_01;
	public String param_02;
	public String param_03;
	public String param_04;
	public String param_05;
	public String param_06;
	public String param_07;
	public String param_08;
	public String param_09;
	public String param_10;
	public String picture_filename_2;
	public String picture_filename_3;
	public String picture_filename_4;
	public String picture_filename_5;
	/**
	 * Raw text column that both fetchFromEmail and fetchSearchResult search as a substring.
	 */
	public String xml_users;
	/**
	 * These three counts are only tested as greater than zero by the sort-order filter, so zero or
	 * negative values are treated alike.
	 */
	public int nb_object_to_buy;
	public int nb_object_to_sold;
	public int nb_object_to_exchange;
	public String type_buy;
	public String type_sold;
	public String type_exchange;
	/**
	 * Kept as a String and stored in object_is_object_perso.
	 */
	public String isObjectPerso;
	
	/**
	 * One creator serves both Parcelable unmarshalling and database reads, and every static query
	 * and delete in this class goes through it.
	 */
	public static final CreatorDB<ObjectAllUsersBean> CREATOR = new CreatorDB<ObjectAllUsersBean>() {
		
	    @Override
		public ObjectAllUsersBean createFromParcel(Parcel in) {
	        return new ObjectAllUsersBean(in);
	    }

	    @Override
		public ObjectAllUsersBean[] newArray(int size) {
	        return new ObjectAllUsersBean[size];
	    }

		@Override
		public ObjectAllUsersBean createFromCursor(Cursor cursor) {
			return new ObjectAllUsersBean(cursor);
		}

		@Override
		public String getTableName() {
			// Must stay identical to the instance getTableName at the end of the class.
			return "object_all_users_table";
		}
	};
	
	/**
	 * Read all the objects.
	 */
	public static ArrayList<ObjectAllUsersBean> fetchAll(){
		// A null where clause and null arguments select every row; only the order comes from the
		// resource.
		String orderBy=Session.getAppContext().getString(R.string.object_sort_order);
		return CREATOR.fetch(Session._db, null,null, orderBy);
	}
	
	/**
	 * Read all the objects of the sublevel.
	 */
	public static ArrayList<ObjectAllUsersBean> fetchFromSublevelReference(String sublevelReference){
		// escapeSql turns O'Neil into O''Neil, so the quote cannot end the literal. A null
		// reference returns null, and joining it yields the text 'null', which matches only rows
		// holding that word.
		String whereClause = "object_sublevel_reference='"+escapeSql(sublevelReference)+"'";
		String orderBy=Session.getAppContext().getString(R.string.object_sort_order);
		return CREATOR.fetch(Session._db, whereClause, null, orderBy);
	}
	
	/**
	 * Read all the objects of the catalog.
	 */
	public static ArrayList<ObjectAllUsersBean> fetchFromCatalogReference(String catalogReference){
		String whereClause = "object_catalog_reference='"+escapeSql(catalogReference)+"'";
		String orderBy=Session.getAppContext().getString(R.string.object_sort_order);
		return CREATOR.fetch(Session._db, whereClause, null, orderBy);
	}

	/**
	 * Read the objects of a sublevel whose users contain the given email.
	 */
	public static ArrayList<ObjectAllUsersBean> fetchFromEmail(String email,
			String levelReference) {
		// The email is matched as a substring anywhere in the xml_users text, so a row matches if
		// the address appears anywhere in that column; its \, % and _ match only themselves.
		String whereClause = "object_sublevel_reference='" + escapeSql(levelReference)	+ "' AND xml_users LIKE '%" + escapeSql(escapeLike(email)) + "%' ESCAPE '\\'";
		// The caller must pass a levelReference, because the clause also limits rows to that
		// sublevel.
		String orderBy=Session.getAppContext().getString(R.string.object_sort_order);
		return CREATOR.fetch(Session._db, whereClause, null, orderBy);

	}
	
	/**
	 * Read the objects of a sublevel, filtered by the current all-users sort order
	 * (1: to buy, 2: to sell, 3: to exchange, otherwise all).
	 */
	public static ArrayList<ObjectAllUsersBean> fetchFromSublevelReferenceForSortOrder(String sublevelReference){
		String orderBy=Session.getAppContext().getString(R.string.object_sort_order);
		// Only 1, 2 and 3 add a count filter. Any other value, such as 0, falls through to the
		// plain sublevel query.
		if(Session._AllUsersSortOrder==1){
			String whereClause ="object_sublevel_reference='"+escapeSql(sublevelReference)+"' AND nb_object_to_buy>0";
			return CREATOR.fetch(Session._db, whereClause, null, orderBy);
		}else if(Session._AllUsersSortOrder==2){
			String whereClause ="object_sublevel_reference='"+escapeSql(sublevelReference)+"' AND nb_object_to_sold>0";
			return CREATOR.fetch(Session._db, whereClause, null, orderBy);
		}else if(Session._AllUsersSortOrder==3){
			String whereClause ="object_sublevel_reference='"+escapeSql(sublevelReference)+"' AND nb_object_to_exchange>0";
			return CREATOR.fetch(Session._db, whereClause, null, orderBy);
		}else{
			return fetchFromSublevelReference(sublevelReference);
		}
	}

	/**
	 * Search the objects matching the input parameter.
	 * 
	 * @param searchWord the word to look for, accents are ignored
	 */
	public static ArrayList<ObjectAllUsersBean> fetchSearchResult(
			String searchWord) {

		// searchWord must not be null. Lowercasing with the default locale turns "ÉTÉ" into "été"
		// before the accent replacements below. Only single quotes are doubled here.
		String nameEscaped = searchWord.toLowerCase(Locale.getDefault()).replace("'", "''");
		// These 13 replacements are the same characters, in the same order, that remplaceAccent
		// strips in SQL, so both sides compare unaccented text. For example, "été" becomes "ete"
		// here and a stored "Été" becomes "ete" in the query.
		nameEscaped=nameEscaped.replace("\u00eb", "e")
				.replace("\u00e9", "e")
				.replace("\u00ea", "e")
				.replace("\u00e8", "e")
				.replace("\u00e2", "a")
				.replace("\u00e0", "a")
				.replace("\u00e4", "a")
				.replace("\u00f9", "u")
				.replace("\u00fc", "u")
				.replace("\u00ef", "i")
				.replace("\u00ee", "i")
				.replace("\u00f4", "o")
				.replace("\u00e7", "c");
		
		Log.v("MBC", "searchWord = "+nameEscaped);

		// The opening parenthesis groups every OR term, so the ORDER BY added later sits outside
		// one combined condition.
		String whereClause = "("
				+ remplaceAccent("object_name")+" LIKE '%"+nameEscaped+"%'"
				+ " OR " + remplaceAccent("object_description")+" LIKE '%"+nameEscaped+"%'"
				+ " OR " + remplaceAccent("object_sublevel_name")+" LIKE '%"+nameEscaped+"%'";
		
		// The resource array must have at least ten entries, or reading labels[9] throws. Entry i
		// set to "YES" makes object_param_(i+1) searchable; any other value leaves that column
		// out.
		String[] labels =  	Session.getAppContext().getResources().getStringArray(R.array.use_for_search_menu);
		if(labels[0].equals("YES")){
			whereClause +=" OR "+ remplaceAccent("object_param_01")+" LIKE '%"+nameEscaped+"%'";
		}
		if(labels[1].equals("YES")){
			whereClause +=" OR "+ remplaceAccent("object_param_02")+" LIKE '%"+nameEscaped+"%'";
		}
		if(labels[2].equals("YES")){
			whereClause +=" OR "+ remplaceAccent("object_param_03")+" LIKE '%"+nameEscaped+"%'";
		}
		if(labels[3].equals("YES")){
			whereClause +=" OR "+ remplaceAccent("object_param_04")+" LIKE '%"+nameEscaped+"%'";
		}
		if(labels[4].equals("YES")){
			whereClause +=" OR "+ remplaceAccent("object_param_05")+" LIKE '%"+nameEscaped+"%'";
		}
		if(labels[5].equals("YES")){
			whereClause +=" OR "+ remplaceAccent("object_param_06")+" LIKE '%"+nameEscaped+"%'";
		}
		if(labels[6].equals("YES")){
			whereClause +=" OR "+ remplaceAccent("object_param_07")+" LIKE '%"+nameEscaped+"%'";
		}
		if(labels[7].equals("YES")){
			whereClause +=" OR "+ remplaceAccent("object_param_08")+" LIKE '%"+nameEscaped+"%'";
		}
		if(labels[8].equals("YES")){
			whereClause +=" OR "+ remplaceAccent("object_param_09")+" LIKE '%"+nameEscaped+"%'";
		}
		if(labels[9].equals("YES")){
			whereClause +=" OR "+ remplaceAccent("object_param_10")+" LIKE '%"+nameEscaped+"%'";
		}
		// xml_users is always searched, whatever the flags say.
		whereClause +=" OR "+ remplaceAccent("xml_users")+" LIKE '%"+nameEscaped+"%'";
		
		whereClause +=") ";
		// Results are grouped by catalog name and then sublevel name, case-insensitively, before
		// the resource order. The resource text therefore has to be a valid continuation of an
		// ORDER BY list.
		String orderBy="lower(object_catalog_name) ASC, lower(object_sublevel_name) ASC,"+Session.getAppContext().getString(R.string.object_sort_order);
		
		return CREATOR.fetch(Session._db, whereClause, null, orderBy);

	}

	/**
	 * SQL expression giving the lower-cased column with its accents removed.
	 */
	private static String remplaceAccent(String fieldName){
		// lower() runs first, and then 13 nested replace() calls each swap one accented letter for
		// its base letter. The innermost call handles ë, and the outermost handles ç.
		return "replace(replace(replace(replace(replace(replace(replace(replace(replace(" +
		"replace(replace(replace(replace(lower("+fieldName+"),'\u00eb','e'),'\u00e9','e'),'\u00ea','e'),'\u00e8','e'),'\u00e2','a'),'\u00e0','a'),'\u00e4','a'),'\u00f9','u')," +
				"'\u00fc','u'),'\u00ef','i'),'\u00ee','i'),'\u00f4','o'),'\u00e7','c')";
	}

	/**
	 * Doubles the single quotes so the value can be put inside an SQL string literal.
	 */
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Delete all the objects in the list.
	 */
	public static void delete( ArrayList<ObjectAllUsersBean> beans) {
		// Passes the whole list to CREATOR in a single call on the shared session database.
		CREATOR.delete(Session._db,beans);
	}

	public ObjectAllUsersBean(Parcel in) {
		// Reads must follow writeToParcel field by field. Swapping two reads shifts every later
		// value, and mixing readInt with readString misreads the stream.
		_id = in.readLong();
		sublevelReference = in.readString();
		sublevelName = in.readString();
		catalogReference = in.readString();
		catalogName = in.readString();
		reference = in.readString();
		name = in.readString();
		picture_filename = in.readString();
		description = in.readString();
		param_01 = in.readString();
		param_02 = in.readString();
		param_03 = in.readString();
		param_04 = in.readString();
		param_05 = in.readString();
		param_06 = in.readString();
		param_07 = in.readString();
		param_08 = in.readString();
		param_09 = in.readString();
		param_10 = in.readString();
		picture_filename_2 = in.readString();
		picture_filename_3 = in.readString();
		picture_filename_4 = in.readString();
		picture_filename_5 = in.readString();
		xml_users = in.readString();
		nb_object_to_buy = in.readInt();
		nb_object_to_sold = in.readInt();
		nb_object_to_exchange = in.readInt();
		type_buy = in.readString();
		type_sold = in.readString();
		type_exchange = in.readString();
		isObjectPerso = in.readString();
	}

	public ObjectAllUsersBean(Cursor cursor){
		// Columns are read by position, not by name: 0 is _id, 1 is the object reference, 2 to 5
		// are sublevel and catalog, and 30 is the perso flag. Reordering the table's columns would
		// silently put values into the wrong fields.
		_id = cursor.getLong(0);
		sublevelReference = cursor.getString(2);
		sublevelName = cursor.getString(3);
		catalogReference = cursor.getString(4);
		catalogName = cursor.getString(5);
		// Reference comes from column 1 even though it is assigned after columns 2 to 5, because
		// the table places it right after _id.
		reference = cursor.getString(1);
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
		xml_users = cursor.getString(23);
		// getInt is used for the three counts at columns 24 to 26, which the sort-order filter
		// compares numerically.
		nb_object_to_buy = cursor.getInt(24);
		nb_object_to_sold = cursor.getInt(25);
		nb_object_to_exchange = cursor.getInt(26);
		type_buy = cursor.getString(27);
		type_sold = cursor.getString(28);
		type_exchange = cursor.getString(29);
		isObjectPerso = cursor.getString(30);
	}
	
	@Override
	protected void write(ContentValues values) {
		// The id is written explicitly, so a save carries the bean's current _id rather than
		// leaving it out.
		values.put("_id", _id);
		values.put("object_sublevel_reference", sublevelReference);
		values.put("object_sublevel_name", sublevelName);
		values.put("object_catalog_reference", catalogReference);
		values.put("object_catalog_name", catalogName);
		values.put("object_reference", reference);
		values.put("object_name", name);
		values.put("object_picture_filename", picture_filename);
		values.put("object_description", description);
		values.put("object_param_01", param_01);
		values.put("object_param_02", param_02);
		values.put("object_param_03", param_03);
		values.put("object_param_04", param_04);
		values.put("object_param_05", param_05);
		values.put("object_param_06", param_06);
		values.put("object_param_07", param_07);
		values.put("object_param_08", param_08);
		values.put("object_param_09", param_09);
		values.put("object_param_10", param_10);
		values.put("object_picture_filename_2", picture_filename_2);
		values.put("object_picture_filename_3", picture_filename_3);
		values.put("object_picture_filename_4", picture_filename_4);
		values.put("object_picture_filename_5", picture_filename_5);
		values.put("xml_users", xml_users);
		values.put("nb_object_to_buy", nb_object_to_buy);
		values.put("nb_object_to_sold", nb_object_to_sold);
		values.put("nb_object_to_exchange", nb_object_to_exchange);
		values.put("type_buy", type_buy);
		values.put("type_sold", type_sold);
		values.put("type_exchange", type_exchange);
		// The column name differs from the field name, so renaming either one needs the cursor
		// index and the queries checked too.
		values.put("object_is_object_perso", isObjectPerso);
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel carries only a long, ints and strings.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here defines the parcel layout that the Parcel constructor reads back:
		// the long id, then 23 strings, three ints and four strings.
		dest.writeLong(_id);
		dest.writeString(sublevelReference);
		dest.writeString(sublevelName);
		dest.writeString(catalogReference);
		dest.writeString(catalogName);
		dest.writeString(reference);
		dest.writeString(name);
		dest.writeString(picture_filename);
		dest.writeString(description);
		dest.writeString(param_01);
		dest.writeString(param_02);
		dest.writeString(param_03);
		dest.writeString(param_04);
		dest.writeString(param_05);
		dest.writeString(param_06);
		dest.writeString(param_07);
		dest.writeString(param_08);
		dest.writeString(param_09);
		dest.writeString(param_10);
		dest.writeString(picture_filename_2);
		dest.writeString(picture_filename_3);
		dest.writeString(picture_filename_4);
		dest.writeString(picture_filename_5);
		dest.writeString(xml_users);
		dest.writeInt(nb_object_to_buy);
		dest.writeInt(nb_object_to_sold);
		dest.writeInt(nb_object_to_exchange);
		dest.writeString(type_buy);
		dest.writeString(type_sold);
		dest.writeString(type_exchange);
		dest.writeString(isObjectPerso);
	}

	@Override
	protected String getTableName() {
		// Returns the same table name as CREATOR.getTableName, so instance and static operations
		// address one table.
		return "object_all_users_table";
	}
}
