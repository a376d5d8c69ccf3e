/*
 * Drives the main activity's settings screens under Robolectric by clicking rows, choosing dialog
 * entries and typing values. It then checks three things: the indexed values in SettingsStore,
 * what a freshly loaded ModuleSettings reads back from the same data, and the internal commands
 * the app sent. Each test starts in emptySettings, which wipes the data folder before start()
 * reloads the application's settings and builds the activity. Navigation goes through the helpers
 * at the bottom: titled finds a row on the top fragment, open clicks it, pick completes the action
 * picker, and back idles the main looper around a back press.
 */
package app.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.button;
import static start.Ui.choose;
import static start.Ui.click;
import static start.Ui.dialog;
import static start.Ui.find;
import static start.Ui.findActionButton;
import static start.Ui.findType;
import static start.Ui.longClick;
import static start.Ui.row;
import static start.Ui.sentActions;
import static start.Ui.type;
import static start.Ui.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;
import com.landetro.xedgepro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.Action;
import app.core.AppStateStore;
import app.core.UiSettings;
import app.core.ModuleSettings;
import app.core.SettingsStore;
import app.util.PackageUtils;
import start.Ui;
import start.DataFolder;

/** The settings screens, opened from the main screen and used as a person would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Rebuilt by each start(); the theme test compares the instance it holds after recreation with
     * the one captured before.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The activity from the most recent start(); its strings supply every row title the helpers
     * search for.
     */
    private Activity activity;
    /**
     * The store the application holds after reloadSettings; it is replaced on each start(), so a
     * restarted test reads only what was reloaded.
     */
    private SettingsStore settings;

    /** Each test starts from an empty data folder, so from empty settings. */
    @Before
    public void emptySettings() {
        // Wiping before reloading means each test begins from default values instead of whatever
        // an earlier test saved.
        DataFolder.empty();
        // Runs after the wipe and before start(), so the activity is created only after UiSettings
        // has applied its state.
        UiSettings.getInstance().apply();
        // Package lookups cached by an earlier test would otherwise carry over into this one.
        PackageUtils.clearCaches();
        start();
    }

    /**
     * Reloads the application's settings, then builds a new MainActivity; called in the middle of
     * a test, it acts as an app restart that must read back what was saved.
     */
    private void start() {
        ApplicationMain app = (ApplicationMain) org.robolectric.RuntimeEnvironment.getApplication();
        app.reloadSettings();
        settings = app.getSettings();
        // setup() runs create, start and resume, so the main screen's rows exist when the first
        // click arrives.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Four kinds of preference row are exercised: a checkbox, a list choice, a slider dialog and a
     * typed colour. The stored values are checked in the store, in a separately loaded
     * ModuleSettings, and on screen after a restart.
     */
    @Test
    public void preferencesPersistAndTellTheHook() {
        open(R.string.preferences);
        click(titled(R.string.disable_gesture_on_soft_keyboard));
        assertTrue(settings.getBoolean(8));
        click(titled(R.string.toast_level));
        // Entry 2 of the toast level list sets both booleans 24 and 25, which is why both are
        // asserted and why the restarted screen shows the verbose label.
        choose(2);
        assertTrue(settings.getBoolean(24) && settings.getBoolean(25));
        click(titled(R.string.scroll_speed));
        AlertDialog slider = dialog();
        // The seek bar is set directly rather than dragged; progress 4 is expected to be stored as
        // 50 once the positive button confirms.
        findType(slider.getWindow().getDecorView(), SeekBar.class).setProgress(4);
        button(slider, DialogInterface.BUTTON_POSITIVE);
        assertEquals(50, settings.getInt(17, 0));
        click(titled(R.string.pie_color));
        type("#FF112233");
        assertEquals(0xFF112233, settings.getInt(4, 0));
        // Command code 25 must be among the internal commands sent while these preferences were
        // edited.
        assertTrue(commands().contains(25));

        // The hook side reads the same file; a restarted app shows the values.
        ModuleSettings hook = new ModuleSettings();
        // load() returning true shows that the data written by the settings screens can be read by
        // the hook side.
        assertTrue(hook.load());
        assertTrue(hook.getBoolean(8) && hook.getBoolean(25));
        assertEquals(50, hook.getInt(17, 0));
        // start() replaces activity and settings, so the rows checked below are rendered from
        // saved data, not from memory.
        start();
        open(R.string.preferences);
        assertNotNull(find(row(titled(R.string.toast_level)), activity.getString(R.string.verbose)));
        assertNotNull(find(row(titled(R.string.scroll_speed)), "50"));
        assertNotNull(find(row(titled(R.string.pie_color)), "#FF112233"));
        assertTrue(findType(row(titled(R.string.disable_gesture_on_soft_keyboard)), CheckBox.class).isChecked());
    }

    /**
     * Choosing entry 1 must store 1 as UiSettings value 1 and also recreate the activity; idling
     * the looper lets the posted recreation run before the checks.
     */
    @Test
    public void themeChoiceRecreatesTheActivityInThatTheme() {
        open(R.string.preferences);
        click(titled(R.string.theme));
        choose(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, UiSettings.getInstance().get(1));
        // A different instance from the one captured in start() proves the activity was recreated.
        assertNotSame(activity, controller.get());
        assertEquals(R.style.AppThemeDark, (int) shadowOf(controller.get()).callGetThemeResId());
    }

    /**
     * Trace: red, green and half-transparent blue are added in that order. Editing green to yellow
     * gives red, yellow, blue; moving yellow up gives yellow, red, blue; deleting red leaves
     * yellow and blue, the array asserted after saving.
     */
    @Test
    public void penColorsAreAddedEditedMovedDeletedAndSaved() {
        open(R.string.preferences);
        open(R.string.pen_colors);
        for (String color : new String[] { "#FFFF0000", "#FF00FF00", "#800000FF" }) {
            click(find(top().getView(), "+"));
            type(color);
        }
        click(find(top().getView(), "#FF00FF00"));
        choose(0); // edit
        type("#FFFFFF00");
        click(find(top().getView(), "#FFFFFF00"));
        choose(2); // move up
        click(find(top().getView(), "#FFFF0000"));
        choose(4); // delete
        // Leaving with unsaved changes raises a dialog, and its positive button saves and closes
        // the colour screen.
        back();
        button(dialog(), DialogInterface.BUTTON_POSITIVE); // save
        assertFalse(top() instanceof PenColorsFragment);
        assertArrayEquals(new int[] { 0xFFFFFF00, 0x800000FF }, settings.getColors());
        ModuleSettings hook = new ModuleSettings();
        hook.load();
        // The hook side must read the same two colours from the saved data.
        assertArrayEquals(settings.getColors(), hook.getColors());
    }

    /**
     * Pointer modes, game-mode options and the sound effect are changed in turn, each on its own
     * sub-screen reached from preferences.
     */
    @Test
    public void pointerModesGameModeAndSoundEffectAreSet() {
        open(R.string.preferences);
        open(R.string.gesture_pointer_modes);
        click(titled(R.string.pointer_mode_1));
        choose(2); // move down
        // Moving pointer mode 1 down rewrites the packed int 20, so the assertion compares all
        // four bytes at once.
        assertEquals(0x0c0b090a, settings.getInt(20, 0));
        click(titled(R.string.pointer_mode_3));
        choose(0); // disable
        // Compared with the previous value, only the second-highest byte changes.
        assertEquals(0x0c03090a, settings.getInt(20, 0));
        assertFalse(findType(row(titled(R.string.pointer_mode_3)), CheckBox.class).isChecked());
        back();

        open(R.string.action_game_mode);
        click(titled(R.string.ignore_edges));
        click(titled(R.string.edge_top));
        click(titled(R.string.intercept_keys));
        click(titled(R.string.key_volume_up));
        // Four clicks flip four toggles; afterwards booleans 14 and 20 must be on and 12 and 16
        // off.
        assertTrue(settings.getBoolean(14) && settings.getBoolean(20));
        assertFalse(settings.getBoolean(12) || settings.getBoolean(16));
        back();

        // Sound is switched on first, since the effect type row is used while sound is on.
        click(titled(R.string.sound_effect)); // the type is chosen while sound is on
        open(R.string.effect_sound);
        click(find(top().getView(), "FX_FOCUS_NAVIGATION_UP"));
        // A short tap only previews the effect: command 18 is the last one sent and the list stays
        // open.
        assertEquals(18, (int) commands().get(commands().size() - 1)); // a tap plays it
        longClick(find(top().getView(), "FX_FOCUS_NAVIGATION_DOWN"));
        // Selecting from the long-press menu stores the effect and returns to the settings screen,
        // whose row then shows the chosen name.
        choose(0); // select
        assertTrue(top() instanceof SettingsFragment);
        assertEquals(2, settings.getInt(23, 0));
        assertNotNull(find(row(titled(R.string.effect_sound)), "FX_FOCUS_NAVIGATION_DOWN"));
    }

    /**
     * Long-pressing the left edge row and choosing enable turns boolean 0 on and sends command 8.
     * A plain click then opens its gesture list, where six gestures each get a distinct action.
     */
    @Test
    public void gestureTypeIsEnabledAndItsGesturesGetActions() {
        open(R.string.gestures);
        longClick(titled(R.string.edge_left));
        choose(0); // enable
        assertTrue(settings.getBoolean(0));
        assertEquals(8, (int) commands().get(commands().size() - 1)); // the hook sets up the edge
        click(titled(R.string.edge_left));
        int[] gestures = { R.string.gesture_tap, R.string.gesture_double_tap, R.string.gesture_long_press,
                R.string.gesture_swipe_right, R.string.gesture_swipe_up, R.string.gesture_swipe_down };
        int[] actions = { R.string.action_home, R.string.action_back, R.string.action_recent_apps,
                R.string.action_menu, R.string.action_expand_quick_settings_panel, R.string.action_expand_notifications_panel };
        // Each gesture row must show its new action's title as soon as the picker closes.
        for (int i = 0; i < gestures.length; ++i) {
            click(titled(gestures[i]));
            pick(actions[i]);
            assertNotNull(find(row(titled(gestures[i])), activity.getString(actions[i])));
        }
        ModuleSettings hook = new ModuleSettings();
        hook.load();
        // Hook-side indices of the six gestures clicked; index 3 is skipped because
        // isGestureFixed(0, 3) holds for that gesture, so it is never edited.
        int[] which = { 0, 1, 2, 4, 5, 6 };
        for (int i = 0; i < which.length; ++i)
            assertEquals(activity.getString(actions[i]), hook.getGestureAction(0, which[i]).getTitle(activity).toString());
        // The swipe toward the left edge cannot happen: its row opens nothing.
        click(titled(R.string.gesture_swipe_left));
        assertTrue(top() instanceof GestureSettingsFragment);
        // Gesture type 1 was never edited, so its first gesture still holds a NoneAction.
        assertTrue(hook.getGestureAction(1, 0) instanceof Action.NoneAction);
    }

    /**
     * The add dialog records the key released while it is shown, and the key's three press kinds
     * then get actions. The row's long-press menu first disables the key, which clears the mapping
     * but keeps the row, and then deletes it, which removes the row.
     */
    @Test
    public void hardwareKeyIsAddedGivenActionsDisabledAndDeleted() {
        open(R.string.keys);
        click(find(top().getView(), "+"));
        // Only the key-up event is dispatched; idling afterwards lets the dialog's handling reach
        // the store.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        ShadowLooper.idleMainLooper();
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, (int) settings.getKeyCodes().get(0));
        click(titled(R.string.key_volume_up));
        int[] clicks = { R.string.key_click, R.string.key_double_click, R.string.key_long_press };
        int[] actions = { R.string.action_home, R.string.action_back, R.string.action_recent_apps };
        for (int i = 0; i < 3; ++i) {
            click(titled(clicks[i]));
            pick(actions[i]);
        }
        // The press kinds are stored under indices 0 to 2 in the order click, double click, long
        // press.
        for (int i = 0; i < 3; ++i)
            assertEquals(activity.getString(actions[i]), settings.getKeyAction(KeyEvent.KEYCODE_VOLUME_UP, i).getTitle(activity).toString());
        assertTrue(settings.hasKeyMapping(KeyEvent.KEYCODE_VOLUME_UP));
        longClick(titled(R.string.key_volume_up));
        choose(1); // disable
        assertFalse(settings.hasKeyMapping(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(findType(row(titled(R.string.key_volume_up)), CheckBox.class).isChecked());
        longClick(titled(R.string.key_volume_up));
        choose(2); // delete
        assertTrue(settings.getKeyCodes().isEmpty());
        assertNull(find(top().getView(), activity.getString(R.string.key_volume_up)));
    }

    /**
     * Pie, shortcut panel and side bar slots are set through their screens. The expected indices
     * come from the store's layout: pie slot 1, 8 for level-2 item 3 on the right edge, and panel
     * cell 1, 3 for row 2, column 4.
     */
    @Test
    public void pieShortcutsPanelAndSideBarSlotsGetActions() {
        open(R.string.pie);
        click(titled(R.string.edge_right));
        click(find(top().getView(), activity.getString(R.string.pie_level_2_item_index_f, 3)));
        pick(R.string.action_home);
        assertTrue(settings.getPieAction(1, 8) instanceof Action.HomeAction);
        back();
        open(R.string.shortcuts_panel);
        click(find(top().getView(), activity.getString(R.string.row_index_f, 2)));
        click(find(top().getView(), activity.getString(R.string.column_index_f, 4)));
        pick(R.string.action_back);
        assertTrue(settings.getPanelAction(1, 3) instanceof Action.BackAction);
        back();
        open(R.string.right_side_bar);
        for (int action : new int[] { R.string.action_menu, R.string.action_home }) {
            click(find(top().getView(), "+"));
            pick(action);
        }
        // Leaving and reopening the right side bar shows its list is rebuilt from the store, not
        // from the screen's memory.
        back();
        open(R.string.right_side_bar);
        assertNotNull(find(top().getView(), activity.getString(R.string.action_menu)));
        Action[] bar = settings.getSideBar(1).actions;
        assertTrue(bar[0] instanceof Action.MenuAction && bar[1] instanceof Action.HomeAction);
        // Only the right bar, index 1, was edited, so the left bar stays empty.
        assertEquals(0, settings.getSideBar(0).actions.length);
    }

    /**
     * An installed launcher app appears in the app state list once it loads. Giving its focus
     * trigger an action stores it under TRIGGER_IDS[2], and the action-bar button followed by its
     * confirmation clears every trigger.
     */
    @Test
    public void appTriggerGetsAnActionAndAllAreCleared() {
        ToolScreensTest.addLauncherApp("com.example.alpha", "Alpha");
        open(R.string.app_state);
        // The app list fills asynchronously, so waitFor polls the top fragment until Alpha shows.
        click(waitFor(this::top, "Alpha"));
        click(titled(R.string.app_got_focus));
        pick(R.string.action_home);
        assertTrue(new AppStateStore().getState("com.example.alpha", AppStateStore.TRIGGER_IDS[2]) instanceof Action.HomeAction);
        assertNotNull(find(row(titled(R.string.app_got_focus)), activity.getString(R.string.action_home)));
        // Idling a second lets delayed UI work finish, so the action-bar button is in place when
        // it is searched for.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        findActionButton(activity.getWindow().getDecorView()).performClick();
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(new AppStateStore().isEmpty());
        assertNull(find(row(titled(R.string.app_got_focus)), activity.getString(R.string.action_home)));
    }

    /**
     * The visual effect choice maps onto two booleans: entry 3 sets both 6 and 7, entry 0 clears
     * both, and the row then shows the never label.
     */
    @Test
    public void visualEffectNeverClearsBothFlags() {
        open(R.string.preferences);
        click(titled(R.string.visual_effect));
        choose(3); // both
        assertTrue(settings.getBoolean(6) && settings.getBoolean(7));
        click(titled(R.string.visual_effect));
        choose(0); // never
        assertFalse(settings.getBoolean(6) || settings.getBoolean(7));
        assertNotNull(find(row(titled(R.string.visual_effect)), activity.getString(R.string.never)));
    }

    /**
     * Calls the store directly. A disabled key keeps its actions in the saved data yet is not
     * mapped for the hook, and deleting then re-adding a key starts it over with mapping enabled
     * and no actions.
     */
    @Test
    public void deletedKeysLoseTheirActionsAndDisabledKeysAreNotMapped() {
        int key = android.view.KeyEvent.KEYCODE_VOLUME_UP;
        settings.addKey(activity, key);
        settings.setAction(activity, 1, key, 2, new Action.ToastAction("long"));
        settings.getKeyCodes().clear(); // a copy
        settings.setKeyEnabled(activity, key, false);
        ModuleSettings hook = new ModuleSettings();
        hook.load();
        // Disabling removes only the mapping; the ToastAction at index 2 is still stored, as the
        // next line checks.
        assertFalse(hook.hasKeyMapping(key));
        assertTrue(hook.getKeyAction(key, 2) instanceof Action.ToastAction);
        settings.deleteKey(activity, key);
        settings.addKey(activity, key);
        assertEquals(1, settings.getKeyCodes().size());
        assertTrue(settings.hasKeyMapping(key));
        // Deleting dropped the earlier ToastAction, so the re-added key reports NoneAction at
        // index 2.
        assertTrue(settings.getKeyAction(key, 2) instanceof Action.NoneAction);
        assertEquals(0, settings.getSideBar(1).actions.length);
        // A swipe toward the gesture's own edge cannot happen: it keeps the default action.
        assertTrue(SettingsStore.isGestureFixed(0, 3) && SettingsStore.isGestureFixed(3, 6));
        // Gesture 6 is fixed for type 3 but not for type 2, so which gesture is fixed depends on
        // the type.
        assertFalse(SettingsStore.isGestureFixed(0, 4) || SettingsStore.isGestureFixed(2, 6));
    }

    // ---- helpers ----

    /** Codes of the commands the app sent to the hook so far. */
    private List<Integer> commands() {
        // sentActions is read afresh on each call, so the list covers every command sent so far;
        // actions that are not InternalCommandAction are skipped.
        List<Integer> codes = new ArrayList<>();
        for (Action action : sentActions(activity.getApplication()))
            if (action instanceof Action.InternalCommandAction) codes.add(((Action.InternalCommandAction) action).code);
        return codes;
    }

    /** Clicks the action's row in the action picker shown, which hands it back. */
    private void pick(int actionTitle) {
        // Asserting before and after makes a click that misses the picker, or a picker that stays
        // open, fail here rather than in a later lookup.
        assertTrue(top() instanceof ActionListFragment);
        click(titled(actionTitle));
        assertFalse(top() instanceof ActionListFragment);
    }

    /** Clicks the row with that title on the screen shown. */
    private void open(int titleId) {
        click(titled(titleId));
    }

    /**
     * The title string doubles as the failure message, so a missing row names its own title.
     */
    private View titled(int id) {
        View view = find(top().getView(), activity.getString(id));
        assertNotNull(activity.getString(id), view);
        return view;
    }

    private Fragment top() {
        return Ui.top(activity);
    }

    /**
     * Idling a second first lets delayed work from the last action run before the back press; the
     * final idle drains what the press posted.
     */
    private void back() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }
}
