package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.Action;
import app.core.HiddenAppsList;
import app.core.Tiles;
import app.util.Constants;
import app.util.FileUtils;
import app.util.IntentBuilder;
import app.util.PackageUtils;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;
import com.landetro.xedgepro.service.ServiceTile;
import com.landetro.xedgepro.ui.MainActivity;

/** Schedules, quick-settings tiles, the freezer and hidden apps. */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyDataFolder() throws Exception {
        FileUtils.deleteRecursively(new File(Constants.DATA_DIR));
        assertTrue(new File(Constants.DATA_DIR).mkdirs());
        reloadTiles();
        PackageUtils.clearCaches();
    }

    // ---- jobs from the main screen ----

    @Test
    public void freezerFreezesUnfreezesOpensAndShowsTheStorePageAndAppInfo() {
        addLauncherApp("com.example.alpha", "Alpha");
        ApplicationMain.markModuleActive(); // as when the module binds
        Activity activity = start();
        open(activity, R.string.freezer);
        View row = rowOf(activity, "Alpha");
        performed();

        choose(activity, row, "Freeze");
        assertEquals("1 com.example.alpha", command(performed()));
        app.getPackageManager().setApplicationEnabledSetting("com.example.alpha",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0.4f, rowOf(activity, "Alpha").getAlpha(), 0.01f);

        choose(activity, rowOf(activity, "Alpha"), "Unfreeze");
        assertEquals("2 com.example.alpha", command(performed()));
        app.getPackageManager().setApplicationEnabledSetting("com.example.alpha",
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f, rowOf(activity, "Alpha").getAlpha(), 0.01f);

        choose(activity, rowOf(activity, "Alpha"), "Launch");
        assertEquals("com.example.alpha", ((Action.AppAction) performed().get(0)).packageName);
        choose(activity, rowOf(activity, "Alpha"), "View on Play Store");
        assertEquals("market://details?id=com.example.alpha", shadowOf(app).getNextStartedActivity().getDataString());
        choose(activity, rowOf(activity, "Alpha"), "App info");
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.alpha", info.getDataString());
    }

    @Test
    public void hiddenAppsAreHiddenUnhiddenAndAllShownAgain() {
        addLauncherApp("com.example.alpha", "Alpha");
        addLauncherApp("com.example.beta", "Beta");
        Activity activity = start();
        open(activity, R.string.hidden_apps);
        click(rowOf(activity, "Beta"));
        assertTrue(new HiddenAppsList().isHidden("com.example.beta"));
        assertFalse(launcherPackages().contains("com.example.beta"));
        click(rowOf(activity, "Beta"));
        assertTrue(new HiddenAppsList().isEmpty());
        assertTrue(launcherPackages().contains("com.example.beta"));

        click(rowOf(activity, "Alpha"));
        click(rowOf(activity, "Beta"));
        assertEquals(2, new HiddenAppsList().getHiddenApps().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        findActionButton(activity.getWindow().getDecorView()).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new HiddenAppsList().isEmpty());
        assertFalse(((CompoundButton) views(rowOf(activity, "Beta"), CompoundButton.class).get(0)).isChecked());
        assertTrue(launcherPackages().containsAll(java.util.Arrays.asList("com.example.alpha", "com.example.beta")));
    }

    // ---- rules ----

    @Test
    public void tilesKeepTheirActionsUntilRemoved() throws Exception {
        Tiles.TileStore tiles = Tiles.getInstance();
        tiles.setAction(2, new Action.EditableAction(new Action.ToastAction("tile three")));
        reloadTiles();
        tiles = Tiles.getInstance();
        assertEquals(5, tiles.size());
        assertEquals("tile three", ((Action.ToastAction) tiles.getAction(2).action).text);
        assertEquals(1, tiles.getAction(0).action.actionId);

        tiles.removeTile(tiles.getServiceName(2));
        reloadTiles();
        assertEquals(1, Tiles.getInstance().getAction(2).action.actionId);
    }

    @Test
    public void eachTileServicePerformsItsOwnTilesAction() {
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

    private static Activity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks the main screen's row with this title and waits until the screen shows its rows. */
    private static void open(Activity activity, int title) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(findText(activity.getWindow().getDecorView(), activity.getString(title)));
        ShadowLooper.idleMainLooper();
    }

    private static Fragment top(Activity activity) {
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--)
            if (!(fragments.get(i) instanceof DialogFragment)) return fragments.get(i);
        return null;
    }

    /** The row of the shown screen that holds this text, once the screen's list has loaded. */
    private static View rowOf(Activity activity, String text) {
        for (int tries = 0; tries < 100; tries++) {
            ShadowLooper.idleMainLooper();
            View found = findText(top(activity).getView(), text);
            if (found != null) {
                while (!found.isClickable()) found = (View) found.getParent();
                return found;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void click(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the row (or long-clicks it) and picks the entry of the menu it opens. */
    private static void choose(Activity activity, View row, String entry) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(row);
        pick(entry);
    }

    private static void pick(String entry) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static String command(List<Action> actions) {
        assertEquals(1, actions.size());
        Action.UnknownAction command = (Action.UnknownAction) actions.get(0);
        return command.code + " " + command.message;
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The first action-bar button: a clickable frame holding just an image. */
    static View findActionButton(View view) {
        for (FrameLayout frame : views(view, FrameLayout.class))
            if (frame.isClickable() && frame.getChildCount() == 1 && frame.getChildAt(0) instanceof ImageView) return frame;
        return null;
    }

    /** The tile store is process-wide; dropping it makes the next getInstance read the file. */
    private static void reloadTiles() throws Exception {
        Field instance = Tiles.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The actions sent to the module, and forgets them. */
    private List<Action> performed() {
        List<Action> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (!Action.performActionName.equals(intent.getAction())) continue;
            IntentBuilder in = new IntentBuilder(intent);
            assertTrue(in.beginRead());
            actions.add(in.readAction());
        }
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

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
        PackageUtils.ActivityList list = PackageUtils.getHiddenActivityList(app);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) names.add(list.getPackageName(i));
        return names;
    }
}
