/*
 * Checks the module's floating windows under Robolectric: the clipboard history list, the pen and
 * its toolbar, shortcut panels, the pie, side bars, custom panels and app drawers, plus preference
 * toggles that change window flags and a hooked system answer. perform runs an action and drains
 * the main looper. windows() reads the views added through the shadowed WindowManager, so the last
 * entry is taken as the newest panel. The framework methods are given a replacement hook and then
 * called through invokeHooked, and the results show what the hooks on them did. historyFile reads
 * the kept clips only after advancing the clock by 50 seconds.
 */
package com.landetro.xedgepro.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.Action;
import app.core.ActionGroup;
import app.core.ModuleSettings;
import app.core.SettingsStore;
import app.util.Logger;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;
import com.landetro.xedgepro.ui.MainActivity;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;

import editor.decor.GestureCanvasView;
import editor.decor.SwipeListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import start.StartModule;

import static app.core.ActionModelTest.prototype;
import static start.Ui.click;
import static start.Ui.views;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    private ApplicationMain app;

    @Before
    public void startModule() throws Throwable {
        app = (ApplicationMain) RuntimeEnvironment.getApplication();
        new File(HookBase.STORAGE_DIR).mkdirs(); // /data/system/xedge/ on a device
        new File(ModuleSettings.PREFS_PATH).getParentFile().mkdirs(); // the app's data folder
        // Removes the saved history so that every test starts with no kept clips.
        new File(HookBase.STORAGE_DIR + "clipboard").delete();
        StartModule.start();
    }

    void perform(Action action) {
        Action.perform(app, action);
        ShadowLooper.idleMainLooper();
    }

    /** The module's windows, newest last. */
    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns the first view of that type in the order views() walks the tree.
     */
    static <T extends View> T find(View view, Class<T> type) {
        return views(view, type).get(0);
    }

    /**
     * Sends one gesture with a shared down time: down at fromX, a move to the midpoint, a move to
     * toX, then up, with event times 0, 20, 40 and 60 ms after the down. For 100 to 900 the middle
     * move is at 500.
     */
    static void swipe(View view, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** An app copies text: the clipboard service's hooked method, as the system calls it. */
    static void copy(String text) throws Throwable {
        // The method is looked up by its four-parameter signature. The returnConstant(null)
        // replacement takes the place of its body, and the call passes a null receiver, uid 10001,
        // user 0 and package "some.app".
        Method m = Class.forName("com.android.server.clipboard.ClipboardService").getDeclaredMethod(
                "setPrimaryClipInternalLocked", ClipData.class, int.class, int.class, String.class);
        XposedBridge.hookMethod(m, XC_MethodReplacement.returnConstant(null));
        XposedBridge.invokeHooked(m, null, ClipData.newPlainText(null, text), 10001, 0, "some.app");
        ShadowLooper.idleMainLooper();
    }

    String historyFile() throws Exception {
        // Advancing 50 seconds lets any delayed save of the history run before the file is read; a
        // missing file reads as an empty string.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        File file = new File(HookBase.STORAGE_DIR + "clipboard");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    List<String> rows() {
        List<String> texts = new ArrayList<>();
        // Texts of every TextView in the newest window's list, in tree order, so pinned and
        // unpinned rows show in their display order.
        SwipeListView list = find(windows().get(windows().size() - 1), SwipeListView.class);
        for (TextView t : views(list, TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    /** Row i of the open list: its text, pin icon and edit icon. */
    View rowPart(int row, int part) {
        SwipeListView list = find(windows().get(windows().size() - 1), SwipeListView.class);
        // Assumes the list's first child holds one LinearLayout per row.
        return ((LinearLayout) ((ViewGroup) list.getChildAt(0)).getChildAt(row)).getChildAt(part);
    }

    @Test
    public void copiedTextIsKeptAndTheListPastesPinsEditsDeletesAndClears() throws Throwable {
        copy("first");
        copy("second");
        // The asserts show the file's layout: the clip count, the pinned count, then the clips,
        // pinned first and otherwise newest first. After two copies that is 2, 0, second, first,
        // and the replace call puts the literal into that order.
        assertEquals("2\n0\nfirst\nsecond\n".replace("first\nsecond", "second\nfirst"), historyFile());

        // Action 90 toggles the history list, and rows() reads it right after it opens.
        perform(prototype(90));
        assertEquals(List.of("second", "first"), rows());

        // paste: the row's text goes onto the clipboard for the focused app, and the list closes
        int before = windows().size();
        rowPart(1, 0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Pasting must close exactly one window.
        assertEquals(before - 1, windows().size());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // pin "first", which moves to the top
        perform(prototype(90));
        // Row 1 is "first"; its pin icon moves it above "second".
        rowPart(1, 1).performClick();
        assertEquals(List.of("first", "second"), rows());

        // edit "second" in the floating editor
        rowPart(1, 2).performClick();
        View editor = windows().get(windows().size() - 1);
        EditText text = find(editor, EditText.class);
        assertEquals("second", text.getText().toString());
        text.setText("second, edited");
        find(editor, ImageView.class).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(windows().contains(editor));
        // The edit replaces "second" in place, after the pinned "first".
        assertTrue(historyFile().endsWith("first\nsecond, edited\n"));

        // delete by a swipe, after copying one more
        copy("third");
        perform(prototype(90));
        // A new clip goes below the pinned clip but above older unpinned ones.
        assertEquals(List.of("first", "third", "second, edited"), rows());
        View window = windows().get(windows().size() - 1);
        // The window has not been laid out, so it is measured and laid out at 1000 by 2000.
        // Otherwise the swipe could not hit the row at its top plus 5 px.
        window.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1000, 2000);
        swipe(find(window, SwipeListView.class), 100, 900, ((View) rowPart(2, 0).getParent()).getTop() + 5);
        assertEquals(List.of("first", "third"), rows());
        perform(prototype(90)); // closed, the list is saved: no change is pending
        // Two clips, one pinned: "first", then "third".
        assertEquals("2\n1\nfirst\nthird\n", historyFile());
        perform(prototype(90));
        window = windows().get(windows().size() - 1);

        // clear all asks first, and keeps the pinned clip
        List<ImageView> icons = views(window, ImageView.class);
        // Icon 1 of the open list asks before clearing, and the last icon found afterwards
        // confirms.
        icons.get(1).performClick();
        List<ImageView> confirm = views(window, ImageView.class);
        confirm.get(confirm.size() - 1).performClick();
        assertEquals(List.of("first"), rows());
        perform(prototype(90)); // shown again, it closes
        // Clearing leaves only the pinned clip: count 1, pinned 1.
        assertEquals("1\n1\nfirst\n", historyFile());

        // a smaller history size set in the app (command 15 follows, as from the settings screen) trims the kept clips
        copy("second");
        app.getSettings().setClipHistorySize(app, 1);
        perform(new Action.InternalCommandAction(15));
        // With a size of 1, the new "second" is dropped and the pinned "first" stays.
        assertEquals("1\n1\nfirst\n", historyFile());
        app.getSettings().setClipHistorySize(app, 20);

        // two pinned clips: editing one to the other's text leaves one pinned, and a new clip goes after it
        copy("third");
        perform(prototype(90));
        // Pinning "third" makes two pinned clips, with "third" on top.
        rowPart(1, 1).performClick();
        assertEquals(List.of("third", "first"), rows());
        rowPart(0, 2).performClick();
        editor = windows().get(windows().size() - 1);
        find(editor, EditText.class).setText("first");
        find(editor, ImageView.class).performClick();
        ShadowLooper.idleMainLooper();
        copy("fourth");
        // Editing "third" into "first" leaves a single pinned "first", and "fourth" goes after it:
        // count 2, pinned 1.
        assertEquals("2\n1\nfirst\nfourth\n", historyFile());
    }

    @Test
    public void penDrawsUndoesRedoesAndChangesColourAndShape() {
        // Three pen colours are saved, the last being 0, for the colour popup to list.
        app.getSettings().savePenColors(app, new int[] {0xffff0000, 0xff00ff00, 0});
        ShadowLooper.idleMainLooper();
        perform(prototype(39));
        ViewGroup pen = (ViewGroup) windows().get(windows().size() - 1);
        GestureCanvasView canvas = find(pen, GestureCanvasView.class);
        // One stroke on the canvas is enough to enable undo.
        swipe(canvas, 10, 300, 100);
        assertTrue(canvas.canUndo());

        ViewGroup bar = (ViewGroup) pen.getChildAt(1); // undo, redo, shape, colour, more, hide
        bar.getChildAt(0).performClick();
        assertFalse(canvas.canUndo());
        assertTrue(canvas.canRedo());
        bar.getChildAt(1).performClick();
        assertTrue(canvas.canUndo());
        assertFalse(canvas.canRedo());

        // the colour button's popup holds the pen colours from the settings
        PainterToolbar.IconButton colour = (PainterToolbar.IconButton) bar.getChildAt(3);
        colour.performClick();
        ((ViewGroup) ((ViewGroup) pen.getChildAt(2)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(0xff00ff00, ((ColorDrawable) colour.icon.getDrawable()).getColor());
        // the shape button's popup: the chosen shape shows on the button
        PainterToolbar.IconButton shape = (PainterToolbar.IconButton) bar.getChildAt(2);
        shape.performClick();
        // Child 3 of the pen is the shape popup. The image in its second entry is kept so it can
        // be compared with the button's icon.
        ImageView line = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) pen.getChildAt(3)).getChildAt(0)).getChildAt(1)).getChildAt(0);
        ((View) line.getParent()).performClick();
        assertEquals(line.getDrawable(), shape.icon.getDrawable());
        swipe(canvas, 10, 300, 200);
        bar.getChildAt(0).performClick();
        // Two strokes were drawn, so undo stays possible after undoing one of them.
        assertTrue(canvas.canUndo());

        perform(prototype(39)); // shown again, it closes
        assertFalse(windows().contains(pen));
    }

    /** The items of the newest panel. */
    List<TextView> items() {
        // The log is the failure message, so a panel that never opened shows why.
        assertFalse(Logger.getLogs(), windows().isEmpty());
        return views(windows().get(windows().size() - 1), TextView.class);
    }

    /** Chooses an item: its panel closes and its action runs (the pen shows, and is closed again). */
    void choose(TextView item, boolean pen) {
        // The root is taken before the click, because choosing an item removes its window.
        View window = item.getRootView();
        item.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(windows().contains(window));
        if (!pen) return;
        // A pen item must leave the pen toolbar as the newest window; performing action 39 again
        // closes it.
        assertTrue(windows().get(windows().size() - 1) instanceof PenToolbar);
        perform(prototype(39));
    }

    @Test
    public void panelsAndDrawersShowTheirItemsAndChoosingOnePerformsIt() throws Exception {
        SettingsStore settings = app.getSettings();
        // Pen actions are placed in several action slots, a side bar and a custom panel, so each
        // container below has items to show.
        settings.setAction(app, 2, 0, 7, new Action.PenAction());
        settings.setAction(app, 3, 1, 2, new Action.PenAction());
        settings.setAction(app, 3, 2, 0, prototype(51));
        settings.saveSideBar(app, 1, new Action.MultiAction(new Action[] {new Action.PenAction()}));
        int panelId = Action.CustomPanelAction.store().add(app, new ActionGroup("Mine", new Action[] {new Action.PenAction()}));
        ShadowLooper.idleMainLooper();
        perform(prototype(40));
        assertEquals(2, items().size());
        choose(items().get(0), true);
        // the pie comes from a gesture or from a panel item
        perform(prototype(40));
        // Item 1 of this panel opens a panel with one item, which the comment above names as the
        // pie.
        choose(items().get(1), false);
        assertEquals(1, items().size());
        choose(items().get(0), true);
        perform(((Action.SideBarAction) prototype(65)).withLevel(1));
        assertEquals(1, items().size());
        choose(items().get(0), true);
        perform(new Action.CustomPanelAction(panelId));
        assertEquals(1, items().size());
        choose(items().get(0), true);

        // drawers: the launcher apps, one frozen
        PackageManager pm = app.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Two launcher activities are registered; the app whose name ends in "frozen" has its
        // application disabled.
        for (String name : new String[] {"com.example.notes", "com.example.frozen"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            info.activityInfo.name = name + ".Main";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = name;
            info.activityInfo.applicationInfo.enabled = !name.endsWith("frozen");
            shadowOf(pm).addResolveInfoForIntent(launcher, info);
        }
        perform(prototype(82));
        // Drawer 82 lists both apps, and drawer 42 lists only one of them.
        assertEquals(2, items().size());
        choose(items().get(0), false);
        perform(prototype(42));
        assertEquals(1, items().size());
        choose(items().get(0), false);
    }

    /** Clicks the row with that title on the app's Preferences screen. */
    void setPreference(int title) {
        // A fresh MainActivity is built for every call, so each toggle starts from the saved
        // setting.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(start.Ui.find(start.Ui.top(activity).getView(), activity.getString(R.string.preferences)));
        click(start.Ui.find(start.Ui.top(activity).getView(), activity.getString(title)));
    }

    /** The window flags of the shortcuts panel, opened and closed again. */
    int panelFlags() {
        // Opening and closing the panel again leaves nothing open for the next call.
        perform(prototype(40));
        int flags = ((WindowManager.LayoutParams) windows().get(windows().size() - 1).getLayoutParams()).flags;
        perform(prototype(40));
        return flags;
    }

    @Test
    public void panelWindowsTakeFocusUnlessWindowsNotFocusableIsOn() {
        assertEquals(0, panelFlags() & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setPreference(R.string.windows_not_focusable);
        // The click stores the option as boolean setting 35.
        assertTrue(app.getSettings().getBoolean(35));
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, panelFlags() & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setPreference(R.string.windows_not_focusable);
        assertEquals(0, panelFlags() & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Test
    public void theSystemsNavigationBarAnswerFollowsItsOption() throws Throwable {
        Method hasNavigationBar = Class.forName("com.android.server.wm.DisplayPolicy").getMethod("hasNavigationBar");
        // The replacement stands for the system's own answer. The asserts show the module
        // overriding it when forced on and passing it through when the option defers to the
        // system.
        XposedBridge.hookMethod(hasNavigationBar, XC_MethodReplacement.returnConstant(false)); // the system's own answer
        setPreference(R.string.force_nav_bar_state);
        start.Ui.choose(2); // force on
        assertEquals(true, XposedBridge.invokeHooked(hasNavigationBar, null));
        setPreference(R.string.force_nav_bar_state);
        start.Ui.choose(0); // as the system decides
        assertEquals(false, XposedBridge.invokeHooked(hasNavigationBar, null));
    }
}
