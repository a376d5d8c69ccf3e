package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.core.Action;
import app.core.HiddenAppsList;
import app.core.Tiles;
import app.util.Constants;
import app.util.FileUtils;
import app.util.IntentBuilder;
import app.util.PackageUtils;

import com.landetro.xedgepro.service.ServiceTile;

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
