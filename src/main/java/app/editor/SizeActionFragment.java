/*
 * Picks an adjust action. There are thirteen rows, and each expands into the modes that
 * Action.AdjustAction reports for it. The first two modes return an AdjustAction with level -1 or
 * -2. Any later mode opens a slider between the row's minimum and maximum level, and
 * onPickerResult turns the slider value into an AdjustAction with that level. The row index serves
 * as the action constant throughout.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.ModuleSettings;
import app.ui.SeekBarBuilder;

public class SizeActionFragment extends ActionPickerFragment {
    /**
     * @param context Context.
     * @param action  Action constant.
     * @return 0~15 or -1.
     */
    protected int getOpacityLevel(Context context, int action) {
        if (action == 0) {
            ModuleSettings settings = getAppInstance().getSettings();
            // Takes the top byte of the filter color and divides by 16, so 0xFF (255) gives 15 and
            // 0x80 (128) gives 8; returns -1 when there are no settings.
            return settings != null ? ((settings.getScreenFilterColor() >>> 24) / 16) : -1;
        } else
            return Action.AdjustAction.getCurrentLevel(context, action);
    }

    @Override
    protected boolean isActionItem(int index) {
        return true;
    }

    @Override
    protected View createItemView(int index) {
        return new ListItem(Action.AdjustAction.levelText(getContext(), index));
    }

    @Override
    protected View createSubItem(int index) {
        return new ListItem(Action.AdjustAction.modeLabel(getContext(), index));
    }

    @Override
    protected void onItemClick(int index) {
        selectItemValue(index, Action.AdjustAction.getModeCount(index));
    }

    @Override
    protected void selectSubOption(int subIndex) {
        int action = getCurrentIndex();
        // The expanded row index is the action constant.
        if (subIndex == 0)
            returnResult(new Action.AdjustAction(action, -1));
        else if (subIndex == 1)
            returnResult(new Action.AdjustAction(action, -2));
        else {
            Context context = getContext();
            // The slider runs from the level's minimum to its maximum.
            int startValue = Action.AdjustAction.getMinLevel(action);
            int endValue = Action.AdjustAction.getMaxLevel(context, action);
            int currentValue = getOpacityLevel(context, action);
            // An unknown current level starts the slider at the midpoint, so a range of 0 to 15
            // starts at 7.
            if (currentValue < 0) currentValue = (startValue + endValue) / 2;
            showDialog(new SeekBarBuilder().withRange(Action.AdjustAction.levelText(context, action), null,
                    startValue, currentValue, endValue));
        }
    }

    @Override
    protected boolean onSubItemLongClick(int subIndex) {
        if (subIndex < 2) {
            showActionMenu(new Action.AdjustAction(getCurrentIndex(), subIndex == 0 ? -1 : -2));
            return true;
        } else
            return super.onSubItemLongClick(subIndex);
    }

    @Override
    protected int getItemCount() {
        return 13;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.action_adjust);
    }

    @Override
    protected void onPickerResult(Bundle result, int tag) {
        int index = result.getInt("result", -1);
        // A value of -1, or no value, returns nothing. The action is taken from getCurrentIndex,
        // the row that opened the slider.
        if (index != -1)
            returnResult(new Action.AdjustAction(getCurrentIndex(), index));
    }
}
