package com.calmenia.mbc.gui;

import static com.calmenia.mbc.task.AsyncTaskExecutorTest.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.standin.WebServiceStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class CollectionArchiveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stop() {
		WebServiceStandIn.stop();
	}

	/**
	 * Arguments come as name, value pairs; every value is stored as its String.valueOf text, so 2
	 * goes in as "2" and 3.5 as "3.5".
	 */
	static void insert(String table, Object... columnValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnValues.length; i += 2)
			values.put((String) columnValues[i], String.valueOf(columnValues[i + 1]));
		Session._db.getWritableDatabase().insertOrThrow(table, null, values);
	}

	private static File picture(String name) {
		// picture("") names the folder itself, which snapshot lists.
		return new File(Session.getCurrentPictureFolder(), "mbc_cars_perso/PC/PS/" + name);
	}

	/** An official object held and wanted, with a note; a personal catalog, sublevel and object for sale, with its picture. */
	private static void seed() throws Exception {
		insert("catalog_table", "catalog_reference", "PC", "catalog_name", "Mine", "catalog_is_catalog_perso", "P");
		insert("catalog_table", "catalog_reference", "C1", "catalog_name", "Cars", "catalog_icon_filename", "c1.png");
		insert("sublevel_table", "sublevel_reference", "PS", "sublevel_catalog_reference", "PC", "sublevel_name", "Shelf", "sublevel_is_sublevel_perso", "P");
		insert("object_table", "object_reference", "P1", "object_sublevel_reference", "PS", "object_catalog_reference", "PC", "object_name", "Kit",
				"object_picture_filename", "perso_1.jpg", "object_is_object_perso", "P");
		insert("object_table", "object_reference", "O1", "object_sublevel_reference", "S1", "object_sublevel_name", "Vans", "object_catalog_reference", "C1",
				"object_catalog_name", "Cars", "object_name", "Van", "object_param_02", "red");
		// O3 has no catalog or sublevel, and its only collection count is collection_nb_t3, so
		// sharing must leave it out.
		insert("object_table", "object_reference", "O3", "object_name", "Truck");
		insert("collection_table", "collection_object_reference", "O1", "collection_sublevel_reference", "S1", "collection_catalog_reference", "C1",
				"collection_nb_t1", 2, "to_buy_nb_t2", 1, "to_buy_price", 3.5);
		// The personal object P1 is only for sale, with to_sold_nb_t1 of 1.
		insert("collection_table", "collection_object_reference", "P1", "collection_sublevel_reference", "PS", "collection_catalog_reference", "PC", "to_sold_nb_t1", 1);
		insert("collection_table", "collection_object_reference", "O3", "collection_nb_t3", 1);
		insert("note_table", "note_catalog_reference", "C1", "note_sublevel_reference", "S1", "note_object_reference", "O1", "note_description_to_buy", "mint");
		picture("perso_1.jpg").getParentFile().mkdirs();
		Files.write(picture("perso_1.jpg").toPath(), "kit".getBytes(StandardCharsets.UTF_8));
	}

	/** Every row of the archived tables (but _id) and every personal picture with its content, sorted. */
	private static List<String> snapshot() throws Exception {
		List<String> state = new ArrayList<>();
		for (String table : new String[] { "collection_table", "note_table", "catalog_table", "sublevel_table", "object_table" }) {
			// A null column list selects all columns; column 0 is skipped below, as the doc
			// comment says.
			try (Cursor cursor = Session._db.getReadableDatabase().query(table, null, null, null, null, null, null)) {
				while (cursor.moveToNext()) {
					StringBuilder row = new StringBuilder(table);
					for (int i = 1; i < cursor.getColumnCount(); i++)
						row.append('|').append(cursor.getString(i));
					state.add(row.toString());
				}
			}
		}
		// listFiles gives null when the folder is missing, which counts as no pictures.
		File[] pictures = picture("").listFiles();
		for (File file : pictures == null ? new File[0] : pictures)
			state.add(file.getName() + "=" + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Sorting makes the snapshot independent of table and file order.
		Collections.sort(state);
		return state;
	}

	private static void awaitText(Activity activity, int viewId, String text) throws InterruptedException {
		TextView view = activity.findViewById(viewId);
		awaitMain(() -> view.getText().toString().equals(text));
	}

	@Test
	public void archivedThenChangedThenRestoredCollectionIsBackAsItWas() throws Exception {
		seed();
		List<String> archived = snapshot();
		ManageCollectionActivity activity = Robolectric.buildActivity(ManageCollectionActivity.class).setup().get();
		activity.findViewById(R.id.textView_archive).performClick();
		awaitText(activity, R.id.textView_result, activity.getString(R.string.archive_done));

		// Changes every archived table and the picture folder, and adds rows, so the restore must
		// both bring back and remove data.
		Session._db.getWritableDatabase().execSQL("UPDATE collection_table SET collection_nb_t1=7, to_buy_price=9");
		Session._db.getWritableDatabase().delete("note_table", null, null);
		Session._db.getWritableDatabase().delete("object_table", "object_is_object_perso='P'", null);
		insert("collection_table", "collection_object_reference", "O9", "to_exchange_nb_t1", 4);
		insert("sublevel_table", "sublevel_reference", "PS2", "sublevel_is_sublevel_perso", "P");
		assertTrue(picture("perso_1.jpg").delete());
		Files.write(picture("perso_2.jpg").toPath(), new byte[] { 1 });
		// Confirms the changes are visible, so the equality after restore is meaningful.
		assertNotEquals(archived, snapshot());

		activity.findViewById(R.id.textView_restore).performClick();
		// Restore asks for confirmation first; the positive button starts it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitText(activity, R.id.textView_result, activity.getString(R.string.restore_done));
		assertEquals(archived, snapshot());
	}

	/** A file that is no collection file changes nothing; an exported one adds its rows to the collection. */
	@Test
	public void importedFileAddsItsRows() throws Exception {
		seed();
		ImportExportCollectionActivity activity = Robolectric.buildActivity(ImportExportCollectionActivity.class).setup().get();
		activity.findViewById(R.id.textView_export).performClick();
		File exported = new File(activity.getExternalFilesDir(""), "collection_mbc_cars.zip");
		awaitText(activity, R.id.textView_result, activity.getString(R.string.export_done, exported.getPath()));
		// Only O1 is kept, with a changed count, and O4 is added, so the import's effect on each
		// kind of row can be seen.
		Session._db.getWritableDatabase().delete("collection_table", "collection_object_reference<>'O1'", null);
		Session._db.getWritableDatabase().execSQL("UPDATE collection_table SET collection_nb_t1=5");
		insert("collection_table", "collection_object_reference", "O4", "to_buy_nb_t1", 2);
		// An empty text file, which the import must refuse.
		File other = folder.newFile("notes.txt");
		List<String> before = snapshot();

		pick(activity, other);
		awaitText(activity, R.id.textView_result, activity.getString(R.string.import_failed));
		assertEquals(before, snapshot());

		pick(activity, exported);
		awaitText(activity, R.id.textView_result, activity.getString(R.string.import_done));
		List<String> rows = new ArrayList<>();
		try (Cursor cursor = Session._db.getReadableDatabase().rawQuery(
				"SELECT collection_object_reference, collection_nb_t1 FROM collection_table ORDER BY collection_object_reference", null)) {
			while (cursor.moveToNext())
				rows.add(cursor.getString(0) + "=" + cursor.getInt(1));
		}
		// O1's count of 5 is replaced by the file's 2, O3 and P1 come back, O4 stays; rows with no
		// collection_nb_t1 read as 0.
		assertEquals(List.of("O1=2", "O3=0", "O4=0", "P1=0"), rows);
	}

	private static void pick(Activity activity, File file) {
		activity.findViewById(R.id.textView_import).performClick();
		ShadowActivity shadow = shadowOf(activity);
		// The import click must ask for a file with ACTION_GET_CONTENT; the picked file is handed
		// back as its result with a file URI.
		Intent request = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** Sharing posts the archive, its rows and the objects of the three lists, to the web service. */
	@Test
	public void sharedCollectionReachesTheWebService() throws Exception {
		seed();
		Session.setIdUser("ann@mail.org");
		Session.setPseudoUser("Ann");
		File data = folder.newFolder("webservice");
		WebServiceStandIn.start(data);
		ShareCollectionActivity activity = Robolectric.buildActivity(ShareCollectionActivity.class).setup().get();
		activity.findViewById(R.id.LinearLayout_share).performClick();
		// The success message names the user's email, which also names the zip on the service.
		awaitText(activity, R.id.textview_search_in_progress, activity.getString(R.string.share_done, "ann@mail.org"));

		try (ZipFile zip = new ZipFile(new File(data, "shared/mbc_cars/ann@mail.org.zip"))) {
			// The personal picture travels in the zip under its folder path.
			assertNotNull(zip.getEntry("mbc_cars_perso/PC/PS/perso_1.jpg"));
			String xml = new String(zip.getInputStream(zip.getEntry("collection.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(xml, xml.contains("email=\"ann@mail.org\"") && xml.contains("pseudo=\"Ann\""));
			// Only the part from the SHARED element on is checked, so the user attributes before
			// it cannot match by chance.
			String shared = xml.substring(xml.indexOf("<SHARED>"));
			// The shared object carries catalog fields from catalog_table, such as c1.png,
			// together with its own fields such as object_param_02.
			assertTrue(shared, shared.contains("<OBJECT><catalog_reference>C1</catalog_reference><catalog_name>Cars</catalog_name>"
					+ "<catalog_icon_filename>c1.png</catalog_icon_filename><sublevel_reference>S1</sublevel_reference><sublevel_name>Vans</sublevel_name>"
					+ "<object_reference>O1</object_reference><object_name>Van</object_name><object_param_02>red</object_param_02>"));
			assertTrue(shared, shared.contains("<to_buy_nb_t2>1</to_buy_nb_t2>") && shared.contains("<to_buy_price>3.5</to_buy_price>")
					&& shared.contains("<note_to_buy>mint</note_to_buy>") && shared.contains("<object_reference>P1</object_reference>"));
			assertFalse(shared, shared.contains("O3"));
		}
		// The zip built in the cache folder is deleted after sharing.
		assertFalse(new File(activity.getCacheDir(), "shared_collection.zip").exists());
	}
}
