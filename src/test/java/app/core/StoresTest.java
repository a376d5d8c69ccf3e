/*
 * Checks that the persisted stores keep what is written across reloads: the collection store, the
 * panel and saved multi-action repositories, per-app trigger states, hidden apps, and recorded
 * gestures. Changes go to the data folder, and a reload or a fresh instance reads them back, so
 * each assertion after a reload tests what was stored rather than what one object holds. Actions
 * are compared by serialized hex through ActionModelTest's helpers.
 */
package app.core;

import static app.core.ActionModelTest.prototype;
import static app.core.ActionModelTest.ser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.view.MotionEvent;

import app.util.GestureStore;

import editor.decor.TouchEventData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import start.DataFolder;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoresTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Three fixed actions whose hex forms are compared after each reload.
     */
    private final Action home = prototype(3);
    private final Action shell = new Action.ShellCommandAction(true, true, "svc wifi enable");
    private final Action toast = new Action.ToastAction("Saved it");

    /** The stores are process-wide, so each test starts from an empty data folder and reloads them. */
    @Before
    public void emptyDataFolder() {
        DataFolder.empty();
        DataFolder.removeGestures();
    }

    @Test
    public void collectionStoreKeepsOrderAndIdsAcrossReload() {
        CollectionStore store = CollectionStore.getInstance();
        // The shared instance is reloaded so it drops whatever earlier tests left in it.
        store.reload();
        int first = store.add(app, home);
        int second = store.add(app, shell);
        // Trace: inserting at 0 gives third, first, second; moveUp(second) gives third, second,
        // first; moveDown(third) gives second, third, first; removing third leaves second, first.
        int third = store.insert(app, 0, toast);
        store.moveUp(second);
        store.moveDown(third);
        // replace keeps the id first but swaps its action for the toast.
        store.replace(app, first, toast);
        store.remove(app, third);
        store.reload();
        assertEquals(Arrays.asList(second, first), store.listIds());
        assertEquals(ser(shell), ser(store.get(second)));
        assertEquals(ser(toast), ser(store.get(first)));
        // A new add must not get the removed id back.
        assertNotEquals(third, store.add(app, home));
    }

    @Test
    public void panelsAndSavedMultiActionsPersist() {
        ActionRepository panels = Action.CustomPanelAction.store();
        panels.reload();
        // add returns the id under which a CustomPanelAction finds the group again after the
        // reload.
        int id = panels.add(app, new ActionGroup("Work panel", new Action[] { home, shell }));
        panels.reload();
        // The panel action is serialized and parsed, so it is rebuilt from its id alone and reads
        // its title and actions from the store.
        Action.CustomPanelAction panel = (Action.CustomPanelAction) Action.parse(ser(new Action.CustomPanelAction(id)));
        assertEquals("Work panel", panel.getTitle(app).toString());
        assertEquals(ser(shell), ser(panel.getPanelActions()[1]));

        ActionRepository multis = Action.SavedMultiAction.store();
        multis.reload();
        // A group may start without a title; replace then gives it one and new actions under the
        // same id.
        int multiId = multis.add(app, new ActionGroup(null, new Action[] { home }));
        multis.replace(app, multiId, new ActionGroup("Morning", new Action[] { toast, home }));
        multis.reload();
        Action.SavedMultiAction multi = new Action.SavedMultiAction(multiId);
        assertEquals("Morning", multi.getTitle(app).toString());
        assertEquals(ser(toast), ser(multi.getActions()[0]));
        multis.remove(app, multiId);
        multis.reload();
        try {
            // After removal the id no longer resolves, and getActions throws.
            multi.getActions();
            fail("removed group still found");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void appTriggersPersistAndClear() {
        AppStateStore states = new AppStateStore();
        states.setState(app, "com.example.mail", 1, home);
        states.setState(app, "com.example.mail", 4, shell);
        states.setState(app, "com.example.maps", 2, toast);
        // Setting the none action clears the state instead of storing it; maps had only state 2,
        // so the app drops out.
        states.setState(app, "com.example.maps", 2, Action.getNoneAction());
        // A fresh store reads the states from disk.
        AppStateStore loaded = new AppStateStore();
        assertEquals(ser(home), ser(loaded.getState("com.example.mail", 1)));
        assertEquals(ser(shell), ser(loaded.getState("com.example.mail", 4)));
        // A state never set comes back as the shared none instance.
        assertSame(Action.getNoneAction(), loaded.getState("com.example.mail", 2));
        assertFalse(loaded.hasApp("com.example.maps"));
        // reset through one instance clears the stored data, which the other instance sees after
        // its reload.
        loaded.reset(app);
        states.reload();
        assertTrue(states.isEmpty());
    }

    @Test
    public void hiddenAppsPersist() {
        HiddenAppsList hidden = new HiddenAppsList();
        hidden.hide(app, "com.example.a");
        hidden.hide(app, "com.example.b");
        // Hiding a again adds no duplicate, so one unhide removes it.
        hidden.hide(app, "com.example.a");
        hidden.unhide(app, "com.example.a");
        // A fresh list reads the hidden apps from disk.
        assertEquals(Collections.singletonList("com.example.b"), new HiddenAppsList().getHiddenApps());
        hidden.showAll(app);
        assertTrue(new HiddenAppsList().isEmpty());
    }

    private static TouchEventData touch(int action, int time, float x, float y) {
        // The event time is 1000 + time, so the time argument sets each record's offset from the
        // down time.
        MotionEvent event = MotionEvent.obtain(1000, 1000 + time, action, x, y, 0);
        TouchEventData data = new TouchEventData(event, 1000);
        // The event goes back to the pool here, while the returned data is read later.
        event.recycle();
        return data;
    }

    private static List<String> listed() {
        List<String> res = new ArrayList<>();
        for (Action.InjectGestureAction gesture : Action.InjectGestureAction.listAll())
            res.add(ser(gesture));
        return res;
    }

    @Test
    public void gestureRecordsPersist() {
        Action.InjectGestureAction swipe = new Action.InjectGestureAction(Arrays.asList(
                touch(MotionEvent.ACTION_DOWN, 0, 10, 500), touch(MotionEvent.ACTION_MOVE, 40, 12, 300),
                touch(MotionEvent.ACTION_UP, 120, 15, 100)), true, app);
        Action.InjectGestureAction tap = new Action.InjectGestureAction(Arrays.asList(
                touch(MotionEvent.ACTION_DOWN, 0, 50, 50), touch(MotionEvent.ACTION_UP, 30, 50, 50)), false, app);
        swipe.rename("Swipe up");
        // tap was created last; moving it up puts it first.
        Action.InjectGestureAction.moveUp(tap);
        assertEquals(Arrays.asList(ser(tap), ser(swipe)), listed());
        Action.InjectGestureAction.moveDown(tap);
        assertEquals(Arrays.asList(ser(swipe), ser(tap)), listed());

        GestureStore onDisk = new GestureStore(Action.InjectGestureAction.gesturesDir);
        List<String> names = new ArrayList<>();
        for (String key : onDisk.keys())
            names.add(onDisk.get(key));
        assertEquals(2, names.size());
        // Each stored value is a prefix letter and then the name: "l" for the landscape swipe, "p"
        // for the tap.
        assertEquals("lSwipe up", names.get(0));
        assertTrue(names.get(1).startsWith("p"));
        Action.InjectGestureAction copy = (Action.InjectGestureAction) Action.parse(ser(swipe));
        assertEquals("Swipe up", copy.getName());
        assertTrue(copy.isLandscape());
        // The duration is the last record's time minus the first's: 120 - 0.
        assertEquals(120, copy.getDuration());
        List<TouchEventData> events = copy.loadGesture();
        assertEquals(3, events.size());
        // The second record's y of 300 comes back from the stored events.
        assertEquals(300, events.get(1).pointers[0].posY);

        Action.InjectGestureAction.remove(swipe);
        assertEquals(Collections.singletonList(ser(tap)), listed());
        // A copy whose gesture was removed names itself "-".
        assertEquals("-", copy.getName());
        assertEquals(1, new GestureStore(Action.InjectGestureAction.gesturesDir).keys().size());
    }

    @Test
    public void oneRecordGestureLastsZero() {
        List<TouchEventData> single = Collections.singletonList(touch(MotionEvent.ACTION_DOWN, 50, 1, 1));
        // With one record the first and last times are the same, so the duration is 0 even though
        // the record's time is 50.
        assertEquals(0, new Action.InjectGestureAction(single, false, app).getDuration());
    }
}
