/*
 * Wraps another drawable and paints a badge over it on each draw, sizing and placing the badge
 * from the current bounds. Bounds, alpha and the color filter are forwarded to the wrapped
 * drawable, and the intrinsic size comes from it when there is one.
 */
package editor.decor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BadgeDrawable extends Drawable {
    /**
     * Scratch rectangle shared by every instance and reused on each draw instead of allocating a
     * new one.
     */
    private static final RectF r = new RectF();

    private final Drawable drawable;
    private final Paint paint;

    // 在左下角叠加一个橙色圆形徽章
    public BadgeDrawable(Drawable baseDrawable) {
        drawable = baseDrawable;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }

        Rect b = getBounds();
        // The radius is three sixteenths of the width. For bounds 48 px wide it is 9, and the
        // center at (left + 9, bottom - 9) makes the circle touch the left and bottom edges.
        float radius = b.width() * .75f * .5f / 2;
        float cx = b.left + radius, cy = b.bottom - radius;
        // The inner mark scales with the badge: with radius 9, rP is 3.15 and the stroke width sp
        // is about 1.58.
        float rP = radius * .35f, sp = rP * .5f;

        paint.setColor(0xffff9126);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sp);
        // The arc box is a square of half-side rP, centered sp right of and sp above the badge
        // center.
        r.set(cx - rP + sp, cy - rP - sp, cx + rP + sp, cy + rP - sp);
        // Sweeps 150 degrees counterclockwise starting at 30 degrees, so the ring is open on its
        // lower and left side.
        canvas.drawArc(r, 30, -150, false, paint);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Shifting the box left by 2sp and down by 2sp moves the dot's center to (cx - sp, cy +
        // sp), on the arc's open side.
        r.offset(sp * -2, sp * 2);
        canvas.drawCircle(r.centerX(), r.centerY(), rP, paint);
    }

    @Override public int getAlpha() {
        return paint.getAlpha();
    }

    @Override public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : super.getIntrinsicHeight();
    }

    @Override public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : super.getIntrinsicWidth();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        if (drawable != null) drawable.setAlpha(alpha);
    }

    @Override public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (drawable != null) drawable.setBounds(left, top, right, bottom);
    }

    @Override public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        if (drawable != null) drawable.setBounds(bounds);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) drawable.setColorFilter(colorFilter);
    }
}
