/*
 * Shows Session._RssBeans as swipeable pages, one item per page, opening on Session._RssBean. The
 * adapter builds a PageFragment for each position and passes it the index in its arguments. Each
 * fragment reads its item from the shared list every time it resumes and renders the date, the
 * HTML body and an optional link in a WebView. Selecting a page writes the item back to
 * Session._RssBean and retitles the action bar, so the shared selection follows the pager.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.calmenia.mbc.R;
import com.calmenia.mbc.utils.CustomFragmentStatePagerAdapter;

public class RssDetailActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private ActionBar bar;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            // position indexes Session._RssBeans directly, so the list must not shrink while the pager
            // is shown.
            Session._RssBean = Session._RssBeans.get(position);
            bar.setTitle(Session._RssBean.sThemeName);
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_detail);

        PagerTabStrip title = findViewById(R.id.pager_title_strip);
        // Marking the tab strip as decor makes ViewPager lay it out as a fixed strip instead of
        // treating it as a page.
        ViewPager.LayoutParams lp = (ViewPager.LayoutParams) title.getLayoutParams();
        lp.isDecor = true;

        // Session._RssBean must already be set before this activity is opened.
        setTitle(Session._RssBean.sThemeName);

        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setElevation(2F);
        }
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes pages and titles in case Session._RssBeans changed while paused, before the
        // pager moves, as the pager needs the new count first.
        mPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(Session._RssBeans.indexOf(Session._RssBean), true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Fragment showing one RSS item in a web view.
     */
    public static class PageFragment extends Fragment {
        public static final String PAGE_TYPE = "page_type";

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.rss_detail_row, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Without arguments the fragment falls back to the first item.
            int position = 0;

            try {
                Bundle args = getArguments();
                if (args != null) {
                    position = args.getInt(PAGE_TYPE);
                }
                WebView webView = requireView().findViewById(R.id.webView_rss);
                String link = (Session._RssBeans.get(position).sLink.length() > 0) ?
                        ("<BR><BR><HR><A HREF=\"" + Session._RssBeans.get(position).sLink + "\">" +
                                Session._RssBeans.get(position).sTitle + "</A><BR>") : "";

                // With a null base URL, relative links in sHtml have nothing to resolve against.
                // The date is rendered through string concatenation, and a null date is omitted.
                webView.loadDataWithBaseURL(null,
                        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                                ((Session._RssBeans.get(position).date != null) ? ("" +
                                        Session._RssBeans.get(position).date) : "") + "<BR>" +
                                Session._RssBeans.get(position).sHtml + link,
                        "text/html", "UTF-8", null);


            } catch (NullPointerException ignored) {

            }
        }
    }

    public static class PagerAdapter extends CustomFragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // A new fragment is created for each request, and only the index is stored in its
            // arguments. The item itself is looked up again in onResume, so a recreated fragment
            // still shows current data.
            Fragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt(PageFragment.PAGE_TYPE, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The count comes from the live list, so it follows any changes once
            // notifyDataSetChanged is called.
            return Session._RssBeans.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The item title becomes the label shown in the PagerTabStrip.
            return Session._RssBeans.get(position).sTitle;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // notifyDataSetChanged drops and recreates every page, so none reads past a list
            // that shrank.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
