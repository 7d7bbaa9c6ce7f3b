/*
 * Checks the main window's drawer: each row starts its screen, shortcut and display choices
 * persist, and the account row and the download row behave as expected. Every test builds a fresh
 * main window with MainActivityTest.main and reads the activity each click starts from
 * Robolectric's queue of started intents. Work that runs in the background, such as the avatar
 * upload or the Excel import, is awaited through AsyncTaskExecutorTest.awaitMain before the test
 * ends.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calmenia.mbc.R;
import com.calmenia.mbc.StartTest;
import com.calmenia.mbc.standin.WebServiceStandIn;
import com.calmenia.mbc.task.AsyncTaskExecutorTest;
import com.calmenia.mbc.task.catalogImportExcel.CatalogImportExcel;
import com.calmenia.mbc.task.uploadAvatar.UploadAvatar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs after every test, so the one test that starts WebServiceStandIn on its temporary folder
	 * does not leave it running for later tests.
	 */
	@After
	public void stop() {
		WebServiceStandIn.stop();
	}

	@Test
	public void eachDrawerRowOpensItsScreen() {
		MainActivity main = MainActivityTest.main();
		// The rows are listed in the same order as the screen names expected below, so index i of
		// intents is row i: index 1 is the help row and index 8 the Excel export row.
		int[] rows = { R.id.linearlayout_iduser, R.id.linearlayout_help, R.id.linearlayout_download, R.id.linearlayout_displaySynthesis,
				R.id.linearlayout_share, R.id.linearlayout_importExportCollection, R.id.linearlayout_restoreCollection, R.id.linearlayout_rss,
				R.id.linearlayout_exportCollectionExcel, R.id.linearlayout_import_catalog_as_excel };
		List<String> screens = new ArrayList<>();
		List<Intent> intents = new ArrayList<>();
		for (int row : rows) {
			// Each click must start exactly one activity, and getNextStartedActivity takes it off
			// the queue, so the next pass reads the next row's intent; a row that starts nothing
			// gives null and the test fails on getComponent.
			main.findViewById(row).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			intents.add(intent);
			// The greedy pattern removes everything up to the last dot, so
			// "com.calmenia.mbc.gui.HelpActivity" becomes "HelpActivity".
			screens.add(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
		}
		assertEquals(List.of("MyAccountActivity", "HelpActivity", "AllCatalogsToDownloadActivity", "SynthesisActivity", "AllUsersCatalogsActivity",
				"ImportExportCollectionActivity", "ManageCollectionActivity", "AllRssActivity", "ExcelExportActivity", "CatalogImportExcelActivity"), screens);
		assertEquals(main.getString(R.string.urlHelp_en), intents.get(1).getStringExtra(HelpActivity.EXTRA_MESSAGE_URL_WEBSITE));
		assertTrue(intents.get(8).getStringExtra(Drawer.EXTRA_MESSAGE_EXCEL_EXPORT_FILE).endsWith("/export_My Collection.xls"));
	}

	@Test
	public void aShortcutUntickedInTheDrawerLeavesTheHomeScreenWhenItCloses() {
		MainActivity main = MainActivityTest.main();
		// Unticks the help shortcut and switches the display option; the option's label then reads
		// as two pictures in the list.
		main.findViewById(R.id.checkbox_help).performClick();
		main.findViewById(R.id.linearlayout_option_display).performClick();
		assertEquals(main.getString(R.string.display_two_pictures_in_list), ((TextView) main.findViewById(R.id.tv_option_display)).getText().toString());

		TextView lastShortcut = main.findViewById(R.id.textView_btn_09);
		assertEquals(main.getString(R.string.help), lastShortcut.getText().toString());
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// Opened and closed without animation, with the looper idled after each step so the
		// drawer's listeners run; the help shortcut is hidden only once the drawer closes.
		drawer.openDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper();
		drawer.closeDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, main.findViewById(R.id.textView_btn_09).getVisibility());

		// Session.init runs again before the checks, so both flags have to come through a fresh
		// initialization and not just from memory.
		Session.init(main);
		assertFalse(Session._bDrawerHelpIsVisible);
		assertTrue(Session._bDisplayTwoPictures);
	}

	@Test
	public void myAccountChangesTheUserAndSendsTheNewAvatar() throws Exception {
		File server = folder.newFolder("server");
		WebServiceStandIn.start(server);
		MainActivity main = MainActivityTest.main();
		main.findViewById(R.id.linearlayout_iduser).performClick();
		// StartTest.start builds the account screen from the very intent the drawer row started.
		Activity account = StartTest.start(shadowOf(main).getNextStartedActivity());
		((TextView) account.findViewById(R.id.email_account)).setText(" bob@mail.org");
		((TextView) account.findViewById(R.id.pseudo_account)).setText("Bob");
		// The fields update Session as they are typed, with no save step, and the leading space
		// typed before the email has been trimmed.
		assertEquals("bob@mail.org Bob", Session.getIdUser() + " " + Session.getPseudoUser());

		account.findViewById(R.id.civ_avatar).performClick();
		Intent pick = shadowOf(account).getNextStartedActivityForResult().intent;
		// The picker's result carries the URI of a picture file made by
		// WelcomeActivityTest.picture in the temporary folder.
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(WelcomeActivityTest.picture(folder.newFile("bob.jpg"))));
		File sent = new File(server, "avatars/bob@mail.org.jpg");
		// The upload runs in the background; the test waits both for the task to end and for the
		// file to appear under the server folder, named after the email.
		AsyncTaskExecutorTest.awaitMain(() -> !UploadAvatar.getInstance().isInProgress() && sent.isFile());
		assertEquals(Session.getAvatarFile().length(), sent.length());
	}

	@Test
	public void theDownloadRowShowsARunningExcelImport() throws Exception {
		MainActivity main = MainActivityTest.main();
		// The spreadsheet file is never created; the test only needs an import task in progress
		// for the catalog name "Cars".
		CatalogImportExcel.getInstance().startTask(new File(folder.getRoot(), "cars.xls").getPath(), "Cars", "");
		main.findViewById(R.id.linearlayout_download).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// With an import running, the download row opens the downloader for that catalog, not the
		// list of all catalogs seen in the first test.
		assertEquals(CatalogCloudDownloaderActivity.class.getName() + " Cars", intent.getComponent().getClassName() + " "
				+ intent.getStringExtra(MainScreenFragment.EXTRA_MESSAGE_PACKAGE_NAME));
		// Waits for the import to end, so later tests start with no import in progress.
		AsyncTaskExecutorTest.awaitMain(() -> !CatalogImportExcel.getInstance().isInProgress());
	}
}
