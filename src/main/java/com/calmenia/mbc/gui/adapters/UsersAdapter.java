/*
 * Binds user rows from UserBean. The pseudo goes through Session.getDefaultPseudo with the email,
 * and Picasso loads the avatar URL into the row's image.
 */
package com.calmenia.mbc.gui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.UserBean;
import com.calmenia.mbc.gui.Session;
import com.squareup.picasso.Picasso;

/**
 * The users who share objects: avatar, pseudo (or the default one made from the email) and email.
 */
public class UsersAdapter extends ArrayObjectAdapter<UserBean> {

    public UsersAdapter(Context context) {
        super(context, R.layout.user_list_row);
    }

    @Override
    protected void bindView(View v, Context context, UserBean user, int position) {
        super.bindView(v, context, user, position);
        ((TextView) v.findViewById(R.id.tv_pseudo)).setText(Session.getDefaultPseudo(user.sPseudo, user.sEmail));
        ((TextView) v.findViewById(R.id.tv_details)).setText(user.sEmail);
        // A null or empty avatar is loaded as null, which Picasso treats as no image, so the
        // placeholder shows. Using the same drawable for errors makes a failed download look
        // identical. Calling into() on a recycled ImageView replaces any earlier request for it.
        boolean hasAvatar = user.sAvatar != null && !user.sAvatar.isEmpty();
        Picasso.get().load(hasAvatar ? user.sAvatar : null).placeholder(R.drawable.avatar).error(R.drawable.avatar)
                .into((ImageView) v.findViewById(R.id.civ_user_avatar));
    }
}
