package com.calmenia.mbc.civ;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// TODO(#5): show the user's avatar cropped to a circle, drawn according to its state (setState).
public class AvatarImageView extends ImageView {

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(int state) {
    }
}
