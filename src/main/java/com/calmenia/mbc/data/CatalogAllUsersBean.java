/*
 * Maps rows of catalog_all_users_table to a bean that can travel through a Parcel and be written
 * back to the database, and offers static queries over that table through Session._db. Rows enter
 * either through CREATOR.createFromCursor, which reads columns by position, or through the Parcel
 * constructor; write fills ContentValues keyed by column name for the inherited persistence code.
 * The Parcel constructor and writeToParcel must handle the same fields in the same order, and the
 * cursor constructor's indices must follow the table's column order. fetchAllForEmail links to the
 * object table: it collects catalog references found there, then loads each catalog with
 * fetchFromCatalogReference.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

/**
 * Holds one catalog row, with forty parameter columns spread over ten numbered slots for each of
 * name, unit, type and show, plus three per-catalog counters that the listing filters below depend
 * on.
 */
public class CatalogAllUsersBean extends PersistentBean implements Parcelable {
    /**
     * Static queries and delete all go through this creator, which builds beans from cursor rows
     * and Parcels and names the table to read.
     */
    public static final CreatorDB<CatalogAllUsersBean> CREATOR = new CreatorDB<CatalogAllUsersBean>() {
        @Override
        public CatalogAllUsersBean createFromParcel(Parcel source) {
            return new CatalogAllUsersBean(source);
        }

        @Override
        public CatalogAllUsersBean[] newArray(int size) {
            return new CatalogAllUsersBean[size];
        }

        @Override
        public CatalogAllUsersBean createFromCursor(Cursor cursor) {
            return new CatalogAllUsersBean(cursor);
        }

        @Override
        public String getTableName() {
            // Must stay equal to the instance getTableName below, so that static reads and
            // instance writes hit the same table.
            return "catalog_all_users_table";
        }
    };
    public String icon_filename;
    public String isCatalogPerso;
    /**
     * The three counters are the only int fields; every other column is kept as a String,
     * including nb_object and the picture counts.
     */
    public int nb_object_to_buy;
    public int nb_object_to_exchange;
    public int nb_object_to_sold;
    public String name;
    public String reference;
    public String nb_object;
    public String nb_picture;
    public String nb_picture_perso;
    public String param_type_01;
    public String param_type_02;
    public String param_type_03;
    public String param_type_04;
    public String param_type_05;
    public String param_type_06;
    public String param_type_07;
    public String param_type_08;
    public String param_type_09;
    public String param_type_10;
    public String param_name_01;
    public String param_name_02;
    public String param_name_03;
    public String param_name_04;
    public String param_name_05;
    public String param_name_06;
    public String param_name_07;
    public String param_name_08;
    public String param_name_09;
    public String param_name_10;
    public String param_unit_01;
    public String param_unit_02;
    public String param_unit_03;
    public String param_unit_04;
    public String param_unit_05;
    public String param_unit_06;
    public String param_unit_07;
    public String param_unit_08;
    public String param_unit_09;
    public String param_unit_10;
    public String param_show_01;
    public String param_show_02;
    public String param_show_03;
    public String param_show_04;
    public String param_show_05;
    public String param_show_06;
    public String param_show_07;
    public String param_show_08;
    public String param_show_09;
    public String param_show_10;

    /**
     * Same table name as CREATOR.getTableName; changing one without the other splits reads and
     * writes across two tables.
     */
    @Override
    protected String getTableName() {
        return "catalog_all_users_table";
    }

    /**
     * A null where clause selects every row; lower() makes the name order case-insensitive, so
     * "apple" comes before "Banana", while a plain ASCII order would put "Banana" first because
     * 'B' sorts before 'a'.
     */
    public static ArrayList<CatalogAllUsersBean> fetchAll() {
        return CREATOR.fetch(Session._db, null, null, "lower(catalog_name) ASC");
    }

    /**
     * Despite the name, Session._AllUsersSortOrder picks a filter, not an order: each branch keeps
     * only catalogs whose matching counter is above zero, and all branches sort by name the same
     * way.
     */
    public static ArrayList<CatalogAllUsersBean> fetchAllForSortOrder() {
        // Value 1 keeps catalogs with something to buy, 2 with something sold, 3 with something to
        // exchange.
        if (Session._AllUsersSortOrder == 1) {
            return CREATOR.fetch(Session._db, "nb_object_to_buy>0", null, "lower(catalog_name) ASC");
        }
        if (Session._AllUsersSortOrder == 2) {
            return CREATOR.fetch(Session._db, "nb_object_to_sold>0", null, "lower(catalog_name) ASC");
        }
        if (Session._AllUsersSortOrder == 3) {
            return CREATOR.fetch(Session._db, "nb_object_to_exchange>0", null, "lower(catalog_name) ASC");
        }
        // Any other value, including 0 or a negative one, falls back to the unfiltered list.
        return fetchAll();
    }

    public static ArrayList<CatalogAllUsersBean> fetchAllForEmail(String email) {
        SQLiteDatabase db = Session._db.getWritableDatabase();
        ArrayList<CatalogAllUsersBean> list = new ArrayList<>();
        // Single quotes are doubled so the value stays inside the SQL string literal; \, % and _
        // are escaped so they match only themselves
        Cursor objectCursor = db.rawQuery("SELECT DISTINCT object_catalog_reference FROM object_all_users_table WHERE xml_users LIKE '%" + escapeLike(email).replace("'", "''") + "%' ESCAPE '\\' ORDER BY lower(object_catalog_name) ASC", null);
        // The try/finally closes the cursor even when a lookup inside the loop throws.
        try {
            // On an empty result moveToFirst finds no row, so the getCount check keeps the
            // do/while from reading column 0 of a missing row.
            objectCursor.moveToFirst();
            if (objectCursor.getCount() > 0) {
                do {
                    // Each distinct reference costs one more query; the list keeps the cursor's
                    // order, which follows object_catalog_name from the object table rather than
                    // the catalog's own name.
                    CatalogAllUsersBean catalog = fetchFromCatalogReference(objectCursor.getString(0));
                    list.add(catalog);
                } while (objectCursor.moveToNext());
            }
        } finally {
            objectCursor.close();
        }
        return list;
    }

    /**
     * Builds the where clause with quotes doubled, so O'Neil becomes catalog_reference='O''Neil';
     * a null argument turns into the text "null". Only the first matching row is returned, and if
     * nothing matches, get(0) on the empty list throws IndexOutOfBoundsException.
     */
    public static CatalogAllUsersBean fetchFromCatalogReference(String catalog_reference) {
        String where = "catalog_reference='" + String.valueOf(catalog_reference).replace("'", "''") + "'";
        return CREATOR.fetch(Session._db, where, null, null).get(0);
    }

    /**
     * Removes the given beans through the creator, which already knows this bean's table.
     */
    public static void delete(ArrayList<CatalogAllUsersBean> catalogs) {
        CREATOR.delete(Session._db, catalogs);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: the long id, then 47 strings
     * (seven catalog fields and the forty parameters grouped as names, units, types, shows), then
     * the three int counters.
     */
    public CatalogAllUsersBean(Parcel in) {
        this._id = in.readLong();
        this.reference = in.readString();
        this.name = in.readString();
        this.icon_filename = in.readString();
        this.nb_object = in.readString();
        this.nb_picture = in.readString();
        this.nb_picture_perso = in.readString();
        this.isCatalogPerso = in.readString();
        this.param_name_01 = in.readString();
        this.param_name_02 = in.readString();
        this.param_name_03 = in.readString();
        this.param_name_04 = in.readString();
        this.param_name_05 = in.readString();
        this.param_name_06 = in.readString();
        this.param_name_07 = in.readString();
        this.param_name_08 = in.readString();
        this.param_name_09 = in.readString();
        this.param_name_10 = in.readString();
        this.param_unit_01 = in.readString();
        this.param_unit_02 = in.readString();
        this.param_unit_03 = in.readString();
        this.param_unit_04 = in.readString();
        this.param_unit_05 = in.readString();
        this.param_unit_06 = in.readString();
        this.param_unit_07 = in.readString();
        this.param_unit_08 = in.readString();
        this.param_unit_09 = in.readString();
        this.param_unit_10 = in.readString();
        this.param_type_01 = in.readString();
        this.param_type_02 = in.readString();
        this.param_type_03 = in.readString();
        this.param_type_04 = in.readString();
        this.param_type_05 = in.readString();
        this.param_type_06 = in.readString();
        this.param_type_07 = in.readString();
        this.param_type_08 = in.readString();
        this.param_type_09 = in.readString();
        this.param_type_10 = in.readString();
        this.param_show_01 = in.readString();
        this.param_show_02 = in.readString();
        this.param_show_03 = in.readString();
        this.param_show_04 = in.readString();
        this.param_show_05 = in.readString();
        this.param_show_06 = in.readString();
        this.param_show_07 = in.readString();
        this.param_show_08 = in.readString();
        this.param_show_09 = in.readString();
        this.param_show_10 = in.readString();
        // The counters come last, in buy, sold, exchange order; moving any read shifts every later
        // field onto the wrong value.
        this.nb_object_to_buy = in.readInt();
        this.nb_object_to_sold = in.readInt();
        this.nb_object_to_exchange = in.readInt();
    }

    /**
     * Reads 51 columns by position, 0 to 50, so the query behind the cursor must return this
     * table's columns in this exact order; a reordered or extra column silently lands in the wrong
     * field.
     */
    public CatalogAllUsersBean(Cursor in) {
        this._id = in.getLong(0);
        this.reference = in.getString(1);
        this.name = in.getString(2);
        this.icon_filename = in.getString(3);
        this.nb_object = in.getString(4);
        this.nb_picture = in.getString(5);
        this.nb_picture_perso = in.getString(6);
        this.isCatalogPerso = in.getString(7);
        // Columns 8 to 47 hold the parameters as four blocks of ten: names, units, types, then
        // shows.
        this.param_name_01 = in.getString(8);
        this.param_name_02 = in.getString(9);
        this.param_name_03 = in.getString(10);
        this.param_name_04 = in.getString(11);
        this.param_name_05 = in.getString(12);
        this.param_name_06 = in.getString(13);
        this.param_name_07 = in.getString(14);
        this.param_name_08 = in.getString(15);
        this.param_name_09 = in.getString(16);
        this.param_name_10 = in.getString(17);
        this.param_unit_01 = in.getString(18);
        this.param_unit_02 = in.getString(19);
        this.param_unit_03 = in.getString(20);
        this.param_unit_04 = in.getString(21);
        this.param_unit_05 = in.getString(22);
        this.param_unit_06 = in.getString(23);
        this.param_unit_07 = in.getString(24);
        this.param_unit_08 = in.getString(25);
        this.param_unit_09 = in.getString(26);
        this.param_unit_10 = in.getString(27);
        this.param_type_01 = in.getString(28);
        this.param_type_02 = in.getString(29);
        this.param_type_03 = in.getString(30);
        this.param_type_04 = in.getString(31);
        this.param_type_05 = in.getString(32);
        this.param_type_06 = in.getString(33);
        this.param_type_07 = in.getString(34);
        this.param_type_08 = in.getString(35);
        this.param_type_09 = in.getString(36);
        this.param_type_10 = in.getString(37);
        this.param_show_01 = in.getString(38);
        this.param_show_02 = in.getString(39);
        this.param_show_03 = in.getString(40);
        this.param_show_04 = in.getString(41);
        this.param_show_05 = in.getString(42);
        this.param_show_06 = in.getString(43);
        this.param_show_07 = in.getString(44);
        this.param_show_08 = in.getString(45);
        this.param_show_09 = in.getString(46);
        this.param_show_10 = in.getString(47);
        // getInt on these three columns fills the int counters, the last three columns of the row.
        this.nb_object_to_buy = in.getInt(48);
        this.nb_object_to_sold = in.getInt(49);
        this.nb_object_to_exchange = in.getInt(50);
    }

    /**
     * Fills values by column name, so unlike the cursor constructor it does not depend on column
     * order; _id is included, so the stored row keeps this bean's id.
     */
    @Override
    protected void write(ContentValues values) {
        values.put("_id", this._id);
        values.put("catalog_reference", this.reference);
        values.put("catalog_name", this.name);
        values.put("catalog_icon_filename", this.icon_filename);
        values.put("catalog_nb_object", this.nb_object);
        values.put("catalog_nb_picture", this.nb_picture);
        values.put("catalog_nb_picture_perso", this.nb_picture_perso);
        values.put("catalog_is_catalog_perso", this.isCatalogPerso);
        // Column names use the catalog_param_NN_kind pattern, while the matching fields use
        // param_kind_NN.
        values.put("catalog_param_01_name", this.param_name_01);
        values.put("catalog_param_02_name", this.param_name_02);
        values.put("catalog_param_03_name", this.param_name_03);
        values.put("catalog_param_04_name", this.param_name_04);
        values.put("catalog_param_05_name", this.param_name_05);
        values.put("catalog_param_06_name", this.param_name_06);
        values.put("catalog_param_07_name", this.param_name_07);
        values.put("catalog_param_08_name", this.param_name_08);
        values.put("catalog_param_09_name", this.param_name_09);
        values.put("catalog_param_10_name", this.param_name_10);
        values.put("catalog_param_01_unit", this.param_unit_01);
        values.put("catalog_param_02_unit", this.param_unit_02);
        values.put("catalog_param_03_unit", this.param_unit_03);
        values.put("catalog_param_04_unit", this.param_unit_04);
        values.put("catalog_param_05_unit", this.param_unit_05);
        values.put("catalog_param_06_unit", this.param_unit_06);
        values.put("catalog_param_07_unit", this.param_unit_07);
        values.put("catalog_param_08_unit", this.param_unit_08);
        values.put("catalog_param_09_unit", this.param_unit_09);
        values.put("catalog_param_10_unit", this.param_unit_10);
        values.put("catalog_param_01_type", this.param_type_01);
        values.put("catalog_param_02_type", this.param_type_02);
        values.put("catalog_param_03_type", this.param_type_03);
        values.put("catalog_param_04_type", this.param_type_04);
        values.put("catalog_param_05_type", this.param_type_05);
        values.put("catalog_param_06_type", this.param_type_06);
        values.put("catalog_param_07_type", this.param_type_07);
        values.put("catalog_param_08_type", this.param_type_08);
        values.put("catalog_param_09_type", this.param_type_09);
        values.put("catalog_param_10_type", this.param_type_10);
        values.put("catalog_param_01_show", this.param_show_01);
        values.put("catalog_param_02_show", this.param_show_02);
        values.put("catalog_param_03_show", this.param_show_03);
        values.put("catalog_param_04_show", this.param_show_04);
        values.put("catalog_param_05_show", this.param_show_05);
        values.put("catalog_param_06_show", this.param_show_06);
        values.put("catalog_param_07_show", this.param_show_07);
        values.put("catalog_param_08_show", this.param_show_08);
        values.put("catalog_param_09_show", this.param_show_09);
        values.put("catalog_param_10_show", this.param_show_10);
        // These three column names are the ones tested against zero in fetchAllForSortOrder, and
        // must keep their names for those filters to work.
        values.put("nb_object_to_buy", this.nb_object_to_buy);
        values.put("nb_object_to_sold", this.nb_object_to_sold);
        values.put("nb_object_to_exchange", this.nb_object_to_exchange);
    }

    /**
     * Returns 0 because the Parcel carries only a long, strings and ints, with no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same sequence the Parcel constructor reads; adding a field means adding it at the
     * same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes first as a long, matching the constructor's readLong.
        dest.writeLong(this._id);
        dest.writeString(this.reference);
        dest.writeString(this.name);
        dest.writeString(this.icon_filename);
        dest.writeString(this.nb_object);
        dest.writeString(this.nb_picture);
        dest.writeString(this.nb_picture_perso);
        dest.writeString(this.isCatalogPerso);
        dest.writeString(this.param_name_01);
        dest.writeString(this.param_name_02);
        dest.writeString(this.param_name_03);
        dest.writeString(this.param_name_04);
        dest.writeString(this.param_name_05);
        dest.writeString(this.param_name_06);
        dest.writeString(this.param_name_07);
        dest.writeString(this.param_name_08);
        dest.writeString(this.param_name_09);
        dest.writeString(this.param_name_10);
        dest.writeString(this.param_unit_01);
        dest.writeString(this.param_unit_02);
        dest.writeString(this.param_unit_03);
        dest.writeString(this.param_unit_04);
        dest.writeString(this.param_unit_05);
        dest.writeString(this.param_unit_06);
        dest.writeString(this.param_unit_07);
        dest.writeString(this.param_unit_08);
        dest.writeString(this.param_unit_09);
        dest.writeString(this.param_unit_10);
        dest.writeString(this.param_type_01);
        dest.writeString(this.param_type_02);
        dest.writeString(this.param_type_03);
        dest.writeString(this.param_type_04);
        dest.writeString(this.param_type_05);
        dest.writeString(this.param_type_06);
        dest.writeString(this.param_type_07);
        dest.writeString(this.param_type_08);
        dest.writeString(this.param_type_09);
        dest.writeString(this.param_type_10);
        dest.writeString(this.param_show_01);
        dest.writeString(this.param_show_02);
        dest.writeString(this.param_show_03);
        dest.writeString(this.param_show_04);
        dest.writeString(this.param_show_05);
        dest.writeString(this.param_show_06);
        dest.writeString(this.param_show_07);
        dest.writeString(this.param_show_08);
        dest.writeString(this.param_show_09);
        dest.writeString(this.param_show_10);
        // Counters written in buy, sold, exchange order, mirroring the three readInt calls.
        dest.writeInt(this.nb_object_to_buy);
        dest.writeInt(this.nb_object_to_sold);
        dest.writeInt(this.nb_object_to_exchange);
    }

    /**
     * Overwrites the three counters on every row whose catalog_reference equals the given value,
     * without loading a bean; the counts are stored exactly as passed, with no check for
     * negatives.
     */
    public static void UpdateNbObject(String catalog_reference, int nb_object_to_buy, int nb_object_to_sold, int nb_object_to_exchange) {
        SQLiteDatabase db = Session._db.getWritableDatabase();
        ContentValues object_contentvalues = new ContentValues();
        object_contentvalues.put("nb_object_to_buy", nb_object_to_buy);
        object_contentvalues.put("nb_object_to_sold", nb_object_to_sold);
        object_contentvalues.put("nb_object_to_exchange", nb_object_to_exchange);
        // Quotes are doubled in the reference as in fetchFromCatalogReference; if no row matches,
        // update changes nothing and the method returns without signalling it.
        db.update("catalog_all_users_table", object_contentvalues, " catalog_reference='" + String.valueOf(catalog_reference).replace("'", "''") + "'", null);
        db.beginTransaction();
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
