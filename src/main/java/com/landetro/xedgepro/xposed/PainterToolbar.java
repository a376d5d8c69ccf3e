/*
 * Builds a full-screen drawing overlay. A GestureCanvasView fills the frame and a bar of six
 * buttons (undo, redo, shape, colour, more, hide) sits at the bottom, with shape, colour and more
 * popups created on first use above it. Shape and colour picks both call canvasView.setStyle with
 * the stroke width and fill flag at shapeIndex plus colorIndex, so the two pickers share those
 * fields. A touch on the canvas hides the bar, and a second finger brings it back with refreshed
 * undo and redo tints. Subclasses receive onClose, onAction and onContinuousChanged.
 */
package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.landetro.xedgepro.R;

import app.util.Logger;
import editor.decor.GestureCanvasView;
import editor.decor.ScreenMetrics;
import editor.decor.UiUtils;

abstract class PainterToolbar extends FrameLayout implements OverlayManager.Callback {

    /**
     * STROKE_WIDTHS, FILLED_FLAGS and TOOL_ICONS are parallel arrays indexed by shapeIndex. They
     * must keep the same length and order, because the shape popup takes its item count from
     * STROKE_WIDTHS and reads the other two at the same index.
     */
    private static final int[] STROKE_WIDTHS = {2, 3, 4, 4, 5, 5};
    private static final boolean[] FILLED_FLAGS = {false, false, false, true, false, true};

    private static final int[] TOOL_ICONS = {
            R.drawable.ic_painter_gesture,
            R.drawable.ic_painter_line,
            R.drawable.ic_painter_rect,
            R.drawable.ic_painter_rect_fill,
            R.drawable.ic_painter_arrow,
            R.drawable.ic_painter_arrow_fill,
    };

    final Resources resources;
    private final int backgroundColor;
    private final int[] colors;

    private final FrameLayout.LayoutParams iconParams;
    private final LinearLayout.LayoutParams buttonParams;
    final FrameLayout.LayoutParams shapePopupParams, colorPopupParams, morePopupParams;

    private final GestureCanvasView canvasView;
    private final PainterBar bar;

    /**
     * Grey tint for undo and redo while the canvas has nothing to undo or redo.
     */
    private final ColorFilter INACTIVE_FILTER = new PorterDuffColorFilter(0xFF888888, PorterDuff.Mode.SRC_ATOP);
    /**
     * This is null on a dark background, which leaves icons as drawn, and otherwise the black
     * filter from UiUtils.
     */
    final ColorFilter activeFilter;

    /**
     * Both indices start at 0, which matches the first setStyle call and the initial shape and
     * colour button icons.
     */
    private int shapeIndex = 0, colorIndex = 0;


    public PainterToolbar(Context context, Resources res, int[] colors, int backgroundColor, boolean hideOnShow) {
        super(context);

        this.resources = res;
        this.backgroundColor = backgroundColor;
        this.activeFilter = UiUtils.isDarkColor(backgroundColor) ? null : UiUtils.getBlackColorFilter();

        // Guarantees at least one colour, so colors[0] always exists for the initial colour-button
        // icon and canvas colour index.
        this.colors = (colors == null || colors.length == 0) ? new int[]{0xFFFFA000} : colors;

        final ScreenMetrics metrics = ScreenMetrics.from(context);
        // iconUnit is the side of every bar and panel button, and iconSize is the centred image
        // inside it. For example, a buttonUnit of 140 gives 98 px buttons.
        int iconUnit = (int) (0.7f * metrics.buttonUnit);
        int iconSize = (int) (0.7f * metrics.smallUnit);
        this.buttonParams = new LinearLayout.LayoutParams(iconUnit, iconUnit);
        this.iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);

        // canvas
        this.canvasView = new GestureCanvasView(context, this.colors);
        // The canvas starts with shape 0 (stroke 2, not filled) and colour index 0.
        this.canvasView.setStyle(STROKE_WIDTHS[0], 0, FILLED_FLAGS[0]);
        this.canvasView.setOnTouchListener(new OnTouchListener() {
            // Holds the largest pointer count seen since the last ACTION_DOWN.
            int touch_count = 0;
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each new gesture resets the count and hides the bar together with any
                        // open popup.
                        touch_count = 0;
                        bar.hide();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // a second finger brings the bar back
                        if (touch_count < 2) {
                            int count = event.getPointerCount();
                            if (count > touch_count) touch_count = count;
                            if (touch_count == 2) {
                                bar.refreshStates();
                                bar.setVisibility(VISIBLE);
                            }
                        }
                        break;
                }
                // Returning false does not consume the event, so the canvas still receives it and
                // draws.
                return false;
            }
        });
        this.addView(this.canvasView);

        // bar
        this.bar = new PainterBar(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Lifts the bar above the bottom inset reported by ScreenMetrics.
        params.bottomMargin = metrics.bottomInset;
        this.addView(this.bar, params);
        // With hideOnShow the bar starts hidden, and a two-finger touch on the canvas shows it.
        if (hideOnShow) bar.hide();

        // popups
        this.shapePopupParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Popups sit directly above the bar (bar margin plus one button height) and are shifted to
        // line up with their buttons. The bar holds six buttons, so its centre falls between shape
        // and colour. With iconUnit 100, the shape popup moves 50 px left, the colour popup 50 px
        // right and the more popup 150 px right, which centres each one over its button.
        this.shapePopupParams.bottomMargin = params.bottomMargin + iconUnit;
        this.shapePopupParams.rightMargin = iconUnit / 2;
        this.colorPopupParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        this.colorPopupParams.bottomMargin = params.bottomMargin + iconUnit;
        this.colorPopupParams.leftMargin = iconUnit / 2;
        this.morePopupParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        this.morePopupParams.bottomMargin = params.bottomMargin + iconUnit;
        this.morePopupParams.leftMargin = iconUnit + iconUnit / 2;
    }

    protected abstract void onClose();
    protected abstract void onAction(int action);
    protected abstract void onContinuousChanged(boolean enabled);

    /**
     * Vertical, scrollable list of IconButtons, one per drawable, on the bar's background colour.
     * A click passes the button and its position to onItemSelected and logs any exception, and
     * each subclass decides what the position means.
     */
    abstract class ButtonPanel extends ScrollView {
        public ButtonPanel(Context context, final Drawable[] buttons) {
            super(context);
            this.setBackgroundColor(backgroundColor);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < buttons.length; ++i) {
                // Each anonymous button captures its own copy of the loop index.
                final int index = i;
                IconButton btn = new IconButton(context, buttons[i]) {
                    @Override public void onClick(View view) {
                        try {
                            onItemSelected(this, index);
                        } catch (Throwable tr) {
                            Logger.error(tr);
                        }
                    }
                };
                layout.addView(btn, buttonParams);
            }
            this.addView(layout);
        }

        protected abstract void onItemSelected(IconButton button, int index);

        public void toggleVisibility() {
            // Anything other than VISIBLE, including GONE, becomes VISIBLE.
            this.setVisibility(this.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * Row of bar buttons that is also the Runnable MoreMenu posts, so run() can carry out the
     * screenshot code held in pendingAction.
     */
    class PainterBar extends LinearLayout implements Runnable {
        private final IconButton undoButton, redoButton, shapeButton, colorButton, moreButton;
        /**
         * Each popup stays null until its button is first clicked, and after that it stays
         * attached to the toolbar and is only shown or hidden.
         */
        ButtonPanel shapePopup = null;
        ButtonPanel colorPopup = null;
        ButtonPanel morePopup = null;
        /**
         * These hold the last tint applied to undo and redo, so refreshStates retints only on a
         * change. They start false to match the grey initial icons.
         */
        private boolean undoEnabled = false, redoEnabled = false;
        /**
         * 0 means nothing is pending, and MoreMenu sets 1 or 2 just before posting this bar.
         */
        int pendingAction = 0;

        public PainterBar(Context context) {
            super(context);
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setBackgroundColor(backgroundColor);

            Drawable icon = resources.getDrawable(R.drawable.ic_painter_undo);
            // Undo and redo start grey until refreshStates sees the canvas can act on them.
            if (icon != null) icon.setColorFilter(INACTIVE_FILTER);
            undoButton = new IconButton(context, icon) {
                @Override public void onClick(View view) {
                    try {
                        canvasView.undo();
                        hidePopups();
                        // Rechecks both tints, because an undo can change whether redo and undo
                        // are possible.
                        refreshStates();
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    }
                }
            };
            this.addView(undoButton, buttonParams);

            icon = resources.getDrawable(R.drawable.ic_painter_redo);
            if (icon != null) icon.setColorFilter(INACTIVE_FILTER);
            redoButton = new IconButton(context, icon) {
                @Override public void onClick(View view) {
                    try {
                        canvasView.redo();
                        hidePopups();
                        refreshStates();
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    }
                }
            };
            this.addView(redoButton, buttonParams);

            icon = resources.getDrawable(TOOL_ICONS[shapeIndex]);
            if (icon != null) icon.setColorFilter(activeFilter);
            shapeButton = new IconButton(context, icon) {
                @Override
                public void onClick(View view) {
                    try {
                        if (colorPopup != null) colorPopup.setVisibility(INVISIBLE);
                        if (morePopup != null) morePopup.setVisibility(INVISIBLE);

                        // Same pattern as the more button: the first click builds and attaches the
                        // popup, and later clicks toggle it.
                        if (shapePopup == null) {
                            int n = STROKE_WIDTHS.length;
                            final Drawable[] tools = new Drawable[n];
                            for (int i = 0; i < n; ++i) {
                                Drawable ico = resources.getDrawable(TOOL_ICONS[i]);
                                if (ico != null) ico.setColorFilter(activeFilter);
                                tools[i] = ico;
                            }

                            shapePopup = new ButtonPanel(view.getContext(), tools) {
                                @Override
                                protected void onItemSelected(IconButton button, int index) {
                                    shapeIndex = index;
                                    // The bar icon reuses the drawable object held by the popup's
                                    // list.
                                    shapeButton.icon.setImageDrawable(tools[shapeIndex]);
                                    this.setVisibility(INVISIBLE);
                                    // Keeps the current colour and applies the picked shape's
                                    // width and fill.
                                    canvasView.setStyle(STROKE_WIDTHS[shapeIndex], colorIndex, FILLED_FLAGS[shapeIndex]);
                                }
                            };
                            getToolbar().addView(shapePopup, shapePopupParams);
                        } else
                            shapePopup.toggleVisibility();
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    }
                }
            };
            this.addView(shapeButton, buttonParams);

            // A colour of 0 shows the eraser icon.
            colorButton = new IconButton(context, createIcon(colors[colorIndex])) {
                @Override
                public void onClick(View view) {
                    try {
                        if (shapePopup != null) shapePopup.setVisibility(INVISIBLE);
                        if (morePopup != null) morePopup.setVisibility(INVISIBLE);

                        if (colorPopup == null) {
                            // One icon per colour, in colors order. The picked position is passed
                            // to setStyle as a colour index, not as a colour value.
                            int n = colors.length;
                            final Drawable[] colorIcons = new Drawable[n];
                            for (int i = 0; i < n; ++i)
                                colorIcons[i] = createIcon(getToolbar().colors[i]);

                            colorPopup = new ButtonPanel(view.getContext(), colorIcons) {
                                @Override
                                protected void onItemSelected(IconButton button, int index) {
                                    colorIndex = index;
                                    colorButton.icon.setImageDrawable(createIcon(getToolbar().colors[colorIndex]));
                                    this.setVisibility(INVISIBLE);
                                    // Keeps the current shape's width and fill and changes only
                                    // the colour index.
                                    canvasView.setStyle(STROKE_WIDTHS[shapeIndex], colorIndex, FILLED_FLAGS[shapeIndex]);
                                }
                            };
                            getToolbar().addView(colorPopup, colorPopupParams);
                        } else
                            colorPopup.toggleVisibility();
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    }
                }
            };
            this.addView(colorButton, buttonParams);

            icon = resources.getDrawable(R.drawable.ic_painter_more);
            if (icon != null) icon.setColorFilter(activeFilter);
            // MoreButton receives this bar, so its menu writes back into morePopup and
            // pendingAction.
            moreButton = new MoreButton(this, context, icon, PainterToolbar.this);
            this.addView(moreButton, buttonParams);

            icon = resources.getDrawable(R.drawable.ic_painter_hide);
            if (icon != null) icon.setColorFilter(activeFilter);
            // The hide button hides the bar and its popups, and a two-finger touch on the canvas
            // brings the bar back.
            this.addView(new IconButton(context, icon) {
                @Override public void onClick(View view) {
                    try {
                        hide();
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    }
                }
            }, buttonParams);
        }

        private void hidePopups() {
            if (shapePopup != null) shapePopup.setVisibility(INVISIBLE);
            if (colorPopup != null) colorPopup.setVisibility(INVISIBLE);
            if (morePopup != null) morePopup.setVisibility(INVISIBLE);
        }

        // color 0 stands for the eraser
        private Drawable createIcon(int color) {
            // The eraser icon gets the active tint, and any other value becomes a plain
            // ColorDrawable of that ARGB colour.
            if (color == 0) {
                Drawable ico = resources.getDrawable(R.drawable.ic_painter_eraser);
                if (ico != null) ico.setColorFilter(activeFilter);
                return ico;
            } else
                return new ColorDrawable(color);
        }

        public void hide() {
            hidePopups();
            this.setVisibility(INVISIBLE);
        }

        public void refreshStates() {
            // Asks the canvas for its current undo and redo ability and compares each with the
            // stored flag.
            boolean enabled = canvasView.canUndo();
            if (enabled != undoEnabled) {
                undoEnabled = enabled;
                undoButton.tint(enabled ? activeFilter : INACTIVE_FILTER);
            }
            enabled = canvasView.canRedo();
            if (enabled != redoEnabled) {
                redoEnabled = enabled;
                redoButton.tint(enabled ? activeFilter : INACTIVE_FILTER);
            }
        }

        // 1: screenshot, 2: screenshot of a selected region
        @Override public void run() {
            // Reading and clearing the code before the check means a run with nothing pending does
            // nothing.
            int action = pendingAction;
            pendingAction = 0;
            // Only codes 1 and 2 reach onAction, and an exception thrown there is logged.
            if (action != 1 && action != 2) return;
            try {
                onAction(action);
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        /**
         * Gives MoreButton and MoreMenu access to the toolbar's resources, active filter, layout
         * params and callbacks through the bar.
         */
        final PainterToolbar getToolbar() { return PainterToolbar.this; }
    }

    /**
     * Square button holding a centred ImageView on a UiUtils selector background. It registers
     * itself as its own click listener, so each subclass only supplies onClick.
     */
    abstract class IconButton extends FrameLayout implements OnClickListener {
        public final ImageView icon;

        public IconButton(Context context, Drawable iconDrawable) {
            super(context);
            this.icon = new ImageView(context);
            this.icon.setImageDrawable(iconDrawable);
            this.addView(this.icon, iconParams);

            this.setBackground(UiUtils.createSelectorDrawable());

            this.setOnClickListener(this);
        }

        /**
         * Retints the current drawable in place, and a null drawable is skipped.
         */
        public void tint(ColorFilter filter) {
            Drawable drawable = icon.getDrawable();
            if (drawable != null) drawable.setColorFilter(filter);
        }
    }
}
