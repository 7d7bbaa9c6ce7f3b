/*
 * Tests the catalog download path against files the tests place under data/catalogs/mbc_cars: list
 * writes the served catalogs.xml and pack writes a zip package. The list screen, download screen
 * and home screen are then run, and the installed rows, extracted files, recorded versions, update
 * banner, news and failure messages are checked. serve clears the Session lists and
 * DownloadCatalogXmlFile's singleton before each test, so no list or download state carries over
 * from an earlier one.
 */
package com.calmenia.mbc.gui;

import static com.calmenia.mbc.task.AsyncTaskExecutorTest.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calmenia.mbc.R;
import com.calmenia.mbc.StartTest;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.DownloadedCatalogBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.standin.WebServiceStandIn;
import com.calmenia.mbc.task.downloadCatalogXmlFile.DownloadCatalogXmlFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CatalogDownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File served;

	@Before
	public void serve() throws Exception {
		// The server starts two levels up at data, so a request for
		// /catalogs/mbc_cars/catalogs.xml, the path a later test overrides, reads the file written
		// here.
		served = new File(folder.newFolder("data"), "catalogs/mbc_cars");
		served.mkdirs();
		WebServiceStandIn.start(served.getParentFile().getParentFile());
		Session._CatalogToDownloadBeans = null;
		Session._ListCatalogsWaitingForDownload = null;
		forgetListDownload();
	}

	/** A home screen of an earlier test may have left its list download unfinished: forget it. */
	static void forgetListDownload() throws ReflectiveOperationException {
		// Relies on the private static field being named instance; if it is renamed,
		// getDeclaredField throws and every test fails in setup.
		Field instance = DownloadCatalogXmlFile.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stop() {
		WebServiceStandIn.stop();
	}

	private static String entry(String reference, String name, String version) {
		// Only reference, name and version vary. package_filename and bd_filemane come from the
		// reference, so entry("FER", "Ferrari", "1") names FER.zip and FER.xml, the files pack
		// writes.
		return "<catalog reference='" + reference + "' name='" + name + "' description='Cars' nb_object='2' nb_picture='2' icon='" + reference
				+ ".png' language='en' package_filename='" + reference + ".zip' package_version='" + version
				+ "' image_file_format_version='1' package_file_size_kbytes='1' bd_filemane='" + reference + ".xml' bd_file_format_version='1' price='0'/>";
	}

	private void list(String... entries) throws Exception {
		// Overwrites the whole served list on each call, so a test changes versions by calling it
		// again; other elements such as news can be passed as entries.
		Files.write(new File(served, "catalogs.xml").toPath(), ("<catalogs>" + String.join("", entries) + "</catalogs>").getBytes(StandardCharsets.UTF_8));
	}

	/** A package of one sublevel S1 holding the objects, each with its picture; rows is more data rows. */
	private void pack(String reference, String rows, String... objects) throws Exception {
		// rows goes after the sublevel and before the objects, so a bad extra row comes before
		// every object.
		StringBuilder data = new StringBuilder("<rows><catalog catalog_reference='" + reference + "' catalog_name='" + reference
				+ "' catalog_icon_filename='" + reference + ".png'/><sublevel sublevel_reference='S1' sublevel_catalog_reference='" + reference
				+ "' sublevel_name='Coupes'/>" + rows);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, reference + ".zip")))) {
			for (String object : objects) {
				data.append("<object object_reference='" + object + "' object_sublevel_reference='S1' object_catalog_reference='" + reference
						+ "' object_name='" + object + "' object_picture_filename='" + object + ".jpg'/>");
				// Each picture is stored at mbc_cars/<reference>/S1/<object>.jpg with the object's
				// name as its bytes, the place later checked in the picture folder.
				zip.putNextEntry(new ZipEntry("mbc_cars/" + reference + "/S1/" + object + ".jpg"));
				zip.write(object.getBytes(StandardCharsets.UTF_8));
			}
			zip.putNextEntry(new ZipEntry("mbc_cars_icons/" + reference + ".png"));
			zip.write(1);
			// The data file is written last, once the loop has appended every object, and closed
			// with </rows>.
			zip.putNextEntry(new ZipEntry(reference + ".xml"));
			zip.write(data.append("</rows>").toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static ArrayList<ObjectBean> objects(String catalogReference) {
		// Sorted by object reference, so ENZO comes before F40.
		return ObjectBean.CREATOR.fetch(Session._db, "object_catalog_reference=?", new String[] { catalogReference }, "object_reference");
	}

	/** Runs the download screen the intent opens until it ends, and returns its toast. */
	private static String download(Intent intent) throws Exception {
		CatalogDownloadActivity activity = Robolectric.buildActivity(CatalogDownloadActivity.class, intent).setup().get();
		// The screen finishes itself when the download ends, on success or failure, and its result
		// is the latest toast.
		awaitMain(activity::isFinishing);
		return ShadowToast.getTextOfLatestToast();
	}

	private static Intent downloadIntent(String reference) {
		// Carries the package file name, reference plus ".zip", and the reference itself, without
		// going through the list screen.
		return new Intent(Session.getAppContext(), CatalogDownloadActivity.class).putExtra(MainScreenFragment.EXTRA_MESSAGE, reference + ".zip")
				.putExtra(MainScreenFragment.EXTRA_MESSAGE_PACKAGE_REFERENCE, reference);
	}

	private static AllCatalogsToDownloadActivity shownList() throws Exception {
		AllCatalogsToDownloadActivity activity = Robolectric.setupActivity(AllCatalogsToDownloadActivity.class);
		// The progress bar is gone once the list has loaded or failed; anUnavailableListIsReported
		// relies on the failed case.
		awaitMain(() -> activity.findViewById(R.id.pb_catalogs).getVisibility() == View.GONE);
		return activity;
	}

	private static String row(AllCatalogsToDownloadActivity activity, int position) {
		ListView listView = activity.findViewById(R.id.lv_catalogs);
		View row = listView.getAdapter().getView(position, null, listView);
		return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void theListShowsTheServersCatalogs() throws Exception {
		list(entry("FER", "Ferrari", "1"), entry("POR", "Porsche", "1"));
		AllCatalogsToDownloadActivity activity = shownList();
		assertEquals(2, ((ListView) activity.findViewById(R.id.lv_catalogs)).getAdapter().getCount());
		// Rows show the catalog names in the served order.
		assertEquals("Ferrari", row(activity, 0));
		assertEquals("Porsche", row(activity, 1));
	}

	/** From the launcher, the served list's news shows as the home page's warning until read, and in About. */
	@Test
	public void theListsNewsShowsOnTheHomePageUntilReadAndInAbout() throws Exception {
		// The news item's " | " separator shows as a line break in the dialog and in About.
		list(entry("FER", "Ferrari", "1"), entry("POR", "Porsche", "1"), "<news id='7' text='New catalogs | Prices updated'/>");
		Activity main = StartTest.startAsNewUser(served.getParentFile().getParentFile());
		awaitMain(() -> !DownloadCatalogXmlFile.getInstance().isInProgress());
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		MenuItem warn = shadowOf(main).getOptionsMenu().findItem(R.id.menu_warn_id);
		assertTrue(warn.isVisible());

		shadowOf(main).clickMenuItem(R.id.menu_warn_id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New catalogs\nPrices updated", shadowOf(dialog).getMessage().toString());
		// Confirming the dialog marks the news read, so the warning item is hidden afterwards.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menu_warn_id).isVisible());

		main.findViewById(R.id.textWelcome).performClick();
		Activity about = StartTest.start(shadowOf(main).getNextStartedActivity());
		assertEquals("New catalogs\nPrices updated", ((TextView) about.findViewById(R.id.tv_warn)).getText().toString());
	}

	@Test
	public void aDownloadedCatalogHasItsRowsObjectsAndPictures() throws Exception {
		list(entry("FER", "Ferrari", "1"), entry("POR", "Porsche", "1"));
		pack("FER", "", "F40", "F50");
		AllCatalogsToDownloadActivity activity = shownList();
		shadowOf((ListView) activity.findViewById(R.id.lv_catalogs)).performItemClick(0);
		// A row click opens a dialog; idling the looper lets the confirmed click start the
		// download screen, which download then runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(activity.getString(R.string.catalog_downloaded), download(shadowOf(activity).getNextStartedActivity()));
		assertEquals("FER", Session._CatalogBeans.get(0).reference);
		// Only FER was installed, so it is the only catalog in the session list.
		assertEquals(1, Session._CatalogBeans.size());
		assertEquals("Coupes", SublevelBean.fetchFromCatalogReference("FER").get(0).name);
		assertEquals("F50", objects("FER").get(1).name);
		String pictures = Session.getCurrentPictureFolder() + "/";
		assertTrue(new File(pictures + "mbc_cars/FER/S1/F40.jpg").isFile());
		assertTrue(new File(pictures + "mbc_cars_icons/FER.png").isFile());
		// The package and its data file are removed after the install, while the extracted picture
		// and icon stay.
		assertFalse(new File(pictures + "FER.zip").exists() || new File(pictures + "FER.xml").exists());
		assertEquals("1", DownloadedCatalogBean.fetchAll().get(0).package_version);
		// A rebuilt list marks the installed catalog.
		assertEquals("Ferrari (installed)", row(shownList(), 0));
	}

	@Test
	public void aNewerVersionShowsTheUpdateBannerAndUpdatesTheCatalog() throws Exception {
		list(entry("FER", "Ferrari", "1"));
		pack("FER", "", "F40", "F50");
		shownList();
		// Version 1 is installed first; the server then offers version 2, whose package swaps F50
		// for ENZO.
		download(downloadIntent("FER"));
		list(entry("FER", "Ferrari", "2"));
		pack("FER", "", "F40", "ENZO");

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TextView banner = main.get().findViewById(R.id.textViewCheckUpdateAvailable);
		awaitMain(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals("Update available: Ferrari", banner.getText().toString());
		banner.performClick();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		AllCatalogsToDownloadActivity updates = Robolectric.buildActivity(AllCatalogsToDownloadActivity.class, next).setup().get();

		// The update screen starts the download itself, with no row click.
		assertEquals(updates.getString(R.string.catalog_downloaded), download(shadowOf(updates).getNextStartedActivity()));
		assertEquals("2", DownloadedCatalogBean.fetchAll().get(0).package_version);
		// The new version replaces the old record, and F50 is gone from the objects, so an update
		// replaces rows rather than adding to them.
		assertEquals(1, DownloadedCatalogBean.fetchAll().size());
		ArrayList<ObjectBean> objects = objects("FER");
		assertEquals(2, objects.size());
		assertEquals("ENZO", objects.get(0).name);
		// After pause and resume the banner is gone, now that version 2 is installed.
		main.pause().resume();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void theUpdateBannerShowsWhenTheHomeScreenIsRebuiltWhileTheListLoads() throws Exception {
		list(entry("FER", "Ferrari", "1"));
		pack("FER", "", "F40");
		shownList();
		download(downloadIntent("FER"));
		CountDownLatch release = new CountDownLatch(1);
		// The list request blocks on the latch, so the list load is still in progress while the
		// drawer opens and closes; the banner must still show once the request is released.
		WebServiceStandIn.ENDPOINTS.put("/catalogs/mbc_cars/catalogs.xml", (server, params, exchange) -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				// An interrupted wait ends the request with an IOException.
				throw new IOException(e);
			}
			return "<catalogs>" + entry("FER", "Ferrari", "2") + "</catalogs>";
		});
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
			drawer.openDrawer(GravityCompat.START, false);
			drawer.closeDrawer(GravityCompat.START, false);
			release.countDown();
			awaitMain(() -> !DownloadCatalogXmlFile.getInstance().isInProgress());
			assertEquals(View.VISIBLE, main.findViewById(R.id.textViewCheckUpdateAvailable).getVisibility());
		} finally {
			// Removed in finally so later tests get the served file again.
			WebServiceStandIn.ENDPOINTS.remove("/catalogs/mbc_cars/catalogs.xml");
		}
	}

	@Test
	public void aFailedDownloadReportsFailureAndInstallsNothing() throws Exception {
		list(entry("FER", "Ferrari", "1"));
		shownList();
		// No package was written, so the download fails; nothing is installed and no zip is left
		// in the picture folder.
		assertEquals(Session.getAppContext().getString(R.string.catalog_download_failed), download(downloadIntent("FER")));
		assertTrue(CatalogBean.fetchAll().isEmpty());
		assertTrue(DownloadedCatalogBean.fetchAll().isEmpty());
		assertFalse(new File(Session.getCurrentPictureFolder(), "FER.zip").exists());
	}

	@Test
	public void aPackageWhoseRowsDoNotInstallKeepsThePreviousVersion() throws Exception {
		list(entry("FER", "Ferrari", "1"));
		pack("FER", "", "F40");
		shownList();
		download(downloadIntent("FER"));
		list(entry("FER", "Ferrari", "2"));
		// Version 2's data holds an object with an unknown column before ENZO; the failed install
		// keeps version 1 recorded with its one object, F40.
		pack("FER", "<object no_such_column='x'/>", "ENZO");
		shownList();

		assertEquals(Session.getAppContext().getString(R.string.catalog_download_failed), download(downloadIntent("FER")));
		assertEquals("1", DownloadedCatalogBean.fetchAll().get(0).package_version);
		assertEquals("F40", objects("FER").get(0).name);
		assertEquals(1, objects("FER").size());
	}

	@Test
	public void anUnavailableListIsReported() throws Exception {
		// With no catalogs.xml written, the list fails to load: the screen shows the failure toast
		// and an empty list.
		AllCatalogsToDownloadActivity activity = shownList();
		assertEquals(activity.getString(R.string.catalogs_list_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) activity.findViewById(R.id.lv_catalogs)).getAdapter().getCount());
	}
}
