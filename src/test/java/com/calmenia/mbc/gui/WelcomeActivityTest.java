package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.StartTest;
import com.calmenia.mbc.standin.WebServiceStandIn;
import com.calmenia.mbc.task.AsyncTaskExecutorTest;
import com.calmenia.mbc.task.appLoader.AppLoader;
import com.calmenia.mbc.task.uploadAvatar.UploadAvatar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stop() {
		WebServiceStandIn.stop();
	}

	static void grantPermissions() {
		// These three grants let setup go on without asking; the permission test expects exactly
		// these three to be requested.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	/** A JPEG picture, as a gallery gives it. */
	static Uri picture(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// An 8 × 8 bitmap compressed as JPEG at quality 90 gives a small, non-empty file for
			// the avatar checks.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file);
	}

	private static void type(Activity welcome, String email, String pseudo, boolean agree) {
		((TextView) welcome.findViewById(R.id.email_account)).setText(email);
		((TextView) welcome.findViewById(R.id.pseudo_account)).setText(pseudo);
		((CheckBox) welcome.findViewById(R.id.checkBoxAgreeLegals)).setChecked(agree);
		welcome.findViewById(R.id.tv_btn_legals_ok).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theFormRefusesAMissingEmailPseudoOrAgreementWithItsWarning() {
		grantPermissions();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		type(welcome, "", "Ann", true);
		assertEquals(welcome.getString(R.string.warning_email_not_defined), ShadowToast.getTextOfLatestToast());
		// A pseudo of one space counts as missing, just like an empty email.
		type(welcome, "ann@mail.org", " ", true);
		assertEquals(welcome.getString(R.string.warning_pseudo_not_defined), ShadowToast.getTextOfLatestToast());
		type(welcome, "ann@mail.org", "Ann", false);
		assertEquals(welcome.getString(R.string.warning_legals), ShadowToast.getTextOfLatestToast());

		// After every refusal the form stays shown, acceptance stays false and no activity starts.
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.layout_legals).getVisibility());
		assertFalse(Session._isLegalsAcccepted);
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void withoutPermissionsItAsksForThemAndStartsOnceGranted() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Without grants, setup asks for the same three permissions that grantPermissions gives.
		assertEquals(3, shadowOf(welcome).getLastRequestedPermission().requestedPermissions.length);
		type(welcome, "ann@mail.org", "Ann", true);
		// The form is accepted, but loading does not start while the permissions are missing.
		assertFalse(AppLoader.getInstance().isInProgress());

		grantPermissions();
		// Request code 1 with empty result arrays still goes on, so the activity reads the grants
		// made just above rather than these arrays.
		welcome.onRequestPermissionsResult(1, new String[0], new int[0]);
		AsyncTaskExecutorTest.awaitMain(welcome::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aReturningUserGoesStraightToTheMainWindowWithItsCatalogs() throws Exception {
		Session.setIdUser("ann@mail.org");
		Session.setLegalsAcceptance(true);
		// A stored Cars catalog lets the test check that catalogs are loaded into Session before
		// the main window opens.
		MainActivityTest.catalog("cars", "Cars", "P");
		grantPermissions();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The legals layout is hidden because acceptance was stored earlier.
		assertEquals(View.GONE, welcome.findViewById(R.id.layout_legals).getVisibility());
		AsyncTaskExecutorTest.awaitMain(welcome::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Cars", Session._CatalogBeans.get(0).name);
	}

	@Test
	public void theAvatarPickedOnWelcomeIsSentOnceTheFormIsAccepted() throws Exception {
		File server = folder.newFolder("server");
		WebServiceStandIn.start(server);
		grantPermissions();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.civ_avatar).performClick();
		Intent pick = shadowOf(welcome).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Delivers the picked JPEG as the gallery result; the activity copies it into the avatar
		// file at once, before the form is accepted.
		shadowOf(welcome).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(folder.newFile("me.jpg"))));
		assertTrue(Session.getAvatarFile().length() > 0);

		type(welcome, "ann@mail.org", "Ann", true);
		AsyncTaskExecutorTest.awaitMain(welcome::isFinishing);
		File sent = new File(server, "avatars/ann@mail.org.jpg");
		// The welcome screen finishes before the upload ends, so this waits for UploadAvatar to
		// stop and the file to exist, then compares sizes.
		AsyncTaskExecutorTest.awaitMain(() -> !UploadAvatar.getInstance().isInProgress() && sent.isFile());
		assertEquals(Session.getAvatarFile().length(), sent.length());
	}

	@Test
	public void theLegalNoticeOpensFromTheForm() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.tv_btn_legals_access).performClick();
		// StartTest.start builds the activity that the legals button launched.
		Activity legals = StartTest.start(shadowOf(welcome).getNextStartedActivity());
		assertTrue(StartTest.screenText(legals).contains(legals.getString(R.string.legals_text)));
	}
}
