/*
 * Shows the actions for one flag as a picker list and turns the user's choice into a returned
 * Action. getItemCount loads the actions array from Action.getActionsForFlag, so it must run
 * before the item, label and click callbacks that index into that array. Actions that implement
 * Action.LevelProvider expand into level sub-items, and a level is returned through withLevel.
 * Many other ids first open a further fragment or dialog; that result comes back through
 * onPickerResult, which returns or forwards it and closes this fragment. When Constants.isPro is
 * false, pro-only actions are listed but disabled and ignore clicks.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.dialog.ToastDialog;
import app.dialog.NotifyDialog;
import app.dialog.SpeechDialog;
import app.dialog.InjectTextDialog;
import app.dialog.ShellCommandDialog;
import app.ui.BaseListFragment;
import app.ui.TextInputDialog;
import app.ui.SeekBarBuilder;
import app.util.Constants;
import app.util.Logger;
import app.util.ProOnlyAction;

public class ActionListFragment extends ActionPickerFragment implements BaseListFragment.ItemNameProvider {
    /**
     * Marker for a parent fragment. When the parent implements it and Constants.isPro is true,
     * getItemCount lists the whole actions array; otherwise the last entry is left out.
     */
    interface ActionListMarker {}

    /**
     * Stays null until getItemCount fills it.
     */
    private Action[] actions = null;

    /**
     * Stores the flag in the arguments bundle. getItemCount reads it to choose the action set, and
     * case 72 passes it on to the action editor; returns this so calls can be chained.
     */
    public ActionListFragment withFlag(int flag) {
        getArgs().putInt("flag", flag);
        return this;
    }

    /**
     * Sets the subtitle, then the flag, and returns this for chaining.
     */
    public ActionListFragment withFlagAndHint(int flag, CharSequence hint) {
        withSubtitle(hint);
        return withFlag(flag);
    }

    /**
     * Joins the two parts with a slash for the subtitle, so "A" and "B" give "A/B".
     */
    public ActionListFragment withFlagAndPair(int flag, CharSequence first, CharSequence second) {
        return withFlagAndHint(flag, first + "/" + second);
    }

    /**
     * Same as the pair version with three parts, so the subtitle becomes "A/B/C".
     */
    public ActionListFragment withFlagAndTriple(int flag, CharSequence first, CharSequence second, CharSequence third) {
        return withFlagAndHint(flag, first + "/" + second + "/" + third);
    }

    @Override
    protected boolean isActionItem(int position) {
        // Only level-providing actions get sub-items, and onItemClick expands them by their level
        // count.
        return actions[position] instanceof Action.LevelProvider;
    }

    @Override
    protected ListItem createItemView(int position) {
        Context context = getContext();
        Action action = actions[position];
        // Without pro, a pro-only action is still listed so the user can see it, but it is
        // disabled and carries the pro-only text as its subtitle; both click handlers also ignore
        // it.
        if (!Constants.isPro && action instanceof ProOnlyAction) {
            ListItem item = new IconItem(action.getTitleForMenu(context), getStringText(R.string.pro_only), getActionIcon(action));
            item.setEnabled(false);
            return item;
        } else
            return new IconItem(action.getTitleForMenu(context), null, getActionIcon(action));
    }

    @Override
    protected ListItem createSubItem(int level) {
        // The expanded row at getCurrentIndex is always a LevelProvider, because only those rows
        // are expanded. The sub-item position is used as the level.
        return new ListItem(((Action.LevelProvider) actions[getCurrentIndex()]).getLevelLabel(getContext(), level));
    }

    @Override
    public String[] getLabels() {
        Context context = getContext();
        // The labels cover the whole actions array, including the last entry that getItemCount may
        // leave out of the list.
        final int count = actions.length;
        String[] labels = new String[count];

        for (int i = 0; i < count; i++)
            labels[i] = actions[i].getTitleForMenu(context).toString();

        return labels;
    }

    @Override
    protected void onItemClick(int position) {
        Action action = actions[position];

        if (!Constants.isPro && action instanceof ProOnlyAction) return;

        // Expands the row into getLevelCount sub-items; the chosen level arrives later in
        // selectSubOption.
        if (action instanceof Action.LevelProvider) {
            selectItemValue(position, ((Action.LevelProvider) action).getLevelCount());
            return;
        }

        int actionId = action.actionId;

        // Ids listed here need more input before an action exists. Most push a picker with tag 1,
        // whose result onPickerResult forwards unchanged. Ids 54, 77 and 92 use their own tags so
        // that onPickerResult can build the action itself. Id 75 and any unlisted id return the
        // action as it is.
        switch (actionId) {
            case 47:
                pushFragmentForResult(new AppSelectFragment().withSubtitle(getTitleText()), 1);
                break;
            case 48:
                pushFragmentForResult(new ActivityListFragment().withSubtitle(getTitleText()), 1);
                break;
            case 53:
                pushFragmentForResult(new GestureRecordListFragment().setSelectable(true).withSubtitle(getTitleText()), 1);
                break;
            case 54: {
                TextInputDialog dialog = new TextInputDialog();
                // Prefills 1000 for the delay. onPickerResult case 2 parses the text as
                // milliseconds.
                dialog.setup(getStringText(R.string.enter_duration), getStringText(R.string.time_in_milliseconds), "1000", 7, 9);
                showDialogForResult(dialog, 2);
                break;
            }
            case 62:
                pushFragmentForResult(new ConditionalActionEditor().withSubtitle(getTitleText()), 1);
                break;
            case 63:
                pushFragmentForResult(new ActionListEditor().setActions(new Action[0], true).withSubtitle(getTitleText()), 1);
                break;
            case 72:
                // Opens the editor on an EditableAction built from the default action and passes
                // the flag along. Bundle.getInt with no default gives 0 when no flag was stored.
                pushFragmentForResult(new ActionEditorFragment().withAction(new Action.EditableAction(Action.getDefaultAction()), getArgs().getInt("flag")).withSubtitle(getTitleText()), 1);
                break;
            case 75:
                // Shows the note and still returns the action right away.
                showMessageRes(R.string.only_if_keyguard_not_secure);
                returnResult(action);
                break;
            case 86:
                pushFragmentForResult(new SuccessiveAdjustFragment().withSubtitle(getTitleText()), 1);
                break;
            case 105:
                pushFragmentForResult(new KeyCodeFragment().withSubtitle(getTitleText()), 1);
                break;
            case 83:
                pushFragmentForResult(new CustomPanelListFragment().setSelectable(true).withSubtitle(getTitleText()), 1);
                break;
            case 84:
                pushFragmentForResult(new SavedActionListEditor().setSelectable(true).withSubtitle(getTitleText()), 1);
                break;
            case 88:
                pushFragmentForResult(new VariableListFragment().withSubtitle(getTitleText()), 1);
                break;
            case 89:
                pushFragmentForResult(new SizeActionFragment().withSubtitle(getTitleText()), 1);
                break;
            case 100:
                showDialogForResult(new ShellCommandDialog(), 1);
                break;
            case 101: {
                pushFragmentForResult(new ActionTimerFragment().withArguments(0, Action.getNoneAction()).withSubtitle(getTitleText()), 1);
                break;
            }
            case 77:
                // Uses tag 77 so that onPickerResult turns the picked package name into a
                // KillAppAction instead of forwarding it.
                pushFragmentForResult(new AppPickerFragment().withSubtitle(getTitleText()), 77);
                break;
            case 78:
                pushFragmentForResult(new ShortcutPickerFragment().withSubtitle(getTitleText()), 1);
                break;
            case 79:
                pushFragmentForResult(new ActionCollectionFragment().withSelectMode(true).withSubtitle(getTitleText()), 1);
                break;
            case 92:
                // onPickerResult case 92 multiplies the seek bar value by 10 to get the vibration
                // duration.
                showDialogForResult(new SeekBarBuilder().withStepRange(getStringText(R.string.vibrate_duration), null, 1, 20, 100, 10), 92);
                break;
            case 93:
                pushFragmentForResult(new RingtonePickerFragment().withSubtitle(getTitleText()), 1);
                break;
            case 94:
                pushFragmentForResult(new FloatingWidgetFragment().withSubtitle(getTitleText()), 1);
                break;
            case 107:
                pushFragmentForResult(new ActionNameFragment().setActions(Action.SubGesturesAction.defaultActions).withSubtitle(getTitleText()), 1);
                break;
            case 108:
                showDialogForResult(new InjectTextDialog(), 1);
                break;
            case 109:
                showDialogForResult(new NotifyDialog(), 1);
                break;
            case 110:
                showDialogForResult(new SpeechDialog(), 1);
                break;
            case 111:
                showDialogForResult(new ToastDialog(), 1);
                break;
            default:
                returnResult(action);
                break;
        }
    }

    @Override
    protected boolean onItemLongClick(int position) {
        Action action = actions[position];

        // The long press is consumed (true) even when a pro-only action gets no menu.
        if (!Constants.isPro && action instanceof ProOnlyAction) return true;

        // A long press on a level action expands it like a click; the menu is offered per level in
        // onSubItemLongClick instead.
        if (action instanceof Action.LevelProvider) {
            selectItemValue(position, ((Action.LevelProvider) action).getLevelCount());
            return true;
        }

        // no action menu for these
        switch (action.actionId) {
            case 0:
            case 1:
            case 47:
            case 48:
            case 51:
            case 53:
            case 54:
            case 61:
            case 62:
            case 63:
            case 68:
            case 72:
            case 77:
            case 78:
            case 79:
            case 83:
            case 84:
            case 86:
            case 92:
            case 93:
            case 94:
            case 100:
            case 101:
            case 105:
            case 108:
            case 109:
            case 110:
            case 111:
                break;
            default:
                showActionMenu(action);
                break;
        }

        return true;
    }

    @Override
    protected void selectSubOption(int option) {
        // Builds the final action from the expanded row, using the chosen sub-item position as its
        // level, then returns it and closes.
        Action action = ((Action.LevelProvider) actions[getCurrentIndex()]).withLevel(option);
        returnResult(action);
    }

    @Override
    protected boolean onSubItemLongClick(int option) {
        // Levels of id 68 get no menu on long press, but the press is still consumed.
        if (actions[getCurrentIndex()].actionId != 68) {
            Action action = ((Action.LevelProvider) actions[getCurrentIndex()]).withLevel(option);
            showActionMenu(action);
        }

        return true;
    }

    @Override
    protected int getItemCount() {
        // A missing flag reads as -1 and falls back to flag 1.
        int flag = getArgs().getInt("flag", -1);
        // Reloaded on every count, so the array always matches the current flag.
        actions = Action.getActionsForFlag(flag == -1 ? 1 : flag);

        // For example, with 10 actions, all 10 rows show only under pro inside a marker parent;
        // otherwise 9 rows show and the last action is hidden.
        return Constants.isPro && findParentFragment() instanceof ActionListMarker ?
            actions.length : (actions.length - 1);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.select_action);
    }

    @Override
    protected void onPickerResult(Bundle result, int tag) {
        if (result == null) return;

        switch (tag) {
            case 1:
                // Tag 1 results are already in their final form, so the bundle goes to this
                // fragment's own caller unchanged before closing.
                sendResult(result);
                closeSelf();
                break;
            case 2: {
                CharSequence duration = result.getCharSequence("result");
                // No text closes the picker without a result.
                if (duration == null) {
                    closeSelf();
                    return;
                }
                try {
                    // For example, "1500" returns a DelayAction of 1500. Text that is not an
                    // integer is only logged, and the list stays open.
                    int milliseconds = Integer.parseInt(duration.toString());
                    returnResult(new Action.DelayAction(milliseconds));
                } catch (NumberFormatException e) {Logger.error(e);}
                break;
            }
            case 77: {
                String packageName = result.getString("result");
                // If no package came back, the list stays open.
                if (packageName == null) return;
                returnResult(new Action.KillAppAction(packageName));
                break;
            }
            case 92: {
                // For example, a seek bar value of 20 gives 200. A missing or zero value gives 0,
                // so nothing is returned and the list stays open.
                int duration = result.getInt("result", 0) * 10;
                if (duration <= 0) return;
                returnResult(new Action.VibrateAction(duration));
                break;
            }
        }
    }
}
