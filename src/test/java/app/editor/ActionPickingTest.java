/*
 * Drives the main screen's triggers list through Robolectric: each test opens the triggers editor,
 * clicks or long-presses rows to reach the picker and editors, answers their dialogs, and then
 * reads the saved action back from SettingsStore. The helpers at the end turn label resources into
 * rows of the top fragment, idle the main looper around each click, and read the latest dialog, so
 * a test reads as a path of clicks. The tests expect the screen-on row to save trigger 1, screen
 * off 2, unlocked 3, battery full 4 and battery low 5. Process-wide state is reset before each
 * test or restored after it.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.button;
import static start.Ui.chooseText;
import static start.Ui.dialog;
import static start.Ui.find;
import static start.Ui.findActionButton;
import static start.Ui.sentActions;
import static start.Ui.views;
import static start.Ui.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;
import com.landetro.xedgepro.ui.ActivityPerformAction;
import com.landetro.xedgepro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.Action;
import app.core.Condition;
import app.core.UiSettings;
import app.core.SettingsStore;
import app.ui.ElemActivity;
import app.util.ActionHandler;
import app.util.Constants;
import app.util.PackageUtils;
import start.Ui;
import start.DataFolder;

/** The triggers screen of the main screen, the action picker and the action editors. */
@RunWith(RobolectricTestRunner.class)
public class ActionPickingTest {
    /**
     * Robolectric builds the app's own application class, so getSettings is the store the screens
     * write to.
     */
    private final ApplicationMain app = (ApplicationMain) RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can recreate the activity and take the new instance from it.
     */
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void openTriggers() throws Exception {
        // The screens' application context is process-wide; each test has its own application.
        Field appContext = ElemActivity.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        // Null clears the static so the screens built in this test take this test's application.
        appContext.set(null, null);
        DataFolder.empty();
        // Clears the settings this application holds, beside the files removed above.
        app.getSettings().clear();
        PackageUtils.clearCaches();
        // setup takes the activity through create, start and resume, so its views can be clicked
        // at once.
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        click(R.string.more_triggers);
        assertTrue(top() instanceof TriggerListEditor);
    }

    // ---- jobs ----

    @Test
    public void assignedActionIsSavedAndShownAfterRestart() {
        click(R.string.trigger_screen_on);
        assertTrue(top() instanceof ActionListFragment);
        click(R.string.action_home);
        assertTrue(top() instanceof TriggerListEditor);
        // The choice is in the application's settings and also in a new SettingsStore, which reads
        // it from storage.
        assertTrue(settings().getTriggerAction(1) instanceof Action.HomeAction);
        assertTrue(new SettingsStore().getTriggerAction(1) instanceof Action.HomeAction);

        // Running onCreate again and building a new activity acts as a restart; the row must still
        // show the home action's name.
        app.onCreate();
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        click(R.string.more_triggers);
        View row = row(R.string.trigger_screen_on);
        assertNotNull(find(row, text(R.string.action_home)));
    }

    @Test
    public void pickersReturnPlainLevelAdjustAndSuccessiveAdjustActions() {
        pick(R.string.trigger_screen_on, R.string.action_back);
        assertTrue(trigger(1) instanceof Action.BackAction);

        pick(R.string.trigger_screen_off, R.string.action_wifi);
        // The wifi picker asks for a state; turning on saves state 1.
        click(R.string.turn_on);
        assertEquals(1, ((Action.WifiAction) trigger(2)).state);

        pick(R.string.trigger_unlocked, R.string.action_adjust);
        click(R.string.adjust_brightness);
        click(R.string.adjust_down);
        // Brightness down saves level 1 with step -2.
        assertAdjust(1, -2, trigger(3));
        pick(R.string.trigger_battery_full, R.string.action_adjust);
        click(R.string.adjust_screen_filter_alpha);
        click(R.string.set_level);
        ok();
        assertAdjust(0, 5, trigger(4));  // the screen filter's alpha 0x55 is level 5

        pick(R.string.trigger_battery_low, R.string.action_successive_adjust);
        click(R.string.adjust_brightness);
        click(R.string.adjust_up);
        Action.SuccessiveAdjustAction successive = (Action.SuccessiveAdjustAction) trigger(5);
        // Brightness up on the successive picker saves level 1 with increase set, and the row then
        // shows that action's title.
        assertEquals(1, successive.level);
        assertTrue(successive.increase);
        assertNotNull(find(row(R.string.trigger_battery_low), successive.getTitle(activity).toString()));
    }

    @Test
    public void pickersReturnAppActivityShortcutAndSound() {
        ToolScreensTest.addLauncherApp("com.example.alpha", "Alpha");
        pick(R.string.trigger_screen_on, R.string.action_app);
        // addLauncherApp makes Alpha a launchable app, so the app picker lists it by its label.
        click("Alpha");
        assertEquals("com.example.alpha", ((Action.AppAction) trigger(1)).packageName);

        pick(R.string.trigger_screen_off, R.string.action_activity);
        // The activity picker lists packages first, then the chosen package's activities by their
        // short names.
        click(app.getPackageName());
        click(".ui.MainActivity");
        Action.ActivityAction activityAction = (Action.ActivityAction) trigger(2);
        assertEquals(MainActivity.class.getName(), activityAction.className);

        ResolveInfo maker = new ResolveInfo();
        maker.activityInfo = new ActivityInfo();
        maker.activityInfo.packageName = "com.example.alpha";
        maker.activityInfo.name = "com.example.alpha.MakeShortcut";
        maker.activityInfo.nonLocalizedLabel = "Direct dial";
        maker.activityInfo.applicationInfo = new ApplicationInfo();
        // Registers an activity that answers ACTION_CREATE_SHORTCUT, so the shortcut picker lists
        // it by its label.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CREATE_SHORTCUT), maker);
        pick(R.string.trigger_unlocked, R.string.action_shortcut);
        click("Direct dial");
        // Picking it starts that activity for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.alpha.MakeShortcut", request.getComponent().getClassName());
        Intent made = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Mum")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL));
        // The result names the shortcut; idling delivers it, and the picker saves it and returns
        // to the triggers list.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, made);
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof TriggerListEditor);
        assertEquals("Call Mum", trigger(3).getTitle(activity).toString());

        pick(R.string.trigger_battery_full, R.string.action_play_sound);
        click(R.string.ringtone);
        // Long-pressing the system default opens its options, and choosing repeat saves a sound
        // action with repeat set.
        longClick(text(R.string.system_default));
        chooseText(text(R.string.repeat));
        Action.PlaySoundAction sound = (Action.PlaySoundAction) trigger(4);
        assertTrue(sound.repeat);
    }

    @Test
    public void pickersReturnKeyEventAndMessageActions() {
        pick(R.string.trigger_screen_on, R.string.action_inject_key_event);
        // Keys are listed by their KeyEvent.keyCodeToString names; ok confirms the pick.
        click(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_HOME));
        ok();
        assertEquals(KeyEvent.KEYCODE_HOME, ((Action.InjectKeyEventAction) trigger(1)).keyCode);

        pick(R.string.trigger_screen_off, R.string.action_inject_text);
        // Each text action asks for its text in a dialog; type fills the first field and presses
        // OK.
        type("hello");
        assertEquals("hello", ((Action.InjectTextAction) trigger(2)).text);
        pick(R.string.trigger_unlocked, R.string.action_notify);
        type("battery is full");
        assertEquals("battery is full", ((Action.NotifyAction) trigger(3)).notifyText);
        pick(R.string.trigger_battery_full, R.string.action_speech);
        type("good morning");
        assertEquals("good morning", ((Action.SpeechAction) trigger(4)).speechText);
        pick(R.string.trigger_battery_low, R.string.action_toast);
        type("charge me");
        assertEquals("charge me", ((Action.ToastAction) trigger(5)).text);
    }

    @Test
    public void shellCommandAndSetVariableAreEditedInTheirDialogs() {
        settings().setTriggerAction(app, 1, new Action.ShellCommandAction(true, false, "ls"));
        settings().setTriggerAction(app, 2, new Action.SetVariableAction("count", "=", "1"));
        // Reopening makes the list show the actions just written to settings.
        reopenTriggers();
        menu(R.string.trigger_screen_on, R.string.edit_action);
        // Editing a shell command opens a dialog with the command, which type replaces.
        type("echo hi");
        assertEquals("echo hi", ((Action.ShellCommandAction) trigger(1)).command);
        menu(R.string.trigger_screen_off, R.string.edit_action);
        type("count + 2");
        Action.SetVariableAction set = (Action.SetVariableAction) trigger(2);
        // The variable name is kept; only the expression is edited.
        assertEquals("count", set.variable);
        assertEquals("count + 2", set.expression);
    }

    @Test
    public void multiActionRepeatAndSubGesturesEditorsBuildTheirActions() {
        // of returns picker prototypes, so the editors start from a one-action list, a repeat of 2
        // around back, and an empty sub-gestures action.
        settings().setTriggerAction(app, 1, new Action.MultiAction(new Action[] { of(Action.BackAction.class) }));
        settings().setTriggerAction(app, 2, new Action.RepeatAction(2, of(Action.BackAction.class)));
        settings().setTriggerAction(app, 3, new Action.SubGesturesAction());
        reopenTriggers();

        menu(R.string.trigger_screen_on, R.string.edit_action);
        assertTrue(top() instanceof ActionListEditor);
        // "+" opens the picker, and the picked action is appended after the existing back action.
        click("+");
        click(R.string.action_home);
        // The edit is saved only when the toolbar's OK is pressed.
        clickOk();
        Action[] actions = ((Action.MultiAction) trigger(1)).actions;
        assertEquals(2, actions.length);
        assertTrue(actions[0] instanceof Action.BackAction && actions[1] instanceof Action.HomeAction);

        menu(R.string.trigger_screen_off, R.string.edit_action);
        assertTrue(top() instanceof ActionTimerFragment);
        click(R.string.count);
        type("3");
        click(R.string.action);
        click(R.string.action_home);
        controller.recreate();  // the edits survive recreation
        activity = controller.get();
        clickOk();
        Action.RepeatAction repeat = (Action.RepeatAction) trigger(2);
        assertEquals(3, repeat.count);
        assertTrue(repeat.body instanceof Action.HomeAction);

        menu(R.string.trigger_unlocked, R.string.edit_action);
        assertTrue(top() instanceof ActionNameFragment);
        click(R.string.gesture_hold);
        click(R.string.action_home);
        // The process ends and the screens come back from their parcelled state.
        activity = (controller = Ui.recreateProcess(controller)).get();
        clickOk();
        Action[] gestures = ((Action.SubGesturesAction) trigger(3)).actions;
        // The hold gesture's pick fills slot 0; slot 4, left unset, reads as the none action.
        assertTrue(gestures[0] instanceof Action.HomeAction && gestures[4] instanceof Action.NoneAction);
    }

    @Test
    public void conditionalEditorBuildsIfThenElseFromNestedConditions() {
        ToolScreensTest.addLauncherApp("com.example.alpha", "Alpha");
        // A null condition and null actions give an empty conditional for the editor to fill.
        settings().setTriggerAction(app, 1, new Action.ConditionalAction(null, null, null));
        reopenTriggers();
        menu(R.string.trigger_screen_on, R.string.edit_action);
        assertTrue(top() instanceof ConditionalActionEditor);
        click(R.string.conditional_if);
        // The picks fill the tree depth first: and takes days of week on the left and or on the
        // right, or takes app focused and not, and not wraps the time period.
        click(R.string.condition_and);
        click(R.string.condition_in_days_of_week);
        // With Monday alone chosen the test expects daysOfWeek to be 2.
        chooseText("Monday");
        ok();
        click(R.string.condition_or);
        click(R.string.condition_app_focused);
        click("Alpha");
        click(R.string.condition_not);
        click(R.string.condition_time_period);
        ok();
        ok();
        // After the last operand the editor is back on the conditional screen.
        assertTrue(top() instanceof ConditionalActionEditor);
        click(R.string.conditional_then);
        click(R.string.action_home);
        click(R.string.conditional_else);
        click(R.string.action_back);
        clickOk();

        Action.ConditionalAction conditional = (Action.ConditionalAction) trigger(1);
        Condition.AndCondition and = (Condition.AndCondition) conditional.condition;
        assertEquals(2, ((Condition.DayOfWeekCondition) and.left).daysOfWeek);
        Condition.OrCondition or = (Condition.OrCondition) and.right;
        assertEquals("com.example.alpha", ((Condition.AppFocusedCondition) or.left).pkgName);
        assertTrue(((Condition.NotCondition) or.right).negated instanceof Condition.TimePeriodCondition);
        assertTrue(conditional.thenAction instanceof Action.HomeAction);
        assertTrue(conditional.elseAction instanceof Action.BackAction);

        menu(R.string.trigger_screen_on, R.string.edit_action);
        click(R.string.conditional_if);
        // Editing again replaces the whole condition with a new or.
        click(R.string.condition_or);
        click(R.string.condition_battery_level);
        // The battery level dialog takes its value as typed text, here 20.
        type("20");
        click(R.string.condition_variable);
        AlertDialog variable = (AlertDialog) ShadowDialog.getLatestDialog();
        // The variable dialog's first field is the name and its second the value; with the
        // operator left as shown, the condition describes itself with ==.
        edits(variable).get(0).setText("count");
        edits(variable).get(1).setText("3");
        ok();
        clickOk();
        Condition.OrCondition batteryOrVariable = (Condition.OrCondition) ((Action.ConditionalAction) trigger(1)).condition;
        assertEquals(20, ((Condition.BatteryLevelCondition) batteryOrVariable.left).level);
        assertEquals("((count) == (3))", batteryOrVariable.right.describe(activity));
    }

    @Test
    public void labelAndIconEditorWrapsTheAction() {
        settings().setTriggerAction(app, 1, of(Action.HomeAction.class));
        reopenTriggers();
        menu(R.string.trigger_screen_on, R.string.edit_icon_and_label);
        // The label and icon editor opens as an ActionEditorFragment over the trigger's action.
        assertTrue(top() instanceof ActionEditorFragment);
        click(R.string.label);
        type("My home");
        click(R.string.icon);
        // built_in opens the icon selector, and picking an entry there returns to the editor.
        click(R.string.built_in);
        assertTrue(top() instanceof IconSelector);
        click(R.string.action_back);
        // Gives this app an icon so the app icons list can offer it.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(0xff336699));
        click(R.string.app_icons);
        click(R.string.app_name);
        // Picking an app icon saves one file in the icons folder, which then shows up under saved
        // icons by its file name.
        String[] saved = new File(Constants.DATA_DIR + "icons").list();
        assertEquals(1, saved.length);
        click(R.string.saved_icons);
        click(saved[0]);

        longClick(text(R.string.action));  // the menu of row 0 leaves the edited wrapper alone
        ShadowDialog.getLatestDialog().dismiss();
        // After recreation the label typed earlier must still be shown.
        controller.recreate();
        activity = controller.get();
        assertNotNull(find(top().getView(), "My home"));
        clickOk();
        Action.EditableAction editable = (Action.EditableAction) trigger(1);
        assertEquals("My home", editable.getTitle(activity).toString());
        assertTrue(editable.action instanceof Action.HomeAction);
        // The result wraps the home action with the label and an icon.
        assertTrue(editable.hasIcon());
    }

    @Test
    public void actionMenuCopiesPastesPerformsAndPinsTheAction() {
        settings().setTriggerAction(app, 1, of(Action.HomeAction.class));
        reopenTriggers();
        menu(R.string.trigger_screen_on, android.R.string.copy);
        // Copying and then pasting onto screen off stores the same home action as trigger 2.
        menu(R.string.trigger_screen_off, android.R.string.paste);
        assertTrue(trigger(2) instanceof Action.HomeAction);

        menu(R.string.trigger_screen_on, R.string.perform);
        Intent perform = shadowOf(app).getNextStartedActivity();
        // Broadcasts sent so far are dropped, so performed reads only what the perform activity
        // sends.
        shadowOf(app).clearBroadcastIntents();
        // The perform activity is created from the started intent and sends the action out.
        Robolectric.buildActivity(ActivityPerformAction.class, perform).create();
        assertTrue(performed() instanceof Action.HomeAction);

        menu(R.string.trigger_screen_on, R.string.put_on_launcher);
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The pinned shortcut's intent decodes back to the home action.
        assertTrue(ActionHandler.fromIntent(pinned.get(0).getIntent()) instanceof Action.HomeAction);

        menu(R.string.trigger_screen_on, R.string.export_as_command);
        // The export dialog shows the adb command, followed by a line made of # and a note.
        assertTrue(dialogText().contains(Action.toAdbCommand(trigger(1)) + "\n#" + text(R.string.perform_by_broadcast_not_allowed)));
        ShadowDialog.getLatestDialog().dismiss();
        menu(R.string.trigger_screen_on, R.string.action_info);
        assertTrue(dialogText().contains(text(R.string.action_home)));
    }

    // ---- rules ----

    @Test
    public void proOnlyRowsStayDisabledAndUnpickable() {
        click(R.string.trigger_screen_on);
        // Multi action is expected to be disabled and marked pro only.
        View multi = row(R.string.action_multi_action);
        assertFalse(multi.isEnabled());
        assertNotNull(find(multi, text(R.string.pro_only)));
        // Neither a click nor a long click leaves the picker.
        click(R.string.action_multi_action);
        longClick(text(R.string.action_multi_action));
        assertTrue(top() instanceof ActionListFragment);
        // The editable action entry is not offered at all.
        assertNull(find(top().getView(), text(R.string.action_editable_action)));
        activity.onBackPressed();
        // Backing out leaves trigger 1 as none.
        assertTrue(trigger(1) instanceof Action.NoneAction);
    }

    @Test
    public void activityParamsAreDroppedOnlyOnYes() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("com.example.alpha", "com.example.alpha.Main");
        settings().setTriggerAction(app, 1, new Action.ActivityIntentAction(intent));
        reopenTriggers();
        menu(R.string.trigger_screen_on, R.string.edit_action);
        // Editing an ActivityIntentAction asks first; the negative button keeps the action
        // unchanged.
        button(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(trigger(1) instanceof Action.ActivityIntentAction);
        menu(R.string.trigger_screen_on, R.string.edit_action);
        // The positive button keeps only the activity, which is saved as an ActivityAction with
        // the same class name.
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.example.alpha.Main", ((Action.ActivityAction) trigger(1)).className);
    }

    @Test
    public void activityPickerShowsUnexportedActivitiesOnlyWhenAsked() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.beta";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.activities = new ActivityInfo[] { activity(info, ".Open", true), activity(info, ".Secret", false) };
        shadowOf(app.getPackageManager()).installPackage(info);
        // Written at both ends of the test, so later tests find the same value after the show-all
        // choice below.
        UiSettings.getInstance().set(3, 0);

        pick(R.string.trigger_screen_on, R.string.action_activity);
        click("com.example.beta");
        assertNotNull(find(top().getView(), ".Open"));
        // By default only exported activities are listed.
        assertNull(find(top().getView(), ".Secret"));
        // The toolbar button's menu offers to show all activities, after which the package also
        // lists its unexported one.
        findActionButton(activity.getWindow().getDecorView()).performClick();
        chooseText(text(R.string.show_all_activities));
        click("com.example.beta");
        click(".Secret");
        assertEquals("com.example.beta.Secret", ((Action.ActivityAction) trigger(1)).className);
        UiSettings.getInstance().set(3, 0);
    }

    private static ActivityInfo activity(PackageInfo info, String name, boolean exported) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = info.packageName;
        // Names are the package name plus the short name, which is how the picker shows them.
        activity.name = info.packageName + name;
        activity.exported = exported;
        activity.applicationInfo = info.applicationInfo;
        return activity;
    }

    @Test
    public void wifiConditionOffersEachScannedNetworkOnce() throws Exception {
        // Marks the module active for this test only; the finally block puts the flag back.
        ApplicationMain.markModuleActive();
        try {
            pickWifiCondition();
        } finally {  // the flag is process-wide
            Field active = ApplicationMain.class.getDeclaredField("moduleActivated");
            active.setAccessible(true);
            active.set(null, false);
        }
    }

    private void pickWifiCondition() {
        settings().setTriggerAction(app, 1, new Action.ConditionalAction(null, null, null));
        reopenTriggers();
        menu(R.string.trigger_screen_on, R.string.edit_action);
        click(R.string.conditional_if);
        click(R.string.condition_wifi_connected_to);
        List<ScanResult> found = new ArrayList<>();
        for (String ssid : new String[] { "Home", "", "Office", "Home" }) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            found.add(result);
        }
        // Scan results are set and then announced by broadcast; idling lets the picker's receiver
        // fill its list.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(found);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        // The duplicate Home shows once, in scan order; dialogText skips empty views, so the blank
        // SSID cannot show in this string either way.
        assertEquals("Home\nOffice\n", dialogText());
        chooseText("Office");
        // The if row then shows the chosen network's description.
        assertNotNull(find(row(R.string.conditional_if), new Condition.WifiNetworkCondition("Office").describe(activity)));
    }

    // ---- helpers ----

    /** Opens the picker from the trigger's row and clicks the action's row. */
    private void pick(int trigger, int action) {
        click(trigger);
        assertTrue(top() instanceof ActionListFragment);
        click(action);
    }

    private void reopenTriggers() {
        // Backing out and opening the triggers again rebuilds the list from settings.
        activity.onBackPressed();
        click(R.string.more_triggers);
    }

    /** Long-presses the row and picks the menu item. */
    private void menu(int row, int item) {
        longClick(text(row));
        chooseText(text(item));
    }

    /** Types into the first field of the dialog shown last and presses OK. */
    private void type(String text) {
        // The latest dialog is the one the last click opened.
        edits((AlertDialog) ShadowDialog.getLatestDialog()).get(0).setText(text);
        ok();
    }

    /** The texts of the dialog shown last, one a line. */
    private static String dialogText() {
        StringBuilder text = new StringBuilder();
        // Views with empty text are skipped.
        for (TextView view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class))
            if (view.length() > 0) text.append(view.getText()).append('\n');
        return text.toString();
    }

    private static List<EditText> edits(AlertDialog dialog) {
        return views(dialog.getWindow().getDecorView(), EditText.class);
    }

    private void clickOk() {
        // Idling up to one second first lets delayed work, such as a list loading, finish before
        // the button is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The toolbar's action button is the OK of the editor screens.
        findActionButton(activity.getWindow().getDecorView()).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The action the app sent to the module last, and forgets the sent ones. */
    private Action performed() {
        List<Action> sent = sentActions(app);
        shadowOf(app).clearBroadcastIntents();
        // Null when nothing was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private Action trigger(int id) {
        // Checked first, so a read is made only once the editor has returned to the triggers list.
        assertTrue(top() instanceof TriggerListEditor);
        return settings().getTriggerAction(id);
    }

    /** The picker's prototype of the type. */
    private static Action of(Class<? extends Action> type) {
        // Flag 5 is the picker list these tests take prototypes from; the first of the type is
        // returned.
        for (Action action : Action.getActionsForFlag(5)) if (type.isInstance(action)) return action;
        throw new AssertionError(type);
    }

    private static void assertAdjust(int level, int value, Action action) {
        assertEquals(level, ((Action.AdjustAction) action).level);
        assertEquals(value, ((Action.AdjustAction) action).value);
    }

    private SettingsStore settings() {
        return app.getSettings();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private Fragment top() {
        return Ui.shown(activity);
    }

    /** The clickable row that shows the text in the top screen (lists that load are waited for). */
    private View row(String label) {
        // waitFor keeps asking for the top fragment until it shows the label, and Ui.row then
        // returns that label's clickable row.
        return Ui.row(waitFor(this::top, label));
    }

    private View row(int label) {
        return row(text(label));
    }

    private void click(int label) {
        click(text(label));
    }

    private void click(String label) {
        // Idling first runs pending and briefly delayed work so the row exists; idling after lets
        // the click's effects, such as a new fragment, settle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row(label).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void longClick(String label) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row(label).performLongClick();
        ShadowLooper.idleMainLooper();
    }

    private static void ok() {
        // Presses the positive button of the dialog Ui.dialog returns.
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
    }
}
