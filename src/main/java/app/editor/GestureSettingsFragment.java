/*
 * Two-level settings list for edge gestures. The top list has a checkbox per gesture type, and the
 * detail list shows the action bound to each of seven sub-gestures of the selected type. Toggling
 * a checkbox stores its flag and, when it is switched on, performs internal command 8 with the
 * type. Tapping a sub-gesture opens ActionListFragment under code 2, and long-pressing opens the
 * shared action menu with code 2, so both lead to onActionResult saving the action with setAction.
 * GESTURE_KEYS, GESTURE_TYPES, GESTURE_TITLES and GESTURE_ICONS are indexed in parallel by
 * top-level position.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;

import app.core.Action;
import app.core.SettingsStore;
import app.ui.ChoiceDialog;

import com.landetro.xedgepro.R;

public class GestureSettingsFragment extends AbstractActionFragment implements SettingsStore.EdgeGestureTypes, ActionListFragment.ActionListMarker {
    private CharSequence[] gestureNames = null;

    @SuppressWarnings("FieldCanBeLocal")
    private SettingsStore prefs;

    //<editor-fold desc="Checklist page">
    private void onToggleGesture(final int which, CompoundButton cb, boolean isChecked) {
        Context context = cb.getContext();
        prefs.putBoolean(context, GESTURE_KEYS[which], isChecked);
        // The flag is stored either way. The InternalCommandAction, carrying the gesture type as a decimal
        // string, is performed only when the gesture is switched on.
        if (isChecked) {
            Action.InternalCommandAction action = new Action.InternalCommandAction(8, Integer.toString(GESTURE_TYPES[which]));
            Action.perform(context, action);
        }
    }

    @Override
    protected ListItem createItemView(final int which) {
        final CheckBoxItem item;
        // Gesture types 0 to 3 show the low_priority string as subtext. Every other type shows
        // none.
        switch (GESTURE_TYPES[which]) {
            case 0:
            case 1:
            case 2:
            case 3:
                item = new CheckItem(getStringText(GESTURE_TITLES[which]), getStringText(R.string.low_priority), loadDrawable(GESTURE_ICONS[which]),
                        prefs.getBoolean(GESTURE_KEYS[which]));
                break;

            default:
                item = new CheckItem(getStringText(GESTURE_TITLES[which]), null, loadDrawable(GESTURE_ICONS[which]),
                        prefs.getBoolean(GESTURE_KEYS[which]));
        }
        item.setOnCheckedChangeListener((cb, isChecked) -> {
            onToggleGesture(which, cb, isChecked);
        });
        return item;
    }

    @Override
    protected boolean isActionItem(int which) {
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="Detail page">
    @Override
    protected ListItem createSubItem(int which) {
        // The gesture type comes from the selected top-level row, and which is the sub-gesture
        // index into gestureNames.
        int guestureType = GESTURE_TYPES[getCurrentIndex()];
        Context context = getContext();
        Action action = prefs.getGestureAction(guestureType, which);
        IconItem item = new IconItem(gestureNames[which], action.getTitle(context), getActionIcon(action));
        // A fixed slot shows the default action in place of the stored one, and its row is
        // disabled. selectSubOption also ignores such slots, so they cannot be edited by tapping.
        if (SettingsStore.isGestureFixed(guestureType, which)) {
            action = Action.getDefaultAction();
            item = new IconItem(gestureNames[which], action.getTitle(context), getActionIcon(action));
            item.setOnTouchListener(DRAG_LISTENER);
            item.setEnabled(false);
        }
        return item;
    }

    @Override
    protected void onItemClick(int which) {
        // The detail list is sized by gestureNames, which always has seven entries.
        selectItemValue(which, gestureNames.length);
    }

    @Override
    protected boolean onItemLongClick(int which) {
        // The chooser runs under code 1, with position 0 for enable and 1 for disable. The
        // preselected position comes from the stored flag of the pressed row.
        showDialogForResult(new ChoiceDialog().setChoices(new CharSequence[]{getStringText(R.string.enable), getStringText(R.string.disable)},
                prefs.getBoolean(GESTURE_KEYS[which]) ? 0 : 1), 1);
        return true;
    }

    @Override
    protected void selectSubOption(int which) {
        if (SettingsStore.isGestureFixed(GESTURE_TYPES[getCurrentIndex()], which)) return;
        // Tap, at sub-gesture 0, uses flag 1 and every other sub-gesture uses flag 2, the same
        // mapping that onSubItemLongClick passes to the action menu.
        ActionListFragment fragment = new ActionListFragment()
                .withFlagAndPair(which == 0 ? 1 : 2, getStringText(GESTURE_TITLES[getCurrentIndex()]), gestureNames[which]);
        pushFragmentForResult(fragment, 2);
    }

    @Override
    protected boolean onSubItemLongClick(int which) {
        Action action = prefs.getGestureAction(GESTURE_TYPES[getCurrentIndex()], which);
        // Code 2 makes an action edited or pasted through this menu come back to the same save
        // branch as a tap.
        showActionMenu(action, 2, which == 0 ? 1 : 2);
        // Produces a subtitle such as "title/name", which a SubGesturesAction editor opened from
        // this menu shows.
        setNextSubTitle(getStringText(GESTURE_TITLES[getCurrentIndex()]) + "/" + gestureNames[which]);
        return true;
    }

    @Override
    protected int getItemCount() {
        // prefs and gestureNames stay null until this runs, and the item and detail methods read
        // both. A name's position here is the sub-gesture index passed to getGestureAction and
        // setAction, so reordering the names would show stored actions under the wrong
        // gesture.
        gestureNames = new CharSequence[]{
                getStringText(R.string.gesture_tap), getStringText(R.string.gesture_double_tap),
                getStringText(R.string.gesture_long_press), getStringText(R.string.gesture_swipe_left),
                getStringText(R.string.gesture_swipe_right), getStringText(R.string.gesture_swipe_up),
                getStringText(R.string.gesture_swipe_down)};

        prefs = getAppInstance().getSettings();
        return GESTURE_TYPES.length;
    }
    //</editor-fold>

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.gestures);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActionResult(Bundle args, int code) {
        Context context;
        switch (code) {
            case 1:
                int result = args.getInt("result");
                // A result of 0 checks and 1 unchecks the row at the selected position. A value of
                // 2 or more changes nothing.
                if (result < 2) {
                    ((CheckBoxItem) getItemView(getSelectedPosition())).setChecked(result == 0);
                }
                break;

            case 2:
                context = getContext();
                Action action = args.getParcelable("result");
                if (action != null) {
                    int which = getSubItemIndex();
                    // getSubItemIndex is the detail row whose action was edited. The new action is
                    // stored under the current gesture type and that row, and the row's text and
                    // icon are refreshed.
                    prefs.setAction(context, SettingsStore.KIND_GESTURE, GESTURE_TYPES[getCurrentIndex()], which, action);
                    IconItem item = (IconItem) getSubItemView(which);
                    item.setSubText(action.getTitle(context));
                    item.setImageDrawable(getActionIcon(action));
                }
                break;
        }
    }
}
