/*
 * Shows the avatar as the layout's placeholder or as a circular picture. setState switches both
 * the scale type and the flag that the parent's onDraw reads through isCircle, then calls
 * invalidate so the next draw uses both.
 */
package com.calmenia.mbc.civ;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The user's avatar. Until setState(2) it shows the layout's placeholder as is; in state 2 (a
 * picture of the user is set) the picture fills the view, cropped to a circle.
 */
public class AvatarImageView extends CircleImageView {

    private int state;

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setState(int state) {
        this.state = state;
        // Any state other than 2 goes back to FIT_CENTER and to unclipped drawing.
        setScaleType(state == 2 ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        invalidate();
    }

    @Override
    protected boolean isCircle() {
        return state == 2;
    }
}
