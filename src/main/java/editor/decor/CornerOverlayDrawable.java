package editor.decor;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a base icon over the full bounds and a second drawable over its bottom-right corner, the
 * corner side being scale times the bounds' side. For example, scale 0.8 on 60 px bounds puts the
 * corner drawable at 12..60 on both axes. The bottom-left corner is left to BadgeDrawable.
 */
public class CornerOverlayDrawable extends LayeredDrawable {
    private final Drawable base;
    private final Drawable corner;
    private final float scale;

    public CornerOverlayDrawable(Drawable base, Drawable corner, float scale) {
        super(base, corner);
        this.base = base;
        this.corner = corner;
        this.scale = scale;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (base != null) base.setBounds(bounds);
        if (corner != null) {
            int w = (int) (bounds.width() * scale), h = (int) (bounds.height() * scale);
            corner.setBounds(bounds.right - w, bounds.bottom - h, bounds.right, bounds.bottom);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return base != null ? base.getIntrinsicHeight() : super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return base != null ? base.getIntrinsicWidth() : super.getIntrinsicWidth();
    }
}
