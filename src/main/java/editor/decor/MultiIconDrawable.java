package editor.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.core.Action;

/**
 * Shows the menu icons of the first actions in a 2x2 grid, in reading order. A badge takes the
 * bottom-right cell, so three icons fit beside it; without one, four fit. Actions beyond that are
 * not shown.
 */
public class MultiIconDrawable extends Drawable {
    private final Drawable[] cells = new Drawable[4];

    public MultiIconDrawable(Context context, Action[] actions) {
        this(context, actions, null);
    }

    public MultiIconDrawable(Context context, Action[] actions, Drawable badge) {
        int count = Math.min(actions.length, badge != null ? 3 : 4);
        for (int i = 0; i < count; ++i) {
            if (actions[i] != null) cells[i] = actions[i].getIconForMenu(context);
        }
        if (badge != null) cells[3] = badge;
    }

    @Override
    public void draw(Canvas canvas) {
        for (Drawable cell : cells) {
            if (cell != null) cell.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Cell i sits in column i % 2 and row i / 2. For example, 100x100 bounds give 50 px cells.
        int w = bounds.width() / 2, h = bounds.height() / 2;
        for (int i = 0; i < cells.length; ++i) {
            int left = bounds.left + (i % 2) * w, top = bounds.top + (i / 2) * h;
            if (cells[i] != null) cells[i].setBounds(left, top, left + w, top + h);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        for (Drawable cell : cells) {
            if (cell != null) return cell.getIntrinsicHeight() * 2;
        }
        return super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        // Twice the first present cell's width, e.g. 24 px icons give 48.
        for (Drawable cell : cells) {
            if (cell != null) return cell.getIntrinsicWidth() * 2;
        }
        return super.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable cell : cells) {
            if (cell != null) cell.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable cell : cells) {
            if (cell != null) cell.setColorFilter(colorFilter);
        }
    }
}
