package com.calmenia.mbc.civ;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The user's avatar. Until setState(2) it shows the layout's placeholder as is; in state 2 (a
 * picture of the user is set) the picture fills the view, cropped to a circle.
 */
public class AvatarImageView extends ImageView {

    private final Path circle = new Path();
    private int state;

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(int state) {
        this.state = state;
        setScaleType(state == 2 ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == 2) {
            circle.reset();
            circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
            canvas.clipPath(circle);
        }
        super.onDraw(canvas);
    }
}
