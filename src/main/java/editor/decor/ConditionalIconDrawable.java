package editor.decor;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A conditional's icon: the half drawable fills the left half, and up to four icons fill the
 * quarters in reading order (top-left, top-right, bottom-left, bottom-right), drawn over it. The
 * conditional action passes its then icon top-right and its else icon bottom-right, leaving the
 * left quarters to the half drawable. Any of the five may be null.
 */
public class ConditionalIconDrawable extends LayeredDrawable {
    private final Drawable half;

    public ConditionalIconDrawable(Drawable topLeft, Drawable topRight, Drawable bottomLeft, Drawable bottomRight, Drawable half) {
        // The half drawable is layer 0, so it is drawn under the quarters, layers 1 to 4.
        super(half, topLeft, topRight, bottomLeft, bottomRight);
        this.half = half;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (half != null) half.setBounds(bounds.left, bounds.top, bounds.left + bounds.width() / 2, bounds.bottom);
        placeQuarters(bounds, 1);
    }

    /**
     * The icon is square and as tall as the half drawable, which spans the full height. Without
     * it, the first present quarter's size is doubled.
     */
    @Override
    public int getIntrinsicHeight() {
        if (half != null) return half.getIntrinsicHeight();
        Drawable quarter = firstLayer(1);
        return quarter != null ? quarter.getIntrinsicHeight() * 2 : super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        if (half != null) return half.getIntrinsicHeight();
        Drawable quarter = firstLayer(1);
        return quarter != null ? quarter.getIntrinsicWidth() * 2 : super.getIntrinsicWidth();
    }
}
