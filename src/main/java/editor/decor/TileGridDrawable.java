/*
 * Draws a square grid of action icons over an optional background drawable. The constructor picks
 * the grid side from the number of actions and gets one icon for each eligible action. setBounds
 * splits the bounds into equal cells in row-major order, and draw paints the background and then
 * each tile where the last setBounds placed it. Alpha and color filters go to the background and
 * to every tile.
 */
package editor.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import app.core.Action;

public class TileGridDrawable extends Drawable {
    private final Drawable[] tiles;
    private final Drawable background;
    /**
     * Length of one side of the grid, used for both the rows and the columns.
     */
    private final int numTilesX;

    public TileGridDrawable(Context context, Action[] actions, Drawable background) {
        // For example, 0 actions give 0, 1 to 4 give 2, 5 to 9 give 3, and more than 9 give 4. So
        // 5 actions make a 3 by 3 grid whose slots 5 to 8 stay empty.
        numTilesX = actions.length == 0 ? 0 : (actions.length <= 4 ? 2 : (actions.length <= 9 ? 3 : 4));
        this.background = background;
        tiles = new Drawable[numTilesX * numTilesX];
        // Only the first numTilesX squared actions get a slot, so with 20 actions, entries 16 to
        // 19 are ignored.
        for (int i = 0; i < tiles.length && i < actions.length; ++i) {
            // Actions with id 0 or 1 get no tile
            if (actions[i] != null && actions[i].actionId != 0 && actions[i].actionId != 1)
                tiles[i] = actions[i].getIconForMenu(context);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (background != null) background.draw(canvas);
        for (Drawable tile : tiles) {
            if (tile != null) tile.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        if (background != null) return background.getIntrinsicHeight();
        for (Drawable tile : tiles) {
            // With no background, the size is the first present tile's height times the side
            // count. For example, a 24 pixel tile in a 3 by 3 grid gives 72.
            if (tile != null) return tile.getIntrinsicHeight() * numTilesX;
        }
        return super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        if (background != null) return background.getIntrinsicWidth();
        for (Drawable tile : tiles) {
            if (tile != null) return tile.getIntrinsicWidth() * numTilesX;
        }
        return super.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        if (background != null) background.setAlpha(alpha);
        for (Drawable tile : tiles) {
            if (tile != null) tile.setAlpha(alpha);
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (background != null) background.setBounds(left, top, right, bottom);
        if (numTilesX == 0) return;
        // Integer division drops the remainder. For example, 100 pixels split 3 ways gives 33
        // pixel cells at offsets 0, 33 and 66, which leaves one pixel unused.
        int width = (right - left) / numTilesX;
        int height = (bottom - top) / numTilesX;
        int currY = top;
        for (int y = 0; y < numTilesX; ++y) {
            int currX = left;
            for (int x = 0; x < numTilesX; ++x) {
                int index = y * numTilesX + x;
                if (index < tiles.length && tiles[index] != null)
                    tiles[index].setBounds(currX, currY, currX + width, currY + height);
                currX += width;
            }
            currY += height;
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (background != null) background.setColorFilter(colorFilter);
        for (Drawable tile : tiles) {
            if (tile != null) tile.setColorFilter(colorFilter);
        }
    }
}
