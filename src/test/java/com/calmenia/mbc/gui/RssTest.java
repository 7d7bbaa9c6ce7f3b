package com.calmenia.mbc.gui;

import static com.calmenia.mbc.task.AsyncTaskExecutorTest.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calmenia.mbc.R;
import com.calmenia.mbc.standin.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File served;

	@Before
	public void serve() throws Exception {
		served = new File(folder.newFolder("data"), "rss");
		served.mkdirs();
		WebServiceStandIn.start(served.getParentFile());
	}

	@After
	public void stop() {
		WebServiceStandIn.stop();
	}

	/** Serves rss/NAME.xml holding one item per title, each with a link, a date and a two-part description. */
	private void feed(String name, String... titles) throws Exception {
		// The name becomes both the channel title and the file name; each link ends with the
		// title's length, so "FAQ How to share" (16 characters) links to /16, as the detail test
		// expects.
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>" + name + "</title>\n");
		for (String title : titles)
			rss.append("<item><title>" + title + "</title><link>https://localhost:8443/" + title.length() + "</link>"
					+ "<pubDate>Mon, 02 Jun 2025 10:00:00 +0000</pubDate><description>Body of " + title + "|more #1, 50%</description></item>\n");
		Files.write(new File(served, name + ".xml").toPath(), rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static AllRssActivity shownList() throws Exception {
		return shownList(new Intent(Session.getAppContext(), AllRssActivity.class));
	}

	private static AllRssActivity shownList(Intent intent) throws Exception {
		AllRssActivity activity = Robolectric.buildActivity(AllRssActivity.class, intent).setup().get();
		// awaitMain idles the main looper for up to 5 s until pb_rss is gone, and fails the test
		// with "timed out" otherwise.
		awaitMain(() -> activity.findViewById(R.id.pb_rss).getVisibility() == View.GONE);
		return activity;
	}

	/** Each row's two lines, "title / theme". */
	private static List<String> rows(AllRssActivity activity) {
		ListView listView = activity.findViewById(R.id.lv_rss);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a new row on each call, so no row view
			// is reused between positions.
			View row = listView.getAdapter().getView(i, null, listView);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " / " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	@Test
	public void twoFeedsListTheirItemsInOrder() throws Exception {
		feed("news", "INFO New models", "Price list");
		feed("faq", "FAQ How to share");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the posts queued during setup so that the RSS entry is ready to take the click.
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.linearlayout_rss).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AllRssActivity.class.getName(), intent.getComponent().getClassName());
		// Items keep their order within a feed and follow the feed order, each tagged with its
		// feed's theme: news shows as News and faq as Questions.
		assertEquals(Arrays.asList("INFO New models / News", "Price list / News", "FAQ How to share / Questions"), rows(shownList(intent)));
	}

	@Test
	public void itemOpensInDetailAndSwipingShowsTheNext() throws Exception {
		feed("news", "INFO New models", "Price list");
		feed("faq", "FAQ How to share");
		AllRssActivity list = shownList();
		ListView listView = list.findViewById(R.id.lv_rss);
		// Position 1 is "Price list", so the detail pager has to open on index 1 of the same
		// three-item list.
		listView.performItemClick(null, 1, 1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(RssDetailActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<RssDetailActivity> controller = Robolectric.buildActivity(RssDetailActivity.class, intent).setup();
		RssDetailActivity detail = controller.get();
		ViewPager pager = detail.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("News", detail.getSupportActionBar().getTitle().toString());

		// Index 2 is the only faq item; moving there must update both Session._RssBean and the
		// action bar title to that item's feed.
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals("FAQ How to share", Session._RssBean.sTitle);
		assertEquals("Questions", detail.getSupportActionBar().getTitle().toString());
		String page = null;
		// Finds the fragment whose PAGE_TYPE argument is 2 and reads the HTML last loaded into its
		// WebView.
		for (Fragment f : detail.getSupportFragmentManager().getFragments())
			if (f.getArguments().getInt(RssDetailActivity.PageFragment.PAGE_TYPE) == 2)
				page = shadowOf((WebView) f.requireView().findViewById(R.id.webView_rss)).getLastLoadDataWithBaseURL().data;
		// The expected HTML shows the date, the title in blue, the description part before "|" as
		// the body, the part after it as a list item, and a link to /16 labelled with the title.
		assertTrue(page, page.contains("2025<BR><B><FONT color=blue>FAQ How to share</FONT></B><HR><BR>Body of FAQ How to share<BR><BR><LI> more #1, 50%"
				+ "<BR><BR><HR><A HREF=\"https://localhost:8443/16\">FAQ How to share</A>"));

		// The list shrinks while the detail is in the background: back, it stays on the same item
		controller.pause();
		// Removing index 0 moves the faq item from 2 to 1; after resume the pager must show index
		// 1 and a count of 2, so it rereads the shortened list.
		Session._RssBeans.remove(0);
		controller.resume();
		ShadowLooper.idleMainLooper();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, pager.getAdapter().getCount());
	}

	@Test
	public void unreachableFeedLeavesTheOthers() throws Exception {
		// Only news.xml is served and any other feed request fails, yet the news items still list.
		feed("news", "INFO New models", "Price list");
		assertEquals(Arrays.asList("INFO New models / News", "Price list / News"), rows(shownList()));
	}

	@Test
	public void offlineShowsNoItems() throws Exception {
		feed("news", "INFO New models");
		ConnectivityManager cm = (ConnectivityManager) Session.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline: it shows the
		// internet_not_available toast, fetches nothing and shows tv_rss_empty.
		shadowOf(cm).setActiveNetworkInfo(null);
		AllRssActivity activity = shownList();
		assertEquals(activity.getString(R.string.internet_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(activity).size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_rss_empty).getVisibility());
	}
}
