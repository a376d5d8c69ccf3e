package start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import app.core.Action;
import app.util.IntentBuilder;

import com.landetro.xedgepro.ui.MainActivity;

/**
 * What the screen tests do as a person would: find views by type or text, tap rows and use the
 * dialog shown. Taps and dialogs wait a second first, since pushes and dialogs closer than 500 ms
 * apart are dropped.
 */
public final class Ui {
    private Ui() {
    }

    // ---- finding views ----

    /** The views of the type in the tree, the root first. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        return views(view, type, new ArrayList<>());
    }

    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T findType(View view, Class<T> type) {
        return type.cast(first(view, type::isInstance));
    }

    /** The first text view showing exactly the text, or null. */
    public static View find(View view, String text) {
        return first(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** The first text view whose text contains the text, or null. */
    public static View findText(View view, String text) {
        return first(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    /** An action-bar button: a clickable frame holding just an image. */
    public static View findActionButton(View view) {
        return first(view, v -> v instanceof FrameLayout && v.isClickable() && ((ViewGroup) v).getChildCount() == 1
                && ((ViewGroup) v).getChildAt(0) instanceof ImageView);
    }

    /** The first view in the tree that matches, the root first, or null. */
    private static View first(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View found = first(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view with that text on the screen top gives, once the list shown has loaded. */
    public static View waitFor(Supplier<Fragment> top, String text) {
        View view = find(top.get().getView(), text);
        for (int i = 0; view == null && i < 100; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            view = find(top.get().getView(), text);
        }
        assertNotNull(text, view);
        return view;
    }

    /** The actions the app sent to the module so far, oldest first. */
    public static List<Action> sentActions(Application app) {
        List<Action> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (!Action.performActionName.equals(intent.getAction())) continue;
            IntentBuilder in = new IntentBuilder(intent);
            assertTrue(in.beginRead());
            actions.add(in.readAction());
        }
        return actions;
    }

    // ---- screens ----

    /** The screen on top: the last fragment that is not a dialog, after what was posted ran. */
    public static Fragment top(Activity activity) {
        ShadowLooper.idleMainLooper();
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; --i) {
            if (!(fragments.get(i) instanceof DialogFragment)) return fragments.get(i);
        }
        return null;
    }

    /** The screen shown: the last fragment that has a view and is not hidden, after what was posted ran. */
    public static Fragment shown(Activity activity) {
        ShadowLooper.idleMainLooper();
        Fragment top = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) if (!f.isHidden() && f.getView() != null) top = f;
        return top;
    }

    /** The clickable row holding the view. */
    public static View row(View view) {
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        assertNotNull(view);
        return view;
    }

    /** Clicks the clickable row holding the view. */
    public static void click(View view) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row(view).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the clickable row holding the view. */
    public static void longClick(View view) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row(view).performLongClick();
        ShadowLooper.idleMainLooper();
    }

    // ---- dialogs ----

    /** The dialog shown, a second later. */
    public static AlertDialog dialog() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Clicks item position of the dialog's list. */
    public static void clickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Picks item position of the choice dialog shown. */
    public static void choose(int position) {
        clickItem(dialog(), position);
    }

    /** Picks the first item of the choice dialog shown that starts with label. */
    public static void chooseText(String label) {
        AlertDialog dialog = dialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            if (list.getAdapter().getItem(i).toString().startsWith(label)) {
                clickItem(dialog, i);
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /** Types the text into the first field of the dialog shown and presses OK. */
    public static void type(String text) {
        AlertDialog dialog = dialog();
        findType(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        button(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    public static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Android ends the process and later rebuilds the main activity and its screens from their
     * parcelled state; returns the new activity's controller.
     */
    public static ActivityController<MainActivity> recreateProcess(ActivityController<MainActivity> controller) {
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(MainActivity.class).setup(Bundle.CREATOR.createFromParcel(parcel));
    }
}
