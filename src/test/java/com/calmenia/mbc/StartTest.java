/*
 * Drives the app under Robolectric from the launcher to the screen a new user reaches.
 * startAsNewUser creates the manifest's content providers, starts WebServiceStandIn, grants
 * permissions, submits the legal form, waits for the launcher to finish and starts the activity it
 * launched; screenText then collects the visible text that the test checks.
 */
package com.calmenia.mbc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calmenia.mbc.standin.WebServiceStandIn;
import com.calmenia.mbc.task.AsyncTaskExecutorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the manifest's launcher activity as a user would on a new install (permissions granted,
 * the legal form filled and OK pressed), with the web-service stand-in running, and prints the screen that follows: the texts of its
 * visible views. Run it with: mvn -q -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the activity the intent names. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		// Robolectric builds an activity from a class, not from an intent, so the component's
		// class is loaded by name; asSubclass fails at once when that class is not an activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the activity returned is on
		// screen.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The host's part at the app's start: creates the manifest's content providers, as Android does. */
	public static void createProviders() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// GET_PROVIDERS fills providers from the manifest, and create(provider) attaches each one
		// to its authority so that the app's content URIs resolve.
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
	}

	/** With the web-service stand-in on dataDir, starts the launcher, fills the legal form, presses OK and returns the screen it opens. */
	public static Activity startAsNewUser(File dataDir) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		createProviders();
		WebServiceStandIn.start(dataDir);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
		Activity welcome = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		((TextView) welcome.findViewById(R.id.email_account)).setText("ann@mail.org");
		((TextView) welcome.findViewById(R.id.pseudo_account)).setText("Ann");
		((CheckBox) welcome.findViewById(R.id.checkBoxAgreeLegals)).setChecked(true);
		welcome.findViewById(R.id.tv_btn_legals_ok).performClick();
		// The click's work can finish later on the main thread; once the launcher is finishing,
		// the next activity has been requested.
		AsyncTaskExecutorTest.awaitMain(welcome::isFinishing);
		// Robolectric records the intent the launcher started without starting it, so start builds
		// that activity here.
		return start(shadowOf(welcome).getNextStartedActivity());
	}

	/** The texts of the views shown on the screen, one a line. */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		appendTexts(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void appendTexts(View view, StringBuilder text) {
		// A view counts only when it and its parents are shown and part of it lies in the window,
		// so hidden or off-screen text and all its children are left out.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				appendTexts(((ViewGroup) view).getChildAt(i), text);
	}

	@Test
	public void theLauncherLeadsANewUserToTheMainWindow() throws Exception {
		Activity main = startAsNewUser(new File("target/webservice"));
		String screen = screenText(main);
		System.out.println("Screen: " + main.getClass().getSimpleName() + "\n" + screen);
		assertTrue(screen, screen.contains(main.getString(R.string.tab_main_catalog)) && screen.contains(main.getString(R.string.main_welcome)));
	}
}
