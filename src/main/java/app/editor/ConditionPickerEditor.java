/*
 * Shows every condition type and returns a built Condition to the fragment that opened the picker.
 * Types with no parameters return at once from onItemClick. Other types open a dialog or a nested
 * picker, and onFragmentResult finishes them according to the request code. For And and Or, the
 * first operand is picked in a nested picker and stored under "first" in the arguments; a second
 * picker is then pushed, and the two results are combined. A time period asks for a start time and
 * then an end time, keeping the start in the arguments between the two dialogs.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;

import app.core.Condition;
import app.core.WifiScanner;
import app.dialogs.VariableConditionDialog;
import app.dialogs.BatteryLevelDialog;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.ui.ChoicePicker;
import app.ui.TextInputDialog;
import app.ui.TimePickerDialog;
import app.util.Formatter;

public class ConditionPickerEditor extends BaseListFragment implements BaseListFragment.ItemNameProvider {

    /**
     * Row positions index this array directly in createItemView, getLabels and onItemClick, so its
     * order is the order of the list.
     */
    private static final Condition[] conditionTypes = Condition.getAllTypes();

    /**
     * Non-null only while a Wi-Fi scan is waiting for its result.
     */
    private WifiScanner wifiScanner = null;

    private void returnCondition(Condition condition) {
        sendParcelableResult("result", condition);
    }

    /**
     * The first operand is kept in the arguments so that request 3 or 5 can read it once the
     * second picker returns. The push is posted to the view, so it runs after the current result
     * handling has returned. If there is no view, no second picker opens and this picker stays
     * open.
     */
    private void chainSecondCondition(Condition first, final int requestCode) {
        getArgs().putParcelable("first", first);
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    pushFragmentForResult(new ConditionPickerEditor(), requestCode);
                    showMessageRes(R.string.select_second_condition);
                }
            });
        }
    }

    @Override
    protected void onFragmentResult(Bundle result, int requestCode) {
        // A null result returns before closeSelf(), so the picker stays open.
        if (result == null) return;

        switch (requestCode) {
            case 7: { // get start time
                // A missing hour reads as -1; the case then breaks, so the picker closes without a
                // result.
                int hour = result.getInt("hour", -1);
                int minute = result.getInt("minute");
                if (hour != -1) {
                    Bundle args = getArgs();
                    args.putInt("hour", hour);
                    args.putInt("minute", minute);

                    // the end time starts twelve hours later
                    hour += 12;
                    // For example, a start of 20:30 gives 32, which wraps to a proposed end of
                    // 08:30.
                    if (hour >= 24) {
                        hour -= 24;
                    }

                    TimePickerDialog dialog = new TimePickerDialog().withTime(getStringText(R.string.time_to), hour, minute);
                    showDialogForResult(dialog, 8);
                    return;
                }
                break;
            }
            case 8: { // get end time
                int hour = result.getInt("hour", -1);
                int minute = result.getInt("minute");
                if (hour != -1) {
                    Bundle args = getArgs();
                    // These are the start time that request 7 stored.
                    int fromHour = args.getInt("hour");
                    int fromMinute = args.getInt("minute");
                    // A zero-length period is rejected. Returning here skips closeSelf(), so the user
                    // can pick again.
                    if (fromHour == hour && fromMinute == minute) {
                        showMessageRes(R.string.condition_invalid);
                        return;
                    } else {
                        // An end earlier than the start, such as 22:00 to 06:00, passes this
                        // check; only identical times are refused.
                        returnCondition(new Condition.TimePeriodCondition(fromHour, fromMinute, hour, minute));
                    }
                }
                break;
            }
            case 9:
                returnCondition(new Condition.DayOfWeekCondition(result.getInt("result")));
                break;
            case 10:
                returnCondition(new Condition.DayOfMonthCondition(result.getInt("result")));
                break;
            case 11:
                returnCondition(new Condition.MonthCondition(result.getInt("result")));
                break;
            case 12:
                // The scan callback stores the SSIDs, and the returned index is checked against
                // them before use.
                String[] ssids = getArgs().getStringArray("ssids");
                if (ssids == null) break;
                int index = result.getInt("result", -1);
                if (index < 0 || index >= ssids.length) break;
                returnCondition(new Condition.WifiNetworkCondition(ssids[index]));
                break;
            case 13:
                final CharSequence ssid = result.getCharSequence("result");
                if (ssid == null) break;
                returnCondition(new Condition.WifiNetworkCondition(ssid.toString()));
                break;
            case 14:
                final String focusedApp = result.getString("result");
                if (focusedApp == null) break;
                returnCondition(new Condition.AppFocusedCondition(focusedApp));
                break;
            case 15:
                index = result.getInt("result", -1);
                // 0 and 1 match the portrait and landscape items of the orientation dialog, and 1
                // means landscape. Any other value closes the picker without a result.
                if (index != 0 && index != 1) break;
                returnCondition(new Condition.OrientationCondition(index == 1));
                break;
            // The variable and battery dialogs both use request 1, and their result bundle goes
            // back to the caller as it is.
            case 1: // the dialog's result is passed on unchanged
                sendResult(result);
                break;
            default:
                Condition condition = result.getParcelable("result");
                if (condition == null) break;
                // Requests 2 and 4 return before closeSelf() so this picker stays alive to receive
                // the second operand. Requests 3 and 5 combine it with the stored first one.
                switch (requestCode) {
                    case 2:
                        chainSecondCondition(condition, 3);
                        return;
                    case 3:
                        returnCondition(new Condition.AndCondition(getArgs().getParcelable("first"), condition));
                        break;
                    case 4:
                        chainSecondCondition(condition, 5);
                        return;
                    case 5:
                        returnCondition(new Condition.OrCondition(getArgs().getParcelable("first"), condition));
                        break;
                    case 6:
                        returnCondition(new Condition.NotCondition(condition));
                        break;
                    default:
                        break;
                }
        }
        // Every path that does not return early closes the picker, including those that sent no
        // result, such as a null condition or an unknown request code.
        closeSelf();
    }

    @Override
    public String[] getLabels() {
        Context context = getContext();
        int count = conditionTypes.length;
        String[] names = new String[count];
        for (int i = 0; i < count; ++i) {
            names[i] = conditionTypes[i].getLabel(context).toString();
        }
        return names;
    }

    @Override
    protected View createItemView(int position) {
        return new ListItem(conditionTypes[position].getLabel(getContext()));
    }

    @Override
    protected void onItemClick(int position) {
        switch (conditionTypes[position].nameRes) {
            case 1: // and
                // And and Or use different request codes for the first operand (2 and 4), so the
                // result handler knows which combination and which follow-up code (3 or 5) to use.
                pushFragmentForResult(new ConditionPickerEditor(), 2);
                showMessageRes(R.string.select_first_condition);
                return;
            case 2: // or
                pushFragmentForResult(new ConditionPickerEditor(), 4);
                showMessageRes(R.string.select_first_condition);
                return;
            case 3: // not
                pushFragmentForResult(new ConditionPickerEditor(), 6);
                return;
            case 27: // time period
                Formatter formatter = new Formatter();
                // The start dialog begins at the hour and minute reported by a new Formatter.
                TimePickerDialog dialog = new TimePickerDialog().withTime(getStringText(R.string.time_from), formatter.getHour(), formatter.getMinute());
                showDialogForResult(dialog, 7);
                return;
            case 28:
                showDialogForResult(new ChoicePicker().setChoices(Formatter.dayOfWeekLabels(), 0), 9);
                return;
            case 29:
                showDialogForResult(new ChoicePicker().setChoices(Formatter.dayOfMonthLabels(getContext()), 0), 10);
                return;
            case 30:
                showDialogForResult(new ChoicePicker().setChoices(Formatter.monthLabels(), 0), 11);
                return;
            case 38: // wifi network
                // The scan is not started when the module is not activated; a message is shown
                // instead and the picker stays open.
                if (!ApplicationMain.isModuleActivated()) {
                    showMessageRes(R.string.module_not_activated);
                    return;
                }
                // The scanner is kept in a field so onDestroy can release it if no scan result
                // arrives. It is released on the first result, and a scanner still waiting is
                // released before a new one starts.
                if (wifiScanner != null) wifiScanner.release();
                wifiScanner = new WifiScanner(getContext()) {
                    @Override
                    protected void onScanResult(String[] ssids) {
                        release();
                        wifiScanner = null;
                        // When the scan finds no networks, the user types the SSID instead
                        // (request 13). Otherwise the SSIDs are shown as choices (request 12).
                        if (ssids == null || ssids.length == 0) {
                            TextInputDialog dialog = new TextInputDialog().setup(getStringText(R.string.wifi_ssid), null, null, 3,
                                    32);
                            showDialogForResult(dialog, 13);
                        } else {
                            getArgs().putStringArray("ssids", ssids);
                            ChoiceDialog dialog = new ChoiceDialog().setItems(ssids);
                            showDialogForResult(dialog, 12);
                        }
                    }
                };
                return;
            case 37:
                showDialogForResult(new VariableConditionDialog(), 1);
                return;
            case 26:
                showDialogForResult(new BatteryLevelDialog(), 1);
                return;
            case 32: // focused app
                pushFragmentForResult(new AppPickerFragment().withTitle(getStringText(R.string.select_focused_app)), 14);
                return;
            case 33: // orientation
                ChoiceDialog orientationDialog = new ChoiceDialog().setItems(new CharSequence[]{
                        getStringText(R.string.orientation_portrait),
                        getStringText(R.string.orientation_landscape),
                });
                showDialogForResult(orientationDialog, 15);
                return;
            default:
                // The remaining types take no parameters, so the template instance from the list
                // is returned as it is.
                returnCondition(conditionTypes[position]);
                closeSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases a scanner whose result never arrived, so its callback cannot run after the
        // fragment is gone.
        if (wifiScanner != null) {
            wifiScanner.release();
            wifiScanner = null;
        }
    }

    @Override
    protected int getItemCount() {
        return conditionTypes.length;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.select_condition);
    }
}
