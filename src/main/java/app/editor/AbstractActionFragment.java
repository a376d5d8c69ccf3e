/*
 * Base list fragment that runs an action's long-press menu, opens the editor for each action type,
 * and passes the finished result to the subclass. showActionMenuWithFlags saves the action, the
 * caller's result code and a flag in the fragment's args, builds the entries with buildMenuItems,
 * and opens a choice dialog under code 65535. onFragmentResult handles the internal codes 65535 to
 * 65538 itself and sends other results to onActionResult. The clipboard is a parcelable kept under
 * the key "clipboard" in the base activity's extras rather than in this fragment. A menu must be
 * opened before its choice arrives, because later steps read the action and code back from the
 * args.
 */
package app.editor;

import android.app.ActionBar;
import android.os.Bundle;

import app.core.Action;
import app.core.SettingsStore;
import app.dialog.KeyEventDialog;
import app.info.ActionInfoDialog;
import app.dialogs.SetVariableDialog;
import app.dialog.ToastDialog;
import app.dialog.InjectTextDialog;
import app.dialog.NotifyDialog;
import app.dialog.ShellCommandDialog;
import app.dialog.SpeechDialog;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.ui.ConfirmDialog;
import app.ui.ElemActivity.ElemDialog;
import app.ui.ShareDialog;
import app.ui.TextInputDialog;
import app.util.ActionHandler;
import app.util.Constants;
import app.util.Logger;

import com.landetro.xedgepro.R;
import com.landetro.xedgepro.ui.ActivityPerformAction;

import java.util.ArrayList;

/**
 * Subclasses implement onActionResult. For paste, delay and activity conversion, that call gets
 * the fragment args with the new Action under "result" and the caller's code. For other codes it
 * gets whatever Bundle the editor sent back.
 */
public abstract class AbstractActionFragment extends BaseListFragment {

    // methods to send action to editors
    private void openEditor(final Action action, int code) {
        // Picks an editor by actionId and starts it for a result. An id with no case opens nothing
        // and sends no result. Most branches pass code through, so the editor's result goes
        // straight to onActionResult. The delay and activity branches use internal codes so the
        // result can be converted first.
        switch (action.actionId) {
            case 63: {// MultiAction
                Action.MultiAction multiAction = (Action.MultiAction) action;
                Action[] actions = multiAction.actions;
                // A MultiAction with a null array opens no editor and sends no result.
                if (actions == null) return;
                int size = actions.length;
                // The editor gets a new array holding the same Action references, so entries
                // replaced in that array are not written into multiAction.actions.
                Action[] actionClone = new Action[size];
                System.arraycopy(actions, 0, actionClone, 0, size);
                pushFragmentForResult(new ActionListEditor().setActions(actionClone, true), code);
                break;
            }

            case 100:// ShellCommandAction
                Action.ShellCommandAction shCmd = (Action.ShellCommandAction) action;
                showDialogForResult(new ShellCommandDialog().create(shCmd.command, shCmd.enabled, shCmd.hidden), code);
                break;

            case 61:// ExecCommandAction
                Action.ExecCommandAction script = (Action.ExecCommandAction) action;
                // ExecCommandAction reuses the shell command dialog with its script as the command
                // and the hidden flag always false.
                showDialogForResult(new ShellCommandDialog().create(script.script, script.enabled, false), code);
                break;

            case 101:// RepeatAction
                Action.RepeatAction repeatAction = (Action.RepeatAction) action;
                pushFragmentForResult(new ActionTimerFragment().withArguments(repeatAction.count, repeatAction.body), code);
                break;

            case 105:// InjectKeyEventAction
                Action.InjectKeyEventAction keyEvent = (Action.InjectKeyEventAction) action;
                showDialogForResult(new KeyEventDialog().create(keyEvent.keyCode, keyEvent.pressType, keyEvent.modifiers), code);
                break;

            case 107: {// SubGesturesAction
                ActionNameFragment fragment = new ActionNameFragment();
                Action.SubGesturesAction gesturesAction = (Action.SubGesturesAction) action;
                fragment.setActions(gesturesAction.actions);
                // The subtitle is whatever setNextSubTitle stored last. If it was never called,
                // Bundle.getCharSequence returns null.
                fragment.withSubtitle(getArgs().getCharSequence("next_sub_title"));
                pushFragmentForResult(fragment, code);
                break;
            }

            case 108:// InjectTextAction
                Action.InjectTextAction injectText = (Action.InjectTextAction) action;
                showDialogForResult(new InjectTextDialog().create(injectText.text), code);
                break;

            case 109:// NotifyAction
                Action.NotifyAction notifyAction = (Action.NotifyAction) action;
                showDialogForResult(new NotifyDialog().create(notifyAction.notifyText, notifyAction.notifyId), code);
                break;

            case 110:// SpeechAction
                Action.SpeechAction speechAction = (Action.SpeechAction) action;
                showDialogForResult(new SpeechDialog().create(speechAction.speechText), code);
                break;

            case 111:// ToastAction
                Action.ToastAction toastAction = (Action.ToastAction) action;
                showDialogForResult(new ToastDialog().create(toastAction.text), code);
                break;

            case 54: {// DelayAction
                Action.DelayAction delayAction = (Action.DelayAction) action;
                TextInputDialog dialog = new TextInputDialog();
                dialog.setup(getStringText(R.string.enter_duration), getStringText(R.string.time_in_milliseconds),
                        Integer.toString(delayAction.delayMs), 1, 9);
                // Uses 65538 rather than the caller's code, so onFragmentResult can turn the text
                // into a DelayAction first. The caller's code stays in the args.
                showDialogForResult(dialog, 65538);
                break;
            }

            case 62:// ConditionalAction
                Action.ConditionalAction conditionalAction = (Action.ConditionalAction) action;
                pushFragmentForResult(new ConditionalActionEditor().setConditions(conditionalAction.condition,
                        conditionalAction.thenAction, conditionalAction.elseAction), code);
                break;

            case 72: {// EditableAction
                Action.EditableAction editableAction = (Action.EditableAction) action;
                Bundle args = getArgs();
                // Flag and code come from the args that showActionMenuWithFlags saved, so the code
                // parameter is overwritten. The edit_icon_and_label menu entry wraps any action in
                // an EditableAction so that it reaches this branch.
                AbstractActionFragment fragment = new ActionEditorFragment().withAction(editableAction, args.getInt("flag"));
                code = args.getInt("code");
                pushFragmentForResult(fragment, code);
                break;
            }

            case 76:
            case 114: {
                // activity actions only offer dropping their parameters
                ElemDialog dialog = new ConfirmDialog().setMessage(getStringText(R.string.remove_activity_params));
                // Code 65536: on confirm, onFragmentResult converts the activity action into its
                // component form.
                showDialogForResult(dialog, 65536);
                break;
            }

            case 88: {// SetVariableAction
                Action.SetVariableAction varAction = (Action.SetVariableAction) action;
                // The dialog starts with the variable's current name, operator and expression, and
                // its result goes back under the caller's code.
                ElemDialog dialog = new SetVariableDialog().create(varAction.variable, varAction.operator, varAction.expression);
                showDialogForResult(dialog, code);
                break;
            }
        }
    }

    // menu building
    private int[] buildMenuItems(int id, boolean editable) {
        // Entries are string resource ids in display order, and the same ids are the keys that
        // onFragmentResult switches on. For example, a DelayAction (54) that is editable, with an
        // empty clipboard and no icon entry, gives edit_action, copy, perform, put_on_launcher,
        // export_as_command, action_info.
        ArrayList<Integer> items = new ArrayList<>();
        boolean hasEditor = true;
        // These ids should match the cases in openEditor. An id listed here without a case there
        // gets an Edit entry that opens nothing.
        switch (id) {
            case 61:// ExecCommandAction
            case 62:// ConditionalAction
            case 63:// MultiAction
            case 54:// DelayAction
            case 100:// ShellCommandAction
            case 101:// RepeatAction
            case 107:// SubGesturesAction
            case 105:// InjectKeyEventAction
            case 108:// InjectTextAction
            case 109:// NotifyAction
            case 88:// SetVariableAction
            case 110:// SpeechAction
            case 72:// EditableAction
            case 76:
            case 114:
            case 111:// ToastAction
                break;

            default:
                hasEditor = false;
        }

        if (editable) {
            if (hasEditor) {
                items.add(R.string.edit_action);
            }

            //noinspection ConstantConditions
            if (Constants.ICON_EDITING_ENABLED && (this instanceof ActionListFragment.ActionListMarker)) {
                items.add(R.string.edit_icon_and_label);
            }
        }

        items.add(android.R.string.copy);
        if (editable) {
            //noinspection ConstantConditions
            Action action = getBaseActivity().getExtras().getParcelable("clipboard");
            if (action != null) {
                items.add(android.R.string.paste);
            }
        }

        // Ids 0, 1, 51, 68, 106 and 107 get no perform, launcher or export entries. Every other id
        // gets all three.
        switch (id) {
            case 0:
            case 1:
            case 51:
            case 68:
            case 107:// SubGesturesAction
            case 106:
                break;

            default:
                items.add(R.string.perform);
                items.add(R.string.put_on_launcher);
                items.add(R.string.export_as_command);
        }

        items.add(R.string.action_info);

        // Copied into an int[] so the list fits Bundle.putIntArray in showActionMenuWithFlags.
        int size = items.size();
        int[] menuItems = new int[size];
        for (int i = 0; i < size; ++i) {
            menuItems[i] = items.get(i);
        }
        return menuItems;
    }

    @Override
    final protected void onFragmentResult(Bundle args, int code) {
        if (null == args) return;

        Action action;
        ElemDialog dialog;
        switch (code) {
            // 修改动作后的保存操作
            case 65536://alert action
                // A declined confirm dialog ends here and the action is left as it was.
                if (!args.getBoolean("result")) return;
                //noinspection ConstantConditions
                args = getArgs();
                action = args.getParcelable("action");
                if (action instanceof Action.ActivityIntentAction) {
                    action = ((Action.ActivityIntentAction) action).toComponentAction();
                } else if (action instanceof Action.ActivityUserAction) {
                    action = ((Action.ActivityUserAction) action).toComponentAction();
                } else {
                    // Only the two activity action classes can be converted. Anything else ends
                    // without a result.
                    action = null;
                }
                if (action != null) {
                    args.putParcelable("result", action);
                    code = args.getInt("code");
                } else {
                    return;
                }
                break;

            case 65538:// delay action
                // For example, the text "1500" becomes DelayAction(1500) under the caller's code.
                // Text such as "abc", or a number beyond int range, throws NumberFormatException,
                // which is logged, and nothing is returned.
                CharSequence timeInMs = args.getCharSequence("result");
                if (timeInMs != null) {
                    try {
                        int delayMs = Integer.parseInt(timeInMs.toString());
                        args = getArgs();
                        action = new Action.DelayAction(delayMs);
                        args.putParcelable("result", action);
                        code = args.getInt("code");
                        // This break leaves the switch and reaches onActionResult. Only null text
                        // or a failed parse falls through to the return below.
                        break;
                    } catch (NumberFormatException e) {
                        Logger.error(e);
                    }
                }
                return;

            case 65535://action menu
                // The dialog returns a list position, with -1 when nothing was chosen. The saved
                // items array maps that position back to a resource id, so position 0 of
                // [edit_action, copy, ...] means edit_action.
                int which = args.getInt("result", -1);
                if (which < 0) return;
                args = getArgs();
                int[] items = args.getIntArray("items");
                if (null == items) return;
                which = items[which];
                // Paste is handled before the saved action is read. The clipboard action goes to
                // onActionResult under the caller's code as if an editor had produced it. It stays
                // in the extras, so it can be pasted again.
                if (which == android.R.string.paste) {
                    action = getBaseActivity().getExtras().getParcelable("clipboard");
                    if (null == action) return;
                    args.putParcelable("result", action);
                    onActionResult(args, args.getInt("code"));
                    return;
                }

                action = args.getParcelable("action");
                if (action == null) return;

                switch (which) {
                    case R.string.perform:
                        ActivityPerformAction.perform(getAppContext(), action);
                        return;

                    case R.string.put_on_launcher:
                        ActionHandler.putOnLauncher(getAppContext(), action);
                        return;

                    case R.string.export_as_command:
                        String extra = null;
                        try {
                            SettingsStore prefs = getAppInstance().getSettings();
                            // If the settings are missing or option 32 is off, a note starting
                            // with '#' is passed as the share dialog's extra text. An exception
                            // while reading the settings is logged and leaves extra null.
                            if ((prefs == null) || !prefs.getBoolean(32)) {
                                extra = "#" + getStringText(R.string.perform_by_broadcast_not_allowed);
                            }
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                        dialog = new ShareDialog().create(action.getTitle(getAppContext()), Action.toAdbCommand(action), extra);
                        // Results under 65537 are dropped below, so the share and info dialogs
                        // only display.
                        showDialogForResult(dialog, 65537);
                        return;

                    case R.string.action_info:
                        dialog = new ActionInfoDialog().create(action);
                        showDialogForResult(dialog, 65537);
                        return;

                    case android.R.string.copy:
                        //noinspection ConstantConditions
                        getBaseActivity().getExtras().putParcelable("clipboard", action);
                        return;

                    case R.string.edit_icon_and_label:
                        // A non-editable action is wrapped in an EditableAction, then falls
                        // through so openEditor takes its id 72 branch.
                        if (72 != action.actionId) {
                            action = new Action.EditableAction(action);
                        }
                        // fall through
                    case R.string.edit_action:
                        openEditor(action, args.getInt("code"));
                        return;

                    default:
                        return;
                }

            case 65537:
                return;
        }

        // By this point, args and code are either the untouched dialog result or the fragment args
        // with a new action and the caller's code.
        onActionResult(args, code);
    }

    protected abstract void onActionResult(Bundle args, int code);

    //<editor-fold desc="public utility methods">
    protected void pushTitledList(int flag, int code) {
        // The current action bar title is passed to the action list as its hint, or null when the
        // activity has no action bar.
        ActionBar actionBar = getActivity().getActionBar();
        CharSequence title = (actionBar != null) ? actionBar.getTitle() : null;
        pushFragmentForResult(new ActionListFragment().withFlagAndHint(flag, title), code);
    }

    protected void showActionMenu(Action action, int resultId, int flag) {
        // Opens the full menu, with edit and paste entries allowed.
        showActionMenuWithFlags(action, resultId, flag, true);
    }

    protected void showActionMenuWithFlags(Action action, int resultId, int flag, boolean fullMenu) {
        // These three values are read back by onFragmentResult and openEditor after the user
        // picks. A later call overwrites them, so only the most recent menu's action can be
        // edited.
        Bundle args = getArgs();
        args.putParcelable("action", action);
        args.putInt("code", resultId);
        args.putInt("flag", flag);

        Action clipboard = getBaseActivity().getExtras().getParcelable("clipboard");
        // fullMenu is passed as the editable flag. When it is false, the edit, icon and paste
        // entries are left out.
        int[] items = buildMenuItems(action.actionId, fullMenu);
        CharSequence[] menuItems = new CharSequence[items.length];
        for (int i = 0; i < items.length; ++i) {
            menuItems[i] = getStringText(items[i]);
            // The paste label gets the clipboard action's title appended, giving text of the form
            // Paste(title).
            if ((items[i] == android.R.string.paste) && (clipboard != null)) {
                menuItems[i] = menuItems[i] + "(" + clipboard.getTitle(getActivity()) + ")";
            }
        }
        // Stored so the chosen position can be mapped back to a resource id in onFragmentResult.
        args.putIntArray("items", items);
        showDialogForResult(new ChoiceDialog().setItems(menuItems), 65535);
    }

    /**
     * 配合showActionMenu()/showActionMenuWithFlags()方法使用, 设置下一级菜单的标题(编辑动作的时候使用)
     * @param title 标题
     */
    protected void setNextSubTitle(CharSequence title) {
        // In the code shown, only the SubGesturesAction branch of openEditor reads this value.
        Bundle args = getArgs();
        args.putCharSequence("next_sub_title", title);
    }
    //</editor-fold>
}
