package editor.decor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws its layers in order, skipping null ones, and passes alpha and colour filter to each.
 * Subclasses place the layers in onBoundsChange and give the intrinsic size.
 */
abstract class LayeredDrawable extends Drawable {
    protected final Drawable[] layers;

    LayeredDrawable(Drawable... layers) {
        this.layers = layers;
    }

    /**
     * Places the four layers from index from on in the quarters of bounds, in reading order (cell
     * i sits in column i % 2 and row i / 2). For example, 100x100 bounds give 50 px cells.
     */
    void placeQuarters(Rect bounds, int from) {
        int w = bounds.width() / 2, h = bounds.height() / 2;
        for (int i = 0; i < 4; ++i) {
            int left = bounds.left + (i % 2) * w, top = bounds.top + (i / 2) * h;
            if (layers[from + i] != null) layers[from + i].setBounds(left, top, left + w, top + h);
        }
    }

    /** The first non-null layer from index from on, or null. */
    Drawable firstLayer(int from) {
        for (int i = from; i < layers.length; ++i) {
            if (layers[i] != null) return layers[i];
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        for (Drawable layer : layers) {
            if (layer != null) layer.draw(canvas);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable layer : layers) {
            if (layer != null) layer.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable layer : layers) {
            if (layer != null) layer.setColorFilter(colorFilter);
        }
    }
}
