/*
 * Sets the page-lifecycle behaviour of all the app's pagers in a single constructor.
 */
package com.calmenia.mbc.utils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * The pagers' adapter: AndroidX's FragmentStatePagerAdapter, resuming every page it holds (the
 * pages refresh themselves in onResume). Subclasses give getItem, getCount and, to rebuild their pages on
 * notifyDataSetChanged(), a getItemPosition returning POSITION_NONE.
 */
@SuppressWarnings("deprecation")
public abstract class CustomFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	public CustomFragmentStatePagerAdapter(FragmentManager fm) {
		// BEHAVIOR_SET_USER_VISIBLE_HINT keeps every held page resumed, not only the current one;
		// the constant is deprecated, hence the suppression.
		super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
	}
}
