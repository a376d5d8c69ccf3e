package editor.decor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A conditional's icon: the half drawable fills the left half, and up to four icons fill the
 * quarters in reading order (top-left, top-right, bottom-left, bottom-right), drawn over it. The
 * conditional action passes its then icon top-right and its else icon bottom-right, leaving the
 * left quarters to the half drawable. Any of the five may be null.
 */
public class ConditionalIconDrawable extends Drawable {
    private final Drawable[] quarters;
    private final Drawable half;

    public ConditionalIconDrawable(Drawable topLeft, Drawable topRight, Drawable bottomLeft, Drawable bottomRight, Drawable half) {
        quarters = new Drawable[] {topLeft, topRight, bottomLeft, bottomRight};
        this.half = half;
    }

    @Override
    public void draw(Canvas canvas) {
        if (half != null) half.draw(canvas);
        for (Drawable quarter : quarters) {
            if (quarter != null) quarter.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int w = bounds.width() / 2, h = bounds.height() / 2;
        if (half != null) half.setBounds(bounds.left, bounds.top, bounds.left + w, bounds.bottom);
        for (int i = 0; i < quarters.length; ++i) {
            int left = bounds.left + (i % 2) * w, top = bounds.top + (i / 2) * h;
            if (quarters[i] != null) quarters[i].setBounds(left, top, left + w, top + h);
        }
    }

    /**
     * The icon is square and as tall as the half drawable, which spans the full height. Without
     * it, the first present quarter's size is doubled.
     */
    @Override
    public int getIntrinsicHeight() {
        if (half != null) return half.getIntrinsicHeight();
        for (Drawable quarter : quarters) {
            if (quarter != null) return quarter.getIntrinsicHeight() * 2;
        }
        return super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        if (half != null) return half.getIntrinsicHeight();
        for (Drawable quarter : quarters) {
            if (quarter != null) return quarter.getIntrinsicWidth() * 2;
        }
        return super.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        if (half != null) half.setAlpha(alpha);
        for (Drawable quarter : quarters) {
            if (quarter != null) quarter.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (half != null) half.setColorFilter(colorFilter);
        for (Drawable quarter : quarters) {
            if (quarter != null) quarter.setColorFilter(colorFilter);
        }
    }
}
