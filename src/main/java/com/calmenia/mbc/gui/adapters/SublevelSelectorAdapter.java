package com.calmenia.mbc.gui.adapters;

import android.content.Context;

import com.calmenia.mbc.data.SublevelBean;

// TODO(#7): show the current catalog's sublevels (icon and name) to choose an object's new sublevel.
public class SublevelSelectorAdapter extends ArrayObjectAdapter<SublevelBean> {

    public SublevelSelectorAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
