/*
 * Binds each row of a list of objects gathered across users: name, description, a personal marker,
 * up to ten configurable parameter lines, per-action user counts and one or two thumbnails.
 * newView looks up the row's views once and stores them in a ViewHolder tag, and bindView reads
 * that tag back on every bind, so a row must come from newView before it is bound. Display rules
 * come from static Session state: which parameters show, their units and types, the sort order
 * that picks which counts appear, the zoom factor and whether a second picture is shown.
 * Visibilities are set on both branches so a reused row drops what its previous object showed.
 */
package com.calmenia.mbc.gui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectAllUsersBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AllUsersObjectsAdapter extends ArrayObjectAdapter<ObjectAllUsersBean>
{

	/**
	 * Caches the row's views found in newView so bindView avoids repeated lookups; tv3 to tv12
	 * carry parameters 0 to 9 in that order.
	 */
	static class ViewHolder 
	{
		ImageView imageView_object;
		ImageView imageView_object_back;
		TextView tv1;
		TextView tv2;
		TextView tv3;
		TextView tv4;
		TextView tv5;
		TextView tv6;
		TextView tv7;
		TextView tv8;
		TextView tv9;
		TextView tv10;
		TextView tv11;
		TextView tv12;
		TextView tv_nb_users_buy_object;
		TextView tv_nb_users_sold_object;
		TextView tv_nb_users_exchange_object;
		TextView tv_perso;
	}
	
	/**
	 * Rows are inflated from the object_all_users_list_row layout by the base adapter.
	 */
	public AllUsersObjectsAdapter(Context context)
	{
		super(context, R.layout.object_all_users_list_row);
	}
		 
	@Override
	protected View newView(Context context, ViewGroup parent, int position)
	{
	 	// The base class inflates the row; every lookup below depends on the ids in that layout.
	 	View v = super.newView(context, parent, position);
	 	
		ViewHolder holder = new ViewHolder();			 	
		holder.imageView_object = v.findViewById(R.id.imageView_object);
		holder.imageView_object_back = v.findViewById(R.id.imageView_object_back);
		holder.tv1 = v.findViewById(R.id.text1);		
		holder.tv_perso = v.findViewById(R.id.tv_perso);
		holder.tv2 = v.findViewById(R.id.text2);
		holder.tv3 = v.findViewById(R.id.text3);
		holder.tv4 = v.findViewById(R.id.text4);
		holder.tv5 = v.findViewById(R.id.text5);
		holder.tv6 = v.findViewById(R.id.text6);
		holder.tv7 = v.findViewById(R.id.text7);
		holder.tv8 = v.findViewById(R.id.text8);
		holder.tv9 = v.findViewById(R.id.text9);
		holder.tv10 = v.findViewById(R.id.text10);
		holder.tv11 = v.findViewById(R.id.text11);
		holder.tv12 = v.findViewById(R.id.text12);				
		holder.tv_nb_users_buy_object = v.findViewById(R.id.tv_nb_users_buy_object);
		holder.tv_nb_users_sold_object = v.findViewById(R.id.tv_nb_users_sold_object);				
		holder.tv_nb_users_exchange_object = v.findViewById(R.id.tv_nb_users_exchange_object);
				
		v.setTag(holder);			
		return v;		 
	}
    
	
    /**
     * Fills one parameter line from Session arrays indexed by nbparam, which must be a valid index
     * into each of them; a parameter not flagged for display is set to GONE so it takes no space.
     */
    protected void initParam(Context context, int nbparam, String value, TextView tv)
    {
        if (Session.arrays_boolean_display_param_in_object_list[nbparam])
        {
        	tv.setVisibility(View.VISIBLE);

        	String unit = Session.arrays_unit_param[nbparam];
        	// An empty value drops the unit too, so a unit such as "kg" never appears alone after
        	// the title.
        	if(value.isEmpty())
        		unit="";
        	
        	//format price
        	if (Session.arrays_type_param[nbparam].equals("PRICE"))
        	{
                tv.setText(context.getResources().getString(R.string.type_price) + " " + Session.arrays_param[nbparam] +" : "+Utils.ReformatPrice(value, unit));
        	}
        	else
        	{
        		// The title is left out only when the resources enable the show/hide option and
        		// this parameter's title flag is off; otherwise the text reads "Title : value
        		// unit".
        		if (context.getResources().getString(R.string.has_option_title_show_hide).equals("yes") && !Session.arrays_boolean_display_paramtitle_in_object_list[nbparam])
                    tv.setText(value + " " + unit);
        		else
                    tv.setText(Session.arrays_param[nbparam] +" : "+value+" "+unit);
        	}
        }
        else
        {
            tv.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Only forwards to the base class.
	 */
	@Override
	public void setItems(ArrayList<ObjectAllUsersBean> newItems)
	{
		super.setItems(newItems);
	}	
	 										
	@Override
	protected void bindView(View v, Context context, ObjectAllUsersBean objectBean, int position) 
	{
		super.bindView(v, context, objectBean, position);
		
		// Relies on newView having stored the holder as this view's tag.
		ViewHolder holder = (ViewHolder)v.getTag();
		
		if (Session._bDisplayTwoPictures)
			holder.imageView_object_back.setVisibility(View.VISIBLE);
		else
			holder.imageView_object_back.setVisibility(View.GONE);

		holder.tv1.setText(objectBean.name);
		holder.tv2.setText(objectBean.description);

		// isObjectPerso must be non-null here; only the exact value "P" shows the personal label.
		if (objectBean.isObjectPerso.equals("P"))
		{
	    	holder.tv_perso.setVisibility(View.VISIBLE);
			holder.tv_perso.setText(Session.getAppContext().getString(R.string.object_perso));
		}
		else
		{
	    	holder.tv_perso.setVisibility(View.GONE);
		}
		
		// Indexes 0 to 9 map the bean's param_01 to param_10 onto tv3 to tv12.
		initParam(context, 0, objectBean.param_01, holder.tv3);
		initParam(context, 1, objectBean.param_02, holder.tv4);
		initParam(context, 2, objectBean.param_03, holder.tv5);
		initParam(context, 3, objectBean.param_04, holder.tv6);
		initParam(context, 4, objectBean.param_05, holder.tv7);
		initParam(context, 5, objectBean.param_06, holder.tv8);
		initParam(context, 6, objectBean.param_07, holder.tv9);
		initParam(context, 7, objectBean.param_08, holder.tv10);
		initParam(context, 8, objectBean.param_09, holder.tv11);
		initParam(context, 9, objectBean.param_10, holder.tv12);
		
		// Count lines show only when no single user is selected in Session; otherwise all three
		// are hidden.
		if (Session._UserBean == null)
		{
			int nb_users = 0;
			String object_users= "";
			// Sort order 0 allows every count line, while 1, 2 and 3 keep only the buy, sold or
			// exchange line; a zero count hides the line whatever the order.
			if ((objectBean.nb_object_to_buy > 0) && (Session._AllUsersSortOrder == 0 || Session._AllUsersSortOrder == 1))
			{
				nb_users = objectBean.nb_object_to_buy;
				final Resources res_buy = Session.getAppContext().getResources();
				// The count is passed both as the quantity that picks the plural form and as the
				// format argument.
				object_users = res_buy.getQuantityString(R.plurals.nb_object_to_buy, nb_users, nb_users);
				if (objectBean.type_buy.contains("T1") && !Session.arrays_prices_names[1].equals(""))
					object_users += " (" + Session.arrays_prices_names[0] + ")";
				if (objectBean.type_buy.contains("T2"))
					object_users += " (" + Session.arrays_prices_names[1] + ")";
				if (objectBean.type_buy.contains("T3"))
					object_users += " (" + Session.arrays_prices_names[2] + ")";
				// Merges adjacent price-type labels into one parenthesis, e.g. a text ending "(A)
				// (B)" becomes "(A, B)".
				object_users = object_users.replace(") (", ", ");
				
				holder.tv_nb_users_buy_object.setText(object_users);
				holder.tv_nb_users_buy_object.setVisibility(View.VISIBLE);
			}
			else
				holder.tv_nb_users_buy_object.setVisibility(View.GONE);
				
			// Built like the buy line, from the sold count and type_sold.
			if ((objectBean.nb_object_to_sold > 0) && (Session._AllUsersSortOrder == 0 || Session._AllUsersSortOrder == 2))
			{
				nb_users = objectBean.nb_object_to_sold;
				final Resources res_sold = Session.getAppContext().getResources();
				object_users = res_sold.getQuantityString(R.plurals.nb_object_to_sold, nb_users, nb_users);
				if (objectBean.type_sold.contains("T1") && !Session.arrays_prices_names[1].equals(""))
					object_users += " (" + Session.arrays_prices_names[0] + ")";
				if (objectBean.type_sold.contains("T2"))
					object_users += " (" + Session.arrays_prices_names[1] + ")";
				if (objectBean.type_sold.contains("T3"))
					object_users += " (" + Session.arrays_prices_names[2] + ")";
	
				object_users = object_users.replace(") (", ", ");
				holder.tv_nb_users_sold_object.setText(object_users);
				holder.tv_nb_users_sold_object.setVisibility(View.VISIBLE);
			}
			else
				holder.tv_nb_users_sold_object.setVisibility(View.GONE);
				
			// Built like the buy line, from the exchange count and type_exchange.
			if ((objectBean.nb_object_to_exchange > 0) && (Session._AllUsersSortOrder == 0 || Session._AllUsersSortOrder == 3))
			{			
				nb_users = objectBean.nb_object_to_exchange;
				final Resources res_exchange = Session.getAppContext().getResources();
				object_users = res_exchange.getQuantityString(R.plurals.nb_object_to_exchange, nb_users, nb_users);
				if (objectBean.type_exchange.contains("T1") && !Session.arrays_prices_names[1].equals(""))
					object_users += " (" + Session.arrays_prices_names[0] + ")";
				if (objectBean.type_exchange.contains("T2"))
					object_users += " (" + Session.arrays_prices_names[1] + ")";
				if (objectBean.type_exchange.contains("T3"))
					object_users += " (" + Session.arrays_prices_names[2] + ")";
	
				object_users = object_users.replace(") (", ", ");
				holder.tv_nb_users_exchange_object.setText(object_users);
				holder.tv_nb_users_exchange_object.setVisibility(View.VISIBLE);
			}
			else
				holder.tv_nb_users_exchange_object.setVisibility(View.GONE);								
		}
		else
		{
			holder.tv_nb_users_buy_object.setVisibility(View.GONE);
			holder.tv_nb_users_sold_object.setVisibility(View.GONE);
			holder.tv_nb_users_exchange_object.setVisibility(View.GONE);				
		}		
		
		// Thumbnail width scales with the zoom level: a zoom of 3 gives 150, applied to both
		// picture views and passed as both requested decode dimensions.
		int imageSize = Session._CurrentZoomThumbnail * 50; 
		
		holder.imageView_object.getLayoutParams().width = imageSize;
		holder.imageView_object_back.getLayoutParams().width = imageSize;					
		
		try
		{
			// A load still pending for the object this row showed before must not land on it.
			Picasso.get().cancelRequest(holder.imageView_object);
			// A null or empty file name shows the no_picture drawable.
			if (objectBean.picture_filename != null)
			{
				if (objectBean.picture_filename.length() > 0)
				{
					// Local pictures sit under the current picture folder, then the default
					// catalog folder, the catalog reference and the sublevel reference.
					File fileObject = new File(Session.getCurrentPictureFolder()+"/"+Session.getAppContext().getString(R.string.folder_catalog_default)+"/"+objectBean.catalogReference+"/"+objectBean.sublevelReference+"/"+objectBean.picture_filename);	

					// A local copy is decoded directly; otherwise the same relative path is
					// appended to the url_browser base and loaded by Picasso, which shows
					// no_picture while loading and on error.
					if (fileObject.exists())
						holder.imageView_object.setImageBitmap(Utils.decodeSampledBitmapFromFile(fileObject.getPath(), imageSize, imageSize));
					else
					{
						String urlImage = Session.getAppContext().getString(R.string.url_browser)+Session.getAppContext().getString(R.string.folder_catalog_default)+"/"+objectBean.catalogReference+"/"+objectBean.sublevelReference+"/"+objectBean.picture_filename;
						Picasso.get().load(urlImage).placeholder(R.drawable.no_picture).error(R.drawable.no_picture).into(holder.imageView_object);					
					}						    								 
				}
				else
					holder.imageView_object.setImageDrawable(Utils.getDrawable(context, R.drawable.no_picture));
			}
			else
				holder.imageView_object.setImageDrawable(Utils.getDrawable(context, R.drawable.no_picture));
		}
		catch(Exception e)
		{
			// Any exception while building the path, decoding or starting the load leaves the
			// default picture instead of failing the whole bind.
			holder.imageView_object.setImageDrawable(Utils.getDrawable(context, R.drawable.no_picture));						
		}

		// The back picture is only refreshed when two pictures are displayed; when hidden, the
		// view keeps whatever it last had.
		if (Session._bDisplayTwoPictures)
		{		
			try
			{
				Picasso.get().cancelRequest(holder.imageView_object_back);
				if (objectBean.picture_filename_2 != null)
				{
					if (objectBean.picture_filename_2.length() > 0)
					{
						// Same local-then-remote lookup as the front picture, using
						// picture_filename_2.
						File fileObject = new File(Session.getCurrentPictureFolder()+"/"+Session.getAppContext().getString(R.string.folder_catalog_default)+"/"+objectBean.catalogReference+"/"+objectBean.sublevelReference+"/"+objectBean.picture_filename_2);	

						if (fileObject.exists())
							holder.imageView_object_back.setImageBitmap(Utils.decodeSampledBitmapFromFile(fileObject.getPath(), imageSize, imageSize));
						else
						{
							String urlImage = Session.getAppContext().getString(R.string.url_browser)+Session.getAppContext().getString(R.string.folder_catalog_default)+"/"+objectBean.catalogReference+"/"+objectBean.sublevelReference+"/"+objectBean.picture_filename_2;
							Picasso.get().load(urlImage).placeholder(R.drawable.no_picture).error(R.drawable.no_picture).into(holder.imageView_object_back);					
						}						    								 
					}
					else
						holder.imageView_object_back.setImageDrawable(Utils.getDrawable(context, R.drawable.no_picture));
				}
				else
					holder.imageView_object_back.setImageDrawable(Utils.getDrawable(context, R.drawable.no_picture));
			}
			catch(Exception e)
			{
				holder.imageView_object_back.setImageDrawable(Utils.getDrawable(context, R.drawable.no_picture));						
			}
		}
	}		
}
