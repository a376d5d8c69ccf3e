/*
 * Shows a floating action bar built from the host's menu inside a FrameLayout above an EditText.
 * The bar starts horizontal, with a few items and, when anything is left out, a more button.
 * Tapping more replaces it with a vertical bar of the remaining items; the back button there, or a
 * tap on that bar itself, switches back. Each bar registers an OnDrawListener on the EditText so
 * it re-places itself beside the focused rectangle on every draw, and detach removes both that
 * listener and the view. The outer field bar holds the live bar, and relocate swaps it.
 */
package editor.decor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landetro.xedgepro.R;

import app.util.AppUtils;
import app.util.Logger;

class EditorPopupMenu {
    private final Context context;
    private final FrameLayout parent;
    private final EditText editText;
    private final ActionHoldFragment host;

    private final int backgroundColor;
    private final int foregroundColor;

    private final int textSize, padding;
    private final int itemSize, topLimit;
    private final int maxVisibleItems;

    private final LinearLayout.LayoutParams itemParams, fullWidthParams, iconParams;

    /**
     * Reused buffers for the focused rectangle and the window location, shared by every bar so
     * that each draw callback allocates nothing.
     */
    private final Rect focusedRect = new Rect();
    private final int[] location = new int[2];
    private PopupBar bar;
    private boolean hidden = false;
    /**
     * Index of the first item the vertical bar lists; buildHorizontal sets it to the number of
     * items it showed.
     */
    private int visibleCount = 4;

    EditorPopupMenu(FrameLayout parent, EditText editText, ActionHoldFragment host, int baseColor) {
        context = parent.getContext();
        this.parent = parent;
        this.editText = editText;
        this.host = host;

        // A dark base gets a background 32 steps lighter with white text, and a light base one 32
        // steps darker with black text.
        if (UiUtils.isDarkColor(baseColor)) {
            this.backgroundColor = UiUtils.adjustColorBrightness(baseColor, 32);
            this.foregroundColor = 0xffffffff;
        }
        else {
            this.backgroundColor = UiUtils.adjustColorBrightness(baseColor, -32);
            this.foregroundColor = 0xff000000;
        }

        ScreenMetrics metrics = ScreenMetrics.from(context);
        this.textSize = metrics.textSize;
        this.padding = metrics.padding;
        // Item height is the text size plus padding above and below, so text 40 with padding 12
        // gives 64.
        this.itemSize = textSize + padding * 2;

        itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemSize);
        fullWidthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize);
        iconParams = new LinearLayout.LayoutParams(itemSize, itemSize);
        topLimit = UiUtils.getStatusBarHeightOrDefault();
        // Five items are allowed only when the parent is at least 33 text sizes wide (1320 px for
        // text size 40); a parent not yet laid out has width 0 and gets 4.
        maxVisibleItems = parent.getWidth() / textSize >= 33 ? 5 : 4;

        // The first bar is horizontal, with left margin 0 and no anchor; its constructor adds it
        // to parent.
        bar = new PopupBar(true, 0, -1);
    }

    void dismiss() {
        bar.detach();
    }

    void setHidden(boolean hidden) {
        this.hidden = hidden;
        // computePosition reads the hidden flag and returns early while it is set, so the draw
        // listener does not make the bar visible again.
        bar.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    void refreshMenu(boolean rebuild) {
        // With false nothing happens; with true the live bar's children are recreated from the
        // current menu.
        if (rebuild) bar.rebuild();
    }

    class PopupBar extends LinearLayout {
        private final FrameLayout.LayoutParams layoutParams;
        /**
         * For a vertical bar, the x its right edge lines up with; 0 or less keeps the inherited
         * left margin. It is taken from the y argument.
         */
        private final int anchorX;
        private ViewTreeObserver.OnDrawListener drawListener;

        PopupBar(boolean horizontal, int x, int y) {
            super(context);

            anchorX = y;
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            layoutParams.leftMargin = x;
            // The large negative top margin keeps the bar off-screen until computePosition has a
            // real width to place it.
            layoutParams.topMargin = -5000;

            setOrientation(horizontal ? HORIZONTAL : VERTICAL);
            // Background corners are rounded with half the text size as radius.
            setBackground(new RoundedDrawable(this, backgroundColor, textSize / 2));
            rebuild();
            // Before layout the width is 0, so this call only hides the bar; later draw callbacks
            // do the real placement.
            computePosition();  // 首次根据焦点位置设置坐标
            parent.addView(this, layoutParams);

            drawListener = new ViewTreeObserver.OnDrawListener() {
                @Override public void onDraw() {
                    try {
                        // Below API 23 each EditText draw also invalidates the host.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            host.invalidate();
                        }
                        updateLayout();
                    }
                    catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            };
            // The listener is kept in a field so detach can remove this same instance.
            editText.getViewTreeObserver().addOnDrawListener(drawListener);

            setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Item children handle their own clicks, so this fires only for taps on the
                    // vertical bar itself, and it returns to the horizontal layout.
                    if (getOrientation() == VERTICAL)
                        relocate(true, -1);
                }
            });
        }

        private View createIconButton(int res, OnClickListener l) {
            Context context = getContext();

            ImageView iconView = new ImageView(context);
            Drawable icon = context.getResources().getDrawable(res);
            // Icons get the black filter when the text color is dark; otherwise null clears any
            // filter.
            icon.setColorFilter(UiUtils.isDarkColor(foregroundColor) ? UiUtils.getBlackColorFilter() : null);
            iconView.setImageDrawable(icon);

            FrameLayout iconContainer = new FrameLayout(context);
            // The icon is drawn at half the item size, centered in a square cell that carries the
            // selector background.
            int iconSize = itemSize / 2;
            iconContainer.addView(iconView, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
            iconContainer.setBackground(UiUtils.createSelectorDrawable());
            iconContainer.setOnClickListener(l);

            return iconContainer;
        }

        private View createItemView(final MenuItem item) {
            TextView itemView = new TextView(getContext());
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            itemView.setTextColor(foregroundColor);
            itemView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            itemView.setText(item.getTitle());
            itemView.setGravity(Gravity.CENTER_VERTICAL);
            itemView.setPadding(padding, 0, padding, 0);
            itemView.setBackground(UiUtils.createSelectorDrawable());
            itemView.setLayoutParams(itemParams);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Errors from the host callback are logged, so a failing action does not
                        // escape the click handler.
                        host.getCallback().onActionItemClicked(host, item);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
            return itemView;
        }

        private void relocate(boolean horizontal, int x) {
            // The old listener and view are removed first. The new bar inherits this bar's left
            // margin and becomes the bar that dismiss and setHidden act on.
            detach();
            bar = new PopupBar(horizontal, layoutParams.leftMargin, x);
        }

        private void buildHorizontal() {
            // 统计首个 ID 不小于 268435713 的菜单项之前的项数
            Menu menu = host.getMenu();
            int count = menu.size(), userItemCount = count;
            for (int i = 0; i < count; ++i) {
                if (menu.getItem(i).getItemId() >= 268435713) {
                    userItemCount = i;
                    break;
                }
            }

            // 放不下要显示[更多]
            int maxItems = Math.min(userItemCount, maxVisibleItems);
            // For example, with 7 items, userItemCount 3 and maxVisibleItems 4, three items are
            // shown and the vertical bar later lists items 3 to 6.
            for (int i = 0; i < maxItems; ++i) {
                addView(createItemView(menu.getItem(i)), itemParams);
            }
            visibleCount = maxItems;
            // The more button is added whenever any item was left out, whether by the ID cut-off
            // or by the width limit.
            if (count > maxItems) {
                // The anchor is 0 or this bar's right edge, depending on v.getLeft() < getLeft() /
                // 2. With 0, the vertical bar keeps this bar's left margin; otherwise its right
                // edge lines up with this bar's right edge.
                addView(createIconButton(R.drawable.ic_painter_more, new OnClickListener() {
                    @Override public void onClick(View v) {
                        // 靠近哪边显示折叠浮窗就自动停靠哪边
                        relocate(false, v.getLeft() < getLeft() / 2 ? 0 : getRight());
                    }
                }), iconParams);
            }
        }

        private boolean computePosition() {
            if (hidden) return false;

            // The previous margins are saved so the return value can report whether anything
            // moved.
            int topMargin = layoutParams.topMargin, leftMargin = layoutParams.leftMargin;
            int width = getWidth(), height = getHeight();

            Rect focused = focusedRect;
            int[] loc = location;
            editText.getFocusedRect(focused);
            editText.getLocationInWindow(loc);
            // The focused rectangle is in scrolled content coordinates; subtracting scrollY gives
            // its position within the EditText.
            int top = focused.top - editText.getScrollY();
            int bottom = focused.bottom - editText.getScrollY();

            // The bar is hidden when it has not been measured yet, or when the focus has scrolled
            // past the top or bottom compound padding.
            if (width <= 0 || ((top > editText.getHeight() - editText.getCompoundPaddingBottom())
                    || (bottom < editText.getCompoundPaddingTop()))) {
                setVisibility(View.INVISIBLE);
                return false;
            }
            if (!hidden) setVisibility(View.VISIBLE);

            if (top < 0) top = 0;
            if (focused.left < 0) focused.left = 0;
            final int ep = padding / 2;
            final int editBottom = editText.getHeight() + loc[1];
            int t;
            // A horizontal bar is centered on the focus in window x, with padding and parent width
            // minus width minus padding passed to clamp as bounds. With loc 0, focus center 500
            // and width 300, the margin is 350.
            if (getOrientation() == HORIZONTAL)
                layoutParams.leftMargin = AppUtils.clamp(loc[0] + focused.centerX() - width / 2, padding, parent.getWidth() - width - padding);
            else if (anchorX > 0)
                layoutParams.leftMargin = anchorX - width;
            // When the bar's span overlaps the focus, widened by padding, the bar goes above the
            // focus. If that would cross topLimit it goes below, and if below would pass the
            // EditText bottom it is pinned just under topLimit. For example, top 200, loc[1] 100,
            // height 64 and ep 6 give t = 230.
            if (layoutParams.leftMargin <= focused.right + loc[0] + padding
                    && layoutParams.leftMargin + width >= focused.left + loc[0] - padding) {
                t = top + loc[1] - height - ep;
                if (t < topLimit) {
                    t = loc[1] + bottom + padding;
                    if (t + height > editBottom - ep) t = topLimit + ep;
                }
            }
            else {
                // With no overlap, the bar is placed one item height above the focus top, then
                // pulled up to fit above the EditText bottom or pushed down to topLimit + ep.
                t = top + loc[1] - itemSize - ep;
                if (t + height > editBottom - ep) t = editBottom - height - ep;
                else if (t < topLimit) t = topLimit + ep;
            }
            layoutParams.topMargin = t;

            // Returns true only when a margin changed, so updateLayout calls setLayoutParams only
            // then.
            return topMargin != t || leftMargin != layoutParams.leftMargin;
        }

        private void buildVertical() {
            Menu menu = host.getMenu();
            int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int maxWidth = itemSize;
            View maxChild = null;
            int count = menu.size();
            // Widths are measured only when two or more items go into the column; a single item
            // has nothing to align with.
            boolean measure = count - visibleCount > 1;
            for (int i = visibleCount; i < count; ++i) {
                View child = createItemView(menu.getItem(i));
                if (measure) {
                    // An UNSPECIFIED spec gives each label its natural width.
                    child.measure(widthSpec, widthSpec);
                    int w = child.getMeasuredWidth();
                    if (w > maxWidth) {
                        maxWidth = w;
                        maxChild = child;
                    }
                }
                addView(child, itemParams);
            }

            // 更新(重新布局)为统一按钮宽度
            if (measure) {
                // Every child except the widest gets MATCH_PARENT width, so the column takes the
                // widest label's width. If no label is wider than itemSize, maxChild stays null
                // and all children stretch. The back button is added afterwards and stays square.
                for (int i = getChildCount() - 1; i >= 0; --i) {
                    View child = getChildAt(i);
                    if (child != maxChild)
                        child.setLayoutParams(fullWidthParams);
                }
            }

            addView(createIconButton(R.drawable.ic_edit_back, new OnClickListener() {
                @Override public void onClick(View v) { relocate(true, -1); }
            }), iconParams);
        }

        void detach() {
            try {
                // Removing the listener stops the detached bar from repositioning on later draws;
                // any error is logged, not thrown.
                editText.getViewTreeObserver().removeOnDrawListener(drawListener);
                drawListener = null;
                parent.removeView(this);
            }
            catch (Throwable e) {
                Logger.error(e);
            }
        }

        void rebuild() {
            try {
                // Old children are cleared first. A vertical rebuild depends on the visibleCount
                // left by the last horizontal build.
                removeAllViews();
                if (getOrientation() == VERTICAL) {
                    buildVertical();
                }
                else {
                    buildHorizontal();
                }
            }
            catch (Throwable e) {
                Logger.error(e);
            }
        }

        void updateLayout() {
            try {
                if (computePosition()) setLayoutParams(layoutParams);
            }
            catch (Throwable e) {
                Logger.error(e);
            }
        }
    }
}
