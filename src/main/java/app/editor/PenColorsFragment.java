/*
 * Edits the ordered list of pen colors, shown as one row per color plus a trailing add row.
 * getItemCount loads colors from args, where onSaveInstanceState keeps them, or else from
 * settings. A color row opens a choice dialog (key 1) whose index maps through menuItems; the add
 * row opens a color picker (key 2). Each edit sets "changed" in args. The save button, or the save
 * prompt on back (key 5), writes the list through saveColors, which clears the flag.
 */
package app.editor;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.ModuleSettings;
import app.core.SettingsStore;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.ui.ColorPicker;
import app.ui.ConfirmDialog;
import app.ui.ElemActivity.ElemDialog;

import java.util.ArrayList;

public class PenColorsFragment extends BaseListFragment{
    /**
     * Mirrors the rows: index i is row i, and the add row sits at colors.size().
     */
    private ArrayList<Integer> colors;

    /**
     * Its order is the order of the choice dialog entries, and the dialog index is mapped back
     * through it.
     */
    private static final int menuItems[] = { R.string.edit, R.string.insert, R.string.move_up, R.string.move_down,  R.string.delete};

    private void saveColors() {
        SettingsStore settings = getAppInstance().getSettings();
        if (settings != null) {
            int size = colors.size();
            int[] values = new int[size];
            for (int i = 0; i<size; i++) values[i] = colors.get(i);
            // The "saved" message appears only when the store reports success; the flag below is
            // cleared in every case.
            if (settings.savePenColors(getContext(), values)) {
                showMessageRes(R.string.saved);
            }
        }

        getArgs().putBoolean("changed", false);
    }

    protected void insertColor(int index, int color) {
        colors.add(index, color);
        notifyItemInserted(index);
        getArgs().putBoolean("changed", true);
    }

    protected void moveColor(int index, boolean up) {
        int target = up ? index-1 : index+1;

        // Remove, then insert at the neighbour's index. Moving index 2 up removes it, leaving the
        // list one shorter, and inserts it at 1, which swaps it with its neighbour. Callers check
        // the bounds.
        colors.add(target, colors.remove(index));

        moveItem(index, target);
        getArgs().putBoolean("changed", true);
    }

    protected void removeColor(int index) {
        colors.remove(index);

        notifyItemRemoved(index);
        getArgs().putBoolean("changed", true);
    }

    protected void replaceColor(int index, int color) {
        colors.set(index, color);

        IconItem item = (IconItem) getItemView(index);
        // Updates the existing view in place instead of rebuilding the list.
        item.setImageDrawable(new ColorDrawable(color));
        item.setText(SettingsFragment.formatArgb(color));

        getArgs().putBoolean("changed", true);
    }

    @Override
    protected void onFragmentResult(Bundle result, int key) {
        if (result == null) return;

        // The row whose menu was opened; it is also the insert position, so a new color goes
        // before it.
        int index = getSelectedPosition();
        switch(key) {
            case 1: {
                // -1 means nothing was chosen.
                int selected = result.getInt("result", -1);
                if (selected >= 0){
                    switch(menuItems[selected]) {
                        case R.string.edit: {
                            showDialogForResult(new ColorPicker().withColor(colors.get(index), 255), 4);
                            break;
                        }
                        case R.string.insert: {
                            showDialogForResult(new ColorPicker(), 3);
                            break;
                        }
                        case R.string.move_up: {
                            // Guards keep moves inside the list: no move up from the first row,
                            // and no move down from the last color.
                            if (index >0) moveColor(index, true);
                            break;
                        }
                        case R.string.move_down: {
                            if (index<colors.size()-1) moveColor(index, false);
                            break;
                        }
                        case R.string.delete: {
                            removeColor(index);
                            break;
                        }
                    }
                }
                break;
            }

            case 2: { // add color
                // Appends at the end, just above the add row.
                insertColor(colors.size(), result.getInt("result"));
                break;
            }

            case 3: {
                insertColor(index, result.getInt("result"));
                break;
            }

            case 4: {
                // A result of 0 is rejected, so fully transparent black can never be stored by
                // editing.
                if (result.getInt("result", 0) != 0)
                    replaceColor(index, result.getInt("result"));
                else showMessageRes(R.string.invalid_color);
                break;
            }

            case 5: {
                if (result.getBoolean("result", false)) {
                    saveColors();
                }

                // The fragment closes either way, so declining the prompt discards the unsaved
                // edits.
                closeSelf();
                break;
            }
        }
    }

    @Override
    protected View createItemView(int position) {
        // position equal to colors.size() is the add row.
        if (position<colors.size()) {
            return new IconItem(SettingsFragment.formatArgb(colors.get(position)), null, new ColorDrawable(colors.get(position)));
        }
        else return createAddItem();
    }

    @Override
    protected void onItemClick(int index) {
        ElemDialog dialog;
        int key;
        if (index < colors.size()) {
            CharSequence[] menu = new CharSequence[menuItems.length];
            for (int i = 0; i<menuItems.length; i++) menu[i] = getStringText(menuItems[i]);
            dialog = new ChoiceDialog().setItems(menu);
            key = 1;
        } else {
            dialog = new ColorPicker();
            key = 2;
        }

        showDialogForResult(dialog, key);
    }

    @Override
    public void onSaveInstanceState(Bundle ss) {
        // Lets getItemCount restore unsaved edits after recreation instead of reloading them from
        // settings.
        getArgs().putIntegerArrayList("colors", colors);
        super.onSaveInstanceState(ss);
    }

    @Override
    protected void handleBack() {
        if (getArgs().getBoolean("changed", false)) {
            showDialogForResult(new ConfirmDialog().setMessage(getStringText(R.string.check_save_message)), 5);
        }
        else super.handleBack();
    }

    @Override
    protected int getItemCount() {
        colors = getArgs().getIntegerArrayList("colors");
        if (colors == null) {
            ModuleSettings settings = getAppInstance().getSettings();
            if (settings != null) {
                int[] ia = settings.getColors();
                colors = new ArrayList<>(ia.length);
                for (int i : ia) colors.add(i);
            } else {
                colors = new ArrayList<>();
            }
        }

        // Plus one for the add row.
        return colors.size() + 1;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();

        setTitleRes(R.string.pen_colors);

        addActionButton(R.drawable.ic_save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves only when something changed, and closes in both cases.
                if (getArgs().getBoolean("changed", false)) {
                    saveColors();
                }

                closeSelf();
            }
        });
    }
}
