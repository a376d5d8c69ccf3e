/*
 * Fills the largest circle that fits, centered in its bounds, with one fixed color; alpha and the
 * color filter go straight to that paint.
 */
package editor.decor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleDrawable(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        int w = b.width(), h = b.height();
        // Integer division halves the shorter side and rounds down, so 31 by 20 bounds give a
        // radius of 10.
        int r = Math.min(w, h) / 2;
        canvas.drawCircle(b.centerX(), b.centerY(), r, paint);
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
