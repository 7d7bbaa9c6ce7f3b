/*
 * Fills the all-users object table with three rows, then runs the search with an accented,
 * upper-case query. It checks which rows match, whether by name or by a parameter, and in what
 * order they come back in the session's result list.
 */
package com.calmenia.mbc.task.searchAllUsers;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchAllUsersTest {

	/**
	 * Inserts one row straight into object_all_users_table through the session database and fills
	 * only these five columns.
	 */
	private static void object(String reference, String catalog, String name, String param01, String param06) {
		ContentValues values = new ContentValues();
		values.put("object_reference", reference);
		values.put("object_catalog_name", catalog);
		values.put("object_name", name);
		values.put("object_param_01", param01);
		values.put("object_param_06", param06);
		Session._db.getWritableDatabase().insert("object_all_users_table", null, values);
	}

	/** The all-users search runs in the background and reports to its observer on the main thread. */
	@Test
	public void searchFindsObjectsWithoutAccentsAndInSearchableParameters() throws Exception {
		// Row 1 matches by its accented name and row 2 by coupe inside param 01. Row 3 is expected
		// not to appear, although its param 06 is exactly coupe.
		object("1", "B", "Coupé", "", "");
		object("2", "A", "Van", "coupe body", "");
		object("3", "A", "Truck", "", "coupe");
		List<Boolean> done = new ArrayList<>();
		SearchAllUsers.getInstance().startTask("COUPÉ");
		SearchAllUsers.getInstance().setObserver(done::add);
		AsyncTaskExecutorTest.awaitMain(() -> !done.isEmpty());

		assertEquals(List.of(true), done);
		// Row 2, in catalog A, is expected ahead of row 1, in catalog B, although it was inserted
		// later.
		assertEquals(2, Session._searchAllUsersResult.size());
		assertEquals("2", Session._searchAllUsersResult.get(0).reference);
		assertEquals("1", Session._searchAllUsersResult.get(1).reference);
	}
}
