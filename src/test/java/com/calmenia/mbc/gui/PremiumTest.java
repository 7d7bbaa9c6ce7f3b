/*
 * Tests the premium purchase and activation-code flows of MainActivity,
 * EnterActivationCodeActivity and AboutActivity against WebServiceStandIn, started on a temporary
 * folder before each test and stopped after it. WebServiceStandIn.REFUSED lists each refused
 * request as a path followed by its parameters, and the tests compare that list; it is cleared
 * before the steps whose calls are checked. BillingClient.setTestPurchaseFlowPaid chooses whether
 * the purchase flow ends paid, and stop() resets it. The tasks run off the main thread, so
 * awaitMain waits for a condition, such as DownloadCatalogXmlFile no longer running, before
 * anything is asserted.
 */
package com.calmenia.mbc.gui;

import static com.calmenia.mbc.task.AsyncTaskExecutorTest.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.calmenia.mbc.R;
import com.calmenia.mbc.StartTest;
import com.calmenia.mbc.standin.WebServiceStandIn;
import com.calmenia.mbc.task.createAndSendCode.CreateAndSendCode;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void start() throws Exception {
		WebServiceStandIn.start(folder.newFolder("data"));
		WebServiceStandIn.REFUSED.clear();
		// Every request the tests check carries this user as user_email.
		Session.setIdUser("ann@mail.org");
		CatalogDownloadTest.forgetListDownload();
	}

	@After
	public void stop() {
		// Reset so that in the next test a purchase ends unpaid unless that test says otherwise.
		BillingClient.setTestPurchaseFlowPaid(false);
		WebServiceStandIn.stop();
	}

	/**
	 * Formats a string resource with arguments, as no_code is formatted with the user.
	 */
	private static String text(int id, Object... args) {
		return Session.getAppContext().getString(id, args);
	}

	/** The home screen's list download asks the licence server whether the user holds a code. */
	private static final String CHECK = "/activation/check.php {product=mbc_cars, user_email=";

	/** Opens the home screen and taps "switch to premium"; the billing flow and the code request run to their end. */
	private static MainActivity switchToPremium() throws InterruptedException {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Opening the home screen starts the list download, which is awaited and whose refused
		// check is then cleared, so only the switch's own calls are recorded.
		awaitMain(() -> !DownloadCatalogXmlFile.getInstance().isInProgress());
		WebServiceStandIn.REFUSED.clear();
		View switchPremium = main.findViewById(R.id.textViewSwitchPremium);
		assertEquals(View.VISIBLE, switchPremium.getVisibility());
		switchPremium.performClick();
		// Idling runs the purchase flow's answer on the main thread before the code request is
		// awaited.
		shadowOf(Looper.getMainLooper()).idle();
		awaitMain(() -> !CreateAndSendCode.getInstance().isInProgress());
		return main;
	}

	@Test
	public void switchToPremiumEndsUnpaidWithTheScreenUnchanged() throws Exception {
		MainActivity main = switchToPremium();
		// Unpaid, nothing changes: no toast is shown and no request is refused, so no code request
		// was sent.
		assertFalse(Session.isPremium());
		assertEquals(View.VISIBLE, main.findViewById(R.id.textViewSwitchPremium).getVisibility());
		assertNull(ShadowToast.getLatestToast());
		assertTrue(WebServiceStandIn.REFUSED.isEmpty());
	}

	@Test
	public void aPaidPurchaseActivatesPremiumAndAsksForACode() throws Exception {
		BillingClient.setTestPurchaseFlowPaid(true);
		MainActivity main = switchToPremium();
		assertTrue(Session.isPremium());
		assertEquals(text(R.string.premium_version_activated), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, main.findViewById(R.id.textViewSwitchPremium).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.textViewActivationCode).getVisibility());
		// Paid, premium is on, both buttons are hidden and exactly one code-creation request was
		// sent and refused.
		assertEquals(List.of("/activation/create.php {product=mbc_cars, user_email=ann@mail.org}"), WebServiceStandIn.REFUSED);
	}

	/** Refused, the code button stays hidden; the home screen asks again for a new email from My account. */
	@Test
	public void theUsersCodeIsAskedForAgainAfterAnEmailChange() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		awaitMain(() -> !DownloadCatalogXmlFile.getInstance().isInProgress());
		// My account is opened and the email changed there; pause and resume then stand for the
		// return to the home screen, which downloads its list again.
		main.findViewById(R.id.linearlayout_iduser).performClick();
		Activity account = StartTest.start(shadowOf(main).getNextStartedActivity());
		((TextView) account.findViewById(R.id.email_account)).setText("bob@mail.org");
		controller.pause().resume();
		awaitMain(() -> !DownloadCatalogXmlFile.getInstance().isInProgress());

		// One check for each user was refused, so the activation-code button never shows while the
		// premium button stays.
		assertEquals(List.of(CHECK + "ann@mail.org}", CHECK + "bob@mail.org}"), WebServiceStandIn.REFUSED);
		assertEquals(View.GONE, main.findViewById(R.id.textViewActivationCode).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.textViewSwitchPremium).getVisibility());
	}

	@Test
	public void anEmptyCodeIsRefusedBeforeAnyCallAndAnEnteredOneByTheServer() throws Exception {
		EnterActivationCodeActivity screen = Robolectric.setupActivity(EnterActivationCodeActivity.class);
		View ok = screen.findViewById(R.id.textViewActivationCodeOk);
		((EditText) screen.findViewById(R.id.editTextActivationCode)).setText("  ");
		ok.performClick();
		assertEquals(text(R.string.activation_code_empty), ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.editTextActivationCode)).setText(" AB-12 ");
		ok.performClick();
		awaitMain(() -> text(R.string.activation_code_refused).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("/activation/check.php {code=AB-12, product=mbc_cars, user_email=ann@mail.org}"), WebServiceStandIn.REFUSED);
		assertFalse(Session.isPremium());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aboutsGetActivationCodeReportsNoCode() throws Exception {
		BillingClient.setTestPurchaseFlowPaid(true);
		switchToPremium();
		// Cleared so that only the About screen's request is checked.
		WebServiceStandIn.REFUSED.clear();

		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		View getCode = about.findViewById(R.id.tv_get_activation_code);
		assertEquals(View.VISIBLE, getCode.getVisibility());
		getCode.performClick();
		// The code request sends no code, and its refusal shows no_code formatted with the user.
		awaitMain(() -> text(R.string.no_code, "ann@mail.org").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(CHECK + "ann@mail.org}"), WebServiceStandIn.REFUSED);
	}
}
