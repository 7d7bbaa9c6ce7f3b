/*
 * Represents one row of user_table, holding an id, an email, a pseudonym and an avatar. The same
 * bean can be built from a database cursor or from a Parcel, and it can be written back to either.
 * CREATOR ties these builders to the table name so that fetchAll can load every user ordered by
 * email.
 */
package com.calmenia.mbc.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.calmenia.mbc.db.CreatorDB;
import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

public class UserBean extends PersistentBean implements Parcelable {

	public String sEmail, sPseudo,sAvatar;

	public static final CreatorDB<UserBean> CREATOR = new CreatorDB<UserBean>() {

		@Override
		public UserBean createFromParcel(Parcel in) {
			return new UserBean(in);
		}

		@Override
		public UserBean[] newArray(int size) {
			return new UserBean[size];
		}



		@Override
		public UserBean createFromCursor(Cursor cursor) {
			return new UserBean(cursor);
		}

		@Override
		public String getTableName() {
			return "user_table";
		}
	};

	public static ArrayList<UserBean> fetchAll(){
		// Passes no selection or arguments and orders rows by user_email.
		return CREATOR.fetch(Session._db, null,null, "user_email ASC");
	}

	/**
	 * Reads fields in the same order writeToParcel writes them, so the two methods must change
	 * together.
	 */
	public UserBean(Parcel parcel) {
		_id = parcel.readLong();
		sEmail = parcel.readString();
		sPseudo = parcel.readString();
		sAvatar=parcel.readString();
	}

	/**
	 * Expects the id at column 0, the pseudonym at 1, the email at 2 and the avatar at 3 of the
	 * cursor.
	 */
	public UserBean(Cursor cursor) {
		_id = cursor.getLong(0);
		sEmail = cursor.getString(2);
		sPseudo = cursor.getString(1);
		sAvatar=cursor.getString(3);
	}

	@Override
	protected void write(ContentValues values) {
		values.put(BaseColumns._ID, _id);
		values.put("user_email", sEmail);
		values.put("user_pseudo", sPseudo);
		values.put("user_avatar",sAvatar);

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(_id);
		parcel.writeString(sEmail);
		parcel.writeString(sPseudo);
		parcel.writeString(sAvatar);
	}

	@Override
	protected String getTableName() {
		return "user_table";
	}

}
