/*
 * Turns query results into beans. fetch selects every row of getTableName() that matches the
 * arguments and hands each row to the subclass's createFromCursor, in cursor order. delete removes
 * beans one row at a time by their _id. The Parcelable methods throw unless a subclass overrides
 * them, and the exception message is the table name.
 */
package com.calmenia.mbc.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmenia.mbc.data.PersistentBean;

import java.util.ArrayList;

/**
 * Builds beans from a Parcel or from a row of getTableName(). The rows are read with every
 * column in table order, so createFromCursor may read them by position.
 */
public abstract class CreatorDB<T extends PersistentBean> implements Parcelable.Creator<T> {

	public abstract T createFromCursor(Cursor cursor);

	public abstract String getTableName();

	/** Beans that are never parcelled keep these two. */
	@Override
	public T createFromParcel(Parcel in) {
		throw new UnsupportedOperationException(getTableName());
	}

	@Override
	public T[] newArray(int size) {
		throw new UnsupportedOperationException(getTableName());
	}

	/** Never null: an empty list when no row matches. */
	public ArrayList<T> fetch(DatabaseHelper db, String whereClause, String[] whereArgs, String orderBy) {
		ArrayList<T> beans = new ArrayList<>();
		// The null column list selects all columns in table order, which is what lets
		// createFromCursor read by index.
		Cursor cursor = db.getReadableDatabase().query(getTableName(), null, whereClause, whereArgs, null, null, orderBy);
		while (cursor.moveToNext())
			beans.add(createFromCursor(cursor));
		// The cursor is closed only after every row has been turned into a bean.
		cursor.close();
		return beans;
	}

	/** Deletes the rows of the given beans, by _id. */
	public void delete(DatabaseHelper db, ArrayList<T> beans) {
		SQLiteDatabase database = db.getWritableDatabase();
		// Each bean is deleted by its own statement, with no transaction around them. An empty
		// list deletes nothing, and an id with no row is skipped quietly.
		for (T bean : beans)
			database.delete(getTableName(), "_id=?", new String[] { String.valueOf(bean.getId()) });
	}
}
