/*
 * Shows one swipeable page per catalog in Session._CatalogAllUsersBeans, and each page lists the
 * sub levels of that catalog. With no selected user, sub levels are fetched by catalog reference
 * for the sort order; otherwise they are fetched by the user's email plus the reference. The page
 * listener keeps Session._CatalogAllUsersBean set to the visible catalog, and onResume uses it to
 * reopen that page. Tapping a sub level stores the page's sub level list and the chosen entry in
 * Session, then opens AllUsersObjectsActivity, which pages over that same list.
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
import com.calmenia.mbc.data.SublevelAllUsersBean;
import com.calmenia.mbc.gui.adapters.AllUsersSublevelsAdapter;
import com.calmenia.mbc.utils.CustomFragmentStatePagerAdapter;

import java.util.Collections;

/**
 * Represents the sub levels lists of the catalogs, only used for all users.
 * <p>
 * In ViewPager mode, each page is the list of sub level objects attached to a catalog object
 * (see in {@link PageListFragment#onItemClick(AdapterView, View, int, long)}).
 *
 */
public class AllUsersSublevelsActivity extends AppCompatActivity {
    /**
     * Represents an adapter object for pages with the ViewPager.
     */
    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_users_sublevels);

        // Make the tab strip a decor view of the pager:
        PagerTabStrip tabStrip = findViewById(R.id.pager_title_strip);
        ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) tabStrip.getLayoutParams();
        // Without isDecor, ViewPager would treat the tab strip as page content instead of a fixed
        // title bar.
        layoutParams.isDecor = true;

        mPagerAdapter = new PagerAdapter(this.getSupportFragmentManager());

        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setElevation(2);
            // With no selected user, the subtitle is the all-users catalog title and the window
            // title names the sort order (0 to 3); any other value leaves the title unchanged.
            // With a user selected, the subtitle shows the user's pseudo and the title is the
            // all-shops label.
            if (Session._UserBean == null) {
                bar.setSubtitle(getString(R.string.all_users_catalog_title));
                if (Session._AllUsersSortOrder == 0)
                    setTitle(getString(R.string.sort_all));
                else if (Session._AllUsersSortOrder == 1)
                    setTitle(getString(R.string.sort_buy));
                else if (Session._AllUsersSortOrder == 2)
                    setTitle(getString(R.string.sort_sold));
                else if (Session._AllUsersSortOrder == 3)
                    setTitle(getString(R.string.sort_exchange));
            } else {
                bar.setSubtitle(Session.getDefaultPseudo(Session._UserBean.sPseudo, Session._UserBean.sEmail));
                setTitle(getString(R.string.menu_all_shops));
            }
        }


        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        // From here on, every swipe updates the shared catalog selection in Session.
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns to the page of the selected catalog if it is still in the list.
        // notifyDataSetChanged then rebuilds all pages, because getItemPosition returns
        // POSITION_NONE.
        if (Session._CatalogAllUsersBeans.contains(Session._CatalogAllUsersBean))
            mViewPager.setCurrentItem(Session._CatalogAllUsersBeans.indexOf(Session._CatalogAllUsersBean), true);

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
        private AllUsersSublevelsAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_list_sublevel, container, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The page index, 0 without arguments, used to pick the catalog from
            // Session._CatalogAllUsersBeans.
            int type = 0;
            if (getArguments() != null)
                type = getArguments().getInt(PAGE_TYPE);

            adapter = new AllUsersSublevelsAdapter(getActivity());
            setListAdapter(adapter);

            if (Session._UserBean == null)
                adapter.setItems(SublevelAllUsersBean.fetchFromCatalogReferenceForSortOrder(Session._CatalogAllUsersBeans.get(type).reference));
            else
                adapter.setItems(SublevelAllUsersBean.fetchFromEmail(Session._UserBean.sEmail, Session._CatalogAllUsersBeans.get(type).reference));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set in onResume, because getListView needs the view that onCreateView has already
            // created.
            getListView().setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            try {
                Session._SublevelAllUsersBeans = adapter.getItems();
                // When the resource string is "yes", the list is reversed in place, so the next
                // activity's pages run in reverse. The tapped entry is then read at size -
                // position - 1. For example, with 5 entries and a tap on position 1, index 3 of
                // the reversed list is read, which is the same entry that was tapped.
                if (Session.getAppContext().getString(R.string.reverse_sublevel_sort_order_in_list).equals("yes")) {
                    Collections.reverse(Session._SublevelAllUsersBeans);
                    Session._SublevelAllUsersBean = Session._SublevelAllUsersBeans.get(Session._SublevelAllUsersBeans.size() - position - 1);
                } else
                    Session._SublevelAllUsersBean = Session._SublevelAllUsersBeans.get(position);

                Intent intent;
                // AllUsersObjectsActivity takes its pages from the Session list stored above and
                // opens on Session._SublevelAllUsersBean.
                intent = new Intent(getActivity(), AllUsersObjectsActivity.class);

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
            // Each page gets only its catalog index as an argument, and the fragment looks up the
            // catalog itself.
            Fragment fragment = new PageListFragment();
            Bundle args = new Bundle();
            args.putInt(PageListFragment.PAGE_TYPE, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count is read from the shared catalog list on every call, so it follows
            // changes to that list.
            return Session._CatalogAllUsersBeans.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Session._CatalogAllUsersBeans.get(position).name;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as stale, so notifyDataSetChanged recreates each fragment and
            // refetches its list.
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
            // Records the visible catalog, which onResume uses to restore this page.
            Session._CatalogAllUsersBean = Session._CatalogAllUsersBeans.get(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
