/*
 * Base of the table beans. A subclass names its table and fills ContentValues in write, and
 * persist decides between inserting and replacing based on _id. escapeLike prepares text for LIKE
 * patterns that use '\' as their escape character.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.calmenia.mbc.gui.Session;

/**
 * A bean stored as one row of getTableName(), keyed by _id. write() lists the columns.
 */
public abstract class PersistentBean {

	/**
	 * 0 means the bean has no row yet; persist then inserts one and sets this to the new row's id.
	 */
	public long _id;

	protected abstract String getTableName();

	protected abstract void write(ContentValues values);

	public long getId() {
		return _id;
	}

	/**
	 * Inserts a new row when _id is 0 and keeps the id SQLite gives it; otherwise writes the row
	 * with this _id, replacing the one stored.
	 */
	public void persist() {
		ContentValues values = new ContentValues();
		write(values);
		SQLiteDatabase db = Session._db.getWritableDatabase();
		if (_id == 0) {
			// Without _id in the values, SQLite assigns the row id itself.
			values.remove("_id");
			_id = db.insert(getTableName(), null, values);
		} else {
			values.put("_id", _id);
			// SQLite's REPLACE deletes the row with this _id and inserts a new one, so any column
			// that write does not list returns to its default.
			db.replace(getTableName(), null, values);
		}
	}

	/** The value for a LIKE ... ESCAPE '\' pattern: its \, % and _ match only themselves. */
	protected static String escapeLike(String value) {
		// "10%_a" becomes "10\%\_a". A null value becomes the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
