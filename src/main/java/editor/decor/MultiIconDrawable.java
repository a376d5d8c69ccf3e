package editor.decor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.core.Action;

/**
 * Shows the menu icons of the first actions in a 2x2 grid, in reading order. A badge takes the
 * bottom-right cell, so three icons fit beside it; without one, four fit. Actions beyond that are
 * not shown.
 */
public class MultiIconDrawable extends LayeredDrawable {
    public MultiIconDrawable(Context context, Action[] actions) {
        this(context, actions, null);
    }

    public MultiIconDrawable(Context context, Action[] actions, Drawable badge) {
        super(new Drawable[4]);
        int count = Math.min(actions.length, badge != null ? 3 : 4);
        for (int i = 0; i < count; ++i) {
            if (actions[i] != null) layers[i] = actions[i].getIconForMenu(context);
        }
        if (badge != null) layers[3] = badge;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        placeQuarters(bounds, 0);
    }

    @Override
    public int getIntrinsicHeight() {
        Drawable cell = firstLayer(0);
        return cell != null ? cell.getIntrinsicHeight() * 2 : super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        // Twice the first present cell's width, e.g. 24 px icons give 48.
        Drawable cell = firstLayer(0);
        return cell != null ? cell.getIntrinsicWidth() * 2 : super.getIntrinsicWidth();
    }
}
