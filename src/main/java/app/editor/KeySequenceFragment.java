/*
 * Edits per-key action bindings stored in the app's SettingsStore. Each row is a configured key
 * code with an enabled checkbox, and one add row sits at the end. A key row expands into three
 * click sub-items, each showing the action bound to that key and click index. Choosing one pushes
 * an ActionListFragment, and the picked action is saved and shown in place. The add row opens a
 * KeyPickerDialog, and a long press on a key row offers enable, disable or delete. getItemCount
 * reloads the store and the key list, so it must run before the other callbacks.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.SettingsStore;
import app.dialog.KeyPickerDialog;
import app.ui.ChoiceDialog;
import app.util.AppUtils;

import java.util.ArrayList;

public class KeySequenceFragment extends AbstractActionFragment implements ActionListFragment.ActionListMarker {
    /**
     * Matches the rows position for position, apart from the extra add row at index
     * keyCodes.size().
     */
    private ArrayList<Integer> keyCodes = null;
    private SettingsStore settingsStore;

    @Override
    protected ListItem createItemView(int index) {
        Context context = getContext();
        // The position one past the last key is the add row.
        if (index == keyCodes.size())
            return createAddItem();

        int keyCode = keyCodes.get(index);
        CheckBoxItem item = new CheckBoxItem(AppUtils.getKeyLabel(context, keyCode), null,
                settingsStore.isKeyEnabled(keyCode));
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Saved on every toggle.
                settingsStore.setKeyEnabled(view.getContext(), keyCode, isChecked);
            }
        });

        return item;
    }

    @Override
    protected ListItem createSubItem(int position) {
        Context context = getContext();
        // The sub-item position is the click index passed to the store.
        Action action = settingsStore.getKeyAction(keyCodes.get(getCurrentIndex()), position);

        return new IconItem(AppUtils.getClickLabel(context, position), action.getTitle(context),
                getActionIcon(action));
    }

    @Override
    protected boolean isActionItem(int index) {
        return index != keyCodes.size();
    }

    @Override
    protected void onItemClick(int index) {
        // Key rows expand into three sub-items; the add row opens the key picker with tag 1.
        if (index != keyCodes.size())
            selectItemValue(index, 3);
        else
            showDialogForResult(new KeyPickerDialog(), 1);
    }

    @Override
    protected boolean onItemLongClick(int index) {
        if (index != keyCodes.size()) {
            CharSequence[] options = new CharSequence[] {getStringText(R.string.enable),
                    getStringText(R.string.disable), getStringText(R.string.delete)};
            // Preselects Enable when the key is enabled and Disable otherwise.
            int selectedOption = settingsStore.isKeyEnabled(keyCodes.get(index)) ? 0 : 1;
            showDialogForResult(new ChoiceDialog().setChoices(options, selectedOption), 2/*key options*/);
            return true;
        } else
            return super.onItemLongClick(index);
    }

    @Override
    protected void selectSubOption(int clickIndex) {
        Context context = getContext();
        // Uses flag 1 and joins the key and click labels as the subtitle, so labels K and C give
        // "K/C". Because this class implements ActionListMarker, the pushed list shows its full
        // array under pro.
        ActionListFragment f = new ActionListFragment().withFlagAndPair(
                1, AppUtils.getKeyLabel(context, keyCodes.get(getCurrentIndex())),
                AppUtils.getClickLabel(context, clickIndex));
        pushFragmentForResult(f, 0/*key action*/);
    }

    @Override
    protected boolean onSubItemLongClick(int clickIndex) {
        showActionMenu(settingsStore.getKeyAction(keyCodes.get(getCurrentIndex()), clickIndex), 0, 1);
        return true;
    }

    @Override
    protected int getItemCount() {
        settingsStore = getAppInstance().getSettings();
        keyCodes = settingsStore.getKeyCodes();

        // Adds one row for the add item, so 3 keys give 4 rows.
        return keyCodes.size() + 1/*add item*/;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.keys);
    }

    @Override
    protected void onActionResult(Bundle result, int resultCode) {
        Context context = getContext();
        switch (resultCode) {
            case 0/*key action*/:
                Action action = result.getParcelable("result");
                if (action == null) return;

                // The selected position is the expanded key row, and the sub-item index is the
                // click index.
                int keyCode = keyCodes.get(getSelectedPosition());
                int clickIndex = getSubItemIndex();
                settingsStore.setAction(context, 1, keyCode, clickIndex, action);

                // Updates the visible sub-item directly instead of rebuilding the list.
                IconItem item = (IconItem) getSubItemView(clickIndex);
                item.setSubText(action.getTitle(context));
                item.setImageDrawable(getActionIcon(action));
                break;
            case 1:
                int newKeyCode = result.getInt("result", -1);
                if (newKeyCode == -1) return;

                // add new key
                if (!keyCodes.contains(newKeyCode)) {
                    // A key that is already in the list is not added again. The new key takes the
                    // old add-row position and pushes the add row down, so with 3 keys it lands at
                    // index 3.
                    settingsStore.addKey(context, newKeyCode);
                    keyCodes.add(newKeyCode);
                    notifyItemInserted(keyCodes.size() - 1);
                }
                break;
            case 2/*key options*/:
                // A missing value reads as 0, which means Enable. Options 0 and 1 only set the
                // row's checkbox, checked for 0.
                int option = result.getInt("result");
                if (option <= 1) // enable is set / disable is set
                    ((CheckBoxItem) getItemView(getSelectedPosition())).setChecked(option == 0);
                else if (option == 2) { // delete
                    // The selected row is the key row that was long-pressed.
                    int index = getSelectedPosition();
                    int removedKeyCode = keyCodes.get(index);
                    settingsStore.deleteKey(context, removedKeyCode);
                    // On an ArrayList<Integer>, remove with an int argument removes by position,
                    // so the row at index goes, not a key code equal to index.
                    keyCodes.remove(index);
                    notifyItemRemoved(index);
                }
                break;
        }
    }
}
