package com.calmenia.mbc.gui.adapters;

import android.content.Context;

import com.calmenia.mbc.data.UserBean;

// TODO(#13): show the all-users screen's users (pseudo, avatar, counts) in a list.
public class UsersAdapter extends ArrayObjectAdapter<UserBean> {

    public UsersAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
