/*
 * Edits a repeat action made of a count and an inner action, shown as a two-row list, and returns
 * it as an Action.RepeatAction. The fields are loaded from the fragment args in getItemCount and
 * written back there in onSaveInstanceState, so the args hold the state that survives recreation.
 * Dialog and picker replies come back through onActionResult by request id: 1 for the count, 2 for
 * the action and 3 for the save prompt. Applied edits set a "changed" flag in the args, which
 * handleBack checks.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import app.core.Action;
import app.ui.BaseListFragment;
import app.ui.ConfirmDialog;
import app.ui.TextInputDialog;
import app.util.Logger;
import com.landetro.xedgepro.R;

public class ActionTimerFragment extends AbstractActionFragment implements ActionListFragment.ActionListMarker {
    private int count = 0;
    private Action action = Action.getNoneAction();

    /**
     * The values go into the args and are read back in getItemCount.
     */
    public ActionTimerFragment withArguments(int count, Action action) {
        Bundle args =  getArgs();
        args.putInt("count", count);
        args.putParcelable("action", action);
        return this;
    }

    @Override
    protected View createItemView(int position) {
        // Row 0 is the count and any other position is the inner action; getItemCount always
        // reports exactly two rows.
        if (position == 0) {
            return new BaseListFragment.ListItem(getStringText(R.string.count), Integer.toString(count));
        } else {
            Context context = getContext();
            return new BaseListFragment.IconItem(getStringText(R.string.action), action.getTitle(context), action.getIcon(context));
        }
    }

    @Override
    protected void onItemClick(int position) {
        if (position == 0) {
            TextInputDialog dialog = new TextInputDialog();
            // The current count prefills the input, and the typed text arrives in onActionResult
            // as request 1.
            dialog.setup(getStringText(R.string.enter_count), null, Integer.toString(count), 7, 9);
            showDialogForResult(dialog, 1);
        } else {
            pushTitledList(3, 2);
        }
    }

    @Override
    protected boolean onItemLongClick(int position) {
        // Only the action row has its own long-press menu; the count row uses the base behavior.
        if (position == 0) return super.onItemLongClick(position);
        showActionMenu(action, 2, 3);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Copies the possibly edited fields into the args so that getItemCount restores them after
        // recreation.
        getArgs().putInt("count", count);
        getArgs().putParcelable("action", action);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void handleBack() {
        // "changed" is set only when a count or action result was applied, so an unedited screen
        // closes without asking.
        if (getArgs().getBoolean("changed", false)) {
            showDialogForResult(new ConfirmDialog().setMessage(getStringText(R.string.check_save_message)), 3);
        } else super.handleBack();
    }

    @Override
    protected int getItemCount() {
        Bundle args = getArgs();
        // Reloads the fields from the args whenever the list is sized; a missing action falls back
        // to the none action, so createItemView never sees null.
        count = args.getInt("count", 0);
        action = args.getParcelable("action");
        if (action == null) action = Action.getNoneAction();
        return 2;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.action_repeat);
        addActionButton(R.drawable.ic_ok, new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The OK button returns the current pair at once, with no confirmation step.
                sendParcelableResult("result", new Action.RepeatAction(count, action));
                closeSelf();
            }
        });
    }

    @Override
    protected void onActionResult(Bundle result, int id) {
        switch (id) {
            case 1: {
                CharSequence c = result.getCharSequence("result");
                if (c != null) {
                    try {
                        // Text that is not an int, such as "abc" or a number beyond int range, is
                        // logged and leaves count and the row unchanged; "12" sets count to 12 and
                        // the row's subtext to "12".
                        count = Integer.parseInt(c.toString());
                        ((BaseListFragment.ListItem)getItemView(0)).setSubText(Integer.toString(count));
                        getArgs().putBoolean("changed", true);
                    }
                    catch (NumberFormatException e) { Logger.error(e); }
                }
                break;
            }
            case 2: {
                Action a = result.getParcelable("result");
                if (a != null) {
                    action = a;
                    Context context = getContext();
                    // Row 1 is built as an IconItem in createItemView, so this cast holds.
                    BaseListFragment.IconItem item = (BaseListFragment.IconItem) getItemView(1);
                    item.setSubText(a.getTitle(context));
                    item.setImageDrawable(a.getIcon(context));
                    getArgs().putBoolean("changed", true);
                }
                break;
            }
            case 3:
                // On confirmation the edited repeat action is sent back; the fragment closes
                // either way, so declining discards the edits.
                if (result.getBoolean("result", false)) sendParcelableResult("result", new Action.RepeatAction(count, action));
                closeSelf();
                break;
        }
    }
}
