/*
 * Plays the system's side of the input path against the started module. Touches go through the
 * onPointerEvent of a gestures listener built by reflection, and keys go through
 * interceptKeyBeforeQueueing; both are called through XposedBridge.invokeHooked so the module's
 * hooks see them. Each test stores actions in the app's SettingsStore and idles the looper so the
 * module picks them up. It then sends events and reads the effect: log lines written since a mark,
 * events caught by InjectedEvents, the panel window added, or the volume and brightness. Double
 * taps, long presses and repeats are timed by idling the looper for set spans.
 */
package com.landetro.xedgepro.xposed;

import static app.core.ActionModelTest.prototype;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerPolicyConstants;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.core.Action;
import app.core.ModuleSettings;
import app.core.SettingsStore;

import com.android.server.policy.PhoneWindowManager;
import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.ui.ActivityPerformAction;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import start.ModuleLog;
import start.StartModule;
import start.DataFolder;

/**
 * The system's part is played by calling the hooked methods of its input path as it would: each
 * touch of the display through the system gestures listener, each key through
 * PhoneWindowManager.interceptKeyBeforeQueueing (whose own body, needing a running system, is
 * skipped by a last hook that passes the key to the user, result 1). The actions are mostly the
 * app's log command (27), whose line shows the action ran.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { InjectedEvents.class, DisplayBrightness.class })
public class InputTest {
    private ApplicationMain app;
    // Cleared in the setup and written by each test; writes reach the module once the looper
    // idles.
    private SettingsStore settings;
    // Built by reflection, with a proxy for its callbacks that answers every call with null, so
    // the listener's own callbacks do nothing.
    private Object gesturesListener;
    private Member onPointerEvent, interceptKey;
    // A position in the module log, set in the setup and moved by newLogs, so each check sees only
    // lines written since the previous check.
    private int logStart;

    @Before
    public void startModule() throws Throwable {
        app = (ApplicationMain) RuntimeEnvironment.getApplication();
        StartModule.start();
        // The listener and its Callbacks interface are loaded by name and constructed with the
        // app, a Handler and the proxy; the first declared constructor is the one used.
        Class<?> listener = Class.forName("com.android.server.wm.SystemGesturesPointerEventListener");
        Class<?> callbacks = Class.forName("com.android.server.wm.SystemGesturesPointerEventListener$Callbacks");
        Constructor<?> create = listener.getDeclaredConstructors()[0];
        create.setAccessible(true);
        gesturesListener = create.newInstance(app, new Handler(), Proxy.newProxyInstance(callbacks.getClassLoader(),
                new Class<?>[]{callbacks}, (proxy, method, args) -> null));
        onPointerEvent = listener.getDeclaredMethod("onPointerEvent", MotionEvent.class);
        interceptKey = PhoneWindowManager.class.getMethod("interceptKeyBeforeQueueing", KeyEvent.class, int.class);
        // Hooked after StartModule.start, so the module's hooks on the same method are already in
        // place. Keys the module leaves alone come back as 1, and keys it swallows as 0.
        XposedBridge.hookMethod(interceptKey, SYSTEM_PASSES_KEY);

        settings = app.getSettings();
        // Drops whatever earlier tests stored, then switches on only the left edge; each test adds
        // its actions on top of that.
        settings.clear();
        settings.putBoolean(app, 0, true); // the left edge on
        ShadowLooper.idleMainLooper();
        // Cleared after the settings have reached the module, so any events produced up to here
        // are not counted.
        InjectedEvents.events.clear();
        logStart = ModuleLog.mark();
    }

    private static final XC_MethodReplacement SYSTEM_PASSES_KEY = XC_MethodReplacement.returnConstant(1);

    private String newLogs() {
        // Returns the lines since the mark and moves the mark to the end, so two calls in a row
        // give the new lines and then an empty string.
        String logs = ModuleLog.since(logStart);
        logStart = ModuleLog.mark();
        return logs;
    }

    private static Action log(String line) {
        return new Action.InternalCommandAction(27, line);
    }

    private void touch(int action, float x, float y) throws Throwable {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and x and y are passed unchanged.
        XposedBridge.invokeHooked(onPointerEvent, gesturesListener, MotionEvent.obtain(now, now, action, x, y, 0));
        // Idling after every event runs what the hooks posted, so actions fired by a move or an up
        // are done before the next event.
        ShadowLooper.idleMainLooper();
    }

    private void tap(float x, float y) throws Throwable {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void swipe(float x, float y, float toX, float toY) throws Throwable {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Four moves at quarter steps: from (5, 200) to (150, 200) the x values are 41.25, 77.5,
        // 113.75 and 150.
        for (int i = 1; i <= 4; ++i) touch(MotionEvent.ACTION_MOVE, x + (toX - x) * i / 4, y + (toY - y) * i / 4);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private static void wait(int ms) {
        // Moves the looper's clock forward by ms and runs what falls due. This is how the
        // double-tap window and the long-press time pass.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private Object key(int action, int keyCode) throws Throwable {
        long now = SystemClock.uptimeMillis();
        // Each key goes to a new PhoneWindowManager with policy flags 0, so it is not marked as
        // injected; the return value is the hook chain's answer.
        return XposedBridge.invokeHooked(interceptKey, new PhoneWindowManager(), new KeyEvent(now, now, action, keyCode, 0), 0);
    }

    @Test
    public void edgeGesturesPerformTheActionsOfTheirSlots() throws Throwable {
        // Slots 0 to 6 of the left edge each get a log action naming the slot, so a log line shows
        // which gesture was recognised.
        for (int which = 0; which < 7; ++which) settings.setAction(app, ModuleSettings.KIND_GESTURE, 0, which, log("left-" + which));
        settings.setAction(app, ModuleSettings.KIND_GESTURE, 1, 0, log("right-tap"));
        ShadowLooper.idleMainLooper();
        newLogs();

        // A swipe right from the left edge runs slot 4, at the up, before any waiting.
        swipe(5, 200, 150, 200);
        assertTrue(newLogs().contains("left-4"));
        tap(5, 200);
        // A single tap runs slot 0 only once the wait has passed, because a second tap could still
        // come.
        wait(1000);
        assertTrue(newLogs().contains("left-0"));
        tap(5, 200);
        // Two taps in a row run slot 1, and slot 0 does not run at all.
        tap(5, 200);
        wait(1000);
        String logs = newLogs();
        assertTrue(logs, logs.contains("left-1") && !logs.contains("left-0"));
        touch(MotionEvent.ACTION_DOWN, 5, 200);
        // A press held for 1000 ms runs slot 2 while the finger is still down.
        wait(1000);
        assertTrue(newLogs().contains("left-2"));
        touch(MotionEvent.ACTION_UP, 5, 200);
        // A swipe up along the edge runs slot 5.
        swipe(5, 400, 5, 100);
        assertTrue(newLogs().contains("left-5"));

        // the right edge is off: its tap does nothing
        tap(app.getResources().getDisplayMetrics().widthPixels - 3, 200);
        wait(1000);
        assertFalse(newLogs().contains("right-tap"));
    }

    @Test
    public void aPieOpenedByAnEdgeShowsThatEdgesItemsAtThatEdge() throws Throwable {
        int up = KeyEvent.KEYCODE_VOLUME_UP;
        settings.putBoolean(app, 1, true); // the right edge on
        settings.setAction(app, 2, 0, 7, prototype(5)); // the left edge's pie
        settings.setAction(app, 2, 1, 0, prototype(3)); // the right edge's
        settings.setAction(app, ModuleSettings.KIND_GESTURE, 1, 3, prototype(51)); // a right-edge swipe left opens the pie
        settings.addKey(app, up);
        settings.setAction(app, 1, up, 0, prototype(51)); // and so does a key
        ShadowLooper.idleMainLooper();
        // Three pixels inside the right edge; the width comes from the display metrics, as in the
        // first test.
        int right = app.getResources().getDisplayMetrics().widthPixels - 3;
        // A swipe left from there opens the right edge's pie, with that edge's item, anchored to
        // the end side.
        swipe(right, 200, right - 150, 200);
        assertPie(prototype(3), Gravity.END | Gravity.CENTER_VERTICAL);
        // opened again it closes; opened by a key it is the left edge's
        swipe(right, 200, right - 150, 200);
        // A press of the mapped key opens the pie again, this time as the left edge's pie.
        key(KeyEvent.ACTION_DOWN, up);
        key(KeyEvent.ACTION_UP, up);
        assertPie(prototype(5), Gravity.START | Gravity.CENTER_VERTICAL);
        // A second press closes it, as the second swipe did.
        key(KeyEvent.ACTION_DOWN, up);
        key(KeyEvent.ACTION_UP, up);
    }

    private void assertPie(Action item, int gravity) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The most recently added window is taken as the panel just opened.
        ActionPanel pie = (ActionPanel) windows.get(windows.size() - 1);
        // The first TextView found in the panel holds the item's title.
        assertEquals(item.getTitle(app).toString(), start.Ui.findType(pie, TextView.class).getText().toString());
        assertEquals(gravity, ((FrameLayout.LayoutParams) pie.getChildAt(0).getLayoutParams()).gravity);
    }

    @Test
    public void mappedKeysPerformTheirPressesAndOthersPassUnchanged() throws Throwable {
        int up = KeyEvent.KEYCODE_VOLUME_UP;
        settings.addKey(app, up);
        // Clicks 0, 1 and 2 of volume up each get a log action naming the click.
        for (int click = 0; click < 3; ++click) settings.setAction(app, 1, up, click, log("key-" + click));
        ShadowLooper.idleMainLooper();
        newLogs();

        // Mapped presses come back as 0, so the system never receives the key itself.
        assertEquals(0, key(KeyEvent.ACTION_DOWN, up));
        assertEquals(0, key(KeyEvent.ACTION_UP, up));
        // The single press runs click 0 only after the wait, as with the edge tap.
        wait(1000);
        assertTrue(newLogs().contains("key-0"));
        key(KeyEvent.ACTION_DOWN, up);
        key(KeyEvent.ACTION_UP, up);
        key(KeyEvent.ACTION_DOWN, up);
        // Two presses give click 1, and click 0 does not run.
        assertEquals(0, key(KeyEvent.ACTION_UP, up));
        wait(1000);
        String logs = newLogs();
        assertTrue(logs, logs.contains("key-1") && !logs.contains("key-0"));
        key(KeyEvent.ACTION_DOWN, up);
        wait(1000);
        // A press held past the wait gives click 2, and its release is swallowed like the others.
        assertEquals(0, key(KeyEvent.ACTION_UP, up));
        assertTrue(newLogs().contains("key-2"));

        // Volume down is not mapped, so both events pass with 1 and nothing is injected in their
        // place.
        assertEquals(1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(InjectedEvents.events.isEmpty());
    }

    @Test
    public void slideAdjustSwipeChangesTheBrightnessAsTheFingerMoves() throws Throwable {
        // Level 1 of action 68 goes on slot 5 of the left edge, the swipe-up slot in the first
        // test.
        settings.setAction(app, ModuleSettings.KIND_GESTURE, 0, 5, withLevel(68, 1));
        ShadowLooper.idleMainLooper();
        BrightnessController brightness = BrightnessController.getInstance(app, true);

        touch(MotionEvent.ACTION_DOWN, 5, 440);
        touch(MotionEvent.ACTION_MOVE, 5, 350);
        float low = brightness(brightness);
        // The finger starts at 440 and moves up to 350 and then to 60; the brightness read higher
        // up must be greater.
        touch(MotionEvent.ACTION_MOVE, 5, 60);
        float high = brightness(brightness);
        touch(MotionEvent.ACTION_UP, 5, 60);
        assertTrue(low + " < " + high, low < high);
    }

    @Test
    public void slideAdjustSwipeCanRaiseTheVolumeAgainAfterLoweringIt() throws Throwable {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The target is the stream number plus 3, as in the volume adjust test of
        // ActionRunnerTest.
        settings.setAction(app, ModuleSettings.KIND_GESTURE, 0, 5, withLevel(68, 3 + AudioManager.STREAM_MUSIC));
        ShadowLooper.idleMainLooper();
        // A short swipe up from 440 to 300 leaves the volume below half its maximum.
        swipe(5, 440, 5, 300);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < max / 2);
        // A second, longer swipe from 440 to 5 brings it to the maximum, so the slider raises the
        // volume again after lowering it.
        swipe(5, 440, 5, 5);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The brightness where the slider's backend keeps it: the display manager, or the setting once that path failed. */
    private float brightness(BrightnessController controller) {
        // The backend is identified by its simple class name. The setting is read with -1 as the
        // fallback when it is unset.
        return controller.getClass().getSimpleName().equals("DisplayManagerBrightness") ? DisplayBrightness.brightness
                : Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    @Test
    public void recordedGestureReachesTheAppAndReplaysAsTouchEvents() throws Throwable {
        // Removes stored recordings, so the list afterwards holds only the one made here.
        DataFolder.removeGestures();
        Action.perform(app, new Action.GestureRecordAction(1));
        ShadowLooper.idleMainLooper();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The 40 ms waits give the recorded points distinct times.
        wait(40);
        touch(MotionEvent.ACTION_MOVE, 150, 160);
        wait(40);
        touch(MotionEvent.ACTION_UP, 200, 220);
        // The finished recording reaches the app as an activity start; setting the activity up
        // with that intent stores the record.
        Intent commit = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(ActivityPerformAction.class, commit).setup();
        ShadowLooper.idleMainLooper();
        List<Action.InjectGestureAction> records = Action.InjectGestureAction.listAll();
        assertEquals(1, records.size());

        Action.perform(app, records.get(0));
        // Replaying injects the three recorded events. The last one is the up at the recorded end
        // point (200, 220).
        wait(1000);
        List<InputEvent> injected = InjectedEvents.events;
        assertEquals(3, injected.size());
        MotionEvent last = (MotionEvent) injected.get(2);
        assertEquals(MotionEvent.ACTION_UP, last.getAction());
        assertEquals(200, (int) last.getX());
        assertEquals(220, (int) last.getY());
    }

    private Action withLevel(int actionId, int level) {
        // Like pick in ActionRunnerTest, but always applies a level, so the prototype must be a
        // LevelProvider.
        return ((Action.LevelProvider) prototype(actionId)).withLevel(level);
    }

    @Test
    public void edgesFollowTheSwitchesAndTheSwipeSettings() throws Throwable {
        settings.setAction(app, ModuleSettings.KIND_GESTURE, 0, 0, log("tap"));
        settings.setAction(app, ModuleSettings.KIND_GESTURE, 0, 3, log("toward-the-edge"));
        settings.setAction(app, ModuleSettings.KIND_GESTURE, 0, 4, log("swipe"));
        ShadowLooper.idleMainLooper();
        // without a double-tap action a tap acts at once
        tap(5, 200);
        assertTrue(newLogs().contains("tap"));
        // a swipe toward its own edge keeps the default action
        swipe(10, 200, 0, 200);
        // A swipe from x 10 to x 0 moves toward the left edge itself, and slot 3's log does not
        // appear.
        assertFalse(newLogs().contains("toward-the-edge"));
        // a swipe fires at UP, or while moving with boolean 27
        touch(MotionEvent.ACTION_DOWN, 5, 200);
        touch(MotionEvent.ACTION_MOVE, 150, 200);
        // With the default settings, a move alone does not run the swipe action; the up does.
        assertFalse(newLogs().contains("swipe"));
        touch(MotionEvent.ACTION_UP, 150, 200);
        assertTrue(newLogs().contains("swipe"));
        settings.putBoolean(app, 27, true);
        ShadowLooper.idleMainLooper();
        touch(MotionEvent.ACTION_DOWN, 5, 200);
        touch(MotionEvent.ACTION_MOVE, 150, 200);
        // With boolean 27 on, the same move runs the swipe action before any up.
        assertTrue(newLogs().contains("swipe"));
        touch(MotionEvent.ACTION_UP, 150, 200);

        Action.perform(app, new Action.GestureEnabledAction(2));
        // After GestureEnabledAction(2) the edge tap runs nothing; after GestureEnabledAction(0)
        // it runs again.
        ShadowLooper.idleMainLooper();
        tap(5, 200);
        assertFalse(newLogs().contains("tap"));
        Action.perform(app, new Action.GestureEnabledAction(0));
        ShadowLooper.idleMainLooper();
        tap(5, 200);
        assertTrue(newLogs().contains("tap"));
    }

    @Test
    public void gameModeIgnoresItsEdgesAndSwallowsItsKeys() throws Throwable {
        settings.putBoolean(app, 12, true); // ignore the left edge
        settings.putBoolean(app, 20, true); // intercept volume up
        settings.setAction(app, ModuleSettings.KIND_GESTURE, 0, 0, log("tap"));
        ShadowLooper.idleMainLooper();
        int up = KeyEvent.KEYCODE_VOLUME_UP;
        // Outside game mode, the intercept switch alone still lets volume up pass with 1.
        assertEquals(1, key(KeyEvent.ACTION_DOWN, up));
        key(KeyEvent.ACTION_UP, up);

        Action.perform(app, new Action.GameModeAction(1));
        // In game mode, the ignored left edge runs nothing, volume up is swallowed with 0, and
        // volume down still passes.
        ShadowLooper.idleMainLooper();
        tap(5, 200);
        assertFalse(newLogs().contains("tap"));
        assertEquals(0, key(KeyEvent.ACTION_DOWN, up));
        assertEquals(0, key(KeyEvent.ACTION_UP, up));
        assertEquals(1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);

        Action.perform(app, new Action.GameModeAction(0));
        // Turning game mode off brings back both the edge tap and volume up passing.
        ShadowLooper.idleMainLooper();
        tap(5, 200);
        assertTrue(newLogs().contains("tap"));
        assertEquals(1, key(KeyEvent.ACTION_DOWN, up));
        key(KeyEvent.ACTION_UP, up);
    }

    @Test
    public void keyWithoutDoubleTapActsAtOnceAndDefaultReplaysItsEvents() throws Throwable {
        int up = KeyEvent.KEYCODE_VOLUME_UP;
        settings.addKey(app, up);
        settings.setAction(app, 1, up, 0, log("at-once"));
        ShadowLooper.idleMainLooper();
        key(KeyEvent.ACTION_DOWN, up);
        key(KeyEvent.ACTION_UP, up);
        // With only click 0 set, the action runs at the up, without waiting for a second press.
        assertTrue(newLogs().contains("at-once"));

        // the default action gives the held press back to the system, as injected copies
        settings.setAction(app, 1, up, 0, Action.getDefaultAction());
        ShadowLooper.idleMainLooper();
        // Both events are swallowed with 0, and the default action then injects copies: two
        // events, the second being the up of the same key.
        assertEquals(0, key(KeyEvent.ACTION_DOWN, up));
        assertEquals(0, key(KeyEvent.ACTION_UP, up));
        assertEquals(2, InjectedEvents.events.size());
        KeyEvent replayed = (KeyEvent) InjectedEvents.events.get(1);
        assertEquals(up, replayed.getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, replayed.getAction());
        // on their way back in, injected events pass untouched
        long now = SystemClock.uptimeMillis();
        // An event carrying FLAG_INJECTED passes with 1, so the copies are not caught a second
        // time.
        assertEquals(1, XposedBridge.invokeHooked(interceptKey, new PhoneWindowManager(),
                new KeyEvent(now, now, KeyEvent.ACTION_DOWN, up, 0), WindowManagerPolicyConstants.FLAG_INJECTED));
    }

    @Test
    public void successiveAdjustRepeatsWhileTheFingerHolds() throws Throwable {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 1 so the steps taken while held can be counted.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        settings.setAction(app, ModuleSettings.KIND_GESTURE, 0, 2, new Action.SuccessiveAdjustAction(3 + AudioManager.STREAM_MUSIC, true));
        ShadowLooper.idleMainLooper();
        touch(MotionEvent.ACTION_DOWN, 5, 200);
        wait(1000);
        touch(MotionEvent.ACTION_UP, 5, 200);
        int held = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A 1000 ms hold must raise the volume by at least 3 steps, to 4 or more.
        assertTrue("volume " + held, held >= 4);
        wait(1000);
        // After the release no more steps come, so the volume read a second later is the same.
        assertEquals(held, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void gesturePointerMovesWithTheEdgeTouchAndTapsAtItsDot() throws Throwable {
        // a tap on the top edge turns the pointer on (its action runs only from gestures and keys)
        settings.putBoolean(app, 2, true);
        // Level 1 of action 106 goes on slot 0 of the top edge, which boolean 2 has just switched
        // on.
        settings.setAction(app, ModuleSettings.KIND_GESTURE, 2, 0, withLevel(106, 1));
        ShadowLooper.idleMainLooper();
        // A tap at (160, 5) lands on the top edge and turns the pointer on.
        tap(160, 5);
        int width = app.getResources().getDisplayMetrics().widthPixels, height = app.getResources().getDisplayMetrics().heightPixels;
        swipe(5, 300, 5, 260); // 40 px up, times 250 %
        // The tap injects a down and an up at the pointer's dot. The dot is at the centre in x and
        // 100 above the centre in y, from 40 px at 250 %.
        tap(5, 200);
        assertEquals(2, InjectedEvents.events.size());
        MotionEvent down = (MotionEvent) InjectedEvents.events.get(0);
        assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
        assertEquals(width / 2f, down.getX(), 1);
        assertEquals(height / 2f - 100, down.getY(), 1);
        // the pointer went off with its tap
        tap(5, 200);
        // Another tap injects nothing, since the pointer went off after its first tap.
        assertEquals(2, InjectedEvents.events.size());

        // a long press switches to the next mode, the double tap
        tap(160, 5);
        // After the pointer is turned on again, a held press switches it to the next mode.
        touch(MotionEvent.ACTION_DOWN, 5, 200);
        wait(1000);
        touch(MotionEvent.ACTION_UP, 5, 200);
        InjectedEvents.events.clear();
        tap(5, 200);
        wait(500);
        // One tap now injects four events, two down-and-up pairs, which make the double tap.
        assertEquals(4, InjectedEvents.events.size());
    }
}
