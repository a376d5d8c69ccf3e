/*
 * Runs the module's startup under Robolectric and checks what follows from it: which framework
 * methods get hooked, that a kill-switch file stops the system hooks, that the app and system
 * sides exchange a handshake, settings, files and adb commands, and that the hooked ScrollView and
 * input-receiver methods scroll to the top and copy text. Each test runs after startModule, which
 * calls StartModule.start() again. Most tests then drain the main looper with ShadowLooper so that
 * queued broadcasts and posted work run before the asserts. ModuleLog.mark and since bound the log
 * lines that one step writes.
 */
package com.landetro.xedgepro.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.Action;
import app.core.ConfigSync;
import app.core.ModuleSettings;
import app.core.SettingsStore;
import app.util.Logger;

import com.android.server.am.ActivityManagerService;
import com.android.server.policy.PhoneWindowManager;
import com.android.server.wm.ActivityTaskManagerService;
import com.landetro.xedgepro.ApplicationMain;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.util.concurrent.TimeUnit;

import start.ModuleLog;
import start.StartModule;
import sun.misc.Unsafe;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {
    private ApplicationMain app;

    @Before
    public void startModule() throws Throwable {
        app = (ApplicationMain) RuntimeEnvironment.getApplication();
        // Declares a vibrator on the shadow so code that checks for one goes on to vibrate; the
        // strength test reads the milliseconds back from this same shadow.
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
        // Installs the hooks before every test, so XposedBridge.getHookedMethods lists what this
        // start registered.
        StartModule.start();
    }

    /**
     * Returns the first hooked member whose declaring class is exactly cls (a subclass does not
     * match) and whose name matches, or null. Overloads are not told apart, so any one overload
     * with that name is enough.
     */
    private static Member hooked(Class<?> cls, String name) {
        for (Member m : XposedBridge.getHookedMethods())
            if (m.getDeclaringClass() == cls && m.getName().equals(name)) return m;
        return null;
    }

    @Test
    public void startRecordsHooksOnSystemServerClasses() {
        assertTrue(hooked(PhoneWindowManager.class, "init") != null);
        assertTrue(hooked(ActivityManagerService.class, "handleAppDiedLocked") != null);
        assertTrue(hooked(ActivityTaskManagerService.class, "startActivityAsUser") != null);
        assertTrue(hooked(ScrollView.class, "onGenericMotionEvent") != null);
        // The side that started is known only from this log line, so its wording is part of what
        // the test checks.
        assertTrue(Logger.getLogs().contains("System side started."));
    }

    @Test
    public void killSwitchFileTurnsSystemHooksOff() throws Exception {
        // Only the file's presence matters; it is created empty.
        File file = new File(HookBase.SYSTEM_ROOT + "system_de/disable_xedge");
        file.getParentFile().mkdirs();
        try {
            // createNewFile returns false when a file is left over from an earlier run, so
            // exists() accepts that case as well.
            assertTrue(file.createNewFile() || file.exists());
            XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
            // The package name "android" selects the system-server branch of handleLoadPackage,
            // and that branch is the one the kill switch must stop.
            param.packageName = "android";
            param.classLoader = getClass().getClassLoader();
            // The mark makes since() return only the lines that handleLoadPackage writes below.
            int before = ModuleLog.mark();
            new HookMain().handleLoadPackage(param);
            String log = ModuleLog.since(before);
            assertTrue(log.contains("disable hook"));
            assertFalse(log.contains("System hooked."));
        } finally {
            // Deleting the file in finally keeps the kill switch from turning off the hooks in
            // later tests.
            file.delete();
        }
    }

    @Test
    public void handshakeReachesSystemSideAndReplyMarksModuleActive() {
        // A one-element array lets the anonymous listener store a result that the test can read.
        final boolean[] activated = {false};
        app.addListener(new SettingsStore.Listener() {
            @Override public void onActivated(boolean success) { activated[0] = success; }
            @Override public void onUpdated(boolean broadcast) { }
        });
        // Command 17 is performed from the app side. Only after idling the main looper must the
        // listener have seen onActivated(true) and both static flags be set, so the exchange
        // completes through posted work.
        Action.perform(app, new Action.InternalCommandAction(17));
        ShadowLooper.idleMainLooper();
        assertTrue(activated[0]);
        assertTrue(ApplicationMain.isConnected() && ApplicationMain.isModuleActivated());
    }

    @Test
    public void settingsChangedInTheAppAreReloadedOnTheSystemSide() {
        // vibrate by the stored strength (34 = 1), then change the strength and ask to feel it
        app.getSettings().putInt(app, 34, 1);
        // Setting 6 to 77 and idling lets the change travel to the system side. Command 10 then
        // vibrates, and a reading of 77 ms shows that the stored value 77 reached the system side.
        app.getSettings().putInt(app, 6, 77);
        ShadowLooper.idleMainLooper();
        Action.perform(app, new Action.InternalCommandAction(10));
        ShadowLooper.idleMainLooper();
        assertEquals(77, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void filesSentByTheAppAreKeptAndReloaded() {
        // A file reply names the prefs path and carries a one-byte buffer and modification time 1;
        // the later reply carries only an "extra" of 2.
        Intent file = new Intent(ConfigSync.READ_FILES_REPLY_ACTION).setPackage("android")
                .putExtra("name", ModuleSettings.PREFS_PATH).putExtra("buffer", new byte[]{1}).putExtra("last_modified", 1L);
        app.sendBroadcast(file);
        int before = ModuleLog.mark();
        app.sendBroadcast(new Intent(ConfigSync.READ_FILES_REPLY_ACTION).setPackage("android").putExtra("extra", 2));
        // After the replies are processed, the cache must report data received and the log must
        // show a reload.
        ShadowLooper.idleMainLooper();
        assertTrue(ClientStateCache.isDataReceived());
        assertTrue(ModuleLog.since(before).contains("Settings reloaded."));
    }

    @Test
    public void adbPerformWithHexDataRunsTheCommand() {
        // Action.serialize yields the "data" extra that the broadcast receiver reads. Command 27
        // carries a text argument, which shows up in the log only if the command actually ran.
        Intent intent = new Intent(Action.performName).putExtra("data", Action.serialize(new Action.InternalCommandAction(27, "line-from-adb")));
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        // Passing the whole log as the message prints it when the assert fails.
        assertTrue(Logger.getLogs(), Logger.getLogs().contains("line-from-adb"));
    }

    /**
     * Builds a one-pointer mouse ACTION_SCROLL event at (x, y) whose vertical scroll axis holds
     * value, with down time and event time both set to now.
     */
    private static MotionEvent scrollEvent(float x, float y, float value) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, value);
        long now = SystemClock.uptimeMillis();
        // After the pointer arrays come metaState 0, buttonState 0, x and y precision 1, deviceId
        // 0, edgeFlags 0, a mouse source and flags 0.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, props, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_MOUSE, 0);
    }

    @Test
    public void fastScrollEventScrollsToTop() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollView scrollView = new ScrollView(activity);
        View content = new View(activity);
        // 5000 px of content gives the view room to scroll, so scrollTo(0, 1000) keeps its offset,
        // as the next assert confirms.
        content.setMinimumHeight(5000);
        scrollView.addView(content);
        activity.setContentView(scrollView);
        ShadowLooper.idleMainLooper();
        scrollView.scrollTo(0, 1000);
        assertEquals(1000, scrollView.getScrollY());

        // The hooks around onGenericMotionEvent get a vertical scroll of 100000. The test expects
        // true back and, after one second of looper time and a computeScroll call to apply the
        // scroll position, a scrollY of 0.
        Object result = XposedBridge.invokeHooked(hooked(ScrollView.class, "onGenericMotionEvent"), scrollView, scrollEvent(0, 0, 100000f));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        scrollView.computeScroll();
        assertEquals(Boolean.TRUE, result);
        assertEquals(0, scrollView.getScrollY());
    }

    @Test
    public void textUnderPointIsReadAndSentToTheSystemSide() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView first = new TextView(activity), second = new TextView(activity);
        first.setText("First line");
        second.setText("Text to copy");
        layout.addView(first, new LinearLayout.LayoutParams(400, 100));
        layout.addView(second, new LinearLayout.LayoutParams(400, 100));
        activity.setContentView(layout);
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        // Screen coordinates of the second view, so the event below lands 10 px inside it and not
        // on the first line.
        second.getLocationOnScreen(at);

        // the input receiver of the activity's window, as the framework hands events to it
        Member onInputEvent = hooked(Class.forName("android.view.ViewRootImpl$WindowInputEventReceiver"), "onInputEvent");
        // allocateInstance creates the receiver without running any of its constructors, so only
        // the fields set by hand have values.
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object receiver = ((Unsafe) f.get(null)).allocateInstance(onInputEvent.getDeclaringClass());
        // this$0 is the inner receiver's reference to its enclosing ViewRootImpl. Pointing it at
        // the activity's root gives the hooked method this window's views.
        Field outer = onInputEvent.getDeclaringClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        outer.set(receiver, activity.getWindow().getDecorView().getViewRootImpl());

        // MARKER_VALUE on the scroll axis is what must make the hook read the text under the
        // point; the clipboard must then hold the second view's text.
        XposedBridge.invokeHooked(onInputEvent, receiver, scrollEvent(at[0] + 10, at[1] + 10, ClassHook.MARKER_VALUE));
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Text to copy", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
