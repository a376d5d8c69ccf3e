package app.ui;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.Action;
import app.core.UiSettings;
import app.util.HookHandler;
import app.util.Logger;
import app.util.PackageUtils;
import app.util.ThreadUtil;

import editor.decor.UiUtils;

import java.util.ArrayList;

/**
 * A list screen built in code: one top row per item, and under the expanded row its sub-rows
 * (one row at a time, accordion). Subclasses build the rows in createItemView/createSubItem and
 * react in the click hooks; results of pushed screens and dialogs arrive in onFragmentResult.
 * The last clicked row and sub-row and the expanded row are kept in the args, so they survive
 * recreation while a child screen is open.
 */
public abstract class BaseListFragment extends ElemActivity.ElemFragment {
    /** Gives the row labels; typing a letter jumps to the first row whose label starts with it. */
    public interface ItemNameProvider {
        String[] getLabels();
    }

    /**
     * One step of the guided tour: the row at position (and its sub-row subPosition, if the row
     * expands) is marked and the message is shown over the screen.
     */
    public static class HelpEntry {
        final int position;
        final int subPosition;
        final String message;

        public HelpEntry(int position, int subPosition, String message) {
            this.position = position;
            this.subPosition = subPosition;
            this.message = message;
        }
    }

    /**
     * Shown while the screen's data loads in the background. The loaded data is handed to
     * setData, and then the rows are built.
     */
    public static abstract class EmptyState {
        /** Runs off the main thread. */
        protected abstract Object load(Context context);

        /** Loads the app list. */
        public static class DefaultEmptyState extends EmptyState {
            @Override
            protected Object load(Context context) {
                return PackageUtils.getAppList(context);
            }
        }

        /** Loads the package list, with all activities or the exported ones (setting 3). */
        public static class ActivityEmptyState extends EmptyState {
            @Override
            protected Object load(Context context) {
                return PackageUtils.getPackageList(context, UiSettings.getInstance().get(3) == 1);
            }
        }

        /** Loads the launcher activity list. */
        public static class SimpleEmptyState extends EmptyState {
            @Override
            protected Object load(Context context) {
                return PackageUtils.getHiddenActivityList(context);
            }
        }
    }

    /** A row: optional icon, text and sub-text. */
    public class ListItem extends LinearLayout {
        /** The icon, or null for rows built without one. */
        public final ImageView imageView;
        private final TextView textView;
        private final TextView subTextView;
        private TextView arrowView = null;
        private boolean dimmed = false;

        public ListItem(CharSequence text) {
            this(text, null);
        }

        public ListItem(CharSequence text, CharSequence subText) {
            this(text, subText, null, false);
        }

        ListItem(CharSequence text, CharSequence subText, Drawable icon, boolean hasIcon) {
            super(BaseListFragment.this.rowContext());
            ElemActivity.ThemeParams params = getThemeParams();
            Context context = getContext();
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(params.rowHeight);
            setPadding(params.padding, params.spacing, params.padding, params.spacing);

            if (hasIcon) {
                imageView = new ImageView(context);
                imageView.setImageDrawable(icon);
                addView(imageView, params.iconParams);
            } else imageView = null;

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.textSize);
            textView.setTextColor(params.textColor);
            textView.setText(text);
            texts.addView(textView);
            subTextView = new TextView(context);
            subTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.textSize * 0.8f);
            subTextView.setTextColor(params.textColor);
            subTextView.setAlpha(0.7f);
            texts.addView(subTextView);
            setSubText(subText);
            addView(texts, params.weightParams);
        }

        public void setText(CharSequence text) {
            textView.setText(text);
        }

        public void setSubText(CharSequence subText) {
            subTextView.setText(subText);
            subTextView.setVisibility(subText == null ? GONE : VISIBLE);
        }

        public void setImageDrawable(Drawable drawable) {
            if (imageView != null) imageView.setImageDrawable(drawable);
        }

        public void setImageColorFilter(ColorFilter filter) {
            if (imageView != null) imageView.setColorFilter(filter);
        }

        /** Dims the row; it stays clickable. */
        public void setDimmed(boolean dimmed) {
            this.dimmed = dimmed;
            setAlpha(dimmed || !isEnabled() ? 0.4f : 1f);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setDimmed(dimmed);
        }

        public void setHighLight(boolean highLight) {
            textView.setTypeface(null, highLight ? Typeface.BOLD : Typeface.NORMAL);
        }

        /** Shows the arrow of a row that expands, pointing down while it is expanded. */
        void setArrow(boolean expanded) {
            if (arrowView == null) {
                arrowView = new TextView(getContext());
                arrowView.setTextColor(getThemeParams().textColor);
                addView(arrowView, getThemeParams().wrapParams);
            }
            arrowView.setText(expanded ? "\u25be" : "\u25b8");
        }
    }

    /** A row with an icon. */
    public class IconItem extends ListItem {
        public IconItem(CharSequence text, CharSequence subText, Drawable icon) {
            super(text, subText, icon, true);
        }
    }

    /** A row with a check box. The box toggles on its own; a row click goes to onItemClick. */
    public class CheckBoxItem extends ListItem {
        private final CompoundButton checkBox;

        public CheckBoxItem(CharSequence text, CharSequence subText, boolean checked) {
            this(text, subText, null, false, checked);
        }

        CheckBoxItem(CharSequence text, CharSequence subText, Drawable icon, boolean hasIcon, boolean checked) {
            super(text, subText, icon, hasIcon);
            checkBox = new CheckBox(getContext());
            checkBox.setChecked(checked);
            checkBox.setFocusable(false);
            addView(checkBox, getThemeParams().wrapParams);
        }

        public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            checkBox.setOnCheckedChangeListener(listener);
        }

        public void setChecked(boolean checked) {
            checkBox.setChecked(checked);
        }

        public boolean isChecked() {
            return checkBox.isChecked();
        }

        public void toggle() {
            checkBox.toggle();
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            checkBox.setEnabled(enabled);
        }
    }

    /** A row with an icon and a check box. */
    public class CheckItem extends CheckBoxItem {
        public CheckItem(CharSequence text, CharSequence subText, Drawable icon, boolean checked) {
            super(text, subText, icon, true, checked);
        }
    }

    private static final String KEY_SELECTED = "BaseListFragment_selected";
    private static final String KEY_SELECTED_SUB = "BaseListFragment_selected_sub";
    private static final String KEY_EXPANDED = "BaseListFragment_expanded";
    private static final String KEY_SUB_COUNT = "BaseListFragment_sub_count";

    private final ArrayList<View> rows = new ArrayList<>();
    private final ArrayList<View> subRows = new ArrayList<>();
    private ScrollView scrollView = null;
    private LinearLayout listLayout = null;
    private int expanded = -1;
    private int subCount = 0;
    private int reexpand = -1;
    private int selected = -1;
    private int selectedSub = -1;
    private HelpEntry[] tour = null;
    private int tourStep = 0;
    private View marked = null;
    private Drawable markedBackground = null;

    // ---- hooks ----

    /** The number of top rows. Called on every (re)build, before any row is made. */
    protected abstract int getItemCount();

    protected abstract View createItemView(int position);

    /** Builds sub-row position of the expanded row (getCurrentIndex). */
    protected View createSubItem(int position) {
        return null;
    }

    protected void onItemClick(int position) {}

    protected void selectSubOption(int position) {}

    protected boolean onItemLongClick(int position) {
        return false;
    }

    protected boolean onSubItemLongClick(int position) {
        return false;
    }

    /** Marks the rows that expand; they show an arrow. */
    protected boolean isActionItem(int position) {
        return false;
    }

    /**
     * Returns the state to show while the data loads, or null when the data is at hand (then the
     * rows are built at once).
     */
    protected EmptyState createEmptyView() {
        return null;
    }

    /** Receives the data an EmptyState loaded. */
    protected void setData(Object data) {}

    /**
     * Called when the list was rebuilt while row position was expanded with count sub-rows.
     * Expands it again; subclasses may refuse when the row now means something else.
     */
    protected void onItemValueChanged(int position, int count) {
        selectItemValue(position, count);
    }

    // ---- helpers ----

    /** Expands row position with count sub-rows, collapsing the expanded one; a second call collapses it. */
    protected void selectItemValue(int position, int count) {
        boolean same = position == expanded;
        collapse();
        if (same) return;
        expanded = position;
        subCount = count;
        int index = listLayout.indexOfChild(rows.get(position)) + 1;
        for (int i = 0; i < count; i++) {
            View row = makeRow(createSubItem(i), true);
            subRows.add(row);
            listLayout.addView(row, index + i);
        }
        setArrow(position);
    }

    /** The expanded row, or -1. */
    protected int getCurrentIndex() {
        return expanded;
    }

    /** The row last clicked (for a sub-row, its row). */
    protected int getSelectedPosition() {
        return selected;
    }

    /** The sub-row last clicked. */
    protected int getSubItemIndex() {
        return selectedSub;
    }

    protected View getItemView(int position) {
        return rows.get(position);
    }

    /** The sub-row of the expanded row, or null when it is not shown. */
    protected View getSubItemView(int position) {
        return position >= 0 && position < subRows.size() ? subRows.get(position) : null;
    }

    protected int getListCount() {
        return rows.size();
    }

    /** Adds the row for the item the subclass inserted at position. */
    protected void notifyItemInserted(int position) {
        collapse();
        View row = makeRow(createItemView(position), false);
        rows.add(position, row);
        listLayout.addView(row, position);
        setArrow(position);
    }

    protected void notifyItemRemoved(int position) {
        collapse();
        listLayout.removeView(rows.remove(position));
    }

    protected void moveItem(int from, int to) {
        collapse();
        View row = rows.remove(from);
        rows.add(to, row);
        listLayout.removeView(row);
        listLayout.addView(row, to);
    }

    /** Builds row position again; its sub-rows stay. */
    protected void refreshItem(int position) {
        View old = rows.get(position);
        View row = makeRow(createItemView(position), false);
        int index = listLayout.indexOfChild(old);
        listLayout.removeViewAt(index);
        listLayout.addView(row, index);
        rows.set(position, row);
        setArrow(position);
    }

    /** Builds the sub-rows of the expanded row again. */
    protected void updateSubItems() {
        if (expanded < 0) return;
        int position = expanded;
        collapse();
        selectItemValue(position, subCount);
    }

    /** Builds the whole list again, expanding the expanded row again through onItemValueChanged. */
    protected void reloadItems() {
        if (listLayout != null) loadItems();
    }

    protected ListItem createAddItem() {
        return new ListItem("+");
    }

    protected View createTextItem(CharSequence text) {
        ElemActivity.ThemeParams params = getThemeParams();
        TextView view = new TextView(rowContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.textSize);
        view.setTextColor(params.textColor);
        view.setPadding(params.padding, params.padding, params.padding, params.padding);
        view.setText(text);
        return view;
    }

    /** A row for a widget provider: its icon and label, or "?" when the info is missing. */
    protected View createWidgetView(AppWidgetProviderInfo info) {
        if (info == null) return new ListItem("?");
        Context context = rowContext();
        return new IconItem(info.loadLabel(context.getPackageManager()), info.provider.getPackageName(),
                info.loadIcon(context, 0));
    }

    /** The title now shown, e.g. as the subtitle of the next screen. */
    protected CharSequence getTitleText() {
        Activity activity = getActivity();
        return activity != null ? activity.getTitle() : null;
    }

    protected Drawable loadDrawable(int drawableId) {
        return rowContext().getDrawable(drawableId);
    }

    protected Drawable getActionIcon(Action action) {
        return action.getIcon(rowContext());
    }

    /**
     * Hands a guided tour to the list that opened this screen (or to this one): its steps are
     * shown one by one over that list.
     */
    protected void setItems(HelpEntry[] items) {
        ElemActivity.ElemFragment parent = findParentFragment();
        BaseListFragment list = parent instanceof BaseListFragment ? (BaseListFragment) parent : this;
        list.tour = items;
        list.tourStep = 0;
        if (items.length > 0 && list.listLayout != null) list.listLayout.post(list::showTourStep);
    }

    /** The overlay was clicked away: next step of the tour, or its end. */
    void onOverlayContinue() {
        unmark();
        if (tour != null && ++tourStep < tour.length) showTourStep();
        else {
            tour = null;
            getBaseActivity().removeOverlay();
        }
    }

    /** Back closed the overlay: the tour ends. */
    void onOverlayBack() {
        unmark();
        tour = null;
    }

    // ---- ElemFragment ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Bundle args = getArgs();
            selected = args.getInt(KEY_SELECTED, -1);
            selectedSub = args.getInt(KEY_SELECTED_SUB, -1);
            reexpand = args.getInt(KEY_EXPANDED, -1);
            subCount = args.getInt(KEY_SUB_COUNT, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle args = getArgs();
        args.putInt(KEY_SELECTED, selected);
        args.putInt(KEY_SELECTED_SUB, selectedSub);
        args.putInt(KEY_EXPANDED, expanded);
        args.putInt(KEY_SUB_COUNT, subCount);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = rowContext();
        scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        applyViewId(scrollView);
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout);
        loadItems();
        return scrollView;
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        int letter = Character.toUpperCase(event.getUnicodeChar());
        if (this instanceof ItemNameProvider && Character.isLetterOrDigit(letter)) {
            String[] labels = ((ItemNameProvider) this).getLabels();
            for (int i = 0; i < labels.length && i < rows.size(); i++) {
                String label = labels[i];
                if (label != null && !label.isEmpty() && Character.toUpperCase(label.charAt(0)) == letter) {
                    scrollView.smoothScrollTo(0, rows.get(i).getTop());
                    rows.get(i).requestFocus();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ---- internals ----

    private Context rowContext() {
        Context context = getContext();
        return context != null ? context : getAppContext();
    }

    private void loadItems() {
        if (reexpand < 0) reexpand = expanded;
        expanded = -1;
        rows.clear();
        subRows.clear();
        listLayout.removeAllViews();

        EmptyState state = createEmptyView();
        if (state == null) {
            fillItems();
            return;
        }
        ProgressBar progress = new ProgressBar(rowContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = getThemeParams().rowHeight;
        listLayout.addView(progress, params);

        final LinearLayout layout = listLayout;
        final Context appContext = getAppContext();
        ThreadUtil.run(() -> {
            Object data = null;
            try {
                data = state.load(appContext);
            } catch (Throwable t) {
                Logger.error(t);
            }
            final Object loaded = data;
            HookHandler.getHandler().post(() -> {
                // A rebuild or a closed screen in the meantime makes this load stale.
                if (layout != listLayout || !isAdded()) return;
                if (loaded != null) setData(loaded);
                layout.removeAllViews();
                fillItems();
            });
        });
    }

    private void fillItems() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            View row = makeRow(createItemView(i), false);
            rows.add(row);
            listLayout.addView(row);
            setArrow(i);
        }
        int position = reexpand;
        reexpand = -1;
        if (position >= 0 && position < count) onItemValueChanged(position, subCount);
    }

    private View makeRow(View view, boolean sub) {
        if (view == null) {
            view = new View(rowContext());
            view.setVisibility(View.GONE);
        }
        if (sub) {
            view.setPadding(view.getPaddingLeft() + getThemeParams().wideSpacing * 2, view.getPaddingTop(),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
        if (view.getBackground() == null) view.setBackground(UiUtils.createSelectorDrawable());
        view.setFocusable(true);
        view.setOnClickListener(this::onRowClick);
        view.setOnLongClickListener(this::onRowLongClick);
        return view;
    }

    private void onRowClick(View view) {
        int position = rows.indexOf(view);
        if (position >= 0) {
            selected = position;
            onItemClick(position);
        } else if ((position = subRows.indexOf(view)) >= 0) {
            selected = expanded;
            selectedSub = position;
            selectSubOption(position);
        }
    }

    private boolean onRowLongClick(View view) {
        int position = rows.indexOf(view);
        if (position >= 0) {
            selected = position;
            return onItemLongClick(position);
        } else if ((position = subRows.indexOf(view)) >= 0) {
            selected = expanded;
            selectedSub = position;
            return onSubItemLongClick(position);
        }
        return false;
    }

    private void collapse() {
        if (expanded < 0) return;
        for (View row : subRows) listLayout.removeView(row);
        subRows.clear();
        int position = expanded;
        expanded = -1;
        if (position < rows.size()) setArrow(position);
    }

    private void setArrow(int position) {
        View row = rows.get(position);
        if (row instanceof ListItem && isActionItem(position)) {
            ((ListItem) row).setArrow(position == expanded);
        }
    }

    private void showTourStep() {
        HelpEntry entry = tour[tourStep];
        if (entry.position >= 0 && entry.position < rows.size()) {
            if (isActionItem(entry.position) && expanded != entry.position) onItemClick(entry.position);
            View target = expanded == entry.position ? getSubItemView(entry.subPosition) : null;
            if (target == null) target = rows.get(entry.position);
            marked = target;
            markedBackground = target.getBackground();
            target.setBackgroundColor(getThemeParams().dividerColor & 0x60ffffff);
            scrollView.smoothScrollTo(0, target.getTop());
        }
        getBaseActivity().showOverlay(entry.message, 500);
    }

    private void unmark() {
        if (marked != null) marked.setBackground(markedBackground);
        marked = null;
        markedBackground = null;
    }
}
