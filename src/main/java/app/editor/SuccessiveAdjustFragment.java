/*
 * Shows fifteen adjustment levels, each with sub-options built from the level and a flag that is
 * true only for the first sub-option; choosing a sub-option returns a SuccessiveAdjustAction, and
 * a long press opens the action menu for it.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import app.core.Action.SuccessiveAdjustAction;

import com.landetro.xedgepro.R;

/**
 * 渐进式调整列表
 */
public class SuccessiveAdjustFragment extends ActionPickerFragment {

    @Override protected boolean isActionItem(int position) {
        return true;
    }

    @Override protected View createItemView(int position) {
        return new ListItem(SuccessiveAdjustAction.levelLabel(getContext(), position));
    }

    @Override protected View createSubItem(int position) {
        return new ListItem(SuccessiveAdjustAction.adjustLabel(getContext(), getCurrentIndex(), position == 0));
    }

    @Override protected void onItemClick(int position) {
        selectItemValue(position, 2);
    }

    @Override protected void selectSubOption(int position) {
        // position == 0 picks the first sub-option; any other position gives false.
        returnResult(new SuccessiveAdjustAction(getCurrentIndex(), position == 0));
    }

    @Override protected boolean onSubItemLongClick(int position) {
        showActionMenu(new SuccessiveAdjustAction(getCurrentIndex(), position == 0));
        return true;
    }

    @Override protected int getItemCount() {
        // A fixed count; the levels are the positions 0 to 14 passed to levelLabel.
        return 15;
    }

    @Override protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.action_successive_adjust);
    }

    /**
     * Results are returned by selectSubOption and the action menu, so nothing is handled here.
     */
    @Override protected void onPickerResult(Bundle result, int id) {
    }
}
