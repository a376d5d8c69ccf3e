/*
 * Edits the list of schedules, each pairing a time and either weekdays or months and days of month
 * with an action and an enabled flag. getItemCount loads the list from args or starts an empty
 * one, and every other method reads the field it sets. Each schedule row expands to three sub
 * rows, whose clicks open pickers that answer through onActionResult for the selected row. Edits
 * change only the in-memory list and set the "changed" flag in args. The save button writes the
 * list through ScheduleList.save, and back asks to save when something changed.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import app.core.Action;
import app.core.Schedule;
import app.ui.ChoiceDialog;
import app.ui.ChoicePicker;
import app.ui.ConfirmDialog;
import app.ui.TextInputDialog;
import app.ui.TimePickerDialog;
import app.util.Formatter;

import com.landetro.xedgepro.R;

public class ScheduleEditorFragment extends AbstractActionFragment implements ActionListFragment.ActionListMarker {
    /**
     * Null until getItemCount runs; onSaveInstanceState puts it in args so unsaved edits survive
     * recreation.
     */
    private Schedule.ScheduleList schedules;

    @Override
    protected boolean isActionItem(int position) { return position < schedules.size(); }
    @Override
    protected View createItemView(int position) {
        if (position < schedules.size()) {
            final Schedule schedule = schedules.get(position);
            Context context = getContext();
            CheckBoxItem v = new CheckBoxItem(schedule.getTitle(), schedule.action.getTitle(context), schedule.enabled);
            v.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a real change of state updates the schedule and sets the changed flag.
                    if (schedule.enabled != isChecked) {
                        schedule.enabled = isChecked;
                        // The outer instance is named because this runs inside the anonymous
                        // listener.
                        ScheduleEditorFragment.this.getArgs().putBoolean("changed", true);
                    }
                }
            });
            return v;
        }
        return createAddItem();
    }
    @Override
    protected View createSubItem(int position) {
        // Sub rows of an expanded schedule are: 0 time, 1 weekdays or months and days, 2 action.
        // The count passed to selectItemValue must stay 3.
        Schedule schedule = schedules.get(getCurrentIndex());
        switch (position) {
            case 0:
                return new ListItem(schedule.getTimeText());

            case 1:
                if (schedule instanceof Schedule.WeekSchedule) {
                    Schedule.WeekSchedule wSchedule = (Schedule.WeekSchedule) schedule;
                    return new ListItem(Formatter.formatDaysOfWeek(wSchedule.weekday));

                } else if (schedule instanceof Schedule.DateSchedule) {
                    Schedule.DateSchedule dSchedule = (Schedule.DateSchedule) schedule;
                    // Date schedules show the months as main text and the days of the month as sub
                    // text.
                    return new ListItem(Formatter.formatMonths(dSchedule.months),
                            Formatter.formatDaysOfMonth(getContext(), dSchedule.days));
                }
                // falls through

            case 2:
                return new IconItem(schedule.action.getTitle(getContext()), null, getActionIcon(schedule.action));
        }
        // Positions outside 0 to 2 get an empty row.
        return new ListItem(null);
    }
    @Override
    protected void onItemClick(int position) {
        if (position < schedules.size()) {
            // 3 is the number of sub rows built by createSubItem.
            selectItemValue(position, 3);
        } else {
            // The index chosen here decides the type in DIALOG_CREATE_SCHEDULE: 0 gives a week
            // schedule, 1 a date schedule.
            showDialogForResult(new ChoiceDialog().setItems(
                    new CharSequence[] {
                            getStringText(R.string.as_week),
                            getStringText(R.string.as_date)
                    }
            ), DIALOG_CREATE_SCHEDULE);
        }
    }
    @Override
    protected boolean onItemLongClick(int position) {
        if (position < schedules.size()) {
            Schedule schedule = schedules.get(position);
            int[] dialogItems = new int[] {
                    schedule.enabled ? R.string.disable : R.string.enable,
                    R.string.rename,
                    R.string.move_up,
                    R.string.move_down,
                    R.string.delete
            };
            // Stored in args so the result handler can map the chosen index back to a string code,
            // since the first entry depends on the enabled state.
            getArgs().putIntArray("dialog_items", dialogItems);

            CharSequence[] items = new CharSequence[dialogItems.length];
            for (int i = 0; i < items.length; ++i) {
                items[i] = getStringText(dialogItems[i]);
            }

            showDialogForResult(new ChoiceDialog().setItems(items), DIALOG_SCHEDULE_OP);
            return true;

        } else {
            return super.onItemLongClick(position);
        }
    }
    @Override
    protected void selectSubOption(int position) {
        Schedule schedule = schedules.get(getCurrentIndex());
        switch (position) {
            case 0: // time
                // The picker starts from the schedule's current hour and minute.
                showDialogForResult(new TimePickerDialog().withTime(null, schedule.hour, schedule.minute), DIALOG_TIME);
                break;

            case 1: // date or weekday
                if (schedule instanceof Schedule.WeekSchedule) {
                    Schedule.WeekSchedule wSchedule = (Schedule.WeekSchedule) schedule;
                    showDialogForResult(new ChoicePicker().setChoices(Formatter.dayOfWeekLabels(), wSchedule.weekday),
                            DIALOG_WEEK_PICKER);

                } else if (schedule instanceof Schedule.DateSchedule) {
                    // A date schedule first asks which part to change, and the answer opens the
                    // matching picker.
                    showDialogForResult(new ChoiceDialog().setItems(
                            new CharSequence[] {
                                    getStringText(R.string.modify_months),
                                    getStringText(R.string.modify_days_of_month)
                            }), DIALOG_MODIFY_DATE);
                }
                break;

            case 2: // action
                pushFragmentForResult(new ActionListFragment().withFlagAndPair(6, getStringText(R.string.schedule),
                        schedules.get(getCurrentIndex()).getTitle()), DIALOG_ACTION_MENU);
                break;
        }
    }
    @Override
    protected boolean onSubItemLongClick(int position) {
        // Only the action row has a long-click menu; every sub row returns true, so the base
        // handling never runs.
        if (position == 2) {
            showActionMenu(schedules.get(getCurrentIndex()).action, DIALOG_ACTION_MENU, 6);
        }
        return true;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the edited list into args, where getItemCount reads it back after recreation.
        getArgs().putParcelable("schedules", schedules);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void handleBack() {
        if (getArgs().getBoolean("changed", false)) {
            // The confirm answer is handled in the DIALOG_SAVE case of onActionResult.
            showDialogForResult(new ConfirmDialog().setMessage(getStringText(R.string.check_save_message)), DIALOG_SAVE);
        } else {
            super.handleBack();
        }
    }

    @Override
    protected int getItemCount() {
        // Loads the field on the first call (from args after a recreation), so the other methods
        // depend on this having run. The count includes the "add" row, e.g. 2 schedules give 3 rows.
        if (schedules == null && (schedules = getArgs().getParcelable("schedules")) == null) {
            schedules = new Schedule.ScheduleList();
        }
        return schedules.size() + 1;
    }
    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.schedule);
        addActionButton(R.drawable.ic_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });
    }
    private void saveChanges() {
        Bundle args = getArgs();
        if (args.getBoolean("changed", false)) {
            try {
                // The flag is cleared only after the save succeeds, so a failure shows the error
                // and keeps the list marked as changed.
                schedules.save(getContext());
                args.putBoolean("changed", false);
            } catch (Throwable e) { showError(e); }
        }
    }

    private static final int DIALOG_TIME = 1;
    private static final int DIALOG_WEEK_PICKER = 2;
    private static final int DIALOG_MODIFY_DATE = 3;
    private static final int DIALOG_MODIFY_MONTHS = 4;
    private static final int DIALOG_MODIFY_DAYS = 5;
    private static final int DIALOG_ACTION_MENU = 6;
    private static final int DIALOG_SCHEDULE_OP = 7;
    private static final int DIALOG_RENAME = 8;
    private static final int DIALOG_CREATE_SCHEDULE = 9;
    private static final int DIALOG_SAVE = 10;
    @Override
    protected void onActionResult(Bundle result, int code) {
        // Every result applies to the schedule at the last selected row.
        final int position = getSelectedPosition();
        switch (code) {
            case DIALOG_TIME: { // time picker
                Schedule schedule = schedules.get(position);
                // A missing key keeps the old value.
                schedule.hour = result.getInt("hour", schedule.hour);
                schedule.minute = result.getInt("minute", schedule.minute);
                ((ListItem) getSubItemView(0)).setText(schedule.getTimeText());
                ((ListItem) getItemView(position)).setText(schedule.getTitle());
                break;
            }

            case DIALOG_WEEK_PICKER: { // day of week picker
                Schedule.WeekSchedule schedule = (Schedule.WeekSchedule) schedules.get(position);
                // A missing result sets the weekday value to 0.
                schedule.weekday = result.getInt("result", 0);
                ((ListItem) getSubItemView(1)).setText(Formatter.formatDaysOfWeek(schedule.weekday));
                break;
            }

            case DIALOG_MODIFY_DATE: { // [choice, months or days of month]
                int which = result.getInt("result", -1);
                Schedule.DateSchedule schedule = (Schedule.DateSchedule) schedules.get(position);
                if (which == 0) {
                    showDialogForResult(new ChoicePicker().setChoices(Formatter.monthLabels(), schedule.months),
                            DIALOG_MODIFY_MONTHS);
                } else if (which == 1){
                    showDialogForResult(new ChoicePicker().setChoices(Formatter.dayOfMonthLabels(getContext()), schedule.days),
                            DIALOG_MODIFY_DAYS);
                }
                // This only opens the next picker, so it returns without setting the changed flag;
                // the picker's own result sets it.
                return;
            }

            case DIALOG_MODIFY_MONTHS: { // months picker
                Schedule.DateSchedule schedule = (Schedule.DateSchedule) schedules.get(position);
                schedule.months = result.getInt("result", schedule.months);
                ((ListItem) getSubItemView(1)).setText(Formatter.formatMonths(schedule.months));
                break;
            }

            case DIALOG_MODIFY_DAYS: { // days of month picker
                Schedule.DateSchedule schedule = (Schedule.DateSchedule) schedules.get(position);
                // Months update the main text and days the sub text of sub row 1, matching the
                // layout from createSubItem.
                schedule.days = result.getInt("result", schedule.days);
                ((ListItem) getSubItemView(1)).setSubText(Formatter.formatDaysOfMonth(getContext(), schedule.days));
                break;
            }

            case DIALOG_ACTION_MENU: { // action picked
                Action action = result.getParcelable("result");
                if (action == null) { return; }
                // Both the action sub row and the main row's sub text show the new action's title.
                schedules.get(position).action = action;

                IconItem item = (IconItem) getSubItemView(2);
                Context context = item.getContext();
                item.setText(action.getTitle(context));
                item.setImageDrawable(getActionIcon(action));

                ((ListItem) getItemView(position)).setSubText(action.getTitle(context));
                break;
            }

            case DIALOG_SCHEDULE_OP: {
                // which indexes the labels stored by onItemLongClick; a negative index or a
                // missing array ends here.
                int which = result.getInt("result");
                int[] items = getArgs().getIntArray("dialog_items");
                if (items == null || which < 0) { return; }
                switch(items[which]) {
                    // Only the check box is changed, and the return skips the flag here; the
                    // schedule's enabled field is updated by the check listener from
                    // createItemView.
                    case R.string.enable:
                        ((CheckBoxItem) getItemView(position)).setChecked(true);
                        return;

                    case R.string.disable:
                        ((CheckBoxItem) getItemView(position)).setChecked(false);
                        return;

                    case R.string.delete:
                        // Delete, move up and move down leave the switch with break, so the list
                        // is marked changed below.
                        schedules.remove(position);
                        notifyItemRemoved(position);
                        break;

                    case R.string.rename:
                        Schedule schedule = schedules.get(position);
                        // The new name arrives later as DIALOG_RENAME, so nothing is marked
                        // changed yet.
                        showDialogForResult(new TextInputDialog().setup(getStringText(R.string.enter_name), null, schedule.name),
                                DIALOG_RENAME);
                        return;

                    case R.string.move_up:
                        if (position < 1) { return; }
                        schedules.moveUp(position);
                        moveItem(position, position - 1);
                        break;

                    case R.string.move_down:
                        // The last schedule cannot move down: with 3 schedules, position 2 gives 3
                        // >= 3.
                        if (position + 1 >= schedules.size()) { return; }
                        schedules.moveDown(position);
                        moveItem(position, position + 1);
                        break;
                }
                break;
            }

            case DIALOG_RENAME: {
                Schedule schedule = schedules.get(position);
                CharSequence name = result.getCharSequence("result");
                // An empty or missing name is stored as null.
                schedule.name = (name != null && name.length() != 0) ? name.toString() : null;
                ((ListItem) getItemView(position)).setText(schedule.getTitle());
                break;
            }

            case DIALOG_CREATE_SCHEDULE: {
                int which = result.getInt("result", -1);
                if (which == 0) {
                    schedules.add(new Schedule.WeekSchedule());
                } else if (which == 1){
                    schedules.add(new Schedule.DateSchedule());
                } else {
                    return;
                }
                // The new schedule takes the index the add row had, e.g. with 2 schedules it goes
                // to 2 and the add row moves to 3.
                notifyItemInserted(schedules.size() - 1);
                break;
            }

            // Closes whether or not the user chose to save, unless the save failed and left the
            // list changed. The return skips marking the list changed again.
            case DIALOG_SAVE:
                if (result.getBoolean("result", false)) {
                    saveChanges();
                    if (getArgs().getBoolean("changed", false)) return;
                }
                closeSelf();
                return;

            default:
                break;
        }
        // Reached by every case that breaks instead of returning, including default with an
        // unknown code.
        getArgs().putBoolean("changed", true);
    }
}
