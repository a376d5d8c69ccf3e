/*
 * Implements a floating ActionMode for the editor. The constructor takes an empty Menu from a
 * PopupMenu anchored on the edit text and lets the callback create and prepare it. Only when both
 * calls return true does it build an EditorPopupMenu, so start returns null otherwise. Title,
 * subtitle and custom view are only stored and returned. invalidate and finish pass through to the
 * callback and then to the popup.
 */
package editor.decor;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

/**
 * The text-selection action mode of the floating editor: the edit text's callback fills the menu
 * and EditorPopupMenu shows it over the text, as the window would in an app.
 */
class ActionHoldFragment extends ActionMode {
    private final Context context;
    private final Callback callback;
    private final Menu menu;
    private final EditorPopupMenu popupMenu;
    private CharSequence title, subtitle;
    private View customView;

    /** Null when the callback declines the mode. */
    static ActionHoldFragment start(FrameLayout parent, EditText editText, Callback callback, int baseColor) {
        ActionHoldFragment mode = new ActionHoldFragment(parent, editText, callback, baseColor);
        return mode.popupMenu != null ? mode : null;
    }

    private ActionHoldFragment(FrameLayout parent, EditText editText, Callback callback, int baseColor) {
        context = parent.getContext();
        this.callback = callback;
        // The PopupMenu serves only as a source of a Menu for the callback to fill.
        menu = new PopupMenu(context, editText).getMenu();
        setType(TYPE_FLOATING);
        // Because of the short-circuit, onPrepareActionMode runs only if onCreateActionMode
        // returned true. The popup is built after the menu has been filled.
        popupMenu = callback.onCreateActionMode(this, menu) && callback.onPrepareActionMode(this, menu)
                ? new EditorPopupMenu(parent, editText, this, baseColor) : null;
    }

    Callback getCallback() {
        return callback;
    }

    @Override
    public void invalidate() {
        // The callback is asked to prepare again even when there is no popup. A refresh follows
        // only when it returns true.
        if (callback.onPrepareActionMode(this, menu) && popupMenu != null) popupMenu.refreshMenu(true);
    }

    @Override
    public void finish() {
        // The callback hears of the end before the popup is dismissed.
        callback.onDestroyActionMode(this);
        if (popupMenu != null) popupMenu.dismiss();
    }

    @Override
    public void hide(long duration) {
        // A duration of 0 unhides the popup and any other value hides it. The length itself is not
        // used.
        if (popupMenu != null) popupMenu.setHidden(duration != 0);
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void setTitle(int resId) {
        title = context.getText(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setSubtitle(int resId) {
        subtitle = context.getText(resId);
    }

    @Override
    public void setCustomView(View view) {
        customView = view;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitle;
    }

    @Override
    public View getCustomView() {
        return customView;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater bound to the parent's context is made on each call.
        return new MenuInflater(context);
    }
}
