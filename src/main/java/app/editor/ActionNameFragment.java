/*
 * Edits a fixed set of sub-gesture actions, one row per entry of SubGesturesAction.titles. The
 * array given to setActions lives in the fragment arguments under "actions"; getItemCount reads it
 * back or clones the defaults, and onSaveInstanceState writes the edited array back. Tapping a row
 * opens an action list (request 1) whose result replaces that slot and sets the "changed" flag.
 * Going back with changes asks for confirmation (request 2), and the OK button sends the whole set
 * as a SubGesturesAction.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.Action.SubGesturesAction;
import app.ui.ConfirmDialog;

import java.util.Arrays;

/** 子手势名称列表 */
public class ActionNameFragment extends AbstractActionFragment implements ActionListFragment.ActionListMarker {
    private Action[] actions;
    private CharSequence[] actionNames;

    /** 设置子手势列表 */
    public ActionNameFragment setActions(Action[] value) {
        // A new array holding the same Action references, so the caller's later writes to its own
        // array don't reach the stored one; null stores null, which getItemCount turns into the
        // defaults.
        Action[] temp = null;
        if (value != null) {
            temp = new Action[value.length];
            System.arraycopy(value, 0, temp, 0, value.length);
        }
        getArgs().putParcelableArray("actions", temp);
        return this;
    }

    @Override protected View createItemView(int position) {
        Action action = actions[position];
        Context context = getContext();
        return new IconItem(actionNames[position], action.getTitle(context), getActionIcon(action));
    }

    @Override protected void onItemClick(int position) {
        pushFragmentForResult(new ActionListFragment().withFlagAndPair(6, getTitleText(), actionNames[position]), 1);
    }

    @Override protected boolean onItemLongClick(int position) {
        showActionMenu(actions[position], 1, 1);
        return true;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Stores the edited array rather than the one given to setActions, so getItemCount
        // restores the edits when the fragment is rebuilt.
        getArgs().putParcelableArray("actions", actions);
        super.onSaveInstanceState(outState);
    }

    @Override protected void handleBack() {
        if (getArgs().getBoolean("changed", false)) {
            // 询问是否保存修改；
            showDialogForResult(new ConfirmDialog().setMessage(getStringText(R.string.check_save_message)), 2);
        } else {
            super.handleBack();
        }
    }

    @Override protected int getItemCount() {
        Parcelable[] stored = getArgs().getParcelableArray("actions");
        // Copied into an Action array: a bundle read back from a parcel holds a Parcelable array.
        actions = (stored == null) ? null : Arrays.copyOf(stored, stored.length, Action[].class);
        // Cloned so that editing a slot never writes into the shared defaults.
        if (actions == null) actions = SubGesturesAction.defaultActions.clone();
        // The row count comes from the titles, and createItemView indexes actions by the same
        // position, so the stored array is expected to have at least that many entries.
        int count = SubGesturesAction.titles.length;
        actionNames = new CharSequence[count];
        for (int index = 0; index < count; ++index) {
            actionNames[index] = getStringText(SubGesturesAction.titles[index]);
        }
        return count;
    }

    @Override protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.action_sub_gestures);
        addActionButton(R.drawable.ic_ok, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (actions != null) sendParcelableResult("result", new SubGesturesAction(actions));
                closeSelf();
            }
        });
    }

    @Override protected void onActionResult(Bundle result, int id) {
        Context context;
        switch (id) {
            case 1:
                context = getContext();
                Action action = result.getParcelable("result");
                if (action != null) {
                    int position = getSelectedPosition();
                    // The position is the row tapped in onItemClick; that row's view is updated in
                    // place.
                    actions[position] = action;
                    getArgs().putBoolean("changed", true);

                    IconItem item = (IconItem) getItemView(position);
                    item.setSubText(action.getTitle(context));
                    item.setImageDrawable(getActionIcon(action));
                }
                break;
            case 2:
                // Saves only when the dialog reports true; the fragment closes either way, so
                // declining discards the edits.
                if (result.getBoolean("result", false)) {
                    sendParcelableResult("result", new SubGesturesAction(actions));
                }
                closeSelf();
                break;
        }
    }
}
