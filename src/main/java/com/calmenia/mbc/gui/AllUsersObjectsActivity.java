/*
 * Shows one swipeable page per sub level in Session._SublevelAllUsersBeans, and each page lists
 * the objects fetched for that sub level. When no user is selected (Session._UserBean is null),
 * objects are fetched by sub level reference for the sort order; otherwise they are fetched by
 * that user's email plus the reference. Selection state lives in Session: the page change listener
 * writes Session._SublevelAllUsersBean, and onResume reads it back to reopen the same page.
 * Tapping an object stores the page's list and the chosen object in Session, then opens
 * AllUsersObjectDetailActivity.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectAllUsersBean;
import com.calmenia.mbc.gui.adapters.AllUsersObjectsAdapter;
import com.calmenia.mbc.utils.CustomFragmentStatePagerAdapter;

/**
 * Represents the objects lists of the sub levels, for all users.
 * <p>
 * In ViewPager mode, each page is the list of objects attached to a sub level
 * object. See in
 * {@link PageListFragment#onItemClick(AdapterView, View, int, long)}).
 */
public class AllUsersObjectsActivity extends AppCompatActivity {
    /**
     * Represents an adapter object for pages with the ViewPager.
     */
    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_users_objects);

        // Reads Session._CatalogAllUsersBean, so it must already be set when this activity is
        // created.
        setTitle(Session._CatalogAllUsersBean.name);

        // Make the tab strip a decor view of the pager:
        PagerTabStrip tabStrip = findViewById(R.id.pager_title_strip);
        // ViewPager treats a child without isDecor as page content, so the strip would not be laid
        // out as a fixed title bar above the pages.
        ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) tabStrip.getLayoutParams();
        layoutParams.isDecor = true;

        mPagerAdapter = new PagerAdapter(this.getSupportFragmentManager());

        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setElevation(2);

            // With no selected user, the subtitle names the sort order (0 to 3). Any other value
            // leaves the subtitle unset.
            if (Session._UserBean == null) {
                if (Session._AllUsersSortOrder == 0)
                    bar.setSubtitle(getString(R.string.sort_all));
                else if (Session._AllUsersSortOrder == 1)
                    bar.setSubtitle(getString(R.string.sort_buy));
                else if (Session._AllUsersSortOrder == 2)
                    bar.setSubtitle(getString(R.string.sort_sold));
                else if (Session._AllUsersSortOrder == 3)
                    bar.setSubtitle(getString(R.string.sort_exchange));
            } else
                bar.setSubtitle(Session.getDefaultPseudo(Session._UserBean.sPseudo, Session._UserBean.sEmail));

        }

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Registered after the adapter is set, so swiping keeps Session._SublevelAllUsersBean
        // equal to the visible page.
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns to the page of the selected sub level if it is still in the list. For example,
        // if it is the third entry, page index 2 is shown.
        if (Session._SublevelAllUsersBeans.contains(Session._SublevelAllUsersBean))
            mViewPager.setCurrentItem(Session._SublevelAllUsersBeans.indexOf(Session._SublevelAllUsersBean), true);

        // Because getItemPosition returns POSITION_NONE, this rebuilds every page fragment, so
        // each list is fetched again.
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Triggered on up navigation.
     */
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Displays a ListView on a Fragment.
     */
    public static class PageListFragment extends ListFragment implements AdapterView.OnItemClickListener {
        public static final String PAGE_TYPE = "page_type";
        private AllUsersObjectsAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_list, container, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The page index from PAGE_TYPE, used to look up the sub level in
            // Session._SublevelAllUsersBeans. It is 0 when no arguments were given.
            int type = 0;
            if (getArguments() != null)
                type = getArguments().getInt(PAGE_TYPE);

            adapter = new AllUsersObjectsAdapter(getActivity());
            setListAdapter(adapter);

            if (Session._UserBean == null)
                adapter.setItems(ObjectAllUsersBean.fetchFromSublevelReferenceForSortOrder(Session._SublevelAllUsersBeans.get(type).reference));
            else
                adapter.setItems(ObjectAllUsersBean.fetchFromEmail(Session._UserBean.sEmail, Session._SublevelAllUsersBeans.get(type).reference));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set here rather than in onCreate, because the list view only exists after
            // onCreateView has run.
            getListView().setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            try {
                // Publishes the whole page list and the tapped entry in Session before the detail
                // activity starts.
                Session._ObjectAllUsersBeans = adapter.getItems();
                Session._ObjectAllUsersBean = Session._ObjectAllUsersBeans.get(position);
                Intent intent = new Intent(getActivity(), AllUsersObjectDetailActivity.class);

                requireActivity().startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Represents a PagerAdapter.
     */
    public static class PagerAdapter extends CustomFragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new fragment that carries only its position. The fragment resolves
            // the actual sub level itself in onCreate.
            Fragment fragment = new PageListFragment();
            Bundle args = new Bundle();
            args.putInt(PageListFragment.PAGE_TYPE, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the current size of the shared sub level list on every call.
            return Session._SublevelAllUsersBeans.size();

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Session._SublevelAllUsersBeans.get(position).name;
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells ViewPager that no existing page is still valid, so notifyDataSetChanged
            // discards and recreates them all.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Listens to pages changes.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the Session selection in step with the visible page, so onResume can restore
            // it.
            Session._SublevelAllUsersBean = Session._SublevelAllUsersBeans.get(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
