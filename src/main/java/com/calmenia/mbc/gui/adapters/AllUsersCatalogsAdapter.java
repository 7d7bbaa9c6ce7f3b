/*
 * Binds all-users catalog rows: the name, three offer counters and an icon. showCount decides each
 * counter's visibility from Session state. The icon is read from the current picture folder, with
 * a fallback drawable. The counters map to sort orders 1 (to buy), 2 (to sell) and 3 (to
 * exchange).
 */
package com.calmenia.mbc.gui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogAllUsersBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.Utils;

import java.io.File;

/**
 * The all-users catalogs: icon, name and, while no user is chosen, the offers to buy, sell and
 * exchange that the sort order shows (all three for order 0), as the sublevel rows show them.
 */
public class AllUsersCatalogsAdapter extends ArrayObjectAdapter<CatalogAllUsersBean> {

    public AllUsersCatalogsAdapter(Context context) {
        super(context, R.layout.sublevel_all_users_list_row);
    }

    @Override
    protected void bindView(View v, Context context, CatalogAllUsersBean catalog, int position) {
        super.bindView(v, context, catalog, position);
        ((TextView) v.findViewById(R.id.tv_sublevel_name)).setText(catalog.name);
        // Visibility is set on every bind because rows are recycled. A view hidden for one catalog
        // must be reset for the next.
        showCount(v.findViewById(R.id.tv_nb_object_to_buy), R.plurals.nb_object_to_buy, catalog.nb_object_to_buy, 1);
        showCount(v.findViewById(R.id.tv_nb_object_to_sold), R.plurals.nb_object_to_sold, catalog.nb_object_to_sold, 2);
        showCount(v.findViewById(R.id.tv_nb_object_to_exchange), R.plurals.nb_object_to_exchange, catalog.nb_object_to_exchange, 3);

        ImageView icon = v.findViewById(R.id.iv_sublevel_icon);
        // String.valueOf turns a null icon_filename into the text "null" so the File can be built.
        // The null and empty checks below still send that case to the drawable.
        File file = new File(Session.getCurrentPictureFolder() + "/" + context.getString(R.string.folder_catalog_icons), String.valueOf(catalog.icon_filename));
        if (catalog.icon_filename != null && !catalog.icon_filename.isEmpty() && file.exists())
            icon.setImageBitmap(Utils.decodeSampledBitmapFromFile(file.getPath(), 80, 80));
        else
            icon.setImageDrawable(Utils.getDrawable(context, R.drawable.catalog));
    }

    /**
     * A counter shows only when three things hold: no user is chosen in Session, the count is
     * positive, and the sort order is 0 or equals sortOrder. With sort order 2 and counts 4, 5 and
     * 6, only the to-sell line shows, with 5. Once a user is chosen, all three are GONE.
     */
    private static void showCount(TextView view, int plurals, int count, int sortOrder) {
        boolean shown = Session._UserBean == null && count > 0 && (Session._AllUsersSortOrder == 0 || Session._AllUsersSortOrder == sortOrder);
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
        // Text is set only when the counter is shown. A hidden view keeps its old text while it is
        // GONE.
        if (shown)
            view.setText(view.getResources().getQuantityString(plurals, count, count));
    }
}
