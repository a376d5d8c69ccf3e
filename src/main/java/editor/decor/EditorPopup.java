package editor.decor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landetro.xedgepro.xposed.EditorHost;

/**
 * A floating text editor in the system process: a title, the done button and an edit text on a bar
 * at the top of a dimmed screen. Done hands the text to OnEditorResult and closes when it agrees;
 * Back or a tap on the dim closes it. The text selection menu is EditorPopupMenu, and an activity
 * the text starts (share, translate) goes to onIntentResult.
 */
public class EditorPopup {
    public interface OnEditorResult {
        void onIntentResult(Intent intent);

        boolean onTextResult(CharSequence text);
    }

    public interface OnEditorDismiss {
        void onDismiss();
    }

    private final EditorHost host;
    private final int color;
    private final OnEditorResult onResult;
    private final OnEditorDismiss onDismiss;
    private FrameLayout root;
    private EditText editText;

    public EditorPopup(EditorHost host, int color, OnEditorResult onResult, OnEditorDismiss onDismiss) {
        this.host = host;
        this.color = 0xff000000 | color;
        this.onResult = onResult;
        this.onDismiss = onDismiss;
    }

    public void show(CharSequence text, CharSequence title, Drawable done) {
        Context context = new ContextWrapper(host.getContext()) {
            @Override
            public void startActivity(Intent intent) {
                startActivity(intent, null);
            }

            @Override
            public void startActivity(Intent intent, Bundle options) {
                onResult.onIntentResult(intent);
                dismiss(true);
            }
        };
        ScreenMetrics sm = ScreenMetrics.from(context);
        int textColor = UiUtils.isDarkColor(color) ? 0xffffffff : 0xff000000;

        root = new FrameLayout(context) {
            @Override
            public ActionMode startActionModeForChild(View child, ActionMode.Callback callback, int type) {
                return ActionHoldFragment.start(this, editText, callback, color);
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
                if (event.getAction() == KeyEvent.ACTION_UP) dismiss(true);
                return true;
            }
        };
        root.setBackgroundColor(0x80000000);
        root.setOnClickListener(v -> dismiss(true));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(color);
        bar.setPadding(sm.margin, sm.padding, sm.margin, sm.padding);
        bar.setClickable(true);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sm.textSize);
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageView doneView = new FocusableImageView(context);
        doneView.setImageDrawable(done);
        if (!UiUtils.isDarkColor(color)) done.setColorFilter(UiUtils.getBlackColorFilter());
        doneView.setOnClickListener(v -> finish());
        titleRow.addView(doneView, new LinearLayout.LayoutParams(sm.buttonSize, sm.buttonSize));
        bar.addView(titleRow);

        editText = new EditText(context);
        editText.setText(text);
        editText.setTextColor(textColor);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sm.textSize);
        editText.setMinLines(3);
        editText.setMaxLines(10);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setBackground(new UnderlineDrawable(editText, Math.max(1, sm.spacing / 4)));
        bar.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        host.showWindow(root);
        editText.setSelection(editText.length());
        editText.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
    }

    /** Done: the text goes to the result, and the editor closes unless the result refuses it. */
    private void finish() {
        if (onResult.onTextResult(editText.getText())) dismiss(true);
    }

    /** Closes the editor once; hideKeyboard also takes the keyboard down. */
    public void dismiss(boolean hideKeyboard) {
        if (root == null) return;
        if (hideKeyboard)
            ((InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);
        root = null;
        host.hideWindow();
        if (onDismiss != null) onDismiss.onDismiss();
    }

    /** Moves the editor down by the given top inset (the status bar before Android 11). */
    public void setProgress(int top) {
        if (root != null) root.setPadding(0, top, 0, 0);
    }

    /** Types the text in at the cursor, replacing a selection. */
    public boolean handleInput(CharSequence text) {
        if (root == null || TextUtils.isEmpty(text)) return false;
        int start = Math.max(0, editText.getSelectionStart()), end = Math.max(0, editText.getSelectionEnd());
        editText.getText().replace(Math.min(start, end), Math.max(start, end), text);
        return true;
    }
}
