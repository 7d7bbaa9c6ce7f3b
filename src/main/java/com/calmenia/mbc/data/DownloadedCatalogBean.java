/*
 * Maps downloaded_catalog_table rows to beans. CREATOR reads them by column position and persist
 * writes them by column name, so the two lists must stay in the same order. fetchAll returns every
 * row in no set order.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

/**
 * One row of downloaded_catalog_table: a catalog package installed from the server, kept to
 * tell when the server offers a newer package_version.
 */
public class DownloadedCatalogBean extends PersistentBean {

	public static final CreatorDB<DownloadedCatalogBean> CREATOR = new CreatorDB<DownloadedCatalogBean>() {
		@Override
		public DownloadedCatalogBean createFromCursor(Cursor cursor) {
			return new DownloadedCatalogBean(cursor);
		}

		@Override
		public String getTableName() {
			return "downloaded_catalog_table";
		}
	};

	public String reference;
	public String package_name;
	public String package_filename;
	public String package_version;

	public static ArrayList<DownloadedCatalogBean> fetchAll() {
		return CREATOR.fetch(Session._db, null, null, null);
	}

	public DownloadedCatalogBean() {
	}

	public DownloadedCatalogBean(Cursor cursor) {
		// Positions 1 to 4 are the reference, package name, filename and version, in the order
		// write lists their columns.
		_id = cursor.getLong(0);
		reference = cursor.getString(1);
		package_name = cursor.getString(2);
		package_filename = cursor.getString(3);
		package_version = cursor.getString(4);
	}

	@Override
	protected String getTableName() {
		return "downloaded_catalog_table";
	}

	@Override
	protected void write(ContentValues values) {
		values.put("_id", _id);
		values.put("downloaded_catalog_reference", reference);
		values.put("downloaded_catalog_package_name", package_name);
		values.put("downloaded_catalog_package_filename", package_filename);
		values.put("downloaded_catalog_package_version", package_version);
	}
}
