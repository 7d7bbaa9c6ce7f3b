/*
 * Binds each row of a list of sublevels gathered across users: the name, a personal marker,
 * per-action counts and an icon. newView caches the views in a ViewHolder stored as the view tag
 * and bindView reads it back, so binding depends on that tag. The counts follow Session state:
 * they show only when no user is selected, filtered by the all-users sort order. Visibilities are
 * set on both branches so reused rows are reset.
 */
package com.calmenia.mbc.gui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.SublevelAllUsersBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.Utils;

import java.io.File;

public class AllUsersSublevelsAdapter extends ArrayObjectAdapter<SublevelAllUsersBean>
{

	/**
	 * Holds the views found once in newView so bindView does not search the layout on each bind.
	 */
	static class ViewHolder
	{
		ImageView iv_sublevel_icon;
		TextView tv_sublevel_name;		
		TextView tv_perso;
		TextView tv_nb_object_to_buy;
		TextView tv_nb_object_to_sold;
		TextView tv_nb_object_to_exchange;
	}

	public AllUsersSublevelsAdapter(Context context)
	{
		// Rows are inflated from the sublevel_all_users_list_row layout by the base adapter.
		super(context, R.layout.sublevel_all_users_list_row);
	}

	@Override
	protected View newView(Context context, ViewGroup parent, int position)
	{
		View v = super.newView(context, parent, position);

		ViewHolder holder = new ViewHolder();			 	
		holder.iv_sublevel_icon = v.findViewById(R.id.iv_sublevel_icon);
		holder.tv_sublevel_name = v.findViewById(R.id.tv_sublevel_name);				
		holder.tv_perso = v.findViewById(R.id.tv_perso);				
		holder.tv_nb_object_to_buy = v.findViewById(R.id.tv_nb_object_to_buy);
		holder.tv_nb_object_to_sold = v.findViewById(R.id.tv_nb_object_to_sold);		
		holder.tv_nb_object_to_exchange = v.findViewById(R.id.tv_nb_object_to_exchange);

		v.setTag(holder);			
		return v;		 
	}

	@Override
	protected void bindView(View v, Context context, SublevelAllUsersBean sublevelBean, int position)
	{
		super.bindView(v, context, sublevelBean, position);

		ViewHolder holder = (ViewHolder) v.getTag();		

		// With a user selected in Session, all three count lines are hidden.
		if (Session._UserBean == null)
		{
			// Sort order 0 allows all lines, 1 only buy, 2 only sold, 3 only exchange, and a line
			// also needs a count above zero; e.g. order 2 with buy 4 and sold 1 shows only the
			// sold line.
			if ((sublevelBean.nb_object_to_buy > 0) && (Session._AllUsersSortOrder == 0 || Session._AllUsersSortOrder == 1))
			{
				int nb_users = sublevelBean.nb_object_to_buy;
				final Resources res_buy = Session.getAppContext().getResources();
				// The count picks the plural form and is also the format argument.
				String object_users = res_buy.getQuantityString(R.plurals.nb_object_to_buy, nb_users, nb_users);

				holder.tv_nb_object_to_buy.setText(object_users);
				holder.tv_nb_object_to_buy.setVisibility(View.VISIBLE);
			}
			else
				holder.tv_nb_object_to_buy.setVisibility(View.GONE);				

			if ((sublevelBean.nb_object_to_sold > 0) && (Session._AllUsersSortOrder == 0 || Session._AllUsersSortOrder == 2))
			{
				int nb_users = sublevelBean.nb_object_to_sold;
				final Resources res_sold = Session.getAppContext().getResources();
				String object_users = res_sold.getQuantityString(R.plurals.nb_object_to_sold, nb_users, nb_users);

				holder.tv_nb_object_to_sold.setText(object_users);
				holder.tv_nb_object_to_sold.setVisibility(View.VISIBLE);
			}
			else
				holder.tv_nb_object_to_sold.setVisibility(View.GONE);

			if ((sublevelBean.nb_object_to_exchange > 0) && (Session._AllUsersSortOrder == 0 || Session._AllUsersSortOrder == 3))
			{			
				int nb_users = sublevelBean.nb_object_to_exchange;
				final Resources res_exchange = Session.getAppContext().getResources();
				String object_users = res_exchange.getQuantityString(R.plurals.nb_object_to_exchange, nb_users, nb_users);

				holder.tv_nb_object_to_exchange.setText(object_users);
				holder.tv_nb_object_to_exchange.setVisibility(View.VISIBLE);
			}
			else
				holder.tv_nb_object_to_exchange.setVisibility(View.GONE);								
		}
		else
		{
			holder.tv_nb_object_to_buy.setVisibility(View.GONE);
			holder.tv_nb_object_to_sold.setVisibility(View.GONE);
			holder.tv_nb_object_to_exchange.setVisibility(View.GONE);		
		}		

		holder.tv_sublevel_name.setText(sublevelBean.name);				
		// Only the exact value "P" marks a personal sublevel; isSublevelPerso must be non-null.
		if (sublevelBean.isSublevelPerso.equals("P"))
		{
	    	holder.tv_perso.setVisibility(View.VISIBLE);
			holder.tv_perso.setText(Session.getAppContext().getString(R.string.sublevel_perso));
		}
		else
		{
	    	holder.tv_perso.setVisibility(View.GONE);
		}

		// icon_filename must be non-null; an empty name, like a missing file, falls back to the
		// catalog drawable.
		if (sublevelBean.icon_filename.length() > 0)
		{
			// Icons live in the icons folder under the current picture folder and are decoded with
			// 80 requested for both dimensions, a fixed size unlike the zoom-based object
			// thumbnails.
			String sImagesFolder = Session.getCurrentPictureFolder()+"/"+context.getString(R.string.folder_catalog_icons);
			File fDir = new File(sImagesFolder);
			File fileIcon = new File(fDir, sublevelBean.icon_filename);

			if (fileIcon.exists())
				holder.iv_sublevel_icon.setImageBitmap(Utils.decodeSampledBitmapFromFile(fileIcon.getPath(), 80, 80));
			else
				holder.iv_sublevel_icon.setImageDrawable(Utils.getDrawable(context, R.drawable.catalog));	        										
		}
		else
			holder.iv_sublevel_icon.setImageDrawable(Utils.getDrawable(context, R.drawable.catalog));				
	}		
}
