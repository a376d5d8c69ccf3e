/*
 * Runs actions end to end inside one process. Each test builds an action, either a prototype
 * picked by id or one constructed directly, and hands it to Action.perform. It then idles the main
 * looper so the module started in the setup runs the action. Results are read back from
 * Robolectric's shadows, or from the package's shadows that record injected input events and the
 * display brightness. Those shadows keep their state in static fields, so the setup empties the
 * event list and brightness tests set a starting value first.
 */
package com.landetro.xedgepro.xposed;

import static app.core.ActionModelTest.prototype;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.EventLog;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.core.Action;
import app.core.AppStateStore;
import app.core.Condition;
import app.core.ResourceBundleHolder;
import app.core.Schedule;
import app.util.IntentBuilder;
import app.util.Logger;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.service.ServiceTorch;
import com.landetro.xedgepro.ui.ActivityPerformAction;

import de.robv.android.xposed.XposedBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import start.StartModule;

/**
 * The app's perform broadcast (Action.perform) reaches the module started as Xposed would start
 * it; each action lands on Robolectric's shadows of the system services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { InjectedEvents.class, DisplayBrightness.class })
public class ActionRunnerTest {
    // Set afresh by the setup for each test; Action.perform and the settings, variable and
    // schedule calls all take it as their context.
    private ApplicationMain app;

    @Before
    public void startModule() throws Throwable {
        app = (ApplicationMain) RuntimeEnvironment.getApplication();
        // Granted before the module starts, because the wifi actions and the wifi condition below
        // read and change the state through WifiManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // Starts the module as Xposed would, so the actions performed afterwards have the module
        // to reach.
        StartModule.start();
        // The list is static and outlives each test, and it is emptied after the start, so only
        // events from the test's own actions are counted.
        InjectedEvents.events.clear();
    }

    /** The action of the id as the app's action list offers it, at the level when it has levels. */
    private static Action pick(int id, int level) {
        Action action = prototype(id);
        // A negative level returns the prototype unchanged, as in pick(3, -1). Any other level
        // needs a LevelProvider, otherwise the cast throws ClassCastException; pick(104, 1) is the
        // level-1 copy made by withLevel.
        return level < 0 ? action : ((Action.LevelProvider) action).withLevel(level);
    }

    private void perform(Action action) {
        Action.perform(app, action);
        // perform only hands the action on, and idling runs what is due now so the effects are in
        // place for the assertions. Work posted for later stays queued, which the delay tests rely
        // on.
        ShadowLooper.idleMainLooper();
    }

    /** The key codes injected, one per key press (the down events). */
    private static List<Integer> injectedKeys() {
        List<Integer> keys = new ArrayList<>();
        // Only down events are kept, so a key injected as a down and an up counts once: the home
        // test gets one code, not two.
        for (InputEvent event : InjectedEvents.events)
            if (event instanceof KeyEvent && ((KeyEvent) event).getAction() == KeyEvent.ACTION_DOWN) keys.add(((KeyEvent) event).getKeyCode());
        return keys;
    }

    private static Action toast(String text) {
        return new Action.ToastAction(text);
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void homeInjectsTheHomeKey() {
        perform(pick(3, -1));
        assertEquals(List.of(KeyEvent.KEYCODE_HOME), injectedKeys());
        // The event after the home key's down is its up, so the key is released as well as
        // pressed.
        assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) InjectedEvents.events.get(1)).getAction());
    }

    @Test
    public void mediaPlayPauseDispatchesTheMediaKey() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        perform(pick(104, 1));
        // The audio shadow keeps each media key event dispatched. Two are expected, and the first
        // carries the play/pause code.
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(0).getKeyCode());
    }

    @Test
    public void volumeUpRaisesTheStreamVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 shows both cases. The target is the stream number plus 3. Level -1 leaves
        // the volume at 6, one step up, and level 2 then sets it to 2 outright.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        perform(new Action.AdjustAction(3 + AudioManager.STREAM_MUSIC, -1));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        perform(new Action.AdjustAction(3 + AudioManager.STREAM_MUSIC, 2));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void brightnessDownLowersTheBrightness() {
        // The shadow's brightness is static, so it gets a known middle value first. Auto mode is
        // switched on so the last check can see the action turn it off.
        DisplayBrightness.brightness = 0.5f;
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        perform(new Action.AdjustAction(1, -2));
        assertTrue(DisplayBrightness.brightness < 0.5f);
        // adjusting the level turns auto brightness off (setting 34 unset)
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void launchAppStartsItsLauncherActivity() throws Exception {
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        // The package manager gets an activity with a MAIN plus LAUNCHER filter for the package.
        // Activities started earlier are cleared, so the next one read is the launch.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        shadowOf(app).clearNextStartedActivities();
        perform(new Action.AppAction("com.example.notes"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // An activity started from outside an activity needs FLAG_ACTIVITY_NEW_TASK, so the flag
        // is checked along with the component.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Robolectric's ActivityManager, which also keeps the ids of the tasks moved to the front. */
    @Implements(ActivityManager.class)
    public static class MovedTasks extends ShadowActivityManager {
        /**
         * Static so the test can read it through the class; it survives between tests, hence the
         * clear before each use.
         */
        static final List<Integer> moved = new ArrayList<>();

        @Implementation
        protected void moveTaskToFront(int taskId, int flags, Bundle options) {
            // Only records the id and reorders nothing, so the list holds exactly the tasks the
            // action asked to bring forward.
            moved.add(taskId);
        }
    }

    private static ActivityManager.RunningTaskInfo task(int id, int windowingMode) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Both id fields get the same number, so whichever one is read names the same task.
        task.id = task.taskId = id;
        task.baseActivity = task.topActivity = new ComponentName("com.example.app" + id, "com.example.Main");
        // The windowing mode is the only value that differs between the tasks built here, apart
        // from ids and package names.
        task.configuration.windowConfiguration.setWindowingMode(windowingMode);
        return task;
    }

    @Test
    @Config(shadows = MovedTasks.class)
    public void lastAppSkipsAFreeformTask() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ((MovedTasks) Shadow.extract(am)).setTasks(List.of(task(3, 1), task(2, 5), task(1, 1)));
        MovedTasks.moved.clear();
        // The task list runs 3, 2, 1, and task 2 is the one in windowing mode 5. Moving task 1
        // rather than task 2 shows the action passes over that task to the next one in the list.
        perform(pick(36, -1));
        assertEquals(List.of(1), MovedTasks.moved);
    }

    @Test
    public void wifiToggleChangesTheState() {
        boolean before = wifi().isWifiEnabled();
        // The first toggle is checked against the state read before it, so the test holds whatever
        // state the shadow starts in.
        perform(new Action.WifiAction(0));
        assertEquals(!before, wifi().isWifiEnabled());
        // Performing state 1 twice still ends with wifi on, so state 1 sets wifi on rather than
        // flipping it.
        perform(new Action.WifiAction(1));
        perform(new Action.WifiAction(1));
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void toastShowsItsText() {
        perform(toast("Hello from a gesture"));
        assertEquals("Hello from a gesture", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void torchStartsTheAppsServiceWithTheTorchAction() {
        shadowOf(app).clearNextStartedActivities();
        perform(new Action.TorchAction(1));
        // the commit goes through the app's ActivityPerformAction, which starts the service
        Intent commit = shadowOf(app).getNextStartedActivity();
        // The torch is not switched from the module side: performing it starts
        // ActivityPerformAction with a commit intent.
        assertEquals(ActivityPerformAction.class.getName(), commit.getComponent().getClassName());
        // Building the activity with that intent and setting it up runs its startup, which is
        // where the service start comes from.
        Robolectric.buildActivity(ActivityPerformAction.class, commit).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceTorch.class.getName(), service.getComponent().getClassName());
        // The service intent carries the action in the form Action.readAction parses once
        // beginRead succeeds. Reading it back gives id 32 at state 1, the action that was
        // performed.
        IntentBuilder data = new IntentBuilder(service);
        assertTrue(data.beginRead());
        Action action = Action.readAction(data);
        assertEquals(32, action.actionId);
        assertEquals(1, ((Action.TorchAction) action).state);
    }

    @Test
    public void multiActionRunsEachStepInOrder() {
        // The steps run in list order with nothing waited for between them, so the keys come out
        // as back, home, menu.
        perform(new Action.MultiAction(new Action[] { pick(2, -1), pick(3, -1), pick(5, -1) }));
        assertEquals(List.of(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU), injectedKeys());
    }

    @Test
    public void conditionalRunsThenOrElseByTheCondition() {
        // The same conditional object is performed twice with only the wifi state changed in
        // between, so the condition is read on each run, not once.
        Action conditional = new Action.ConditionalAction(new Condition.WifiOnCondition(), toast("wifi on"), toast("wifi off"));
        wifi().setWifiEnabled(true);
        perform(conditional);
        assertEquals("wifi on", ShadowToast.getTextOfLatestToast());
        wifi().setWifiEnabled(false);
        perform(conditional);
        assertEquals("wifi off", ShadowToast.getTextOfLatestToast());
        // not, and, or over the same state
        wifi().setWifiEnabled(true);
        perform(new Action.ConditionalAction(new Condition.NotCondition(new Condition.WifiOnCondition()), toast("then"), toast("else")));
        assertEquals("else", ShadowToast.getTextOfLatestToast());
        // With wifi on, the or holds through its second part; its else is null because it is never
        // taken.
        perform(new Action.ConditionalAction(new Condition.OrCondition(new Condition.InvalidCondition(), new Condition.WifiOnCondition()), toast("or"), null));
        assertEquals("or", ShadowToast.getTextOfLatestToast());
        // The and with the same invalid condition falls to its else, so the invalid condition
        // reads as false both here and in the or above.
        perform(new Action.ConditionalAction(new Condition.AndCondition(new Condition.InvalidCondition(), new Condition.WifiOnCondition()), toast("and"), toast("not and")));
        assertEquals("not and", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void delayWaitsAndAbortDropsTheRest() {
        perform(new Action.MultiAction(new Action[] { toast("before"), new Action.DelayAction(1000), toast("after") }));
        assertEquals("before", ShadowToast.getTextOfLatestToast());
        // The toast after the delay falls due 1000 ms after the first step. After 999 ms the
        // latest toast is still the first, and one more millisecond runs it.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals("before", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("after", ShadowToast.getTextOfLatestToast());

        // Between two toasts, pick(102) lets the earlier one show, and nothing after it in the
        // list runs.
        perform(new Action.MultiAction(new Action[] { toast("kept"), pick(102, -1), toast("dropped") }));
        assertTrue(ShadowToast.showedToast("kept"));
        assertFalse(ShadowToast.showedToast("dropped"));
    }

    @Test
    public void setVariableThenAVariableCondition() {
        // the app adds the variable; the system side takes the new name
        new ResourceBundleHolder.Variables().add(app, "counter");
        // Idling delivers the new variable name to the module before any action uses it.
        ShadowLooper.idleMainLooper();
        Action check = new Action.ConditionalAction(new Condition.VariableCondition("counter", "==", "7"), toast("seven"), toast("other"));
        // Setting 5 and then adding 2 gives 7, which the check finds equal. The value stays with
        // the module between performs, so subtracting 1 next gives 6 and the check falls to its
        // else.
        perform(new Action.MultiAction(new Action[] { new Action.SetVariableAction("counter", "=", "5"),
                new Action.SetVariableAction("counter", "+=", "2"), check }));
        assertEquals("seven", ShadowToast.getTextOfLatestToast());
        perform(new Action.MultiAction(new Action[] { new Action.SetVariableAction("counter", "-=", "1"), check }));
        assertEquals("other", ShadowToast.getTextOfLatestToast());
    }

    private static Member eventLogHook() {
        // Finds the module's hook of EventLog.writeEvent among the methods XposedBridge reports
        // hooked, so the test can call it as the system would. If there is no such hook, the test
        // fails at once.
        for (Member m : XposedBridge.getHookedMethods())
            if (m.getDeclaringClass() == EventLog.class && m.getName().equals("writeEvent")) return m;
        throw new AssertionError("EventLog not hooked");
    }

    @Test
    public void appTriggersRunWhenTheAppStartsAndExits() throws Throwable {
        AppStateStore states = new AppStateStore();
        // The toasts below show state 1 paired with the start log and state 2 with the finish log;
        // the component string in the log carries this package.
        states.setState(app, "com.example.mail", 1, toast("mail started"));
        states.setState(app, "com.example.mail", 2, toast("mail stopped"));
        ShadowLooper.idleMainLooper();

        // the activity manager logs the first activity created (30005) and the last finished (30001)
        XposedBridge.invokeHooked(eventLogHook(), null, 30005, new Object[] { 0, 1, 7, "com.example.mail/.Inbox" });
        // writeEvent is static, hence the null receiver; idling runs the trigger's action before
        // the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("mail started", ShadowToast.getTextOfLatestToast());
        // The finish event with the same arguments runs the action stored for the exit.
        XposedBridge.invokeHooked(eventLogHook(), null, 30001, new Object[] { 0, 1, 7, "com.example.mail/.Inbox" });
        ShadowLooper.idleMainLooper();
        assertEquals("mail stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scheduleRunsItsActionAtItsTime() {
        Calendar at = Calendar.getInstance();
        // The schedule is set two minutes ahead of now, so its time is still to come when the
        // alarm is worked out.
        at.add(Calendar.MINUTE, 2);
        Schedule.WeekSchedule schedule = new Schedule.WeekSchedule();
        schedule.hour = at.get(Calendar.HOUR_OF_DAY);
        schedule.minute = at.get(Calendar.MINUTE);
        schedule.action = toast("scheduled");
        Schedule.ScheduleList schedules = new Schedule.ScheduleList();
        while (schedules.size() > 0) schedules.remove(0);
        schedules.add(schedule);
        schedules.save(app);
        ShadowLooper.idleMainLooper();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm time equals nextTime from now and is a multiple of 60000 ms, so it falls on a
        // whole minute with the seconds dropped.
        assertEquals(schedule.nextTime(System.currentTimeMillis()), alarm.triggerAtTime);
        assertEquals(0, alarm.triggerAtTime % 60000);
        // Firing the alarm runs the action and sets the next alarm, which is checked one day on to
        // within an hour either way.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals("scheduled", ShadowToast.getTextOfLatestToast());
        // the next alarm is the same time a day later
        assertEquals(alarm.triggerAtTime + TimeUnit.DAYS.toMillis(1), alarms.peekNextScheduledAlarm().triggerAtTime, TimeUnit.HOURS.toMillis(1));

        // a disabled schedule sets no alarm
        schedules.get(0).enabled = false;
        schedules.save(app);
        ShadowLooper.idleMainLooper();
        // Once the only schedule is disabled and saved, the alarm manager holds no scheduled
        // alarm.
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void fastScrollAndUniversalCopyInjectTheValuesTheZygoteHooksWaitFor() {
        perform(new Action.FastScrollAction(0));
        perform(pick(98, -1));
        // Each action injects a single motion event. The fast scroll carries a vertical scroll of
        // 100000, and pick(98) carries ClassHook.MARKER_VALUE on the same axis.
        assertEquals(2, InjectedEvents.events.size());
        MotionEvent scroll = (MotionEvent) InjectedEvents.events.get(0), copy = (MotionEvent) InjectedEvents.events.get(1);
        assertEquals(MotionEvent.ACTION_SCROLL, scroll.getActionMasked());
        assertEquals(100000f, scroll.getAxisValue(MotionEvent.AXIS_VSCROLL), 0);
        assertEquals(ClassHook.MARKER_VALUE, copy.getAxisValue(MotionEvent.AXIS_VSCROLL), 0);
    }

    @Test
    public void notifyAndSpeechReachTheirServices() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        perform(new Action.NotifyAction(5, "Laundry done"));
        assertEquals("Laundry done", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
        // The same first value with empty text leaves no active notification, so empty text
        // removes what the first perform posted.
        perform(new Action.NotifyAction(5, ""));
        assertEquals(0, notifications.getActiveNotifications().length);

        // the engine binds on first use and says when it is ready
        perform(new Action.SpeechAction("Good morning"));
        // The shadow's init listener is called by hand with SUCCESS. The text performed before
        // that is spoken only afterwards, so the action holds it until the engine is ready.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Good morning", engine.getLastSpokenText());
        // Empty text stops the engine instead of speaking.
        perform(new Action.SpeechAction(""));
        assertTrue(engine.isStopped());
    }

    // rules and error paths

    @Test
    public void repeatRunsItsBodyAndStopAllDropsWhatIsWaiting() {
        // The body, the back key, runs three times in a row.
        perform(new Action.RepeatAction(3, pick(2, -1)));
        assertEquals(List.of(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK), injectedKeys());

        perform(new Action.MultiAction(new Action[] { new Action.DelayAction(500), toast("never") }));
        // When pick(112) runs, the toast is still waiting behind the 500 ms delay. A full second
        // later it has not shown, so the waiting step was dropped.
        perform(pick(112, -1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ShadowToast.showedToast("never"));
    }

    @Test
    public void aFailingStepIsLoggedAndTheRestRuns() {
        // The step with a null intent throws NullPointerException. The exception's name shows up
        // in the logs, and the toast after it still runs.
        perform(new Action.MultiAction(new Action[] { new Action.ActivityIntentAction(null), toast("still here") }));
        assertEquals("still here", ShadowToast.getTextOfLatestToast());
        assertTrue(Logger.getLogs().contains("NullPointerException"));
    }

    @Test
    public void conditionsReadTheClockAndTheDeviceStates() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Adding 23 and taking the remainder gives the hour before without going negative. At hour
        // 0 the period runs from 23 to 1, across midnight; hour + 1 and hour + 2 wrap the same
        // way.
        Condition around = new Condition.TimePeriodCondition((hour + 23) % 24, 0, (hour + 1) % 24, 0);
        Condition later = new Condition.TimePeriodCondition((hour + 1) % 24, 0, (hour + 2) % 24, 0);
        // Day and month conditions take bit masks. Calendar's day of week d (1 for Sunday) is bit
        // d - 1, and month m (0 for January) is bit m.
        Condition today = new Condition.DayOfWeekCondition(1 << (now.get(Calendar.DAY_OF_WEEK) - 1));
        Condition thisMonth = new Condition.MonthCondition(1 << now.get(Calendar.MONTH));
        perform(new Action.ConditionalAction(new Condition.AndCondition(new Condition.AndCondition(around, today), thisMonth), toast("now"), null));
        assertEquals("now", ShadowToast.getTextOfLatestToast());
        // Both parts of the or are false: the next hour's period has not begun, and 0x7f without
        // today's bit names only the other six days. So the else runs.
        perform(new Action.ConditionalAction(new Condition.OrCondition(later, new Condition.DayOfWeekCondition(0x7f & ~(1 << (now.get(Calendar.DAY_OF_WEEK) - 1)))), toast("later"), toast("not later")));
        assertEquals("not later", ShadowToast.getTextOfLatestToast());

        // the battery level DeviceStateMonitor keeps from the system's broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The sticky broadcast reports level 42 of scale 100, and idling delivers it before any
        // condition reads it. Against 40, the condition with comparison 2 holds and the one with
        // comparison 3 does not.
        ShadowLooper.idleMainLooper();
        perform(new Action.ConditionalAction(new Condition.BatteryLevelCondition(2, 40), toast(">= 40"), toast("< 40")));
        assertEquals(">= 40", ShadowToast.getTextOfLatestToast());
        perform(new Action.ConditionalAction(new Condition.BatteryLevelCondition(3, 40), toast("< 40 again"), toast("not < 40")));
        assertEquals("not < 40", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scheduleTimesFollowTheirDays() {
        Calendar monday = Calendar.getInstance();
        monday.set(2024, Calendar.JANUARY, 1, 10, 0, 0); // a Monday
        monday.set(Calendar.MILLISECOND, 0);
        Schedule.WeekSchedule fridays = new Schedule.WeekSchedule();
        // Day bits start with Sunday at bit 0, so Friday is bit 5. The hour is 9, and the minute
        // stays at its default.
        fridays.weekday = 1 << (Calendar.FRIDAY - 1);
        fridays.hour = 9;
        Calendar due = Calendar.getInstance();
        // From the Monday 10:00 set above, the next Friday 9:00 is four days on, the fifth of the
        // month.
        due.setTimeInMillis(fridays.nextTime(monday.getTimeInMillis()));
        assertEquals(Calendar.FRIDAY, due.get(Calendar.DAY_OF_WEEK));
        assertEquals(5, due.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY));

        Schedule.DateSchedule leapDay = new Schedule.DateSchedule();
        leapDay.months = 1 << Calendar.FEBRUARY;
        // Day bits start with day 1 at bit 0, so bit 28 is day 29. The year set above is a leap
        // year, so that date comes within the same year.
        leapDay.days = 1 << 28;
        due.setTimeInMillis(leapDay.nextTime(monday.getTimeInMillis()));
        assertEquals(2024, due.get(Calendar.YEAR));
        assertEquals(29, due.get(Calendar.DAY_OF_MONTH));
        leapDay.days = 1 << 29; // February 30th never comes
        // When no date can match, nextTime returns -1 instead of a time.
        assertEquals(-1, leapDay.nextTime(monday.getTimeInMillis()));
    }
}
