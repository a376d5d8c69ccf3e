/*
 * Shows one row per item, built from the subclass's abstract methods: text, then the pin or unpin
 * icon, then the edit icon, each toolSize high. The rows sit in a single vertical layout inside
 * the scroll view, and refresh rebuilds all of them. onInterceptTouchEvent records each down point
 * and claims a mostly sideways drag, naming the row under it. onTouchEvent then slides that row
 * and, on release, removes it or snaps it back.
 */
package editor.decor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A scrolling list of text rows, toolSize high. A tap on the text chooses the row, the edit icon
 * is the left action and the pin icon the right one (the subclass refreshes); a row swiped sideways past a quarter of the
 * width is removed. A checked row shows the unpin icon. The subclass holds the items.
 */
public abstract class SwipeListView extends ScrollView {
    private final LinearLayout rows;
    private final Drawable editIcon, pinIcon, unpinIcon;
    private final int toolSize, barColor;
    private final int touchSlop;
    /**
     * Set on every down and read by both touch methods; swipedRow is non-null only while a swipe
     * is in progress.
     */
    private float downX, downY;
    private View swipedRow;

    public SwipeListView(Context context, Drawable editIcon, Drawable pinIcon, Drawable unpinIcon, int toolSize, int barColor) {
        super(context);
        this.editIcon = editIcon;
        this.pinIcon = pinIcon;
        this.unpinIcon = unpinIcon;
        this.toolSize = toolSize;
        this.barColor = barColor;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // refresh runs before any subclass constructor body, so countItems and the other abstract
        // methods are first called before the subclass's own fields are assigned.
        refresh();
    }

    protected abstract int countItems(Context context);

    protected abstract CharSequence getItemText(int row);

    protected abstract boolean isItemChecked(int row);

    protected abstract void onItemClick(int row);

    protected abstract void onRemoveAction(int row);

    protected abstract void onRightAction(int row);

    protected abstract void onLeftAction(int row);

    /** Rebuilds the rows from the items. */
    public void refresh() {
        rows.removeAllViews();
        Context context = getContext();
        // Text is white on a dark bar and black on a light one.
        int textColor = UiUtils.isDarkColor(barColor) ? 0xffffffff : 0xff000000;
        int count = countItems(context);
        for (int i = 0; i < count; ++i) {
            final int row = i;
            LinearLayout rowView = new LinearLayout(context);
            rowView.setGravity(Gravity.CENTER_VERTICAL);
            rowView.setBackgroundColor(barColor);

            TextView text = new TextView(context);
            text.setText(getItemText(row));
            text.setTextColor(textColor);
            // Text is a third of the row height and is padded by a quarter of it; for example,
            // toolSize 120 gives 40 px text and 30 px padding.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolSize / 3f);
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setPadding(toolSize / 4, 0, 0, 0);
            text.setBackground(UiUtils.createSelectorDrawable());
            text.setOnClickListener(v -> onItemClick(row));
            // Width 0 with weight 1 lets the text take whatever the two icon squares leave.
            rowView.addView(text, new LinearLayout.LayoutParams(0, toolSize, 1));

            rowView.addView(icon(isItemChecked(row) ? unpinIcon : pinIcon, v -> onRightAction(row)), new LinearLayout.LayoutParams(toolSize, toolSize));
            rowView.addView(icon(editIcon, v -> onLeftAction(row)), new LinearLayout.LayoutParams(toolSize, toolSize));
            rows.addView(rowView, LayoutParams.MATCH_PARENT, toolSize);
        }
    }

    private ImageView icon(Drawable drawable, OnClickListener listener) {
        ImageView view = new FocusableImageView(getContext());
        view.setImageDrawable(drawable);
        // A fifth of the row height on each side, so a 120 px square shows its icon in 72 px.
        view.setPadding(toolSize / 5, toolSize / 5, toolSize / 5, toolSize / 5);
        view.setOnClickListener(listener);
        return view;
    }

    /** Takes the touch over from the row once the finger moves more sideways than down. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            swipedRow = null;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && swipedRow == null) {
            float dx = Math.abs(event.getX() - downX);
            if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                // The row is found from the down point in content coordinates; this works because
                // every row is exactly toolSize high. For example, downY 250 with scroll 110 and
                // toolSize 120 gives 360 / 120 = row 3. Below the last row getChildAt gives null
                // and the drag is not claimed.
                swipedRow = rows.getChildAt((int) ((downY + getScrollY()) / toolSize));
                // Returning true sends the rest of the gesture to onTouchEvent here.
                if (swipedRow != null) return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a swipe, touches scroll as usual.
        if (swipedRow == null) return super.onTouchEvent(event);
        // The offset is measured from the down point, not from the previous move.
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                swipedRow.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
                // A quarter of the width; on a 1080 px view that is 270 px either way.
                if (Math.abs(dx) > getWidth() / 4f) {
                    // The child index equals the item index because rows are built in item order;
                    // refresh then rebuilds the rows from the changed items.
                    onRemoveAction(rows.indexOfChild(swipedRow));
                    refresh();
                } else {
                    swipedRow.setTranslationX(0);
                }
                swipedRow = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                swipedRow.setTranslationX(0);
                swipedRow = null;
                break;
        }
        return true;
    }
}
