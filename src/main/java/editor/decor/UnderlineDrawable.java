/*
 * Draws one opaque horizontal line across the full width of a given EditText, positioned from that
 * view's size rather than the drawable's own bounds.
 */
package editor.decor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

public class UnderlineDrawable extends Drawable {
    private final EditText editText;
    private final Paint linePaint;
    private final int strokeWidth;

    public UnderlineDrawable(EditText editText, int strokeWidth) {
        this.editText = editText;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // OR-ing with 0xff000000 makes the highlight color fully opaque, so a translucent
        // selection color still gives a solid line.
        linePaint.setColor(editText.getHighlightColor() | 0xff000000);
        linePaint.setStrokeWidth(this.strokeWidth = strokeWidth);
    }

    @Override public void draw(Canvas canvas) {
        int w = editText.getWidth();
        // The line's center sits strokeWidth above the view's bottom: with height 100 and stroke 4
        // it is drawn at y 96, covering 94 to 98.
        float y = editText.getHeight() - strokeWidth;
        canvas.drawLine(0, y, w, y, linePaint);
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public void setAlpha(int alpha) {
        linePaint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        linePaint.setColorFilter(colorFilter);
    }
}
