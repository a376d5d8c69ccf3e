package editor.decor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A filled round rectangle the size of its view, used as a view's background.
 */
public class RoundedDrawable extends Drawable {
    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int radius;

    public RoundedDrawable(View view, int color, int radius) {
        this.view = view;
        this.radius = radius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    /**
     * Spans the view's full size and ignores the drawable bounds, like UnderlineDrawable.
     */
    @Override
    public void draw(Canvas canvas) {
        rect.set(0, 0, view.getWidth(), view.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
