/*
 * Tests the routes by which actions, gestures, shell commands and service starts, committed
 * through BinderService's static API, reach the app. By default the route is an activity start of
 * ActivityPerformAction, after setMode(true) it is an AdapterService start, and in the test that
 * sets current user 10 it is the bound binder. commitEachKind sends one of each kind and a deliver
 * callback plays the route; torchOnThenOff and widgetShownThenDismissed then start the requested
 * service as the system would and follow it to its end. Other tests cover launcher shortcuts,
 * command toasts, and when ServiceTorch and ServiceWidget stop themselves. Mode, user and running
 * commands outlive a test, so @After resets them.
 */
package com.landetro.xedgepro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.landetro.xedgepro.ui.ActivityPerformAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import app.core.Action;
import app.core.Action.InjectGestureAction;
import app.core.Action.ShellCommandAction;
import app.core.Action.TorchAction;
import app.core.CollectionStore;
import app.core.RemoteKeyValueService;
import app.util.ActionHandler;
import app.util.CommandRunner;
import app.util.Constants;
import app.util.HookHandler;
import app.util.IntentBuilder;
import app.util.UserHelper;
import editor.decor.TouchEventData;
import start.DataFolder;

/**
 * The hook's side is played by calling BinderService's static commit API, as the module does in
 * the system process; each route then delivers what the system would start or bind.
 */
@RunWith(RobolectricTestRunner.class)
public class CommitChannelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The handler passed to every commit and command call.
     */
    private final Handler h = HookHandler.getHandler();

    @Before
    public void emptyDataFolder() {
        DataFolder.empty();
        DataFolder.removeGestures();
        // Reloading the store after emptying the folder means listIds starts with the action this
        // test commits.
        CollectionStore.getInstance().reload();
        // Cleared so getNextStartedActivity and getNextStartedService return only this test's
        // starts.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
    }

    @After
    public void defaultRoute() {
        BinderService.setMode(false);
        UserHelper.setCurrentUserId(0);
        // Stops any shell command still running so none outlives the test.
        CommandRunner.stopAll();
    }

    @Test
    public void launcherShortcutPerformsItsActionThroughActivityPerformAction() {
        // The shadow reports that pinning is supported, so putOnLauncher can pin the shortcut.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
        Action action = new TorchAction(1);
        assertTrue(ActionHandler.putOnLauncher(app, action));
        ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        Intent launch = pinned.getIntent();
        assertEquals(ActivityPerformAction.class.getName(), launch.getComponent().getClassName());

        // ActivityPerformAction finishes at once after broadcasting the action to the system
        // package; comparing serialized forms shows the shortcut carried the action intact.
        assertTrue(Robolectric.buildActivity(ActivityPerformAction.class, launch).setup().get().isFinishing());
        Intent perform = lastBroadcast(Action.performActionName);
        assertEquals("android", perform.getPackage());
        IntentBuilder in = new IntentBuilder(perform);
        assertTrue(in.beginRead());
        assertEquals(Action.serialize(action), Action.serialize(in.readAction()));
    }

    @Test
    public void commitsReachTheAppThroughTheActivity() {
        // In the default mode each commit starts ActivityPerformAction, and runActivity builds it
        // to deliver the commit.
        commitEachKind(this::runActivity);
        // A service commit also passes through the activity, which then asks for ServiceTorch to
        // start.
        BinderService.commitService(app, h, ServiceTorch.createIntent(new TorchAction(1), true, true));
        runActivity();
        torchOnThenOff(startedService(ServiceTorch.class), () -> {
            BinderService.commitService(app, h, ServiceTorch.createIntent(new TorchAction(2), true, true));
            runActivity();
        });
        // Widget 7 with a 3000 ms delay, so it should be dismissed after three seconds.
        BinderService.commitService(app, h, ServiceWidget.createIntent(addWidget(7), 3000));
        runActivity();
        widgetShownThenDismissed(startedService(ServiceWidget.class));
    }

    @Test
    public void commitsReachTheAppThroughAdapterService() {
        // Mode true sends the commits to AdapterService instead of the activity.
        BinderService.setMode(true);
        commitEachKind(this::runAdapter);
        // In this mode the system side starts the service itself.
        BinderService.commitService(app, h, ServiceTorch.createIntent(new TorchAction(1), true, true));
        torchOnThenOff(startedService(ServiceTorch.class),
                () -> BinderService.commitService(app, h, ServiceTorch.createIntent(new TorchAction(2), true, true)));
        BinderService.commitService(app, h, ServiceWidget.createIntent(addWidget(8), 3000));
        widgetShownThenDismissed(startedService(ServiceWidget.class));
    }

    @Test
    public void commitsReachTheAppThroughTheBinder() {
        BinderService service = Robolectric.buildService(BinderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BinderService.class), service.onBind(new Intent()));
        // With the current user set to 10, commits go over the bound binder: a connection appears
        // and no activity is started.
        UserHelper.setCurrentUserId(10);
        commitEachKind(ShadowLooper::idleMainLooper);
        assertTrue(shadowOf(app).getBoundServiceConnections().size() > 0);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Cleared so startedService below sees only the starts the binder asks for.
        shadowOf(app).clearStartedServices();
        // commitService takes the binder only in mode 1, which nothing sets; the binder's side of it:
        RemoteKeyValueService.ServiceConnector binder = RemoteKeyValueService.ServiceConnector.getInstance(app, h);
        binder.putValue("COMMIT_SERVICE", ServiceTorch.createIntent(new TorchAction(1), true, true));
        ShadowLooper.idleMainLooper();
        torchOnThenOff(startedService(ServiceTorch.class), () -> {
            binder.putValue("COMMIT_SERVICE", ServiceTorch.createIntent(new TorchAction(2), true, true));
            ShadowLooper.idleMainLooper();
        });
        binder.putValue("COMMIT_SERVICE", ServiceWidget.createIntent(addWidget(9), 3000));
        ShadowLooper.idleMainLooper();
        widgetShownThenDismissed(startedService(ServiceWidget.class));
        // After 61 idle seconds the binding is expected to be dropped.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    // Rules and error paths

    @Test
    public void rootCommandRunsThroughSuOrReportsWhyNot() {
        int shown = ShadowToast.shownToastCount();
        // The command asks for root, so the toast holds 0 when su grants it, or a message naming
        // su when it does not.
        CommandRunner.runCommand(new ShellCommandAction(true, false, "id -u"), app, h, true, true);
        String text = awaitToast(shown);
        assertTrue(text, text.equals("0") || text.contains("su"));
    }

    @Test
    public void withoutToastOutputTheToastTellsTheExitCode() {
        int shown = ShadowToast.shownToastCount();
        // With the last flag false the output is not toasted; the toast gives the command's title
        // and its exit code 3 instead.
        CommandRunner.runCommand(new ShellCommandAction(false, false, "exit 3"), app, h, true, false);
        assertEquals("Command: exit 3: 3", awaitToast(shown));
    }

    @Test
    public void torchServiceStopsWithoutAFlashAndWhenTheTorchGoesOffElsewhere() throws Exception {
        Intent toggle = ServiceTorch.createIntent(new TorchAction(0), false, false);
        // With no camera that has a flash, the toggle stops the service at once.
        assertTrue(shadowOf(Robolectric.buildService(ServiceTorch.class, toggle).create().startCommand(0, 1).get()).isStoppedBySelf());
        addTorch();
        ServiceTorch torch = Robolectric.buildService(ServiceTorch.class, toggle).create().startCommand(0, 1).get();
        CameraManager cameras = app.getSystemService(CameraManager.class);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertFalse(shadowOf(torch).isStoppedBySelf());
        // Turning the torch off through CameraManager, outside the service, must make the service
        // stop itself.
        cameras.setTorchMode("0", false);
        assertTrue(shadowOf(torch).isStoppedBySelf());
    }

    @Test
    public void floatingWidgetWithoutDelayStaysUntilTwoFingersOrTheSameWidgetAgain() {
        // Widget 99 was never bound, so the service stops at once.
        assertTrue(shadowOf(Robolectric.buildService(ServiceWidget.class, ServiceWidget.createIntent(99, 0))
                .create().startCommand(0, 1).get()).isStoppedBySelf());
        ServiceController<ServiceWidget> widget = Robolectric.buildService(ServiceWidget.class,
                ServiceWidget.createIntent(addWidget(5), 0)).create().startCommand(0, 1);
        // With delay 0 the window is still there after a minute.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(1, widgetWindows(widget.get()));
        // Asking again for the same widget 5 closes it, and the stop uses the second start's id.
        widget.withIntent(ServiceWidget.createIntent(5, 0)).startCommand(0, 2);
        assertEquals(2, shadowOf(widget.get()).getStopSelfId());
        widget.destroy();
        assertEquals(0, widgetWindows(widget.get()));

        ServiceController<ServiceWidget> touched = Robolectric.buildService(ServiceWidget.class,
                ServiceWidget.createIntent(addWidget(6), 0)).create().startCommand(0, 1);
        WindowManager windows = (WindowManager) touched.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // A two-finger touch on the widget's window, the newest one, dismisses it and stops the
        // service.
        views.get(views.size() - 1).dispatchTouchEvent(twoFingers());
        ShadowLooper.idleMainLooper();
        assertEquals(0, widgetWindows(touched.get()));
        assertTrue(shadowOf(touched.get()).isStoppedBySelf());
    }

    /** Commits an action, a gesture, a shell command and stop-all; deliver plays the route. */
    private void commitEachKind(Runnable deliver) {
        Action toast = new Action.ToastAction("from the hook");
        // A plain action commit lands in the collection store; listIds().get(0) finds it because
        // the store was emptied before the test.
        BinderService.commit(app, h, toast);
        deliver.run();
        ShadowLooper.idleMainLooper();
        CollectionStore store = CollectionStore.getInstance();
        assertEquals(Action.serialize(toast), Action.serialize(store.get(store.listIds().get(0))));
        assertEquals(app.getString(com.landetro.xedgepro.R.string.added_to_collection), ShadowToast.getTextOfLatestToast());

        // Three touches at 0, 40 and 90 ms with landscape set; the saved gesture should be
        // landscape and last 90 ms, the time from the down event to the up event.
        BinderService.commitGesture(app, h, true, new ArrayList<>(Arrays.asList(touch(MotionEvent.ACTION_DOWN, 0),
                touch(MotionEvent.ACTION_MOVE, 40), touch(MotionEvent.ACTION_UP, 90))));
        deliver.run();
        ShadowLooper.idleMainLooper();
        List<InjectGestureAction> gestures = InjectGestureAction.listAll();
        assertEquals(1, gestures.size());
        assertTrue("landscape", gestures.get(0).isLandscape());
        assertEquals(90, gestures.get(0).getDuration());
        assertEquals(app.getString(com.landetro.xedgepro.R.string.saved), ShadowToast.getTextOfLatestToast());

        int shown = ShadowToast.shownToastCount();
        // Two echo lines with output toasting on; the toast joins them as hi and there on two
        // lines.
        BinderService.commitCommand(app, h, new ShellCommandAction(false, false, "echo hi\necho there"), true, true);
        deliver.run();
        assertEquals("hi\nthere", awaitToast(shown));

        long start = System.currentTimeMillis();
        // The command creates this file once it starts, so the test knows it is running before it
        // stops it.
        File running = new File(Constants.DATA_DIR + "running");
        // The JVM's pid makes the sleep this run's own.
        String program = "sleep 43." + ProcessHandle.current().pid();
        ShellCommandAction sleeper = new ShellCommandAction(false, false,
                "touch " + running + "\n" + program + "\ntouch " + running + ".finished");
        BinderService.commitCommand(app, h, sleeper, true, false);
        deliver.run();
        // Waits up to 30 seconds (1500 polls of 20 ms) for the command to start.
        for (int i = 0; i < 1500 && !running.exists(); ++i) sleep(20);
        shown = ShadowToast.shownToastCount();
        // Stop-all ends the sleep. The toast reports the title and 143, which is 128 plus 15, the
        // status a shell gives for a process ended by SIGTERM.
        BinderService.stopAllIfPending(app, h);
        deliver.run();
        assertEquals(sleeper.getTitle(app) + ": 143", awaitToast(shown));
        // Well short of the sleep of more than 43 seconds, so the program was stopped rather than
        // left to finish.
        assertTrue(System.currentTimeMillis() - start < 25_000);
        // Matches only this run's sleep by its command line; the process gets up to a second to
        // vanish, and the final touch must never have run.
        Predicate<ProcessHandle> sleeping = p -> p.info().commandLine().orElse("").endsWith(program);
        for (int i = 0; i < 50 && ProcessHandle.allProcesses().anyMatch(sleeping); ++i) sleep(20);
        assertFalse("the command's program ended", ProcessHandle.allProcesses().anyMatch(sleeping));
        assertFalse(new File(running + ".finished").exists());
    }

    private void torchOnThenOff(ServiceController<ServiceTorch> torch, Runnable commitOff) {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // The first commit should have turned the torch on, shown TorchAction 1's title and put
        // the service in the foreground.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(new TorchAction(1).getTitle(app), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(torch.get()).getLastForegroundNotification());
        commitOff.run();
        // The off commit's service start is delivered to the same running service as start id 2.
        torch.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(new TorchAction(2).getTitle(app), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(torch.get()).isStoppedBySelf());
    }

    private void widgetShownThenDismissed(ServiceController<ServiceWidget> widget) {
        assertEquals(1, widgetWindows(widget.get()));
        assertFalse(shadowOf(widget.get()).isStoppedBySelf());
        // Three seconds match the 3000 ms delay passed with every widget commit in these tests.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, widgetWindows(widget.get()));
        assertTrue(shadowOf(widget.get()).isStoppedBySelf());
    }

    /** Windows holding an app widget. */
    static int widgetWindows(Context context) {
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int count = 0;
        // Only windows added through this context's WindowManager are counted.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof AppWidgetHostView) ++count;
        return count;
    }

    private void runActivity() {
        // The started activity must carry commitAction and target ActivityPerformAction; building
        // it delivers the commit, and it finishes at once.
        Intent commit = shadowOf(app).getNextStartedActivity();
        assertEquals(BinderService.commitAction, commit.getAction());
        assertEquals(ActivityPerformAction.class.getName(), commit.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(ActivityPerformAction.class, commit).setup().get().isFinishing());
    }

    private void runAdapter() {
        // In adapter mode the commit arrives as a start of AdapterService, which is created and
        // started to deliver it.
        Intent commit = shadowOf(app).getNextStartedService();
        assertEquals(AdapterService.class.getName(), commit.getComponent().getClassName());
        Robolectric.buildService(AdapterService.class, commit).create().startCommand(0, 1);
    }

    /** Starts the service the app was asked to start, as the system would. */
    private <T extends BaseService> ServiceController<T> startedService(Class<T> type) {
        // ServiceTorch needs a camera with a flash to turn on, so one is added before the service
        // is built.
        if (type == ServiceTorch.class) addTorch();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(type, start).create().startCommand(0, 1);
    }

    private void addTorch() {
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Camera "0" is the id that the torch checks in these tests read.
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", flash);
    }

    private int addWidget(int id) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        info.minWidth = 200;
        info.minHeight = 100;
        // Binds the id to provider info with a 200 by 100 minimum size, so ServiceWidget can host
        // it; the id is returned for createIntent.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
        return id;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast so the latest match wins.
        for (int i = sent.size() - 1; i >= 0; --i)
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        throw new AssertionError("no broadcast " + action);
    }

    /** The text of the toast shown after the first `shown`, from a command's thread. */
    static String awaitToast(int shown) {
        // Polls up to 1500 times, 20 ms apart, for 30 seconds, idling the main looper so a toast
        // posted from the command's thread gets shown; the assert fails if none arrives.
        for (int i = 0; i < 1500 && ShadowToast.shownToastCount() == shown; ++i) {
            sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("a toast", ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test.
            throw new AssertionError(e);
        }
    }

    private static MotionEvent twoFingers() {
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        ids[1].id = 1;
        at[1].x = 50;
        // Pointer index 1 shifted into the action marks the down of the second finger; there are
        // two pointers, the second at x 50.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static TouchEventData touch(int action, int time) {
        // Down time is 1000 and event time is 1000 plus time, so time is the offset within the
        // gesture; y falls as time grows.
        return new TouchEventData(MotionEvent.obtain(1000, 1000 + time, action, 10, 500 - time, 0), 1000);
    }
}
