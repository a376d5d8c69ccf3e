/*
 * Drives the schedule editor, tile list, freezer and hidden-app screens of MainActivity under
 * Robolectric, and checks what each one saves or sends to the module. Rows are matched by exact
 * text and walked up to their clickable ancestor, with polling while lists load; dialogs are
 * handled through the one shown last. performed() reads and clears the broadcast log, so each
 * check sees only what was sent since the previous call. The activity is built by the first
 * open(), and the tile store singleton is dropped before each test so it is re-read from the
 * emptied folder.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.button;
import static start.Ui.click;
import static start.Ui.find;
import static start.Ui.longClick;
import static start.Ui.sentActions;
import static start.Ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.Action;
import app.core.HiddenAppsList;
import app.core.Schedule;
import app.core.Tiles;
import app.util.Formatter;
import app.util.PackageUtils;
import start.Ui;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;
import com.landetro.xedgepro.service.ServiceTile;
import com.landetro.xedgepro.ui.MainActivity;
import start.DataFolder;

/** Schedules, quick-settings tiles, the freezer and hidden apps, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
    /**
     * Shared by the package-manager changes, the started-activity checks and the broadcast log.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    /**
     * Null until the first open() builds it; reassigned after controller.recreate().
     */
    private Activity activity;

    @Before
    public void emptyDataFolder() throws Exception {
        // Wiping first and then dropping the tile singleton makes the next Tiles.getInstance read
        // the empty folder rather than an earlier test's tiles.
        DataFolder.empty();
        reloadTiles();
        PackageUtils.clearCaches();
    }

    // ---- jobs from the main screen ----

    @Test
    public void schedulesAreAddedEditedMovedDisabledDeletedAndSaved() {
        // Trace: a weekly schedule made at 08:00 is moved to 07:30, keeps Monday and Friday and
        // gets Home. A date schedule keeps every month but January and the 1st and 15th. After
        // renaming, moving the date up, disabling Gym and adding then deleting a third schedule,
        // the saved order is the date first, then Gym.
        open(R.string.schedule);
        click(row("+"));
        choose(text(R.string.as_week));
        // The new schedule's row shows the default time 08:00; clicking expands it, and the second
        // 08:00 row is the time entry inside.
        click(row("08:00"));                        // expands: time, weekdays, action
        click(rows("08:00").get(1));
        TimePicker time = view(TimePicker.class);
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        ok();
        click(row(Formatter.formatDaysOfWeek(0x7f)));
        // All seven weekday bits start set (0x7f). Unticking items 0, 2, 3, 4 and 6 leaves bits 1
        // and 5, so weekday becomes 1 << 1 | 1 << 5 = 34, as asserted below.
        for (int day : new int[] { 0, 2, 3, 4, 6 }) clickItem(day);  // Monday and Friday stay
        ok();
        // Clicking the second row that shows the none-action title opens the action list, and Home
        // picked there becomes the schedule's action.
        click(rows(text(R.string.action_none)).get(1));
        click(row(text(R.string.action_home)));

        click(row("+"));
        choose(text(R.string.as_date));
        click(row("08:00"));
        // Months start as 0xfff, all twelve bits set, and the row is found by the text that value
        // formats to.
        click(row(Formatter.formatMonths(0xfff)));
        choose(text(R.string.modify_months));
        // Unticking item 0 clears bit 0, giving 0xffe, the text the next lookup must find.
        clickItem(0);                               // all months but January
        ok();
        click(row(Formatter.formatMonths(0xffe)));
        choose(text(R.string.modify_days_of_month));
        // Ticking item 14 adds bit 14 to the already set bit 0, giving days 1 | 1 << 14.
        clickItem(14);                              // the 1st and the 15th
        ok();

        menu(row("07:30"), R.string.rename);
        type("Gym");
        // The date schedule still reads 08:00; moving it up puts it ahead of Gym, which is why
        // saved.get(0) is the date schedule.
        menu(row("08:00"), R.string.move_up);
        menu(row("Gym"), R.string.disable);
        click(row("+"));
        choose(text(R.string.as_week));
        // Deleting through the second 08:00 row's menu leaves exactly two schedules to save.
        menu(rows("08:00").get(1), R.string.delete);
        clickActionButton();                        // save

        // Copied into a list so the entries can be read by position.
        List<Schedule> saved = list(new Schedule.ScheduleList());
        assertEquals(2, saved.size());
        Schedule.DateSchedule date = (Schedule.DateSchedule) saved.get(0);
        assertEquals(0xffe, date.months);
        assertEquals(1 | 1 << 14, date.days);
        assertTrue(date.enabled);
        Schedule.WeekSchedule week = (Schedule.WeekSchedule) saved.get(1);
        assertEquals("Gym", week.name);
        assertEquals("07:30", week.getTimeText());
        assertEquals(1 << 1 | 1 << 5, week.weekday);
        assertTrue(week.action instanceof Action.HomeAction);
        assertFalse(week.enabled);

        // Everything was saved, so the back press closes the editor without asking.
        activity.onBackPressed();                   // nothing unsaved: no question
        open(R.string.schedule);
        assertNotNull(row("Gym"));
        // The reopened Gym row's switch must reflect enabled = false.
        assertFalse(views(row("Gym"), CompoundButton.class).get(0).isChecked());
    }

    /**
     * The first tile starts in the default component state with an unchecked switch. Once given an
     * action and enabled, its service must perform that action. Removing it disables the
     * component, resets its action to none and leaves its service sending nothing.
     */
    @Test
    public void tileGetsAnActionIsEnabledPerformsItAndIsRemoved() {
        open(R.string.tiles);
        ComponentName tile = new ComponentName(app, ServiceTile.Tile1.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(tile));
        assertFalse(views(row(text(R.string.tile_1)), CompoundButton.class).get(0).isChecked());

        click(row(text(R.string.tile_1)));          // the label and icon editor of the tile's action
        click(row(text(R.string.action)));
        click(row(text(R.string.action_home)));
        // The action-bar OK closes the tile editor, after which the tile row shows the Home title.
        clickActionButton();                        // OK
        assertNotNull(find(row(text(R.string.tile_1)), text(R.string.action_home)));
        menu(row(text(R.string.tile_1)), R.string.enable_tile);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(tile));
        // Called only to discard earlier broadcasts, so the next call holds the tile click alone.
        performed();
        Robolectric.buildService(ServiceTile.Tile1.class).create().get().onClick();
        assertTrue(performed().get(0) instanceof Action.HomeAction);

        menu(row(text(R.string.tile_1)), R.string.add_tile);
        // Adding and removing send commands 22 and 23, each with the tile service's class name as
        // message; command() also asserts that exactly one action was sent.
        assertEquals("22 " + tile.getClassName(), command(performed()));
        menu(row(text(R.string.tile_1)), R.string.remove_tile);
        assertEquals("23 " + tile.getClassName(), command(performed()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(tile));
        assertFalse(views(row(text(R.string.tile_1)), CompoundButton.class).get(0).isChecked());
        assertNotNull(find(row(text(R.string.tile_1)), text(R.string.action_none)));
        Robolectric.buildService(ServiceTile.Tile1.class).create().get().onClick();
        assertTrue(performed().isEmpty());
    }

    /**
     * Freeze and Unfreeze only send commands 1 and 2 for the package; the test changes the enabled
     * state itself and checks that the row dims to alpha 0.4 and returns to 1. The remaining
     * entries launch the app through an AppAction or start the store and app-info activities.
     */
    @Test
    public void freezerFreezesUnfreezesOpensAndShowsTheStorePageAndAppInfo() {
        addLauncherApp("com.example.alpha", "Alpha");
        ApplicationMain.markModuleActive(); // as when the module binds
        open(R.string.freezer);
        // Discards broadcasts sent while the screen opened.
        performed();

        click(row("Alpha"));
        choose("Freeze");
        assertEquals("1 com.example.alpha", command(performed()));
        app.getPackageManager().setApplicationEnabledSetting("com.example.alpha",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // The row's alpha follows the package's enabled state; idling a second lets the screen
        // pick up the change.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0.4f, row("Alpha").getAlpha(), 0.01f);

        click(row("Alpha"));
        choose("Unfreeze");
        assertEquals("2 com.example.alpha", command(performed()));
        app.getPackageManager().setApplicationEnabledSetting("com.example.alpha",
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f, row("Alpha").getAlpha(), 0.01f);

        click(row("Alpha"));
        choose("Launch");
        assertEquals("com.example.alpha", ((Action.AppAction) performed().get(0)).packageName);
        click(row("Alpha"));
        choose("View on Play Store");
        // getNextStartedActivity takes the intent off the queue, so the App info check below reads
        // its own intent.
        assertEquals("market://details?id=com.example.alpha", shadowOf(app).getNextStartedActivity().getDataString());
        click(row("Alpha"));
        choose("App info");
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.alpha", info.getDataString());
    }

    /**
     * Each click on a row toggles that app in HiddenAppsList, and the launcher list from
     * getHiddenActivityList follows at once. Clear all, once confirmed, empties the list and
     * unchecks every row.
     */
    @Test
    public void hiddenAppsAreHiddenUnhiddenAndAllShownAgain() {
        addLauncherApp("com.example.alpha", "Alpha");
        addLauncherApp("com.example.beta", "Beta");
        open(R.string.hidden_apps);
        click(row("Beta"));
        assertTrue(new HiddenAppsList().isHidden("com.example.beta"));
        assertFalse(launcherPackages().contains("com.example.beta"));
        click(row("Beta"));
        assertTrue(new HiddenAppsList().isEmpty());
        assertTrue(launcherPackages().contains("com.example.beta"));

        click(row("Alpha"));
        click(row("Beta"));
        assertEquals(2, new HiddenAppsList().getHiddenApps().size());
        clickActionButton();                        // clear all
        ok();
        assertTrue(new HiddenAppsList().isEmpty());
        assertFalse(views(row("Beta"), CompoundButton.class).get(0).isChecked());
        assertTrue(launcherPackages().containsAll(Arrays.asList("com.example.alpha", "com.example.beta")));
    }

    // ---- rules ----

    @Test
    public void unsavedSchedulesSurviveARebuildAndARecreationAndAreSavedOnYes() {
        // An unsaved new schedule must survive its fragment's view being rebuilt by detach and
        // attach, and the whole activity being recreated. The back press then asks whether to
        // save, and yes writes the one schedule.
        open(R.string.schedule);
        click(row("+"));
        choose(text(R.string.as_week));
        Fragment editor = top();
        View before = editor.getView();
        activity.getFragmentManager().beginTransaction().detach(editor).commit();
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().beginTransaction().attach(editor).commit();
        ShadowLooper.idleMainLooper();
        // A new view object shows the view really was rebuilt, so the 08:00 row below must come
        // from retained state.
        assertTrue(before != editor.getView());
        assertNotNull(row("08:00"));

        // recreate yields a new activity, and the field is updated so the helpers search it.
        activity = controller.recreate().get();
        assertNotNull(row("08:00"));
        // A dismissed menu (index -1) changes nothing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row("08:00").performLongClick();
        ShadowLooper.idleMainLooper();
        latest().cancel();
        ((ScheduleEditorFragment) top()).onActionResult(result(-1), 7);
        assertNotNull(row("08:00"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ok();                                       // save changes? yes
        // Saving writes exactly the one unsaved schedule and closes the editor.
        assertEquals(1, new Schedule.ScheduleList().size());
        assertFalse(top() instanceof ScheduleEditorFragment);
    }

    @Test
    public void tilesKeepTheirActionsUntilRemoved() throws Exception {
        // A tile action set on the store is written out, so a reloaded store returns it. Removing
        // that tile's service restores the same actionId that the untouched tile 0 shows.
        Tiles.TileStore tiles = Tiles.getInstance();
        tiles.setAction(2, new Action.EditableAction(new Action.ToastAction("tile three")));
        reloadTiles();
        tiles = Tiles.getInstance();
        // Five tiles exist even when the folder was empty.
        assertEquals(5, tiles.size());
        assertEquals("tile three", ((Action.ToastAction) tiles.getAction(2).action).text);
        assertEquals(1, tiles.getAction(0).action.actionId);

        // The tile is removed by its service name, not by its index.
        tiles.removeTile(tiles.getServiceName(2));
        reloadTiles();
        assertEquals(1, Tiles.getInstance().getAction(2).action.actionId);
    }

    @Test
    public void eachTileServicePerformsItsOwnTilesAction() {
        // Only tile index 1 has an action, so Tile1's service sends nothing and Tile2's sends
        // exactly that toast.
        Tiles.getInstance().setAction(1, new Action.EditableAction(new Action.ToastAction("second")));
        performed();
        Robolectric.buildService(ServiceTile.Tile1.class).create().get().onClick();
        assertTrue(performed().isEmpty());
        Robolectric.buildService(ServiceTile.Tile2.class).create().get().onClick();
        List<Action> sent = performed();
        assertEquals(1, sent.size());
        assertEquals("second", ((Action.ToastAction) sent.get(0)).text);
    }

    @Test
    public void appPickerListLeavesHiddenAppsOut() {
        // Hiding and unhiding go straight through HiddenAppsList and take effect on the next
        // getHiddenActivityList call.
        addLauncherApp("com.example.alpha", "Alpha");
        addLauncherApp("com.example.beta", "Beta");
        HiddenAppsList hidden = new HiddenAppsList();
        hidden.hide(app, "com.example.beta");
        assertTrue(launcherPackages().contains("com.example.alpha"));
        assertFalse(launcherPackages().contains("com.example.beta"));
        hidden.unhide(app, "com.example.beta");
        assertTrue(launcherPackages().contains("com.example.beta"));
    }

    // ---- helpers ----

    /** The tile store is process-wide; dropping it makes the next getInstance read the file. */
    private static void reloadTiles() throws Exception {
        // getDeclaredField throws if no field has this name, which fails the test before any tile
        // check.
        Field instance = Tiles.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The actions sent to the module, and forgets them. */
    private List<Action> performed() {
        // sentActions is read before clearBroadcastIntents, so the returned list still holds what
        // was sent.
        List<Action> actions = sentActions(app);
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    private static String command(List<Action> actions) {
        assertEquals(1, actions.size());
        Action.InternalCommandAction command = (Action.InternalCommandAction) actions.get(0);
        // Joins code and message with one space, giving strings such as "1 com.example.alpha".
        return command.code + " " + command.message;
    }

    private static Bundle result(int index) {
        // Shaped like a menu result: the chosen index is stored under the key "result".
        Bundle result = new Bundle();
        result.putInt("result", index);
        return result;
    }

    private static List<Schedule> list(Schedule.ScheduleList schedules) {
        List<Schedule> list = new ArrayList<>();
        for (int i = 0; i < schedules.size(); i++) list.add(schedules.get(i));
        return list;
    }

    /**
     * Package-private and static so SettingsScreensTest can install the same kind of app. It
     * registers both the package and a launcher ResolveInfo for MAIN with category LAUNCHER, with
     * the label set on both the application and the activity.
     */
    static void addLauncherApp(String packageName, String label) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.nonLocalizedLabel = label;
        appInfo.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = appInfo;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.nonLocalizedLabel = label;
        launcher.activityInfo.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    private List<String> launcherPackages() {
        // Collects the package name at each position; hidden apps are absent, as
        // appPickerListLeavesHiddenAppsOut asserts.
        PackageUtils.ActivityList list = PackageUtils.getHiddenActivityList(app);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) names.add(list.getPackageName(i));
        return names;
    }

    /** Starts the app and clicks the main screen's row with this title. */
    private void open(int title) {
        // The first call builds and sets up MainActivity; later calls reuse it and click on
        // whatever screen is on top.
        if (activity == null) activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        click(row(text(title)));
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private Fragment top() {
        return Ui.shown(activity);
    }

    /** The clickable rows of the top screen that show this text (lists that load are waited for). */
    private List<View> rows(String text) {
        List<View> rows = new ArrayList<>();
        // Polls up to 100 times, sleeping 20 ms between tries (about two seconds in all), and
        // stops at the first try that finds a match; the first try does not sleep.
        for (int tries = 0; rows.isEmpty() && tries < 100; tries++) {
            if (tries > 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            for (TextView view : views(top().getView(), TextView.class)) {
                // Only exact equality matches: a label that merely contains the text is skipped.
                if (!view.getText().toString().equals(text)) continue;
                View row = view;
                while (!row.isClickable()) row = (View) row.getParent();
                rows.add(row);
            }
        }
        assertFalse("no row " + text, rows.isEmpty());
        return rows;
    }

    private View row(String text) {
        return rows(text).get(0);
    }

    /** Long-presses the row and picks the menu entry. */
    private void menu(View row, int entry) {
        longClick(row);
        choose(text(entry));
    }

    /** The dialog shown last, without waiting. */
    private static AlertDialog latest() {
        // Does not wait: the dialog must already be showing, or the assertion fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Clicks the entry of the dialog shown last. */
    private static void choose(String entry) {
        AlertDialog dialog = Ui.dialog();
        ListView list = dialog.getListView();
        // Entries are compared by the toString of each adapter item, and the first equal one is
        // clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                Ui.clickItem(dialog, i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static void clickItem(int position) {
        Ui.clickItem(latest(), position);
    }

    private static <T extends View> T view(Class<T> type) {
        return views(latest().getWindow().getDecorView(), type).get(0);
    }

    private static void type(String text) {
        // Fills the first EditText in the dialog shown last, then confirms it with the positive
        // button.
        view(EditText.class).setText(text);
        ok();
    }

    private static void ok() {
        button(latest(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Clicks the action-bar button (save, OK or clear all): a clickable frame holding just an image. */
    private void clickActionButton() {
        // Idling first lets the action bar settle; when several frames match, the last one found
        // is the one clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View button = null;
        for (FrameLayout frame : views(activity.getWindow().getDecorView(), FrameLayout.class))
            if (frame.isClickable() && frame.getChildCount() == 1 && frame.getChildAt(0) instanceof ImageView) button = frame;
        button.performClick();
        // Drains what the click posted, such as a confirmation dialog.
        ShadowLooper.idleMainLooper();
    }

}
