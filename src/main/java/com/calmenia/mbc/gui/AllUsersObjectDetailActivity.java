/*
 * Shows one detail page per object in Session._ObjectAllUsersBeans in a swipeable pager. It opens
 * on the page of Session._ObjectAllUsersBean and keeps that field pointed at whichever page is
 * selected. Each page is a PageFragment that receives only its index. It reads the object's
 * description, ten display parameters and up to five pictures from the shared Session list, then
 * lists the users tied to that object, filtered by Session._AllUsersSortOrder. The same sort order
 * sets the subtitle and decides which buy, sell and exchange details each user row shows. Tapping
 * a user row opens EmailActivity with sender, recipient, object names and that user's counts and
 * prices as extras.
 */
package com.calmenia.mbc.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.calmenia.mbc.R;
import com.calmenia.mbc.civ.CircleImageView;
import com.calmenia.mbc.data.ObjectAllUsersBean;
import com.calmenia.mbc.data.XmlUserBean;
import com.calmenia.mbc.utils.CustomFragmentStatePagerAdapter;
import com.calmenia.mbc.utils.Utils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

/**
 * Host activity that holds no object data of its own. Session._ObjectAllUsersBean must be non-null
 * when onCreate runs, since its names are read for the title.
 */
public class AllUsersObjectDetailActivity extends AppCompatActivity {
    /**
     * Built in onCreate and refreshed in every onResume; its count and titles follow the Session
     * list as it is at each call.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * Support action bar, kept so onPageSelected can retitle it as pages change; the subtitle
     * setup below runs only when it is non-null.
     */
    private ActionBar bar;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_users_object_detail);

    	// Uses the same "catalog / sublevel" format as onPageSelected, so the title looks the same
    	// before and after a swipe.
    	setTitle(Session._ObjectAllUsersBean.catalogName + " / " + Session._ObjectAllUsersBean.sublevelName);

        // Mark the tab strip as a decor view of the pager
        PagerTabStrip pagerTabStrip = findViewById(R.id.pager_title_strip);
        ViewPager.LayoutParams params = (ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
		// As a decor view the strip is laid out by the pager as a fixed header instead of being
		// treated as one of the pages.
		params.isDecor = true;

        // Created before the pager is found and attached to it at the end of onCreate.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

        bar = getSupportActionBar();
        if (bar != null)
        {
			// The up arrow shown here is handled by onSupportNavigateUp, which just finishes this
			// activity.
			bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			bar.setElevation(2);

			// With no selected user, the subtitle names the active filter. With one, it shows that
			// user's display name from Session.getDefaultPseudo, which is given both the pseudo
			// and the email.
			if (Session._UserBean == null)
			{
				// Values 0 to 3 are the same four sort orders PageFragment uses to filter user
				// rows; any other value leaves the subtitle unset.
				if (Session._AllUsersSortOrder == 0)
					bar.setSubtitle(getString(R.string.sort_all));
				else if (Session._AllUsersSortOrder == 1)
					bar.setSubtitle(getString(R.string.sort_buy));
				else if (Session._AllUsersSortOrder == 2)
					bar.setSubtitle(getString(R.string.sort_sold));
				else if (Session._AllUsersSortOrder == 3)
					bar.setSubtitle(getString(R.string.sort_exchange));
			}
			else
				bar.setSubtitle(Session.getDefaultPseudo(Session._UserBean.sPseudo, Session._UserBean.sEmail));
        }
        
        // setup ViewPager
        mViewPager = findViewById(R.id.pager);
        // From here on every page change goes through pageChangeListener, which keeps
        // Session._ObjectAllUsersBean in step with the visible page.
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onResume() 
    {
		super.onResume();
        // The page count and titles are read from the Session list each time, so this refresh
        // picks up any change made to the list while the activity was in the background. It comes
        // first, as the pager needs the new count before it moves.
        mPagerAdapter.notifyDataSetChanged();
        // Jumps with smooth scrolling to the current object's page. The index comes from indexOf
        // on the Session list, so the current bean has to still be in that list to be found.
        mViewPager.setCurrentItem(Session._ObjectAllUsersBeans.indexOf(Session._ObjectAllUsersBean), true);
    }
    
    @Override
	public boolean onSupportNavigateUp() 
	{
		// Returns to whatever started this activity and leaves the Session state as it is.
		finish();
		return true;
	}

    /**
     * Created as a field initializer, so it exists before onCreate registers it; it reads bar and
     * Session only when a callback fires.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() 
	{
        @Override
        public void onPageSelected(int position) 
		{
			// The selected page becomes the current object, so a later onResume scrolls back to it
			// rather than to the page first opened.
			Session._ObjectAllUsersBean = Session._ObjectAllUsersBeans.get(position);
			// Only the title changes on a swipe. The subtitle depends on the filter or the
			// selected user, and neither changes between pages.
			bar.setTitle(Session._ObjectAllUsersBean.catalogName + " / " + Session._ObjectAllUsersBean.sublevelName);
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
        {}
        
        @Override
        public void onPageScrollStateChanged(int state) 
        {}
    };
    
    /**
     * Fragment adapter over the shared Session list. It keeps no list of its own, so every call
     * sees the list as it is at that moment.
     */
    public static class PagerAdapter extends CustomFragmentStatePagerAdapter 
    {
        public PagerAdapter(FragmentManager fm) 
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) 
        {
            // Only the position is passed on. The fragment reads its object from
            // Session._ObjectAllUsersBeans by this index, so the list order must not change while
            // pages exist, until notifyDataSetChanged rebuilds them.
            Fragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt(PageFragment.PAGE_TYPE, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() 
        {
            // An empty list gives a pager with no pages.
            return Session._ObjectAllUsersBeans.size();
        }

        @Override
        public CharSequence getPageTitle(int position) 
        {
            // The tab strip label is the object's name, while the action bar title carries its
            // catalog and sublevel.
            return Session._ObjectAllUsersBeans.get(position).name;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // notifyDataSetChanged drops and recreates every page, so none reads past a list
            // that shrank.
            return PagerAdapter.POSITION_NONE;
        }
    }
    
    /**
     * One object page. Its index arrives as the PAGE_TYPE argument and is copied into nNumObject
     * on each updateView; every lookup then goes through
     * Session._ObjectAllUsersBeans.get(nNumObject).
     */
    public static class PageFragment extends Fragment implements View.OnClickListener
    {
        /**
         * Argument key under which getItem stores the page index.
         */
        public static final String PAGE_TYPE = "page_type";
        
        /**
         * Whether the description is expanded. It is reset to false in onCreateView and not saved,
         * so a recreated page always starts collapsed.
         */
        private boolean isDescriptionOpen;
        /**
         * Cached in onResume and used by updateView and onClick, so both rely on onResume having
         * run first.
         */
        private LinearLayout all_params_linearlayout;
        private TextView textViewObjectDescription;
        /**
         * Holds the user rows; its child count tells updateView whether the rows were already
         * built.
         */
        private LinearLayout linear_layout_users;
        
        /**
         * Index 0 to 4 of the picture shown on the left. It is saved and restored, so the chosen
         * picture survives recreation of the fragment.
         */
        private int nCurrentPicture = 0;
        /**
         * Recomputed by updateMarkerAndArrowsVisibility as the number of the last filename
         * present, from 0 to 5.
         */
        private int nMaxPicture = 1;
        /**
         * Page index copied from the arguments by updateView.
         */
        private int nNumObject;
        
        private boolean bIsUserAdded = false;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
        {
            // Restores the fields written by onSaveInstanceState; on a first creation the field
            // defaults stand.
            if(savedInstanceState != null) {
            	nCurrentPicture = savedInstanceState.getInt("nCurrentPicture");
                nMaxPicture = savedInstanceState.getInt("nMaxPicture");
                nNumObject = savedInstanceState.getInt("nNumObject");
                bIsUserAdded = savedInstanceState.getBoolean("bIsUserAdded");
            }
            
            isDescriptionOpen = false;
            
            // Views are looked up in onResume and not here, because requireView only returns a
            // view after this method has returned it.
            return inflater.inflate(R.layout.object_all_users_row, container, false);
        }
        
        @Override
		public void onResume() 
        {
		   super.onResume();
		   
		   try 
		   {
				 // Cached for updateView and onClick, which change the description's state later.
				 textViewObjectDescription = requireView().findViewById(R.id.textViewObjectDescription);
				 all_params_linearlayout = requireView().findViewById(R.id.all_params_linearlayout);
				 
				 textViewObjectDescription.setOnClickListener(this);
				 // Starts at two lines; updateView then sets the line count again to match
				 // isDescriptionOpen.
				 textViewObjectDescription.setMaxLines(2);
				 // Only the five markers and the description get listeners here; user rows get
				 // theirs in addUserView.
				 requireView().findViewById(R.id.imageView_picture_1).setOnClickListener(this);
				 requireView().findViewById(R.id.imageView_picture_2).setOnClickListener(this);
				 requireView().findViewById(R.id.imageView_picture_3).setOnClickListener(this);
				 requireView().findViewById(R.id.imageView_picture_4).setOnClickListener(this);
				 requireView().findViewById(R.id.imageView_picture_5).setOnClickListener(this);
		   } 
		   catch (NullPointerException ignored) {}
		   
		   // Runs on every resume, so page content is refilled each time. Only the user rows are
		   // guarded against being added twice. If one of the lookups above fails, the remaining
		   // listeners are skipped, but this still runs.
		   updateView();
        }
        
        @Override
    	public void onSaveInstanceState(Bundle savedInstanceState) 
        {
    		super.onSaveInstanceState(savedInstanceState);

			// Save the view state
			savedInstanceState.putInt("nCurrentPicture", nCurrentPicture);
			savedInstanceState.putInt("nMaxPicture", nMaxPicture);
			savedInstanceState.putInt("nNumObject", nNumObject);
			savedInstanceState.putBoolean("bIsUserAdded", bIsUserAdded);
    	}
        
        private void updateView()
        {
			// Missing arguments fall back to page 0.
			nNumObject = getArguments() != null ? getArguments().getInt(PAGE_TYPE) : 0;
			
			// Each step reads nNumObject, so it must be set above before any of these calls.
			showHideTwoPictures();
            updateAllDescriptionsItem();
            updateCurrentPicture();
            updateMarkerAndArrowsVisibility();
            
            // Mirrors the toggle in onClick. Both must stay matched so that a resumed page looks
            // the same as one toggled by hand.
            if (isDescriptionOpen)
            {
				all_params_linearlayout.setVisibility(View.VISIBLE);
				Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_top, requireActivity().getTheme());
				img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
				textViewObjectDescription.setCompoundDrawables(null, null, img, null);
				textViewObjectDescription.setMaxLines(Integer.MAX_VALUE);
				textViewObjectDescription.setEllipsize(null);
            }
            else
            {
				all_params_linearlayout.setVisibility(View.GONE);
				Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bottom, requireActivity().getTheme());
				img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
				textViewObjectDescription.setCompoundDrawables(null, null, img, null);
				textViewObjectDescription.setMaxLines(2);
            }
            
            // Looked up again here because addUserView also reads this container.
            linear_layout_users = requireView().findViewById(R.id.linear_layout_users);

            // if it has no children, add the user rows
            if (linear_layout_users.getChildCount() == 0)
            {
				// The object's xml_users text is parsed into users each time the rows are built.
				ObjectAllUsersBean obj = Session._ObjectAllUsersBeans.get(nNumObject);
				
				// Filter example: with sort order 1, a user whose four buy counts are 0, 2, 0, 0
				// sums to 2 and is added, while one with all zeros is skipped. Any order outside 0
				// to 3 adds no rows.
				for (XmlUserBean usr : XmlUserBean.parse(obj.xml_users))
				{
					if (Session._AllUsersSortOrder == 0)
						addUserView(usr, obj);
					else if (Session._AllUsersSortOrder == 1 && (usr.nToBuyT1 + usr.nToBuyT2 + usr.nToBuyT3 + usr.nToBuyT4) > 0)
						addUserView(usr, obj);
					else if (Session._AllUsersSortOrder == 2 && (usr.nToSoldT1 + usr.nToSoldT2 + usr.nToSoldT3 + usr.nToSoldT4) > 0)
						addUserView(usr, obj);
					else if (Session._AllUsersSortOrder == 3 && (usr.nToExchangeT1 + usr.nToExchangeT2 + usr.nToExchangeT3 + usr.nToExchangeT4) > 0)
						addUserView(usr, obj);
				}
            }
        }

		/**
		 * Inflates one user row, appends it to the page, and fills its color strip, name, details,
		 * avatar and tag. Called by updateView once per user that passes the filter.
		 */
		public void addUserView(XmlUserBean usr, ObjectAllUsersBean obj)
		{
			linear_layout_users = requireView().findViewById(R.id.linear_layout_users);
			LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.object_user_row, linear_layout_users, false);
			// Inflated with attachToRoot false and added right away, so the row takes the
			// container's layout params.
			linear_layout_users.addView(rowView);

			LinearLayout linear_layout_color = rowView.findViewById(R.id.linear_layout_color);
			TextView tv_pseudo = rowView.findViewById(R.id.tv_pseudo);
			TextView tv_details = rowView.findViewById(R.id.tv_details);
			CircleImageView civ_user_avatar = rowView.findViewById(R.id.civ_user_avatar);

			// Matching receiver connected user ?
			if (usr.sEmail.equals(Session.getIdUser()))
				linear_layout_color.setBackgroundColor(Color.RED);
			else if (Session._UserBean != null)
			{
				// Reset first so that a match below can override it; without a match the strip
				// stays transparent.
				linear_layout_color.setBackgroundColor(Color.TRANSPARENT);

				if (usr.sEmail.equals(Session._UserBean.sEmail))
					linear_layout_color.setBackgroundColor(Color.BLUE);
			}
			else
				linear_layout_color.setBackgroundColor(Color.TRANSPARENT);

			// Built from up to three parts: buy, sell and exchange. Each part appears only when
			// the sort order includes it and its four counts sum above zero. Every part after the
			// first is preceded by the end_line string.
			String sDetails = "";

			if (Session._AllUsersSortOrder == 0 || Session._AllUsersSortOrder == 1)
			{
				String sBuy = "";
				// Example: buy counts 2, 0, 1, 0 give "2 X, 1 Z", where X and Z are
				// arrays_prices_names[0] and [2]. A zero count adds nothing, and a comma is added
				// only after earlier text.
				if (usr.nToBuyT1 > 0)
					sBuy += usr.nToBuyT1 + " " + Session.arrays_prices_names[0];

				if (usr.nToBuyT2 > 0)
				{
					if (!sBuy.isEmpty())
						sBuy += ", ";

					sBuy += usr.nToBuyT2 + " " + Session.arrays_prices_names[1];
				}

				if (usr.nToBuyT3 > 0)
				{
					if (!sBuy.isEmpty())
						sBuy += ", ";

					sBuy += usr.nToBuyT3 + " " + Session.arrays_prices_names[2];
				}

				if (usr.nToBuyT4 > 0)
				{
					if (!sBuy.isEmpty())
						sBuy += ", ";

					sBuy += usr.nToBuyT4 + " " + Session.arrays_prices_names[3];
				}

				String sPrice = "";
				// A comma is turned into a dot first, so "12,50" parses as 12.5. The price is
				// shown only when it is above zero; a value that is not a number leaves it out.
				try {
					// The text shown is the original string, such as "12,50", not the parsed
					// number.
					if (!usr.sPriceToBuy.isEmpty() && Double.parseDouble(usr.sPriceToBuy.replace(",", ".")) > 0)
						sPrice = getString(R.string.user_price_to_buy, usr.sPriceToBuy) + " \u20ac";
				} catch (NumberFormatException ignored) {
				}

				String sNote = "";
				if (!usr.sNoteToBuy.isEmpty())
					sNote = getString(R.string.user_note_to_buy, usr.sNoteToBuy);

				// A user with a note but no buy counts gets no buy line, so the note is not shown
				// either.
				if ((usr.nToBuyT1 + usr.nToBuyT2 + usr.nToBuyT3 + usr.nToBuyT4) > 0)
					sDetails = getString(R.string.user_to_buy, sBuy, sPrice) + sNote;
			}

			if (Session._AllUsersSortOrder == 0 || Session._AllUsersSortOrder == 2)
			{
				String sSold = "";
				if (usr.nToSoldT1 > 0)
					sSold += usr.nToSoldT1 + " " + Session.arrays_prices_names[0];

				if (usr.nToSoldT2 > 0)
				{
					if (!sSold.isEmpty())
						sSold += ", ";

					sSold += usr.nToSoldT2 + " " + Session.arrays_prices_names[1];
				}

				if (usr.nToSoldT3 > 0)
				{
					if (!sSold.isEmpty())
						sSold += ", ";

					sSold += usr.nToSoldT3 + " " + Session.arrays_prices_names[2];
				}

				if (usr.nToSoldT4 > 0)
				{
					if (!sSold.isEmpty())
						sSold += ", ";

					sSold += usr.nToSoldT4 + " " + Session.arrays_prices_names[3];
				}

				String sPrice = "";
				try {
					// Same rule as the buy price: a comma is read as a dot, and the price is shown
					// only above zero.
					if (!usr.sPriceToSold.isEmpty() && Double.parseDouble(usr.sPriceToSold.replace(",", ".")) > 0)
						sPrice = getString(R.string.user_price_to_sold, usr.sPriceToSold) + " \u20ac";
				} catch (NumberFormatException ignored) {
				}

				String sNote = "";
				if (!usr.sNoteToSold.isEmpty())
					sNote = getString(R.string.user_note_to_sold, usr.sNoteToSold);

				// As with buying, notes show only alongside a nonzero sell count.
				if ((usr.nToSoldT1 + usr.nToSoldT2 + usr.nToSoldT3 + usr.nToSoldT4) > 0)
				{
					// end_line separates this part from a buy part already written.
					if (!sDetails.isEmpty())
						sDetails += getString(R.string.end_line);

					sDetails += getString(R.string.user_to_sold, sSold, sPrice) + sNote;
				}
			}

			if (Session._AllUsersSortOrder == 0 || Session._AllUsersSortOrder == 3)
			{
				String sExchange = "";
				if (usr.nToExchangeT1 > 0)
					sExchange += usr.nToExchangeT1 + " " + Session.arrays_prices_names[0];

				if (usr.nToExchangeT2 > 0)
				{
					if (!sExchange.isEmpty())
						sExchange += ", ";

					sExchange += usr.nToExchangeT2 + " " + Session.arrays_prices_names[1];
				}

				if (usr.nToExchangeT3 > 0)
				{
					if (!sExchange.isEmpty())
						sExchange += ", ";

					sExchange += usr.nToExchangeT3 + " " + Session.arrays_prices_names[2];
				}

				if (usr.nToExchangeT4 > 0)
				{
					if (!sExchange.isEmpty())
						sExchange += ", ";

					sExchange += usr.nToExchangeT4 + " " + Session.arrays_prices_names[3];
				}

				String sNote = "";
				if (!usr.sNoteToExchange.isEmpty())
					sNote = getString(R.string.user_note_to_exchange, usr.sNoteToExchange);

				if ((usr.nToExchangeT1 + usr.nToExchangeT2 + usr.nToExchangeT3 + usr.nToExchangeT4) > 0)
				{
					if (!sDetails.isEmpty())
						sDetails += getString(R.string.end_line);

					// Exchange has no price field, so an empty string fills the second format
					// argument.
					sDetails += getString(R.string.user_to_exchange, sExchange, "") + sNote;
				}
			}

			// An empty pseudo is replaced by Session.getDefaultPseudo, which also receives the
			// email.
			if (usr.sPseudo.isEmpty())
				tv_pseudo.setText(Session.getDefaultPseudo(usr.sPseudo, usr.sEmail));
			else
				tv_pseudo.setText(usr.sPseudo);

			tv_details.setText(sDetails);

			// Both caches are bypassed, so an avatar changed at the same URL is fetched fresh. The
			// avatar drawable is shown while loading and on failure.
			Picasso.get().load(usr.sUrlAvatar).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.avatar).error(R.drawable.avatar).into(civ_user_avatar);

			// Tag layout: 0 email, 1 pseudo, 2 catalog name, 3 sublevel name, 4 object name, 5 to
			// 8 buy counts T1 to T4, 9 to 12 sold counts, 13 to 16 exchange counts, 17 buy price,
			// 18 sold price. onClick reads these indexes directly, so both must change together.
			rowView.setTag(new String[]{usr.sEmail, usr.sPseudo, obj.catalogName, obj.sublevelName, obj.name, Integer.toString(usr.nToBuyT1), Integer.toString(usr.nToBuyT2), Integer.toString(usr.nToBuyT3), Integer.toString(usr.nToBuyT4), Integer.toString(usr.nToSoldT1), Integer.toString(usr.nToSoldT2), Integer.toString(usr.nToSoldT3), Integer.toString(usr.nToSoldT4), Integer.toString(usr.nToExchangeT1), Integer.toString(usr.nToExchangeT2), Integer.toString(usr.nToExchangeT3), Integer.toString(usr.nToExchangeT4), usr.sPriceToBuy, usr.sPriceToSold});
			// onClick acts on a row only when the row's id is R.id.linear_layout_user, so the
			// inflated layout root must carry that id.
			rowView.setOnClickListener(this);
		}

		/**
		 * Sets the description text and ten parameters. The i-th Session name, unit and type
		 * entries pair with the i-th entries of the two resource arrays and the object's matching
		 * param field. All of these arrays need at least ten entries.
		 */
		private void updateAllDescriptionsItem() {
			((TextView)requireView().findViewById(R.id.textViewObjectDescription)).setText(Session._ObjectAllUsersBeans.get(nNumObject).description);
			
			// display_param_order gives each parameter its slot, "1" to "10", in the layout, so
			// the display order can differ from the stored order.
			String[] arrays_param_order = getResources().getStringArray(R.array.display_param_order);
			String[] arrays_hide_if_empty_or_0 = getResources().getStringArray(R.array.hide_value_if_empty_or_0);
			
			initParam(Session.arrays_param[0], Session.arrays_unit_param[0], Session.arrays_type_param[0], arrays_param_order[0], arrays_hide_if_empty_or_0[0], Session._ObjectAllUsersBeans.get(nNumObject).param_01);
			initParam(Session.arrays_param[1], Session.arrays_unit_param[1], Session.arrays_type_param[1], arrays_param_order[1], arrays_hide_if_empty_or_0[1], Session._ObjectAllUsersBeans.get(nNumObject).param_02);
			initParam(Session.arrays_param[2], Session.arrays_unit_param[2], Session.arrays_type_param[2], arrays_param_order[2], arrays_hide_if_empty_or_0[2], Session._ObjectAllUsersBeans.get(nNumObject).param_03);
			initParam(Session.arrays_param[3], Session.arrays_unit_param[3], Session.arrays_type_param[3], arrays_param_order[3], arrays_hide_if_empty_or_0[3], Session._ObjectAllUsersBeans.get(nNumObject).param_04);
			initParam(Session.arrays_param[4], Session.arrays_unit_param[4], Session.arrays_type_param[4], arrays_param_order[4], arrays_hide_if_empty_or_0[4], Session._ObjectAllUsersBeans.get(nNumObject).param_05);
			initParam(Session.arrays_param[5], Session.arrays_unit_param[5], Session.arrays_type_param[5], arrays_param_order[5], arrays_hide_if_empty_or_0[5], Session._ObjectAllUsersBeans.get(nNumObject).param_06);
			initParam(Session.arrays_param[6], Session.arrays_unit_param[6], Session.arrays_type_param[6], arrays_param_order[6], arrays_hide_if_empty_or_0[6], Session._ObjectAllUsersBeans.get(nNumObject).param_07);
			initParam(Session.arrays_param[7], Session.arrays_unit_param[7], Session.arrays_type_param[7], arrays_param_order[7], arrays_hide_if_empty_or_0[7], Session._ObjectAllUsersBeans.get(nNumObject).param_08);
			initParam(Session.arrays_param[8], Session.arrays_unit_param[8], Session.arrays_type_param[8], arrays_param_order[8], arrays_hide_if_empty_or_0[8], Session._ObjectAllUsersBeans.get(nNumObject).param_09);
			initParam(Session.arrays_param[9], Session.arrays_unit_param[9], Session.arrays_type_param[9], arrays_param_order[9], arrays_hide_if_empty_or_0[9], Session._ObjectAllUsersBeans.get(nNumObject).param_10);
		}
		
		/**
		 * Shows the picture pair that starts at nCurrentPicture and focuses its marker. Example:
		 * nCurrentPicture 2 puts filename_3 on the left and filename_4 on the right, with marker 3
		 * focused; 4 puts filename_5 on the left and leaves the right name empty.
		 */
		private void updateCurrentPicture() {
			ImageView imageView_left = requireView().findViewById(R.id.imageView_left);
			ImageView imageView_right = requireView().findViewById(R.id.imageView_right);
			
			ImageView imageView_picture_1 = requireView().findViewById(R.id.imageView_picture_1);
			ImageView imageView_picture_2 = requireView().findViewById(R.id.imageView_picture_2);
			ImageView imageView_picture_3 = requireView().findViewById(R.id.imageView_picture_3);
			ImageView imageView_picture_4 = requireView().findViewById(R.id.imageView_picture_4);
			ImageView imageView_picture_5 = requireView().findViewById(R.id.imageView_picture_5);
				
			try
			{
				String sFileNameLeft = "";
				String sFileNameRight = "";
				
				// Object has at least one picture
        		if (! Session._ObjectAllUsersBeans.get(nNumObject).picture_filename.isEmpty()) 
				{
					sFileNameLeft = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename;
					sFileNameRight = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_2;

					// Update pictures marker
					imageView_picture_1.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker));
					imageView_picture_2.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker));
					imageView_picture_3.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker));
					imageView_picture_4.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker));
					imageView_picture_5.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.ic_marker));

					// A value outside 0 to 4 leaves the first two filenames set above and no
					// marker focused.
					if (nCurrentPicture == 0)
					{
						sFileNameLeft = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename;
						sFileNameRight = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_2;
						imageView_picture_1.setImageDrawable(Utils.getDrawable(requireActivity(),R.drawable.ic_marker_focused));
					}
					
					if (nCurrentPicture == 1)
					{
						sFileNameLeft = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_2;
						sFileNameRight = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_3;
						imageView_picture_2.setImageDrawable(Utils.getDrawable(requireActivity(),R.drawable.ic_marker_focused));
					}
					
					if (nCurrentPicture == 2)
					{
						sFileNameLeft = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_3;
						sFileNameRight = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_4;
						imageView_picture_3.setImageDrawable(Utils.getDrawable(requireActivity(),R.drawable.ic_marker_focused));
					}
					
					if (nCurrentPicture == 3)
					{
						sFileNameLeft = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_4;
						sFileNameRight = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_5;
						imageView_picture_4.setImageDrawable(Utils.getDrawable(requireActivity(),R.drawable.ic_marker_focused));
					}
					
					if (nCurrentPicture == 4)
					{
						sFileNameLeft = Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_5;
						sFileNameRight = "";
						imageView_picture_5.setImageDrawable(Utils.getDrawable(requireActivity(),R.drawable.ic_marker_focused));
					}
	
                    // An empty left filename leaves both image views as they were.
                    if (!sFileNameLeft.isEmpty())
                    {
                        // Fill the first picture
                        String sUrlLeft = Session.getAppContext().getString(R.string.url_browser) + Session.getAppContext().getString(R.string.folder_catalog_default) + "/" + Session._ObjectAllUsersBeans.get(nNumObject).catalogReference + "/" + Session._ObjectAllUsersBeans.get(nNumObject).sublevelReference + "/" + sFileNameLeft;
                        // The URL is the url_browser and folder_catalog_default strings followed
                        // by catalogReference, sublevelReference and the file name, joined by "/".
                        // Picasso shows no_picture while loading and on failure.
                        Picasso.get().load(sUrlLeft).placeholder(R.drawable.no_picture).error(R.drawable.no_picture).into(imageView_left);

                        // Fill the double picture
                        String sUrlRight = Session.getAppContext().getString(R.string.url_browser) + Session.getAppContext().getString(R.string.folder_catalog_default) + "/" + Session._ObjectAllUsersBeans.get(nNumObject).catalogReference + "/" + Session._ObjectAllUsersBeans.get(nNumObject).sublevelReference + "/" + sFileNameRight;
                        Picasso.get().load(sUrlRight).placeholder(R.drawable.no_picture).error(R.drawable.no_picture).into(imageView_right);
                    }
				} else	{
					// An empty first filename means the object has no pictures, so both sides show
					// the placeholder.
					imageView_left.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
					imageView_right.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
				}
			}
			catch (Exception e) 
			{
				// Any failure, including a null first filename, falls back to the placeholder on
				// both sides.
				imageView_left.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
				imageView_right.setImageDrawable(Utils.getDrawable(requireActivity(), R.drawable.no_picture));
			}
		}
		
		/**
		 * Single-picture mode hides the right image with GONE and makes the arrows INVISIBLE,
		 * which keeps their space. Two-picture mode shows the right image and removes the arrows
		 * with GONE.
		 */
		public void showHideTwoPictures() {
			try
			{
				if (Session._bDisplayTwoPictures == true) 
				{
					requireView().findViewById(R.id.imageView_right).setVisibility(View.VISIBLE);
					requireView().findViewById(R.id.imageView_previous_picture).setVisibility(View.GONE);
					requireView().findViewById(R.id.imageView_next_picture).setVisibility(View.GONE);
				} 
				else 
				{
					requireView().findViewById(R.id.imageView_right).setVisibility(View.GONE);
					requireView().findViewById(R.id.imageView_previous_picture).setVisibility(View.INVISIBLE);
					requireView().findViewById(R.id.imageView_next_picture).setVisibility(View.INVISIBLE);
				}
			}
			catch (NullPointerException e) {} 
		}

		/**
		 * Shows a marker for each present filename and sets nMaxPicture to the number of the last
		 * one present. Marker 1 is also hidden when filename_2 is missing, so an object with one
		 * picture shows no markers. Example: filenames 1, 2 and 4 present make markers 1, 2 and 4
		 * visible and set nMaxPicture to 4.
		 */
		private void updateMarkerAndArrowsVisibility() {
			ImageView imageView_picture_1 = requireView().findViewById(R.id.imageView_picture_1);
			ImageView imageView_picture_2 = requireView().findViewById(R.id.imageView_picture_2);
			ImageView imageView_picture_3 = requireView().findViewById(R.id.imageView_picture_3);
			ImageView imageView_picture_4 = requireView().findViewById(R.id.imageView_picture_4);
			ImageView imageView_picture_5 = requireView().findViewById(R.id.imageView_picture_5);
			
			if (Session._ObjectAllUsersBeans.get(nNumObject).picture_filename == null || Session._ObjectAllUsersBeans.get(nNumObject).picture_filename.length() == 0) {
				imageView_picture_1.setVisibility(View.GONE);
				nMaxPicture = 0;
			}
			else {
				imageView_picture_1.setVisibility(View.VISIBLE);
				nMaxPicture = 1;
			}
			
			if (Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_2 == null || Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_2.length() == 0)	{
				imageView_picture_1.setVisibility(View.GONE);
				imageView_picture_2.setVisibility(View.GONE);
			}
			else {
				imageView_picture_2.setVisibility(View.VISIBLE);
				nMaxPicture = 2;
			}
				
			if (Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_3 == null || Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_3.length() == 0) {
				imageView_picture_3.setVisibility(View.GONE);
			}
			else {
				imageView_picture_3.setVisibility(View.VISIBLE);
				nMaxPicture = 3;
			}

			if (Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_4 == null || Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_4.length() == 0) {
				imageView_picture_4.setVisibility(View.GONE);
			}
			else	{
				imageView_picture_4.setVisibility(View.VISIBLE);
				nMaxPicture = 4;
			}
				
			if (Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_5 == null || Session._ObjectAllUsersBeans.get(nNumObject).picture_filename_5.length() == 0) {
				imageView_picture_5.setVisibility(View.GONE);
			}
			else {
				imageView_picture_5.setVisibility(View.VISIBLE);
				nMaxPicture = 5;
			}
		}
		
		/**
		 * Fills the label and value pair chosen by sParamOrder. An order outside "1" to "10"
		 * leaves both ids at 0, so the lookups below find no view.
		 */
		private void initParam(String sParam, String sUnit, String sParamType, String sParamOrder, String sHideIfEmptyOrZero, String sParamValue)
		{
			int nTextViewValueParamId = 0;
			int nTextViewParamId = 0;
			
			switch (sParamOrder)
			{
				case "1":
					nTextViewValueParamId = R.id.textView4;
					nTextViewParamId = R.id.textView5;
					break;
				case "2":
					nTextViewValueParamId = R.id.textView6;
					nTextViewParamId = R.id.textView7;
					break;
				case "3":
					nTextViewValueParamId = R.id.textView8;
					nTextViewParamId = R.id.textView9;
					break;
				case "4":
					nTextViewValueParamId = R.id.textView10;
					nTextViewParamId = R.id.textView11;
					break;
				case "5":
					nTextViewValueParamId = R.id.textView12;
					nTextViewParamId = R.id.textView13;
					break;
				case "6":
					nTextViewValueParamId = R.id.textView14;
					nTextViewParamId = R.id.textView15;
					break;
				case "7":
					nTextViewValueParamId = R.id.textView16;
					nTextViewParamId = R.id.textView17;
					break;
				case "8":
					nTextViewValueParamId = R.id.textView18;
					nTextViewParamId = R.id.textView19;
					break;
				case "9":
					nTextViewValueParamId = R.id.textView20;
					nTextViewParamId = R.id.textView21;
					break;
				case "10":
					nTextViewValueParamId = R.id.textView22;
					nTextViewParamId = R.id.textView23;
					break;
			}

			TextView tvParamValue = requireView().findViewById(nTextViewValueParamId);
			TextView tvParam = requireView().findViewById(nTextViewParamId);
			
			// A null or empty name hides both views, whatever the value holds.
			if (sParam == null) {
				tvParam.setVisibility(View.GONE);
				tvParamValue.setVisibility(View.GONE);
			}
			else if (sParam.length() == 0) {
				tvParam.setVisibility(View.GONE);
				tvParamValue.setVisibility(View.GONE);
			}
			else {
				// sParamType must be non-null here, since equals is called on it.
				if (sParamType.equals("PRICE"))
					tvParam.setText(getString(R.string.type_price) + " " + sParam);
				else
					tvParam.setText(sParam);

				// The raw value is formatted by Utils.Convert with the unit, type and hide flag,
				// and the result is shown as is.
				tvParamValue.setText(Utils.Convert(sParamValue, sUnit, sParamType, sHideIfEmptyOrZero, "YES"));
			}
		}
		
		@Override
		public void onClick(View v) 
		{
			// Separate ifs rather than else-if; each id matches at most one branch.
			int nId = v.getId();
			
			if (nId == R.id.textViewObjectDescription) 
			{
				// These two states match the ones updateView sets, so changes here must be made
				// there too.
				if (isDescriptionOpen == true)
				{
					isDescriptionOpen = false;
					
					all_params_linearlayout.setVisibility(View.GONE);
					Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bottom, requireActivity().getTheme());
					img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
					textViewObjectDescription.setCompoundDrawables(null, null, img, null);
					textViewObjectDescription.setMaxLines(2);
				}
				else 
				{
					isDescriptionOpen = true;
					
					all_params_linearlayout.setVisibility(View.VISIBLE);
					Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_top, requireActivity().getTheme());
					img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
					textViewObjectDescription.setCompoundDrawables(null, null, img, null);
					textViewObjectDescription.setMaxLines(Integer.MAX_VALUE);
					textViewObjectDescription.setEllipsize(null);
				}
			}
			if (nId == R.id.imageView_picture_1) 
			{
				// A marker tap moves only the left picture index and redraws the pair; hidden
				// markers are GONE and cannot be tapped.
				nCurrentPicture = 0;
				updateCurrentPicture();
			}	
			if (nId == R.id.imageView_picture_2) 
			{
				nCurrentPicture = 1;
				updateCurrentPicture();
			}
			if (nId == R.id.imageView_picture_3) 
			{
				nCurrentPicture = 2;
				updateCurrentPicture();
			}
			if (nId == R.id.imageView_picture_4) 
			{
				nCurrentPicture = 3;
				updateCurrentPicture();
			}
			if (nId == R.id.imageView_picture_5) 
			{
				nCurrentPicture = 4;
				updateCurrentPicture();
			}
			
			if (nId == R.id.linear_layout_user)
			{
				// Array written by addUserView; see the index layout there.
				String[] infos = (String[]) v.getTag();

				String sEmailSender = Session.getIdUser();
				// The sender's pseudo goes through getDefaultPseudo, as the recipient's does
				// below.
				String sPseudoSender = Session.getDefaultPseudo(Session.getPseudoUser(), Session.getIdUser());

				String sEmailRecipient = infos[0];
				String sPseudoRecipient = Session.getDefaultPseudo(infos[1], infos[0]);
				String sCatalogName = infos[2];
				String sSublevelName = infos[3];
				String sObjectName = infos[4];
				String sNB_T1_BUY = infos[5];
				String sNB_T2_BUY = infos[6];
				String sNB_T3_BUY = infos[7];
				String sNB_T4_BUY = infos[8];
				String sNB_T1_SOLD = infos[9];
				String sNB_T2_SOLD = infos[10];
				String sNB_T3_SOLD = infos[11];
				String sNB_T4_SOLD = infos[12];
				String sNB_T1_EXCHANGE = infos[13];
				String sNB_T2_EXCHANGE = infos[14];
				String sNB_T3_EXCHANGE = infos[15];
				String sNB_T4_EXCHANGE = infos[16];
				String sPRICE_TO_BUY = infos[17];
				String sPRICE_TO_SOLD = infos[18];

				// Counts and prices are passed as strings, the same form they have in the tag.
				Intent startEmailActivity = new Intent(getContext(), EmailActivity.class);
				startEmailActivity.putExtra("com.calmenia.mbc.EMAIL_SENDER", sEmailSender);
				startEmailActivity.putExtra("com.calmenia.mbc.PSEUDO_SENDER", sPseudoSender);
				startEmailActivity.putExtra("com.calmenia.mbc.EMAIL_RECIPIENT", sEmailRecipient);
				startEmailActivity.putExtra("com.calmenia.mbc.PSEUDO_RECIPIENT", sPseudoRecipient);
				startEmailActivity.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", sCatalogName);
				startEmailActivity.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", sSublevelName);
				startEmailActivity.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_NAME", sObjectName);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_BUY_T1", sNB_T1_BUY);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_BUY_T2", sNB_T2_BUY);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_BUY_T3", sNB_T3_BUY);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_BUY_T4", sNB_T4_BUY);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_SOLD_T1", sNB_T1_SOLD);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_SOLD_T2", sNB_T2_SOLD);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_SOLD_T3", sNB_T3_SOLD);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_SOLD_T4", sNB_T4_SOLD);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T1", sNB_T1_EXCHANGE);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T2", sNB_T2_EXCHANGE);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T3", sNB_T3_EXCHANGE);
				startEmailActivity.putExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T4", sNB_T4_EXCHANGE);
				startEmailActivity.putExtra("com.calmenia.mbc.PRICE_TO_BUY", sPRICE_TO_BUY);
				startEmailActivity.putExtra("com.calmenia.mbc.PRICE_TO_SOLD", sPRICE_TO_SOLD);
				// EmailActivity opens on top of this screen, and this page keeps its state.
				startActivity(startEmailActivity);
			}
		}
    }
}
