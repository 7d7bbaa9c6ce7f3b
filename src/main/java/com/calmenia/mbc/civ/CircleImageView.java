/*
 * Draws an ImageView clipped to the largest circle centred in the view. onDraw asks isCircle on
 * every draw, so a subclass can turn the clipping on and off without replacing onDraw.
 */
package com.calmenia.mbc.civ;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image (another user's avatar) cropped to the largest circle the view holds.
 */
public class CircleImageView extends ImageView {

    /**
     * Reused on every draw and rebuilt from the current size, so a resized view gets a matching
     * circle without a new Path each frame.
     */
    private final Path circle = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** Whether the picture is cropped to the circle now. */
    protected boolean isCircle() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isCircle()) {
            super.onDraw(canvas);
            return;
        }
        circle.reset();
        // For a 200 by 100 view the centre is (100, 50) and the radius is min(200, 100) / 2 = 50,
        // so the circle touches the top and bottom edges.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Save and restore keep the clip to this image's drawing, so nothing drawn later on the
        // same canvas is cut to the circle.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
