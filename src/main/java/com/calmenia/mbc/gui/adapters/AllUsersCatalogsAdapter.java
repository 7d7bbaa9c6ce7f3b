package com.calmenia.mbc.gui.adapters;

import android.content.Context;

import com.calmenia.mbc.data.CatalogAllUsersBean;

// TODO(#13): show the all-users catalogs (icon, name, users' counts per list) in a list.
public class AllUsersCatalogsAdapter extends ArrayObjectAdapter<CatalogAllUsersBean> {

    public AllUsersCatalogsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
