/*
 * Exercises ObjectDetailActivity, a pager of object pages, and EditPictureActivity against a small
 * database built in setUp. That database holds catalog C1 with one plain parameter and three
 * prices, sublevel S1, the user's own object O1 and the catalog object O2. open() fills Session
 * the way the list screens do and then builds the activity, so Session must be set before any
 * screen opens. Pages are found by their "page_type" argument, and view() resolves ids by name on
 * page 0. Many actions redraw by starting WaitingActivity, which waited() checks before pausing
 * and resuming the screen. Pictures are real PNG files written under the folders that Session
 * reports.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.CollectionBean;
import com.calmenia.mbc.data.NoteBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.SublevelBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ObjectDetailActivityTest {

	/**
	 * Replaced on every open(), so tests that reopen the screen first destroy it through this
	 * controller.
	 */
	private ActivityController<ObjectDetailActivity> controller;
	private ObjectDetailActivity activity;

	/** Catalog C1 (parameters Scale, then the prices Retail, Boxed and Mint), sublevel S1, own object O1 and catalog object O2. */
	@Before
	public void setUp() throws ReflectiveOperationException {
		ProviderCache.clear();
		// Reset here so each test starts with the permissions not declared; the camera test relies
		// on this to see the refusal first.
		Session._areAllPermissionsDeclared = false;
		CatalogBean catalog = new CatalogBean();
		catalog.reference = "C1";
		catalog.name = "Cars";
		catalog.nb_picture_perso = "0";
		// Index 0 is the plain Scale parameter with no unit, and indexes 1 to 3 are prices in €,
		// so the details show "Price Retail" and the value "12.50 €".
		String[] names = { "Scale", "Retail", "Boxed", "Mint" };
		for (int i = 0; i < 4; i++) {
			catalog.param_name[i] = names[i];
			catalog.param_type[i] = i == 0 ? "" : "PRICE";
			catalog.param_unit[i] = i == 0 ? "" : "€";
		}
		// nb_picture_perso starts at "0", so the gallery test can watch it rise to "1" and fall
		// back.
		catalog.persist();
		new SublevelBean("S1", "C1", "Cars", "Coupes", "", "2", "0", "0", "").persist();
		// O1 is the user's own object, with no picture; O2 is a catalog object whose a.jpg is
		// written to disk only by the tests that need it.
		object("O1", "Alpine", "P", null);
		object("O2", "Bugatti", "", "a.jpg");
		// Session gets the stored rows fetched back, and initArrays reads the catalog's
		// parameters; both must be in place before a screen opens.
		Session._CatalogBean = CatalogBean.fetchFromCatalogReference("C1").get(0);
		Session._SublevelBean = SublevelBean.fetchFromSublevelReference("S1").get(0);
		Session.initArrays(Session._CatalogBean);
	}

	private static void object(String reference, String name, String perso, String picture) {
		ObjectBean object = new ObjectBean();
		object.reference = reference;
		object.name = name;
		object.description = name + " coupe";
		object.catalogReference = "C1";
		object.catalogName = "Cars";
		object.sublevelReference = "S1";
		object.sublevelName = "Coupes";
		// param_01 holds the Scale value and param_02 the Retail price, stored with a decimal
		// comma as "12,5" and shown as "12.50".
		object.param_01 = "1/43";
		object.param_02 = "12,5";
		object.isObjectPerso = perso;
		object.picture_filename = picture;
		object.persist();
	}

	/** As the list screens do: the sublevel's objects from the database, the one at index on show. */
	private void open(int index) {
		// With no selection, every object is loaded in _id order, so O1 is index 0 and O2 index 1,
		// in insertion order.
		Session._ObjectBeans = ObjectBean.CREATOR.fetch(Session._db, null, null, "_id");
		Session._ObjectBean = Session._ObjectBeans.get(index);
		// Built only after Session points at the chosen object, because the screen reads its
		// object from Session.
		controller = Robolectric.buildActivity(ObjectDetailActivity.class).setup();
		activity = controller.get();
	}

	private View page(int position) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment.requireArguments().getInt("page_type") == position)
				return fragment.requireView();
		throw new AssertionError("no page " + position);
	}

	private View view(String name) {
		// Ids are resolved from their names at run time and always on page 0, so view() reads only
		// the first object's page.
		return page(0).findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	/** The screen starts WaitingActivity to redraw; its return resumes this screen. */
	private void waited() {
		assertEquals(WaitingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// pause() followed by resume() plays the return from WaitingActivity that makes the screen
		// redraw.
		controller.pause().resume();
	}

	/**
	 * Writes a real PNG of the given size filled with red and creates its folders; files named
	 * .jpg still hold PNG data, and the decoders read the content, not the name.
	 */
	private static File picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static File folder(int name) {
		// Catalog pictures lie under the folder_catalog name and own pictures under
		// folder_catalog_perso, each followed by /C1/S1.
		return new File(Session.getCurrentPictureFolder() + "/" + Session.getAppContext().getString(name) + "/C1/S1");
	}

	private static boolean showsPicture(View imageView) {
		// A BitmapDrawable means a picture file was loaded; when there is none, the tests expect
		// some other drawable or none at all.
		return ((ImageView) imageView).getDrawable() instanceof BitmapDrawable;
	}

	private String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	@Test
	public void countsPricesAndNotesAreStoredAndShowAgainOnReopening() {
		open(0);
		// The manage-collection item redraws through WaitingActivity, after which the panel shows
		// "Boxed", the second price, as its type-2 title.
		shadowOf(activity).clickMenuItem(R.id.menu_manage_collection_id);
		waited();
		assertEquals(View.VISIBLE, view("manage_collection_linearlayout").getVisibility());
		assertEquals("Boxed", text("tv_title_to_buy_type2"));
		((EditText) view("edt_price_collection")).setText("12,5");
		((EditText) view("edt_price_to_sell")).setText("7");
		((EditText) view("edt_note_collection")).setText("Mint in box");
		((EditText) view("edt_note_catalog")).setText("First one");
		// The price is stored as soon as its text changes, with "12,5" read as 12.5, before any
		// button is pressed.
		assertEquals(12.5, CollectionBean.fetchFromObjectReference("O1").collection_price, 0);
		String[] lists = { "collection", "to_buy", "to_sell", "to_exchange" };
		for (String list : lists)
			for (int type = 1; type <= 3; type++) {
				for (int i = 0; i <= type; i++)
					view("img_plus_" + list + "_type" + type).performClick();
				view("img_minus_" + list + "_type" + type).performClick();
			}

		CollectionBean stored = CollectionBean.fetchFromObjectReference("O1");
		assertEquals(Arrays.asList(1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3), Arrays.asList(stored.collection_nb_t1, stored.collection_nb_t2, stored.collection_nb_t3,
				stored.to_buy_nb_t1, stored.to_buy_nb_t2, stored.to_buy_nb_t3, stored.to_sold_nb_t1, stored.to_sold_nb_t2, stored.to_sold_nb_t3,
				stored.to_exchange_nb_t1, stored.to_exchange_nb_t2, stored.to_exchange_nb_t3));
		assertEquals(12.5, stored.collection_price, 0);
		assertEquals(7, stored.to_sold_price, 0);
		NoteBean note = NoteBean.fetchFromReference("C1", "S1", "O1").get(0);
		assertEquals("Mint in box", note.description_collection);
		assertEquals("First one", note.description);

		// The screen is destroyed and reopened, so the values below must come from storage and not
		// from the old views.
		controller.pause().stop().destroy();
		open(0);
		assertEquals("3", text("tv_nb_to_exchange_type3"));
		assertEquals("2", text("tv_nb_to_sell_type2"));
		// Prices are shown again with two decimals, "12.50" and "7.00".
		assertEquals("12.50", text("edt_price_collection"));
		assertEquals("7.00", text("edt_price_to_sell"));
		assertEquals("Mint in box", text("edt_note_collection"));
		assertEquals("First one", text("edt_note_catalog"));
	}

	@Test
	public void detailsShowTheParametersWithTheirLabels() {
		open(0);
		assertEquals(View.VISIBLE, view("all_params_linearlayout").getVisibility());
		assertEquals(View.GONE, view("manage_collection_linearlayout").getVisibility());
		// textView5 and textView4 hold Scale's label and value, and textView7 and textView6 hold
		// Retail's, with "Price" added to the label and € to the value.
		assertEquals("Scale", text("textView5"));
		assertEquals("1/43", text("textView4"));
		assertEquals("Price Retail", text("textView7"));
		assertEquals("12.50 €", text("textView6"));
		// The Boxed and Mint rows, for which O1 has no values, stay hidden.
		assertEquals(View.GONE, view("textView13").getVisibility());
		assertEquals(View.GONE, view("textView12").getVisibility());
	}

	@Test
	public void swipingShowsTheNextObjectAndItsPicture() throws Exception {
		// Only O2's picture exists, in the catalog folder; O1 has no picture file.
		picture(new File(folder(R.string.folder_catalog), "a.jpg"), 40, 20);
		open(0);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		// Moving the pager also changes the object Session is showing.
		assertEquals("O2", Session._ObjectBean.reference);
		assertEquals("Bugatti coupe", ((TextView) page(1).findViewById(R.id.tv_object_description)).getText().toString());
		assertTrue(showsPicture(page(1).findViewById(R.id.imageView_left)));
		assertFalse(showsPicture(page(0).findViewById(R.id.imageView_left)));
	}

	@Test
	public void aPictureTappedShowsFullScreenUntilBackOrATap() {
		open(0);
		// A tapped picture fills the screen through a redraw and hides the object row.
		view("imageView_left").performClick();
		waited();
		assertEquals(View.VISIBLE, view("LinearLayoutFullScreen").getVisibility());
		assertEquals(View.GONE, view("layout_object_row").getVisibility());

		// Back in full screen only leaves full screen, so the activity stays open.
		activity.onBackPressed();
		waited();
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, view("layout_object_row").getVisibility());

		view("imageView_left").performClick();
		waited();
		// A tap on the full-screen image closes it as well.
		view("imageFullScreen").performClick();
		waited();
		assertEquals(View.GONE, view("LinearLayoutFullScreen").getVisibility());
	}

	@Test
	public void upAndBackLeaveTheScreen() {
		open(0);
		// Up leaves the screen, and so does back when no full-screen picture is shown.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		open(0);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPictureAddedFromAGalleryShowsAndCanBeRemoved() throws Exception {
		// The file lies in the cache folder so that a FileProvider content URI can be made for it,
		// as a gallery would return.
		File picked = picture(new File(Session.getAppContext().getCacheDir(), "picked/photo.png"), 40, 20);
		open(0);
		shadowOf(activity).clickMenuItem(R.id.menu_manage_picture_id);
		waited();
		assertEquals(View.VISIBLE, view("linearlayout_toolbar_picture").getVisibility());
		// Picking starts an ACTION_GET_CONTENT request for a result, which receiveResult below
		// answers.
		view("imageView_picture_from_pickit").performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A gallery answers with a content:// URI
		Uri content = FileProvider.getUriForFile(activity, "com.calmenia.mbc.provider", picked);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content));

		String name = ObjectBean.CREATOR.fetch(Session._db, "object_reference='O1'", null, null).get(0).picture_filename;
		// The picked picture is copied into the own-pictures folder under a name starting
		// "perso_", and O1 now refers to it.
		assertTrue(name.startsWith("perso_"));
		assertTrue(new File(folder(R.string.folder_catalog_perso), name).isFile());
		// Both the sublevel's and the catalog's own-picture counts rise from "0" to "1".
		assertEquals("1", SublevelBean.fetchFromSublevelReference("S1").get(0).nb_picture_perso);
		assertEquals("1", CatalogBean.fetchFromCatalogReference("C1").get(0).nb_picture_perso);
		assertTrue(showsPicture(view("imageView_left")));

		// Removal clears the object's picture name, deletes the file and brings the catalog count
		// back to "0".
		view("imageView_remove_picture").performClick();
		assertEquals("", ObjectBean.CREATOR.fetch(Session._db, "object_reference='O1'", null, null).get(0).picture_filename);
		assertFalse(new File(folder(R.string.folder_catalog_perso), name).exists());
		assertEquals("0", CatalogBean.fetchFromCatalogReference("C1").get(0).nb_picture_perso);
		assertFalse(showsPicture(view("imageView_left")));
	}

	@Test
	public void theCameraNeedsThePermissionsThenAddsItsPicture() {
		// The toolbar flag is set before opening, so the camera button is shown without using the
		// menu.
		Session._isManagePictureToolbarVisible = true;
		open(0);
		view("imageView_picture_from_camera").performClick();
		// Without declared permissions no camera request is started, and a toast asks for the
		// permission instead.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(activity.getString(R.string.please_accept_camera_permission), ShadowToast.getTextOfLatestToast());

		Session._areAllPermissionsDeclared = true;
		view("imageView_picture_from_camera").performClick();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera's answer carries a 30 by 20 bitmap under the "data" extra.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));
		// Read from the in-memory list in Session, which the screen updates with the new picture
		// name.
		String name = Session._ObjectBeans.get(0).picture_filename;
		assertTrue(new File(folder(R.string.folder_catalog_perso), name).isFile());
		// No camera.jpg may be left in the picture folder after the picture is stored.
		assertFalse(new File(Session.getCurrentPictureFolder(), "camera.jpg").exists());
		assertTrue(showsPicture(view("imageView_left")));
	}

	@Test
	public void editPictureSavesItsChangeOverTheFileItIsGiven() throws Exception {
		// A 40 by 20 own picture is given to O1 and persisted before the screen opens.
		File own = picture(new File(folder(R.string.folder_catalog_perso), "perso_x.jpg"), 40, 20);
		ObjectBean object = ObjectBean.CREATOR.fetch(Session._db, "object_reference='O1'", null, null).get(0);
		object.picture_filename = own.getName();
		object.persist();
		Session._isManagePictureToolbarVisible = true;
		open(0);
		view("imageView_modify_picture").performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		// The editor receives the picture's full path.
		assertEquals(own.getPath(), edit.getStringExtra(ObjectDetailActivity.EXTRA_MESSAGE_CROP_PICTURE_FILENAME));

		EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, edit).setup().get();
		editor.findViewById(R.id.edit_picture_rotate).performClick();
		editor.findViewById(R.id.edit_picture_save).performClick();
		assertTrue(editor.isFinishing());
		Bitmap saved = BitmapFactory.decodeFile(own.getPath());
		// Rotating turns the 40 by 20 picture into 20 by 40, saved over the same file.
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
	}

	@Test
	public void theEditorCropsToTheCentredSquareAndUpKeepsTheFile() throws Exception {
		File own = picture(new File(folder(R.string.folder_catalog_perso), "perso_y.jpg"), 40, 20);
		// The length is kept to show that leaving by up writes nothing.
		long length = own.length();
		Intent edit = new Intent().putExtra(ObjectDetailActivity.EXTRA_MESSAGE_CROP_PICTURE_FILENAME, own.getPath());
		EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, edit).setup().get();
		editor.findViewById(R.id.edit_picture_crop).performClick();
		shadowOf(editor).clickMenuItem(android.R.id.home);
		assertTrue(editor.isFinishing());
		assertEquals(length, own.length());

		editor = Robolectric.buildActivity(EditPictureActivity.class, edit).setup().get();
		editor.findViewById(R.id.edit_picture_crop).performClick();
		editor.findViewById(R.id.edit_picture_save).performClick();
		// Cropping 40 by 20 to the centred square gives a side of 20, the shorter dimension, and
		// saving writes it over the file.
		assertEquals(20, BitmapFactory.decodeFile(own.getPath()).getWidth());
	}

	@Test
	public void sharingSendsTheTextAndThePicturesThroughTheProvider() throws Exception {
		File official = picture(new File(folder(R.string.folder_catalog), "a.jpg"), 40, 20);
		// O2 is shown because its catalog picture exists to be shared.
		open(1);
		shadowOf(activity).clickMenuItem(R.id.menu_item_share_id);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The subject joins catalog, sublevel and object names with " / ".
		assertEquals("Cars / Coupes / Bugatti", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text lists each parameter as "name : value", with prices formatted and given their
		// unit.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Scale : 1/43\nRetail : 12.50 €\n"));
		// The read grant lets the receiving app open the shared URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.calmenia.mbc.provider", stream.getAuthority());
		// Querying the URI through the content resolver gives a size equal to the file's length,
		// which shows the URI points at the picture.
		try (Cursor file = activity.getContentResolver().query(stream, null, null, null, null)) {
			assertTrue(file.moveToFirst());
			assertEquals(official.length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void editOpensTheEditorForOwnObjectsOnly() {
		open(0);
		// For the own object O1, the popup button opens the editor in MODIFY_OBJECT mode with the
		// catalog, sublevel and object references.
		view("imageView_popup").performClick();
		Intent modify = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddModifyElementActivity.class.getName(), modify.getComponent().getClassName());
		assertEquals("MODIFY_OBJECT", modify.getStringExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE"));
		assertEquals("C1", modify.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF"));
		assertEquals("S1", modify.getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF"));
		assertEquals("O1", modify.getStringExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF"));

		controller.pause().stop().destroy();
		open(1);
		// O2 sits on page 1, which view() cannot reach; as a catalog object it gets only a toast
		// and no editor.
		page(1).findViewById(R.id.imageView_popup).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.cannot_edit_object), ShadowToast.getTextOfLatestToast());
	}

	/** Back on the page (here from another screen), each field still has one watcher, so an edit is written once. */
	@Test
	public void aPageResumedKeepsOneWatcherPerField() {
		open(0);
		EditText price = (EditText) view("edt_price_collection");
		// The watcher count is taken before and after a stop and restart; an equal count shows
		// that resuming adds no second watcher, which would write each edit twice.
		int watchers = shadowOf(price).getWatchers().size();
		controller.pause().stop().restart().resume();
		assertEquals(watchers, shadowOf(price).getWatchers().size());
		assertEquals(watchers, shadowOf((EditText) view("edt_note_to_exchange")).getWatchers().size());
	}
}
