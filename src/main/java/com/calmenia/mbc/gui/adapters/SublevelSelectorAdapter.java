/*
 * Fills sublevel rows through the shared ArrayObjectAdapter binding: the name, a plural object
 * count parsed from the string nb_object, and an icon file or fallback drawable.
 */
package com.calmenia.mbc.gui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.Utils;

import java.io.File;

/**
 * Rows of the current catalog's sublevels: icon, name and number of objects. Row i is item i.
 */
public class SublevelSelectorAdapter extends ArrayObjectAdapter<SublevelBean> {

    public SublevelSelectorAdapter(Context context) {
        super(context, R.layout.sublevel_list_row);
    }

    @Override
    protected void bindView(View v, Context context, SublevelBean sublevel, int position) {
        super.bindView(v, context, sublevel, position);
        ((TextView) v.findViewById(R.id.tv_sublevel_name)).setText(sublevel.name);

        // A nb_object that does not parse, including null or empty, counts as 0 and shows the zero
        // plural form.
        int nbObject = 0;
        try {
            nbObject = Integer.parseInt(sublevel.nb_object);
        } catch (NumberFormatException ignored) {
        }
        ((TextView) v.findViewById(R.id.tv_sublevel_info)).setText(context.getResources().getQuantityString(R.plurals.nb_objects, nbObject, nbObject));

        // Icons are in the shared icons folder; a missing one shows the catalog drawable.
        ImageView icon = v.findViewById(R.id.iv_sublevel_icon);
        // String.valueOf keeps a null filename from failing here. The null and empty checks on the
        // next line send that case to the catalog drawable.
        File fileIcon = new File(Session.getCurrentPictureFolder() + "/" + context.getString(R.string.folder_catalog_icons), String.valueOf(sublevel.icon_filename));
        if (sublevel.icon_filename != null && !sublevel.icon_filename.isEmpty() && fileIcon.exists())
            icon.setImageBitmap(Utils.decodeSampledBitmapFromFile(fileIcon.getPath(), 80, 80));
        else
            icon.setImageDrawable(Utils.getDrawable(context, R.drawable.catalog));
    }
}
