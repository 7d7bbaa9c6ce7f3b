/*
 * Maps rows of sublevel_table to sublevel beans and, for view modes other than CATALOGS, adds
 * per-sublevel counts computed from CollectionBean. fetchFromCatalogReference with a view mode
 * first loads the catalog's sublevels. It then either stores one collection count per bean, or
 * sums four type counts and drops sublevels with no matching row. The counts nb_type1 to nb_type4
 * and nb_object_in_collection are neither saved by write nor carried by the parcel, and within
 * this class only that method sets them.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmenia.mbc.R;
import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

public class SublevelBean extends PersistentBean implements Parcelable {
	
	/**
	 * Gives the table name and builds beans from parcels and cursor rows for fetch and delete.
	 */
	public static final CreatorDB<SublevelBean> CREATOR = new CreatorDB<SublevelBean>() {
		@Override
		public SublevelBean createFromParcel(Parcel in) {
			return new SublevelBean(in);
		}
		
		@Override
		public SublevelBean[] newArray(int size) {
			return new SublevelBean[size];
		}
		@Override
		public SublevelBean createFromCursor(Cursor cursor) {
			return new SublevelBean(cursor);
		}
		
		@Override
		public String getTableName() {
			return "sublevel_table";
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
	 * Per-type counts copied from a CollectionBean row; they stay 0 unless the view-mode fetch
	 * fills them.
	 */
	public int    nb_type1;
	public int    nb_type2;
	public int    nb_type3;
	public int    nb_type4;
	/**
	 * Count for the synoptic collection view, parsed from column 1 of the matching CollectionBean
	 * row.
	 */
	public int    nb_object_in_collection;
		
	public static ArrayList<SublevelBean> fetchAll() {
		return CREATOR.fetch(Session._db, null, null, 
				             Session.getAppContext().getResources().getString(R.string.sublevel_sort_order));
	}
	
	public static ArrayList<SublevelBean> fetchFromCatalogReference(String catalogReference) {
		String whereClause = "sublevel_catalog_reference="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(catalogReference));
		return CREATOR.fetch(Session._db, whereClause, null, 
				             Session.getAppContext().getResources().getString(R.string.sublevel_sort_order));
	}
	
	public static ArrayList<SublevelBean> fetchFromSublevelName(String catalogReference, String sublevelName) {
		// Requires an exact match on both catalog reference and name, each quoted by
		// sqlEscapeString.
		String whereClause = "sublevel_catalog_reference="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(catalogReference)) + " AND sublevel_name="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(sublevelName));
		return CREATOR.fetch(Session._db, whereClause, null, 
				             Session.getAppContext().getResources().getString(R.string.sublevel_sort_order));
	}

	public static ArrayList<SublevelBean> fetchFromCatalogReference(String catalogReference, Session.ViewMode viewMode)
	{
		// The CATALOGS view returns the plain list with every count left at 0.
		if (viewMode == Session.ViewMode.CATALOGS)
			return fetchFromCatalogReference(catalogReference);
		else
		{
			// On va aller chercher tous les niveaux
			String whereClause = "sublevel_catalog_reference="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(catalogReference));
			ArrayList<SublevelBean> beans = 
				CREATOR.fetch(Session._db, whereClause, null, 
		                 Session.getAppContext().getResources().getString(R.string.sublevel_sort_order));
			// In the synoptic collection view no bean is removed; only nb_object_in_collection is
			// set.
			if (Session._isSynopticView && (viewMode == Session.ViewMode.COLLECTION))
			{
				// On compte le nombre d'objet dans la collection
				ArrayList<String[]> aNbObjectByLevel = CollectionBean.fetchAllFromCatalogReferenceForSynopticView(catalogReference);
				for (int nBean = beans.size()-1; nBean >= 0; nBean--)
				{
					beans.get(nBean).nb_object_in_collection = 0;
					// Every row is checked, so when two rows share a reference the last one wins,
					// and no match leaves 0. Integer.parseInt throws NumberFormatException on text
					// that is not a number.
					for (String[] sData : aNbObjectByLevel)
					{
						if (sData[0].equals(beans.get(nBean).reference))
							beans.get(nBean).nb_object_in_collection = Integer.parseInt(sData[1]);
					}
				}
			}
			else
			{
				ArrayList<String[]> aNbObjectByLevel = 
						CollectionBean.fetchAllFromCatalogReferenceForViewMode(viewMode, catalogReference);
				// Mettre à jour les nombres d'objet par type par niveau
				for (int nBean = beans.size()-1; nBean >= 0; nBean--)
				{
					// Counts are reset, then take the values of the first matching row only,
					// because of the break.
					beans.get(nBean).nb_type1 = 0;
					beans.get(nBean).nb_type2 = 0;
					beans.get(nBean).nb_type3 = 0;
					beans.get(nBean).nb_type4 = 0;
					// The loop runs from the end so that removing index nBean does not shift beans
					// not yet visited; for example, [A,B,C] with rows only for A and C becomes
					// [A,C].
					boolean bElementExists = false;
					for (String[] sData : aNbObjectByLevel)
					{
						if (sData[0].equals(beans.get(nBean).reference))
						{
							bElementExists = true;
							beans.get(nBean).nb_type1 += Integer.parseInt(sData[1]);
							beans.get(nBean).nb_type2 += Integer.parseInt(sData[2]);
							beans.get(nBean).nb_type3 += Integer.parseInt(sData[3]);
							beans.get(nBean).nb_type4 += Integer.parseInt(sData[4]);
							break;
						}
					}
					// On le supprime si il est vide dans la collection.
					if (!bElementExists)
						beans.remove(nBean);
				}
			}
			return beans;
		}
	}
	
	public static ArrayList<SublevelBean> fetchFromSublevelReference(String sublevelReference)
	{
		String whereClause = "sublevel_reference="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(sublevelReference));
		// No order clause is given, unlike the other fetches.
		return CREATOR.fetch(Session._db, whereClause, null, null);
	}
	
	public static void delete(ArrayList<SublevelBean> beans){
		CREATOR.delete(Session._db, beans);
	}
	
	public SublevelBean(Parcel in) {
		// Reads the ten stored fields in writeToParcel's order; the counts are not parceled and
		// come back as 0.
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
	}
	
	public SublevelBean(Cursor cursor){
		// Reads columns by position 0 to 9, in the order write lists them.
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
	}
	
	@Override
	protected String getTableName() {
		return "sublevel_table";
	}
	
	@Override
	protected void write(ContentValues values){
		// Only the ten stored fields are written; the counts are never saved.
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
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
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
	}
	
	/**
	 * Constructeur
	 *  
	 * @param reference
	 * @param catalogReference
	 * @param catalogName
	 * @param name
	 * @param icon_filename
	 * @param nb_object
	 * @param nb_picture
	 * @param nb_picture_perso
	 * @param isSublevelPerso
	 */
	public SublevelBean (String reference, String catalogReference, String catalogName, String name, 
			             String icon_filename, String nb_object, String nb_picture, String nb_picture_perso,
			             String isSublevelPerso){
		// The counts stay 0 until fetchFromCatalogReference with a view mode fills them.
		this.reference = reference;
		this.catalogReference = catalogReference;
		this.catalogName = catalogName;
		this.name = name;
		this.icon_filename = icon_filename;
		this.nb_object = nb_object;
		this.nb_picture = nb_picture;
		this.nb_picture_perso = nb_picture_perso;
		this.isSublevelPerso = isSublevelPerso;
	}
}
