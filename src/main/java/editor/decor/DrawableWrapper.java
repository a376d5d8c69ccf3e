/*
 * Wraps another drawable and passes drawing, alpha, bounds, intrinsic size and opacity on to it,
 * but drops color filter calls. A null wrapped drawable works in every method: nothing is drawn,
 * opacity is TRANSPARENT, and sizes and alpha fall back to the base Drawable.
 */
package editor.decor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawableWrapper extends Drawable {
    /**
     * May be null, so every forwarding method checks it first.
     */
    private final Drawable wrapped;

    public DrawableWrapper(Drawable wrapped) {
        this.wrapped = wrapped;
    }

    // Color filters are not forwarded to the wrapped drawable
    @Override
    public void clearColorFilter() {
    }

    @Override
    public void draw(Canvas canvas) {
        if (wrapped != null) wrapped.draw(canvas);
    }

    @Override
    public int getAlpha() {
        return wrapped != null ? wrapped.getAlpha() : super.getAlpha();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped != null ? wrapped.getIntrinsicHeight() : super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped != null ? wrapped.getIntrinsicWidth() : super.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return wrapped != null ? wrapped.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(int alpha) {
        if (wrapped != null) wrapped.setAlpha(alpha);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The wrapper and the wrapped drawable keep the same bounds, so getBounds gives the same
        // rectangle on either one.
        super.setBounds(left, top, right, bottom);
        if (wrapped != null) wrapped.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        if (wrapped != null) wrapped.setBounds(bounds);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
