/*
 * Feeds an expandable list whose groups are shared catalogs and whose children are each catalog's
 * shared sublevels, both read by position from the list passed in. Group rows show the catalog's
 * name, with a contact count appended when it has emails, and its description. Child rows show the
 * sublevel name and a description followed by one entry per email, each made clickable so a tap
 * opens a chooser to send a message prefilled with the address, a subject and the sublevel's full
 * description. Row views are inflated on demand or reused from convertView, then refilled.
 */
package com.calmenia.mbc.gui.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.SharedCatalog;
import com.calmenia.mbc.data.SharedEmail;
import com.calmenia.mbc.data.SharedSublevel;

import java.text.MessageFormat;
import java.util.List;

public class SharedCatalogsAdapter extends BaseExpandableListAdapter
{
	/**
	 * Held by reference; group and child positions index straight into it.
	 */
	private final List<SharedCatalog> catalogs;
	private final LayoutInflater inflater;
	private final Context context;

	public SharedCatalogsAdapter(Context context, List<SharedCatalog> sharedCatalogs)
	{
		this.catalogs = sharedCatalogs;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public SharedSublevel getChild(int groupPosition, int childPosition)
	{
		return catalogs.get(groupPosition).getSublevels().get(childPosition);
	}

	/**
	 * A child's id is its position within its group.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		final SharedSublevel sharedsublevel = getChild(groupPosition, childPosition);

		View newView = null;
		// Reuses convertView when given, otherwise inflates the child row; name, text, spans and
		// colors are all set below, so a reused view keeps nothing from its previous child.
		if (convertView == null) 
			newView = inflater.inflate(R.layout.shared_object_list_row, null);
		else
			newView = convertView;


		TextView name = newView.findViewById(R.id.name);
		TextView description = newView.findViewById(R.id.description);

		name.setText(sharedsublevel.getSublevelName());

		// One start and end offset per email, filled in the loop below and used to place the
		// clickable spans.
		int linkStart[] = new int[sharedsublevel.getEmails().size()];
		int linkEnd[] = new int[sharedsublevel.getEmails().size()];

		StringBuilder builder = new StringBuilder(sharedsublevel.getDescription());
		// Keeps the full description before any truncation; it becomes part of the body of the
		// email composed on a tap.
		final String sTitleEmail = builder.toString();
		
		// A long description is cut to its first 100 characters plus "...\n", but only when emails
		// follow it; e.g. a 250-character description shrinks to 104 characters.
		if (builder.length() > 100 && sharedsublevel.getNbEmails() > 0)
			builder = new StringBuilder(builder.substring(0,100)+"...\n");
		
		int iCount = 0;
		for(SharedEmail email : sharedsublevel.getEmails())
		{
			// Each entry starts on a new line and its start offset is taken after that newline;
			// e.g. with 104 characters so far, the span starts at 105 and ends 105 plus the
			// address length.
			builder.append("\n");
			linkStart[iCount] = builder.length();
			linkEnd[iCount] = builder.length() + email.getEmail().length();

			builder.append(email.getDescription());
			builder.append("\n");
			iCount++;	
		}

		// Spans are added only once the text is final, so the recorded offsets still match it.
		final SpannableStringBuilder sp = new SpannableStringBuilder(builder.toString());
		for(int i=0;i<iCount;i++)
		{
			// Captured per iteration so each span's click addresses its own email.
			final String sEmail = sharedsublevel.getEmails().get(i).getEmail();
			
			sp.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

					emailIntent.setType("plain/text");  
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { sEmail}); 
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,context.getString(R.string.title_email));
					// The body is the welcome text, then the untruncated description, then the
					// closing message.
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,context.getString(R.string.welcome_email)+sTitleEmail+context.getString(R.string.msg_email));		

					context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));   
				}
			}, linkStart[i], linkEnd[i], 0);
		}

		description.setText(sp);       
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
		description.setMovementMethod(LinkMovementMethod.getInstance()); 

		// Sublevels with no emails are greyed; the color is set in both branches because the view
		// may be reused.
		if (sharedsublevel.getNbEmails() == 0)
		{
			name.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
			description.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
		}
		else
		{
			name.setTextColor(ContextCompat.getColor(context, android.R.color.black));
			description.setTextColor(ContextCompat.getColor(context, android.R.color.black));
		}

		return newView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return catalogs.get(groupPosition).getSublevels().size();
	}

	@Override
	public SharedCatalog getGroup(int groupPosition) 
	{
		return catalogs.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return catalogs.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		final SharedCatalog sharedCatalog = getGroup(groupPosition);

		View newView = null;
		if (convertView == null)
			newView = inflater.inflate(R.layout.shared_object_catalog_row, null);
		else
			newView = convertView;

		TextView name = newView.findViewById(R.id.name);
		TextView description = newView.findViewById(R.id.description);

		name.setText(sharedCatalog.getName());
		description.setText(sharedCatalog.getDescription());
	
		// MessageFormat fills the string's placeholder with the email count, and the result
		// follows " - " after the catalog name.
		if (sharedCatalog.getNbEmails() > 0)
			name.setText(sharedCatalog.getName()+" - "+MessageFormat.format(context.getString(R.string.my_shared_objects_nb_contact), sharedCatalog.getNbEmails()));

		return newView;
	}

	@Override
	public boolean hasStableIds() 
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return true;
	}
}
