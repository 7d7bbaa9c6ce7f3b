package com.calmenia.mbc.civ;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// TODO(#13): show an image (another user's avatar) cropped to a circle.
public class CircleImageView extends ImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
