/*
 * Drives the app's stored-item screens through Robolectric the way a user would. Each test opens a
 * list from MainActivity and taps rows, menus and dialogs through the Ui helpers. It then checks
 * both what the screen shows and what the process-wide stores hold: the collection, panels,
 * multi-actions, gesture records, widget ids and variables. The @Before method empties those
 * stores and builds a fresh activity, so every test starts from the same empty state. Screens are
 * reached through top(), the fragment now shown, and rows through row(), the children of that
 * fragment's first child view. Performed actions are read back from the last broadcast intent.
 */
package app.editor;

import static app.core.ActionModelTest.prototype;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.button;
import static start.Ui.choose;
import static start.Ui.chooseText;
import static start.Ui.click;
import static start.Ui.dialog;
import static start.Ui.find;
import static start.Ui.findActionButton;
import static start.Ui.findType;
import static start.Ui.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.landetro.xedgepro.R;
import com.landetro.xedgepro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.Action;
import app.core.ActionGroup;
import app.core.ActionRepository;
import app.core.CollectionStore;
import app.core.ResourceBundleHolder;
import app.core.WidgetIdRegistry;
import app.ui.ElemActivity;
import app.util.Constants;
import app.util.IntentBuilder;
import editor.decor.GestureCanvasView;
import editor.decor.TouchEventData;
import start.Ui;
import start.DataFolder;

/** The stored-item screens, opened from the main screen and used as a person would. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    /**
     * Kept so the process-recreation test can rebuild the activity from it; that test replaces
     * this field.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The controller's current activity; every helper reads screens, strings and broadcasts
     * through it, so it must be reassigned whenever the controller is.
     */
    private Activity activity;

    /** The stores are process-wide: each test starts from an empty data folder and empty stores. */
    @Before
    public void emptyStores() {
        // The data folder and gesture files are cleared before the stores reload, so each reload
        // reads nothing back.
        DataFolder.empty();
        DataFolder.removeGestures();
        WidgetIdRegistry.getInstance().clear();
        CollectionStore.getInstance().reload();
        Action.CustomPanelAction.store().reload();
        Action.SavedMultiAction.store().reload();
        // Variables are removed by name, always the one at index 0, until none remain; they are
        // reached through VariableListFragment's factory.
        ResourceBundleHolder.Variables variables = VariableListFragment.variableFactory.get();
        while (variables.size() > 0) variables.remove(RuntimeEnvironment.getApplication(), variables.getName(0));
        // The activity is built last, so the main screen and everything it opens see only the
        // emptied stores.
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /**
     * Records two strokes, then views, renames, moves and deletes the first. NATIVE graphics makes
     * Robolectric rasterise real pixels, which the pixel check below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gestureRecordsAreDrawnReplayedRenamedMovedAndDeleted() {
        open(R.string.gesture_records);
        record(100, 200, 300);
        record(50, 50, 50);
        // The first record is the stroke drawn at x=100 from y=200 to y=300.
        List<Action.InjectGestureAction> records = Action.InjectGestureAction.listAll();
        assertEquals(2, records.size());
        // The record file holds the events drawn: down, move, up.
        File file = new File(Constants.GESTURES_PATH + "g1");
        assertTrue(file.exists());
        assertEquals(3, records.get(0).loadGesture().size());
        // Event 1 is the move, whose pointer 0 was dispatched at y=300.
        assertEquals(300, records.get(0).loadGesture().get(1).pointers[0].posY);
        // The row shows orientation and duration: the up event came 200 ms after the down, hence
        // "200ms".
        assertNotNull(find(top().getView(), text(R.string.orientation_portrait) + ", 200ms"));

        // View replays the trace: one second later it is drawn on the screen.
        click(row(0));
        // Item 0 of the row's menu opens the record viewer.
        choose(0);
        assertTrue(top() instanceof RecordViewFragment);
        View player = top().getView();
        // Three seconds of main-looper time let the replay run. The point (100, 250) lies midway
        // on the vertical stroke from y=200 to y=300, so the trace paints that pixel.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0xff0097a7, pixel(player, 100, 250));
        back();

        click(row(0));
        // Item 3 renames; type fills the name dialog and confirms it.
        choose(3);
        type("Swipe down");
        assertNotNull(find(top().getView(), "Swipe down"));
        assertEquals("Swipe down", Action.InjectGestureAction.listAll().get(0).getName());

        click(row(0));
        choose(2); // move down
        // After moving down, the renamed record is second both in the store and in the list.
        assertEquals("Swipe down", Action.InjectGestureAction.listAll().get(1).getName());
        assertEquals("Swipe down", label(row(1)));
        click(row(1));
        choose(1); // move up
        assertEquals("Swipe down", Action.InjectGestureAction.listAll().get(0).getName());

        click(row(0));
        choose(4); // delete
        assertEquals(1, Action.InjectGestureAction.listAll().size());
        // Deleting the record also removes its g1 file.
        assertFalse(file.exists());
        assertNull(find(top().getView(), "Swipe down"));
    }

    /**
     * Adds two widgets from one app with fixed ids, deletes one, refuses and then confirms
     * delete-all, and finally performs and picks a last widget.
     */
    @Test
    public void floatingWidgetsArePickedBoundListedDeletedAndClearedOnYesOnly() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // Binding is allowed outright here, so adding a widget needs no system bind request,
        // unlike the cancelled-bind test.
        widgets.setAllowedToBindAppWidgets(true);
        // Both providers share the package and the app label "Clock", so the picker shows one app
        // row holding both widgets.
        widgets.addInstalledProvider(provider("com.example.clock", "Clock", "Clock widget"));
        widgets.addInstalledProvider(provider("com.example.clock", "Clock", "Alarm widget"));
        openFloatingWidgets();
        addWidget("Clock", "Clock widget", 7);
        addWidget("Clock", "Alarm widget", 8);
        // The registry keeps ids in add order.
        assertEquals(Arrays.asList(7, 8), WidgetIdRegistry.getInstance().getIds());
        assertEquals("Alarm widget", label(row(1)));

        // Row 0 is Clock widget with id 7; deleting it leaves only 8.
        longClick(row(0));
        choose(2); // delete
        assertEquals(Arrays.asList(8), WidgetIdRegistry.getInstance().getIds());
        assertNull(find(top().getView(), "Clock widget"));

        // Id 9 joins 8, so the refused delete-all is seen to keep both ids.
        addWidget("Clock", "Clock widget", 9);
        longClick(row(0));
        choose(3); // delete all
        button(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, WidgetIdRegistry.getInstance().getIds().size());
        longClick(row(0));
        choose(3);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(WidgetIdRegistry.getInstance().getIds().isEmpty());
        assertNull(find(top().getView(), "Alarm widget"));

        addWidget("Clock", "Clock widget", 10);
        longClick(row(0));
        choose(1); // perform
        // Perform broadcasts the action; lastPerformed decodes it and shows it carries id 10.
        assertEquals(10, ((Action.FloatingWidgetAction) lastPerformed()).widgetId);
        click(row(0)); // picked: handed back to the collection, which opened the picker
        assertTrue(top() instanceof ActionCollectionFragment);
        CollectionStore store = CollectionStore.getInstance();
        // The collection held nothing before, so the picked widget is its first stored action.
        assertEquals(10, ((Action.FloatingWidgetAction) store.get(store.listIds().get(0))).widgetId);
    }

    /** Opens the floating widget picker where the action picker does: the collection's add row, then its type. */
    private void openFloatingWidgets() {
        open(R.string.action_collection);
        // The collection's "+" row opens the action picker, where the floating widget type leads
        // to the widget list.
        click(find(top().getView(), "+"));
        click(find(top().getView(), text(R.string.action_floating_widget)));
        assertTrue(top() instanceof FloatingWidgetFragment);
    }

    /**
     * Here binding is not allowed, so choosing a widget starts the system's bind request.
     * Cancelling it with no data must leave the picker showing with no toast, and no id may stay
     * registered.
     */
    @Test
    public void widgetBindCancelledWithoutDataFreesTheIdAndKeepsThePickerOpen() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        widgets.addInstalledProvider(provider("com.example.clock", "Clock", "Clock widget"));
        openFloatingWidgets();
        click(find(top().getView(), "+"));
        click(find(top().getView(), "Clock"));
        // The id is set on the picker fragment's appWidgetHost field through reflection before the
        // widget is chosen, so the allocation returns 5.
        shadowOf(ReflectionHelpers.<AppWidgetHost>getField(top(), "appWidgetHost")).setAppWidgetIdToAllocate(5);
        click(find(top().getView(), "Clock widget"));
        // Binding is not allowed outright: the system asks, and the user backs out.
        Intent bind = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        // A null Intent is the "without data" case: nothing names the widget id.
        shadowOf(activity).receiveResult(bind, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof WidgetPickerFragment);
        assertNull("no error shown", ShadowToast.getLatestToast());
        back();
        // After leaving the picker the registry is empty, so the cancelled bind left no id behind.
        assertTrue(WidgetIdRegistry.getInstance().getIds().isEmpty());
    }

    /**
     * Builds a provider for a package it installs, so the picker can resolve the app label through
     * the package manager. The class name is the package plus the label without spaces, so "Clock
     * widget" gives com.example.clock.ClockWidget, a distinct component for each label.
     */
    private AppWidgetProviderInfo provider(String pkg, String appLabel, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = appLabel;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = app;
        // Installing the package lets the app row show the label "Clock".
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + "." + label.replace(" ", ""));
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = pkg;
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = label;
        info.providerInfo.applicationInfo = app;
        return info;
    }

    /** Adds a widget through the widget picker: its app's row, then the widget, bound as id. */
    private void addWidget(String app, String label, int id) {
        click(find(top().getView(), "+"));
        assertTrue(top() instanceof WidgetPickerFragment);
        click(find(top().getView(), app));
        // The picker is still on top after its app row opens, so this sets the id on its host.
        // Clicking the widget then binds with that id and returns to the widget list.
        shadowOf(ReflectionHelpers.<AppWidgetHost>getField(top(), "appWidgetHost")).setAppWidgetIdToAllocate(id);
        click(find(top().getView(), label));
        assertTrue(top() instanceof FloatingWidgetFragment);
        // The new widget's label appears in the list it returned to.
        assertNotNull(find(top().getView(), label));
    }




    /**
     * Adds "count", refuses a second "count" and an empty name, then shows and deletes the
     * variable.
     */
    @Test
    public void variablesAreAddedShownAndDeletedAndEmptyOrTakenNamesAreRefused() {
        pushVariablesFromHost();
        click(find(top().getView(), "+"));
        type("count");
        assertEquals("count", label(row(0)));
        click(find(top().getView(), "+"));
        // A taken name adds no row.
        type("count");
        click(find(top().getView(), "+"));
        // An empty name leaves its dialog open, so the negative button must close it.
        type("");
        AlertDialog refused = dialog();
        assertTrue("an empty name keeps the dialog open", refused.isShowing());
        button(refused, DialogInterface.BUTTON_NEGATIVE);
        // Two rows: "count" and the add row.
        assertEquals(2, rowCount());
        // A fresh Variables object sees only one variable, so the add reached the stored data and
        // not just the list.
        ResourceBundleHolder.Variables variables = new ResourceBundleHolder.Variables();
        assertEquals(1, variables.size());
        // A new variable starts at value 0.
        assertEquals(0, variables.find("count").value);

        longClick(row(0));
        chooseText(text(R.string.show_value));
        // Show value performs an internal command action whose message is the variable's name.
        Action.InternalCommandAction shown = (Action.InternalCommandAction) lastPerformed();
        assertEquals(14, shown.code);
        assertEquals("count", shown.message);

        longClick(row(0));
        chooseText(text(R.string.delete));
        assertEquals(1, rowCount());
        assertEquals(0, new ResourceBundleHolder.Variables().size());
    }


    /** Records what the screen it opens hands back. */
    public static class Host extends ElemActivity.ElemFragment {
        /**
         * Null until onFragmentResult runs; the tests read the picked action from it under the key
         * "result".
         */
        Bundle result;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // An empty FrameLayout is enough, because the host exists only to receive the result.
            return new FrameLayout(getActivity());
        }

        @Override
        protected void onFragmentResult(Bundle result, int requestCode) {
            this.result = result;
        }
    }

    /** Opens the variables for a result from a host screen, as the action picker (pro only) does; returns the host. */
    private Host pushVariablesFromHost() {
        Host host = new Host();
        // The main looper is idled before and after each push, so each fragment transaction is
        // done before top() is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Both push methods are called through reflection: first on the fragment shown to push the
        // host, then on the host, so the variable list's result returns to the host with request
        // code 1.
        ReflectionHelpers.callInstanceMethod(top(), "pushFragment", ClassParameter.from(ElemActivity.ElemFragment.class, host));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ReflectionHelpers.callInstanceMethod(host, "pushFragmentForResult", ClassParameter.from(ElemActivity.ElemFragment.class,
                new VariableListFragment()), ClassParameter.from(int.class, 1));
        return host;
    }

    /**
     * A stored variable clicked in the list opens its dialog. Choosing an operator and an
     * expression and pressing OK must hand a SetVariableAction back to the host.
     */
    @Test
    public void aVariableClickedInTheListIsSetThroughItsDialogAndHandedBack() {
        VariableListFragment.variableFactory.get().add(activity, "count");
        Host host = pushVariablesFromHost();
        click(find(top().getView(), "count"));
        AlertDialog dialog = dialog();
        findType(dialog.getWindow().getDecorView(), RadioGroup.class).check(2); // "+="
        findType(dialog.getWindow().getDecorView(), EditText.class).setText("2");
        button(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK closes the list, leaving the host on top.
        assertSame(host, top());
        Action.SetVariableAction set = host.result.getParcelable("result");
        assertEquals("count", set.variable);
        assertEquals("+=", set.operator);
        assertEquals("2", set.expression);
    }

    @Test
    public void actionCollectionAddsInsertsMovesReplacesAndRemoves() {
        open(R.string.action_collection);
        add("Home");
        add("Back");
        // Insert on row 1 puts the picked action at that position, before Back.
        click(row(1));
        chooseText(text(R.string.insert));
        pick("Recent apps");
        assertEquals(Arrays.asList("Home", "Recent apps", "Back"), collection());
        // Move up on row 2 swaps Recent apps with Back.
        click(row(2));
        chooseText(text(R.string.move_up));
        assertEquals(Arrays.asList("Home", "Back", "Recent apps"), collection());
        assertEquals("Back", label(row(1)));
        // Replace: copy the first action and paste it over the last one.
        longClick(row(0));
        chooseText(text(android.R.string.copy));
        longClick(row(2));
        // The paste entry's label is the platform's paste text followed by the copied action's
        // title in parentheses.
        chooseText(text(android.R.string.paste) + "(Home)");
        assertEquals(Arrays.asList("Home", "Back", "Home"), collection());
        click(row(1));
        chooseText(text(R.string.delete));
        assertEquals(Arrays.asList("Home", "Home"), collection());
        // Reloading the store gives the same two titles, so the edits outlast a reload.
        CollectionStore.getInstance().reload();
        assertEquals(Arrays.asList("Home", "Home"), collection());
        assertEquals(3, rowCount()); // and the add row
    }

    @Test
    public void customPanelsAreCreatedEditedRenamedMovedAndDeleted() {
        open(R.string.custom_panels);
        // Size choice 0 gives a four-cell panel and choice 1 a nine-cell one, as the cell counts
        // below show.
        createPanel(0, "Home");
        createPanel(1, "Back");
        // A 4 x 4 panel shows four rows of four columns; it is kept only after a change.
        click(find(top().getView(), "+"));
        choose(2);
        assertEquals(4, rowCount());
        // Tapping row 3 opens its four columns beneath it: 4 + 4 = 8 rows.
        click(row(3));
        assertEquals(8, rowCount());
        // Leaving without a change drops the new panel, so only the two made by createPanel
        // remain.
        back();
        ActionRepository panels = Action.CustomPanelAction.store();
        assertEquals(2, panels.listIds().size());
        assertEquals(4, panels.get(panels.listIds().get(0)).actions.length);
        assertEquals(9, panels.get(panels.listIds().get(1)).actions.length);

        longClick(row(1));
        chooseText(text(R.string.rename));
        type("Work");
        assertEquals("Work", label(row(1)));
        assertEquals("Work", panels.get(panels.listIds().get(1)).name);

        // Edit the 3 x 3 panel: its last cell gets Menu.
        longClick(row(1));
        chooseText(text(R.string.edit_action));
        // Row 2 opens the third row's three columns as rows 3 to 5; row 5 is its last column,
        // which is cell 8 of the nine.
        click(row(2));
        click(row(5));
        pick("Menu");
        ok();
        Action[] cells = panels.get(panels.listIds().get(1)).actions;
        // Cell 0 keeps what createPanel set, and cell 8 holds the action picked here.
        assertEquals(2, cells[0].actionId);
        assertEquals(5, cells[8].actionId);

        // Move up makes the renamed panel first in both the list and the store.
        click(row(1));
        chooseText(text(R.string.move_up));
        assertEquals("Work", label(row(0)));
        assertEquals("Work", panels.get(panels.listIds().get(0)).name);
        click(row(0));
        chooseText(text(R.string.delete));
        assertEquals(1, panels.listIds().size());
        assertNull(find(top().getView(), "Work"));

        // A panel copied here pastes over an action in the collection.
        longClick(row(0));
        chooseText(text(android.R.string.copy));
        back();
        open(R.string.action_collection);
        // The collection needs an action for the paste to replace.
        add("Home");
        longClick(row(0));
        chooseText(text(android.R.string.paste));
        CollectionStore store = CollectionStore.getInstance();
        // The pasted action points at the remaining panel's id.
        assertEquals((int) panels.listIds().get(0), ((Action.CustomPanelAction) store.get(store.listIds().get(0))).panelId);
    }

    /**
     * A panel editor with one cell set must survive the activity and its fragments being rebuilt
     * from saved state, and saving afterwards must keep that cell.
     */
    @Test
    public void aPanelBeingEditedIsKeptWhenTheProcessIsRecreated() {
        open(R.string.custom_panels);
        click(find(top().getView(), "+"));
        // Choice 0 is the four-cell size; row 0 opens the first row, and row 1 is its first cell.
        choose(0);
        click(row(0));
        click(row(1));
        pick(text(R.string.action_home));
        // Android ends the process and later rebuilds the screens from their parcelled state.
        activity = (controller = Ui.recreateProcess(controller)).get();
        assertTrue(top() instanceof PanelEditorFragment);
        ok();
        ActionRepository panels = Action.CustomPanelAction.store();
        assertTrue(panels.get(panels.listIds().get(0)).actions[0] instanceof Action.HomeAction);
    }

    @Test
    public void savedMultiActionsAreCreatedEditedRenamedMovedAndDeleted() {
        open(R.string.saved_multi_actions);
        for (String name : new String[] { "Home", "Back" }) {
            click(find(top().getView(), "+"));
            // Each "+" opens an editor for a new multi-action; one action is added and OK saves
            // it.
            assertTrue(top() instanceof ActionListEditor);
            add(name);
            ok();
        }
        ActionRepository multis = Action.SavedMultiAction.store();
        assertEquals(2, multis.listIds().size());
        longClick(row(0));
        chooseText(text(R.string.rename));
        type("Go home");
        longClick(row(0));
        chooseText(text(R.string.edit_action));
        add("Menu");
        ok();
        // The first group has the new name and two actions, with Menu appended after the first.
        ActionGroup first = multis.get(multis.listIds().get(0));
        assertEquals("Go home", first.name);
        assertEquals(2, first.actions.length);
        assertEquals(5, first.actions[1].actionId);
        click(row(0));
        chooseText(text(R.string.move_down));
        assertEquals("Go home", label(row(1)));
        assertEquals("Go home", multis.get(multis.listIds().get(1)).name);
        click(row(1));
        chooseText(text(R.string.delete));
        assertEquals(1, multis.listIds().size());
    }

    @Test
    public void theActionPickerPicksFromTheCollectionRecordsPanelsAndWidgetsAndKeepsProTypesLocked() {
        // Setup puts one item in each source the picker offers. These are a collection action, a
        // gesture record named Tap, a four-cell panel named Media, and widget 12, bound both in
        // the shadow manager and in the registry.
        CollectionStore.getInstance().add(activity, prototype(3));
        long t = SystemClock.uptimeMillis();
        // The record holds a down and an up event 50 ms apart at (9, 9).
        new Action.InjectGestureAction(Arrays.asList(new TouchEventData(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 9, 9, 0), t),
                new TouchEventData(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 9, 9, 0), t)), false, activity);
        Action.InjectGestureAction.listAll().get(0).rename("Tap");
        int panel = Action.CustomPanelAction.store().add(activity, new ActionGroup("Media", new Action[4]));
        AppWidgetProviderInfo clock = provider("com.example.clock", "Clock", "Clock widget");
        shadowOf(AppWidgetManager.getInstance(activity)).addBoundWidget(12, clock);
        WidgetIdRegistry.getInstance().add(12, clock, activity);

        open(R.string.custom_panels);
        click(find(top().getView(), "+"));
        // Choice 1 gives the nine-cell editor. Media already holds index 0 of the panel store, so
        // this panel becomes index 1.
        choose(1);
        click(row(0)); // row 1: its columns open beneath it
        // Rows 1 to 3 are the first row's columns, cells 0 to 2.
        click(row(1));
        pick(text(R.string.action_action_collection), "Home");
        click(row(2));
        pick(text(R.string.action_inject_gesture), "Tap");
        // A gesture record opens a menu before it is taken; Select picks it.
        chooseText(text(R.string.select));
        click(row(3));
        pick(text(R.string.action_custom_panel), "Media");
        // Opening row 2 closes row 1's columns. Row 2's columns then sit from row 2 on, so rows 2
        // and 3 are cells 3 and 4, as the cells read below confirm.
        click(row(4)); // row 2
        click(row(2));
        pick(text(R.string.action_floating_widget), "Clock widget");
        // Saved multi-actions and variables are pro-only: their rows stay locked.
        click(row(3));
        click(find(top().getView(), text(R.string.action_saved_multi_action)));
        click(find(top().getView(), text(R.string.action_set_variable)));
        // Both taps leave the picker shown, so the locked types opened nothing; back closes it
        // without a pick.
        assertTrue(top() instanceof ActionListFragment);
        back();
        ok();

        ActionRepository panels = Action.CustomPanelAction.store();
        // Index 1 is the panel made here, after Media.
        Action[] cells = panels.get(panels.listIds().get(1)).actions;
        // Cell 0 holds the collection's action, built by prototype(3).
        assertEquals(3, cells[0].actionId);
        assertEquals(53, cells[1].actionId);
        assertEquals(panel, ((Action.CustomPanelAction) cells[2]).panelId);
        assertEquals(12, ((Action.FloatingWidgetAction) cells[3]).widgetId);
        assertEquals(1, cells[4].actionId);
    }

    // ---- helpers ----

    /** The collection's actions by title, in store order. */
    private List<String> collection() {
        List<String> titles = new ArrayList<>();
        CollectionStore store = CollectionStore.getInstance();
        // Titles are read in listIds order, with the activity supplying the resources for
        // getTitle.
        for (int id : store.listIds()) titles.add(store.get(id).getTitle(activity).toString());
        return titles;
    }

    /** New panel of the size at position in the size choice, with its first cell set. */
    private void createPanel(int size, String first) {
        click(find(top().getView(), "+"));
        choose(size);
        assertTrue(top() instanceof PanelEditorFragment);
        // Row 0 opens the first row; row 1 is its first column, which is cell 0.
        click(row(0));
        click(row(1));
        pick(first);
        // The cell row now shows the picked title.
        assertNotNull(find(row(1), first));
        ok();
        assertTrue(top() instanceof CustomPanelListFragment);
    }

    /** Taps the add row of the list shown and picks the action with that title. */
    private void add(String title) {
        click(find(top().getView(), "+"));
        pick(title);
    }

    /** Picks the type with that title, whose own list opens, and there the item with that label. */
    private void pick(String type, String item) {
        assertTrue(top() instanceof ActionListFragment);
        click(find(top().getView(), type));
        // The item is looked up in the view the type opened.
        click(find(top().getView(), item));
    }

    private void pick(String title) {
        assertTrue(top() instanceof ActionListFragment);
        click(find(top().getView(), title));
        // A single pick must close the picker. The two-step overload has no such check, because a
        // gesture record's menu can still be open after it.
        assertFalse(top() instanceof ActionListFragment);
    }

    /** The OK button of the screen shown. */
    private void ok() {
        // The button is searched in the whole window's decor view, not just the fragment's view.
        click(findActionButton(activity.getWindow().getDecorView()));
    }

    private int rowCount() {
        // Counts children of the fragment's first child, so the add row and any opened columns
        // count too.
        return ((ViewGroup) ((ViewGroup) top().getView()).getChildAt(0)).getChildCount();
    }

    private Action lastPerformed() {
        // The last broadcast is the most recent action performed; IntentBuilder must accept it
        // before readAction decodes it.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        IntentBuilder in = new IntentBuilder(sent.get(sent.size() - 1));
        assertTrue(in.beginRead());
        return in.readAction();
    }

    /** Draws a stroke on a new record: down at (x, y1), then a move to (x, y2) and up; a key ends it. */
    private void record(int x, int y1, int y2) {
        click(find(top().getView(), "+"));
        assertTrue(top() instanceof GestureRecorderFragment);
        View canvas = findType(top().getView(), GestureCanvasView.class);
        // All three events share the down time and come 0, 100 and 200 ms after it, which gives
        // the 200ms shown in the list.
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y1, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, y2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y2, 0));
        // Enter down and up end the recording; idling lets the recorder close before the check.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        assertFalse(top() instanceof GestureRecorderFragment);
    }

    /** Clicks the main screen's row with that title. */
    private void open(int titleId) {
        // The title is resolved from its string id, so the test follows the current locale's text.
        click(find(top().getView(), text(titleId)));
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private Fragment top() {
        return Ui.top(activity);
    }

    /** Top row position of the list now shown. */
    private View row(int position) {
        // The list is the fragment view's first child; positions count the add row and any opened
        // columns.
        ViewGroup list = (ViewGroup) ((ViewGroup) top().getView()).getChildAt(0);
        return list.getChildAt(position);
    }

    private static String label(View row) {
        // The first TextView in the row is taken as its label.
        return findType(row, TextView.class).getText().toString();
    }

    private void longClick(View view) {
        // A second of looper time runs pending posted work before the press.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        ShadowLooper.idleMainLooper();
    }

    private void back() {
        activity.onBackPressed();
        // Idling runs the fragment pop, so top() then returns the screen beneath.
        ShadowLooper.idleMainLooper();
    }

    private static int pixel(View view, int x, int y) {
        // The view is drawn at its laid-out size into an ARGB_8888 bitmap, so x and y must fall
        // inside its width and height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
