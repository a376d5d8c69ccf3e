/*
 * Runs a stack of screen fragments inside one activity. onCreate builds a FrameLayout with a
 * shared container id and adds the fragment from createContentFragment under tag "0". Each
 * ElemFragment then pushes children or dialogs under a tag made by AppUtils.increment from its own
 * tag, and later finds its parent through AppUtils.decrement. Results climb this tag chain through
 * deliverResult, which passes along the request code the parent stored in its args when it pushed.
 * The activity sends back, key and home events to the fragment in the container, and it shares one
 * click timestamp, one ThemeParams, one toast and an optional click-to-close overlay window with
 * its fragments.
 */
package app.ui;

import app.core.UiSettings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;

import app.util.AppUtils;
import app.util.HookHandler;
import app.util.Logger;

import editor.decor.FocusableImageView;
import editor.decor.ScreenMetrics;
import editor.decor.UiUtils;

import java.util.function.BooleanSupplier;

/**
 * Subclasses supply only the root screen through createContentFragment. Every later screen is
 * pushed into the same container by the fragments themselves.
 */
public abstract class ElemActivity extends Activity {
    /**
     * A dialog that shares the opener's ThemeParams and keeps an extras bundle across recreation.
     * Its tag comes from the opening fragment's AppUtils.increment, so findElemFragment applies
     * AppUtils.decrement to reach that fragment.
     */
    public static class ElemDialog extends DialogFragment {
        /**
         * Used as the Cancel listener, so the button does nothing beyond the AlertDialog's own
         * close on click.
         */
        protected static final DialogInterface.OnClickListener noopListener = (dialog, which) -> ignoreClick(dialog, which);

        /**
         * Set by showDialogForResult when the opener has theme params; otherwise getThemeParams
         * fetches it lazily from the activity.
         */
        private ThemeParams themeParams = null;

        /**
         * Created on the first getExtras call and saved under "ElemDialogFragment_bundle" so it
         * survives recreation.
         */
        private Bundle extras = null;




        /**
         * The context is static and shared by every activity of this class, so it stays usable
         * after the dialog is detached.
         */
        protected Context getAppContext() {
            return appContext;
        }

        protected ApplicationMain getAppInstance() {
            return (ApplicationMain)getActivity().getApplication();
        }

        protected Bundle getExtras() {
            // Lazily creates the bundle, so callers never get null and can write to it at once.
            return extras == null ? (extras = new Bundle()) : extras;
        }

        protected final ScreenMetrics getMainSizes() {
            return getThemeParams().mainSizes;
        }

        protected ElemFragment findElemFragment() {
            // Returns null when the tag chain leads to no fragment or to one of another type.
            // sendResultToParent then drops the result.
            Fragment fragment = getFragmentManager().findFragmentByTag(AppUtils.decrement(getTag()));
            return fragment instanceof ElemFragment ? (ElemFragment) fragment : null;
        }

        private static void ignoreClick(DialogInterface dialog, int which) { }

        protected final Resources getAppResources() {
            return appResources;
        }

        protected ElemActivity getBaseActivity() {
            return (ElemActivity)getActivity();
        }

        final ThemeParams getThemeParams() {
            // When themeParams is still null, this reads from the attached activity, so the first
            // call needs the dialog to be attached.
            return themeParams == null ? (themeParams = getBaseActivity().themeParams) : themeParams;
        }

        protected final CharSequence getTextRes(int resId) {
            return appResources.getText(resId);
        }

        protected FocusableImageView createIconView(Drawable drawable) {
            Context context = getActivity();
            // Falls back to the application context when the dialog is not attached, so an icon
            // can still be built.
            if (context == null) context = appContext;
            FocusableImageView imageView = new FocusableImageView(context);
            imageView.setImageDrawable(drawable);
            return imageView;
        }

        /** A vertical layout with the dialogs' content padding (none at the bottom). */
        protected LinearLayout newPaddedColumn() {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            // Uses mainSizes.padding, which can differ from ThemeParams.padding because that value
            // may come from the small metrics.
            int padding = getMainSizes().padding;
            layout.setPadding(padding, padding, padding, 0);
            return layout;
        }

        /**
         * A horizontal row of radio buttons, one per label (shown trimmed): the button of label i
         * has the id i + 1, and the one at index checked is checked (-1: none).
         */
        protected RadioGroup newRadioRow(String[] labels, int checked) {
            RadioGroup group = new RadioGroup(getActivity());
            group.setOrientation(RadioGroup.HORIZONTAL);
            for (int i = 0; i < labels.length; ++i) {
                RadioButton button = new RadioButton(getActivity());
                // Ids start at 1 so that an index maps to id index + 1. Example: labels {"a","b"}
                // with checked 1 give ids 1 and 2, and button 2 is checked. Subtracting 1 from the
                // checked id gives the index back.
                button.setId(i + 1);
                button.setText(labels[i].trim());
                group.addView(button);
            }
            if (checked >= 0) group.check(checked + 1);
            return group;
        }

        /**
         * Adds OK and Cancel to the builder and creates the dialog. OK is wired after show, so that
         * a refused entry keeps the dialog open: onOk checks the entry, marks what it refuses and
         * returns false, or sends the result and returns true, and the dialog then closes.
         */
        protected AlertDialog createCheckedDialog(AlertDialog.Builder builder, BooleanSupplier onOk) {
            // The positive button gets no listener here because its click handler is replaced
            // after show. A listener given to the builder would run through the dialog's
            // auto-dismiss path.
            AlertDialog dialog = builder
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, noopListener)
                    .create();
            // The button exists only once the dialog is shown, so the listener is attached in the
            // show listener. Replacing the button's own click listener removes the automatic
            // dismiss, so a false result from onOk leaves the dialog open.
            dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                // dismiss() closes the DialogFragment, so the fragment manager drops it too rather
                // than only hiding the window.
                if (onOk.getAsBoolean()) dismiss();
            }));
            return dialog;
        }

        /**
         * Called by the activity's onBackPressed when this dialog is the fragment found in the
         * container.
         */
        protected void dismissSelf() {
            dismiss();
        }

        protected void sendResultToParent(Bundle bundle) {
            // When no parent fragment exists, the result is silently dropped.
            ElemFragment parent = findElemFragment();
            if (parent != null) parent.deliverResult(bundle);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restores the saved extras only when none were set earlier, so a bundle already
            // filled before onCreate is kept.
            if (savedInstanceState != null && extras == null) extras = savedInstanceState.getBundle("ElemDialogFragment_bundle");
        }


        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Writes the extras before super so they are part of the saved state.
            if (extras != null) outState.putBundle("ElemDialogFragment_bundle", extras);
            super.onSaveInstanceState(outState);
        }

        /**
         * Wraps one int in a single-entry bundle and sends it to the opening fragment, which
         * receives it later in onFragmentResult.
         */
        protected void sendIntResult(String key, int value) {
            Bundle bundle = new Bundle(1);
            bundle.putInt(key, value);
            sendResultToParent(bundle);
        }

        protected void sendParcelableResult(String key, Parcelable val) {
            Bundle bundle = new Bundle(1);
            bundle.putParcelable(key, val);
            sendResultToParent(bundle);
        }

        /**
         * Sets the view id from the dialog's extras. The rules are in restoreViewId.
         */
        protected final void applyViewId(View view) {
            restoreViewId(view, getExtras());
        }

        public void showMessageRes(int messageId) {
            showMessage(getTextRes(messageId));
        }

        /**
         * Goes through the activity's one shared toast, so a new message replaces the one on
         * screen.
         */
        public void showMessage(CharSequence message) {
            showToast(message);
        }
    }

    /**
     * One screen in the fragment stack. It manages its action bar state (subtitle, Up arrow,
     * custom button view), slide animations, result passing to and from its parent, and D-pad
     * focus between the action bar view and the content.
     */
    public static class ElemFragment extends Fragment {
        private ThemeParams themeParams = null;

        private Bundle extras = null;
        /**
         * True from onCreate with saved state, or from onSaveInstanceState, until the next
         * onStart. While true, the lifecycle hooks skip releasing and restoring the action bar, so
         * a recreation does not animate or clear it.
         */
        private boolean restored = false;
        /**
         * Set by closeSelf, so a closing screen neither rebuilds its toolbar in onHiddenChanged
         * nor adds new buttons.
         */
        private boolean closing = false;
        /**
         * The custom view this fragment placed in the action bar. Focus handling and
         * clearCustomView use it, and clearCustomView resets it.
         */
        private View contentView = null;

        /**
         * Called on the parent by a child fragment or dialog. The work is posted to this
         * fragment's view, or to HookHandler's handler when there is no view, so handleResult runs
         * later and not inside the sender's call.
         */
        private void deliverResult(Bundle bundle) {
            View view = getView();
            Runnable task = () -> handleResult(bundle);
            if (view != null) view.post(task);
            else HookHandler.getHandler().post(task);
        }

        /**
         * A view that is not focusable in touch mode refuses requestFocus while the device is in
         * touch mode. This turns that flag on for one request and then restores it, and the result
         * of that request is returned.
         */
        private boolean forceFocus(View view) {
            if (view.requestFocus(View.FOCUS_UP)) return true;
            if (!view.isFocusableInTouchMode()) {
                view.setFocusableInTouchMode(true);
                boolean result = view.requestFocus(View.FOCUS_UP);
                view.setFocusableInTouchMode(false);
                return result;
            }
            return false;
        }

        /**
         * Tries contentView itself, and otherwise its direct children from last to first, focusing
         * the first focusable one. Returns false if contentView is already focused, is absent, or
         * nothing is focusable.
         */
        private boolean focusContent() {
            if (contentView != null && !contentView.isFocused()) {
                if (contentView.isFocusable()) {
                    return forceFocus(contentView);
                }
                if (contentView instanceof ViewGroup) {
                    ViewGroup layout = (ViewGroup)contentView;
                    for (int idx = layout.getChildCount() - 1; idx >= 0; --idx) {
                        View child = layout.getChildAt(idx);
                        if (child.isFocusable()) return forceFocus(child);
                    }
                }
            }
            return false;
        }

        /**
         * Shared through the activity, so pushes from any fragment count. The timestamp is updated
         * even when the click is refused. Example: last = 1000, now = 1300 gives 300, which is not
         * above 500, so the click is refused; a tap every 300 ms keeps being refused.
         */
        private boolean passesClickThrottle() {
            ElemActivity activity = getBaseActivity();

            final long TIMEOUT = 500;
            long last = activity.lastClick;
            long now = SystemClock.uptimeMillis();

            activity.lastClick = now;

            return now - last > TIMEOUT;
        }

        /**
         * Checks only contentView and its direct children, not deeper descendants.
         */
        private boolean hasFocusWithin() {
            if (contentView != null) {
                if (contentView.isFocused()) return true;
                if (contentView instanceof ViewGroup) {
                    ViewGroup layout = (ViewGroup)contentView;
                    for (int idx = layout.getChildCount() - 1; idx >= 0; --idx) {
                        if (layout.getChildAt(idx).isFocused()) return true;
                    }
                }
            }
            return false;
        }

        private void handleResult(Bundle result) {
            // The request code is whatever the last push or dialog from this fragment stored.
            // Example: pushFragmentForResult(f, 7) stores 7, and the result arrives as
            // onFragmentResult(bundle, 7). If no code was stored, getInt returns 0.
            int requestCode = getArgs().getInt("ElemFragment_request_code");
            onFragmentResult(result, requestCode);
        }

        /**
         * Moves focus between the action bar view and the content. DPAD_DOWN while focus is in
         * contentView sends focus down into the activity's root layout. MENU while focus is
         * elsewhere moves it to the action bar view. Canceled events and other keys return false.
         */
        protected boolean handleKeyUp(int keyCode, KeyEvent event) {
            if (contentView != null &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_MENU) &&
                    !event.isCanceled()) {
                if (hasFocusWithin()) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        ElemActivity activity = getBaseActivity();
                        if (activity != null) {
                            activity.rootLayout.requestFocus(View.FOCUS_DOWN);
                            return true;
                        }
                    }
                }
                else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    return focusContent();
                }
            }
            return false;
        }

        /**
         * The activity calls this only on the root fragment tagged "0".
         */
        protected void onNewIntentReceived(Intent intent) {}

        protected void releaseActionBar() {
            // Below API 28 this runs from onStop, where the slide-out can still play. From API 28
            // on it runs from onDestroy, so no animation is started.
            if (Build.VERSION.SDK_INT < 28 /*Build.VERSION_CODES.P*/) animateOut();

            clearCustomView();
            ActionBar actionBar = getActivity().getActionBar();
            // Only the fragment tagged "1" turns the Up arrow off here and back on in
            // restoreActionBar and onCreate.
            if (actionBar != null && "1".equals(getTag())) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        /**
         * Runs on a fresh start, not after recreation. It shows the Up arrow, slides the view in,
         * and takes the parent's custom view out of the action bar so the parent's buttons do not
         * stay on screen.
         */
        protected void restoreActionBar() {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null && "1".equals(getTag())) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            animateIn(getView());

            ElemFragment parent = findParentFragment();
            if (parent != null) parent.clearCustomView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The API split matches onStop: on API 28 and up the release happens here, and the
            // restored flag skips it when state was saved.
            if (Build.VERSION.SDK_INT >= 28 /*Build.VERSION_CODES.P*/ && !restored) releaseActionBar();
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            // Becoming visible again, usually after a child closed, reapplies this screen's
            // subtitle and toolbar unless the screen is closing itself.
            if (!hidden) {
                if (!closing) {
                    resetActionBar();
                    initToolbar();
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (extras != null) outState.putBundle("ElemFragment_bundle", extras);
            // Marks the state as saved, so the release in onStop (below API 28) or onDestroy (API
            // 28 and up) is skipped for a screen that will be recreated.
            restored = true;
            // The hidden flag is saved so onCreate can hide the recreated fragment again. It is
            // removed when the fragment is visible, so a stale value is not restored.
            if (isHidden()) outState.putBoolean("ElemFragment_hidden", true);
            else outState.remove("ElemFragment_hidden");
        }

        @Override
        public void onStart() {
            super.onStart();
            // A recreated fragment skips the slide-in and the parent's bar cleanup, but it still
            // rebuilds its own toolbar if visible.
            if (!restored) restoreActionBar();
            if (!isHidden()) {
                resetActionBar();
                initToolbar();
            }
            // Reset so the next stop or destroy releases the action bar normally.
            restored = false;
        }

        @Override
        public void onStop() {
            super.onStop();
            // Below API 28 the release and slide-out happen on stop. The restored flag prevents it
            // when state was just saved.
            if (Build.VERSION.SDK_INT < 28 /*Build.VERSION_CODES.P*/ && !restored) releaseActionBar();
        }

        /**
         * Removes the view from the action bar only when it is still the one shown, so a view
         * another fragment placed later is left alone. contentView is cleared in every case, and
         * any exception is logged.
         */
        protected void clearCustomView() {
            if (contentView != null) {
                try {
                    ActionBar actionBar = getActivity().getActionBar();
                    if (actionBar != null && actionBar.getCustomView() == contentView) {
                        actionBar.setCustomView(null);
                    }
                }
                catch (Throwable t) {
                    Logger.error(t);
                }
                contentView = null;
            }
        }

        @SuppressWarnings("UnusedParameters")
        protected void onFragmentResult(Bundle result, int requestCode) {
            Logger.log("Unhandled result.");
        }

        final ThemeParams getThemeParams() {
            return themeParams == null ? (themeParams = getBaseActivity().themeParams) : themeParams;
        }

        /**
         * The root screen finishes the activity. Any other screen removes itself and shows its
         * parent in one transaction. The keyboard is then hidden using the action bar view's
         * window token. Any exception, such as a missing parent, is shown as a toast and logged.
         */
        protected final void closeSelf() {
            closing = true;
            try {
                if ("0".equals(getTag())) getActivity().finish();
                else getFragmentManager().beginTransaction().remove(this).show(findParentFragment()).commit();
                if (contentView != null) {
                    InputMethodManager imm = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                }
            }
            catch (Throwable t) {
                showError(t);
            }
        }

        protected final void showDialog(ElemDialog dialog) {
            showDialogForResult(dialog, -1);
        }

        /**
         * Passes the theme params along, applies the click throttle, and stores the request code
         * before adding the dialog under the next tag. A refused click or a missing
         * FragmentManager returns without any change.
         */
        protected final void showDialogForResult(ElemDialog dialog, int requestCode) {
            ThemeParams themeParams = this.themeParams;
            if (themeParams != null) dialog.themeParams = themeParams;
            try {
                if (!passesClickThrottle()) return;

                getArgs().putInt("ElemFragment_request_code", requestCode);

                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null) return;

                String newTag = AppUtils.increment(getTag());
                fragmentManager.beginTransaction().add(dialog, newTag).commit();
            }
            catch (Throwable t) {
                Logger.error(t);
            }
        }

        protected final void pushFragment(ElemFragment fragment) {
            pushFragmentForResult(fragment, -1);
        }

        /**
         * Adds the child to the shared container under the next tag and hides this fragment in the
         * same transaction. When the child closes, onHiddenChanged(false) rebuilds this screen's
         * toolbar.
         */
        protected final void pushFragmentForResult(ElemFragment fragment, int requestCode) {
            ThemeParams themeParams = this.themeParams;
            if (themeParams != null) fragment.themeParams = themeParams;
            try {
                if (!passesClickThrottle()) return;

                getArgs().putInt("ElemFragment_request_code", requestCode);

                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null) return;

                String newTag = AppUtils.increment(getTag());
                fragmentManager.beginTransaction().add(ElemActivity.containerId, fragment, newTag).hide(this).commit();
            }
            catch (Throwable t) {
                Logger.error(t);
            }
        }

        /**
         * Ignored while closing, so a screen on its way out does not put a button back into the
         * action bar.
         */
        protected void addActionButton(int drawableId, View.OnClickListener listener) {
            if (closing) return;

            Context context = getActivity();
            if (context == null) context = appContext;
            View button = createActionButton(context, drawableId, listener);
            setActionBarView(button);
        }

        /**
         * Builds a focusable frame with a selector background that holds the icon, so D-pad focus
         * and clicks land on the frame.
         */
        View createActionButton(Context context, int drawableId, View.OnClickListener listener) {
            FrameLayout layout = new FrameLayout(context);
            layout.setFocusable(true);
            layout.setOnClickListener(listener);
            layout.setBackground(UiUtils.createSelectorDrawable());

            ImageView button = new ImageView(context);
            button.setImageResource(drawableId);

            // Example: iconSize 48 gives a 36 px icon, with half the padding as margin on each
            // side.
            int btnSize = (int)(getMainSizes().iconSize * 0.75f);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(btnSize, btnSize, Gravity.CENTER);
            params.leftMargin = params.rightMargin = getMainSizes().padding / 2;
            layout.addView(button, params);

            return layout;
        }

        /**
         * A non-null view is placed at the right end, full bar height, with a right margin of the
         * main padding, and is recorded as contentView for focus and cleanup.
         */
        protected final void setActionBarView(View view) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                if (view == null) actionBar.setCustomView(null);
                else {
                    ScreenMetrics sizes = getMainSizes();
                    ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL);
                    params.rightMargin = sizes.padding;
                    actionBar.setCustomView(view, params);
                    contentView = view;
                }
                // Custom display is switched on even when the view is null.
                actionBar.setDisplayShowCustomEnabled(true);
            }
        }

        /**
         * Delivers to the fragment found by AppUtils.decrement on this fragment's tag. The result
         * is dropped when there is none.
         */
        protected void sendResult(Bundle bundle) {
            ElemFragment parent = findParentFragment();
            if (parent != null) parent.deliverResult(bundle);
        }

        protected void sendIntResult(String key, int value) {
            Bundle bundle = new Bundle(1);
            bundle.putInt(key, value);
            sendResult(bundle);
        }

        protected void sendParcelableResult(String key, Parcelable val) {
            Bundle bundle = new Bundle(1);
            bundle.putParcelable(key, val);
            sendResult(bundle);
        }

        protected void sendBooleanResult(String key, boolean val) {
            Bundle bundle = new Bundle(1);
            bundle.putBoolean(key, val);
            sendResult(bundle);
        }

        protected final void applyViewId(View view) {
            // Unlike the dialog version, this reads the view id from the fragment's args.
            restoreViewId(view, getArgs());
        }

        protected final void setActionBarSubtitle(CharSequence subtitle) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) actionBar.setSubtitle(subtitle);
        }

        /**
         * Meant to be called before pushing. The subtitle is stored in args, and resetActionBar
         * reapplies it each time the screen is shown.
         */
        public final ElemFragment withSubtitle(CharSequence subtitle) {
            getArgs().putCharSequence("ElemFragment_subtitle", subtitle);
            return this;
        }

        protected final void setTitleRes(int titleId) {
            setTitleText(getStringText(titleId));
        }

        protected final void setTitleText(CharSequence title) {
            Activity activity = getActivity();
            if (activity != null) activity.setTitle(title);
        }

        public final void showMessageRes(int messageId) {
            showToast(getStringText(messageId));
        }

        public final void showMessage(CharSequence message) {
            showToast(message);
        }

        public final void showError(Throwable t) {
            String msg = t.getMessage();
            // Uses toString when the throwable has no message, so the toast never gets null text.
            // The throwable is logged either way.
            showMessage(msg == null ? t.toString() : msg);
            Logger.error(t);
        }

        protected final Context getAppContext() {
            return appContext;
        }

        protected ApplicationMain getAppInstance() {
            return (ApplicationMain)getActivity().getApplication();
        }

        protected final Bundle getArgs() {
            // Lazily created, and saved and restored under "ElemFragment_bundle". It holds the
            // subtitle and the request code.
            return extras == null ? (extras = new Bundle()) : extras;
        }

        protected final ScreenMetrics getLargeSizes() {
            return getThemeParams().largeSizes;
        }

        protected final ScreenMetrics getMainSizes() {
            return getThemeParams().mainSizes;
        }

        /**
         * Looks up the child this fragment pushed, using the same next tag the push used. Returns
         * null on any error.
         */
        protected final Fragment getTaggedFragment() {
            try {
                FragmentManager manager = getFragmentManager();
                String tag = AppUtils.increment(getTag());
                return manager.findFragmentByTag(tag);
            }
            catch (Throwable t) {
                Logger.error(t);
                return null;
            }
        }

        protected final CharSequence getSubtitle() {
            return getArgs().getCharSequence("ElemFragment_subtitle");
        }

        /**
         * Returns null for the root screen's parent lookup when nothing matches, and also on any
         * exception, which is logged.
         */
        protected final ElemFragment findParentFragment() {
            try {
                Fragment fragment = getFragmentManager().findFragmentByTag(AppUtils.decrement(getTag()));
                if (fragment instanceof ElemFragment) return (ElemFragment)fragment;
            }
            catch (Throwable t) {
                Logger.error(t);
            }
            return null;
        }

        protected final Resources getAppResources() {
            return appResources;
        }

        protected final ElemActivity getBaseActivity() {
            return (ElemActivity)getActivity();
        }

        protected final CharSequence getStringText(int textId) {
            return appResources.getText(textId);
        }

        /**
         * Called from the activity on back or on the home button. Subclasses may override it to
         * intercept closing.
         */
        protected void handleBack() {
            closeSelf();
        }

        /**
         * Gets key-down events first from the activity. Returning true consumes the event.
         */
        protected boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With saved state, the extras, the Up arrow for tag "1" and the hidden state are
            // restored. restored is then set so onStart does not replay the slide-in.
            if (savedInstanceState != null) {
                if (extras == null) extras = savedInstanceState.getBundle("ElemFragment_bundle");
                ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null && "1".equals(getTag())) actionBar.setDisplayHomeAsUpEnabled(true);

                boolean hidden = savedInstanceState.getBoolean("ElemFragment_hidden", false);
                if (hidden) getFragmentManager().beginTransaction().hide(this).commit();

                restored = true;
            }
            else restored = false;
        }

        protected void animateIn(View view) {
            // The root screen is never animated. Others slide in from a distance of the decor
            // view's width, so they start just off the right edge.
            if (view != null && !"0".equals(getTag())) {
                float width = getActivity().getWindow().getDecorView().getWidth();
                Animation animation = new TranslateAnimation(width, 0, 0, 0);
                UiUtils.startTransitionAnimation(view, animation);
            }
        }

        protected void animateOut() {
            // Slides the view out to the right by its own width. The root screen is skipped.
            if ("0".equals(getTag())) return;

            View view = getView();
            if (view != null) {
                Animation animation = new TranslateAnimation(0, view.getWidth(), 0, 0);
                UiUtils.startTransitionAnimation(view, animation);
            }
        }

        /**
         * Clears any custom view left from earlier and reapplies the stored subtitle, or null when
         * none was set. initToolbar then adds this screen's buttons.
         */
        protected void resetActionBar() {
            setActionBarSubtitle(getArgs().getCharSequence("ElemFragment_subtitle"));
            setActionBarView(null);
        }

        /** Called each time the fragment is shown: screens set their title and buttons here. */
        protected void initToolbar() {}
    }

    /**
     * Static, so every activity and every recreation uses the same container id, and
     * findFragmentById finds restored fragments.
     */
    private static final int containerId = UiUtils.newViewId();
    /**
     * Static and shared by every activity of this class. onCreate refreshes it when the
     * application context changes.
     */
    private static Context appContext = null;
    private static Resources appResources = null;

    /**
     * One toast is shared, so each new message replaces the previous one instead of queuing behind
     * it.
     */
    private static Toast toast = null;

    /**
     * Stays 0 until the style is resolved in onCreate or setTheme.
     */
    private int theme = 0;
    private Bundle extras = null;
    private FrameLayout rootLayout = null;
    /**
     * Last click time in uptime milliseconds, used by passesClickThrottle.
     */
    private long lastClick = 0;
    private ThemeParams themeParams = null;
    private FrameLayout overlayLayout = null;
    private TextView overlayText = null;
    /**
     * Becomes true only when the overlay's delayed focus request runs. Until then dismissOverlay
     * does nothing, so taps during the delay do not continue.
     */
    private boolean overlayPending = false;

    private int resolveThemeStyle() {
        // Maps setting 1 to a style. Example: value 4 with the system in night mode gives
        // AppThemeDark, and without night mode gives AppTheme. Unknown values fall back to
        // AppTheme.
        switch (UiSettings.getInstance().get(1)) {
            case 1: return R.style.AppThemeDark;
            case 2: return R.style.AppThemeLightGray;
            case 3: return R.style.AppThemeBlack;
            case 4: return isNightMode() ? R.style.AppThemeDark : R.style.AppTheme;
            default: return R.style.AppTheme;
        }
    }

    private boolean isDarkBackground(boolean defVal) {
        // Below API 29 the decor background is inspected for darkness. From API 29 on, or if that
        // inspection throws, the caller's default is returned.
        if (Build.VERSION.SDK_INT < 29) {  //Build.VERSION_CODES.Q
            try {
                return UiUtils.isDarkDrawable(getWindow().getDecorView().getBackground());
            }
            catch (Throwable t) {
                Logger.error(t);
            }
        }
        return defVal;
    }

    private boolean isNightMode() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private void onOverlayClick(View view) {
        dismissOverlay();
    }

    private void requestOverlayFocus() {
        overlayPending = true;
        if (overlayText != null) overlayText.requestFocus();
    }

    /**
     * Tells a BaseListFragment in the container to continue and clears the pending flag. The
     * overlay window itself is not removed here.
     */
    private void dismissOverlay() {
        if (!overlayPending) return;
        Fragment fragment = getFragmentManager().findFragmentById(containerId);
        if (fragment instanceof BaseListFragment) {
            ((BaseListFragment)fragment).onOverlayContinue();
        }
        overlayPending = false;
    }

    private static void restoreViewId(View view, Bundle extras) {
        // Sets a view id only when both the view and the bundle are present. If no id is stored
        // under "BaseActivity_view_id", a fresh id is generated on each call.
        if (view != null && extras != null) {
            int viewId = extras.getInt("BaseActivity_view_id", -1);
            if (viewId == -1) viewId = UiUtils.newViewId();
            view.setId(viewId);
        }
    }

    private static void showToast(CharSequence message) {
        if (toast != null) {
            // Below API 24 the showing toast's text is replaced. From 24 on, the toast is canceled
            // and a new one is made before show.
            if (Build.VERSION.SDK_INT < 24) toast.setText(message);
            else {
                toast.cancel();
                toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
            }
        } else {
            toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    /**
     * Removes the overlay window and drops both references, so the next showOverlay builds a new
     * one. onDestroy calls it so the window does not outlive the activity.
     */
    public void removeOverlay() {
        if (overlayLayout != null) {
            getWindowManager().removeView(overlayLayout);
            overlayLayout = null;
            overlayText = null;
        }
    }

    public Bundle getExtras() {
        return extras == null ? (extras = new Bundle()) : extras;
    }

    /**
     * Returning null finishes the activity in onCreate.
     */
    protected abstract ElemFragment createContentFragment();

    protected final ScreenMetrics getScreenParams() {
        return themeParams.mainSizes;
    }

    @Override
    public void onBackPressed() {
        // The container fragment decides: a screen runs handleBack and a dialog dismisses itself.
        // Anything else, or nothing, is logged and given to the default back handling.
        Fragment fragment = getFragmentManager().findFragmentById(containerId);
        if (fragment instanceof ElemFragment) ((ElemFragment)fragment).handleBack();
        else if (fragment instanceof ElemDialog) ((ElemDialog)fragment).dismissSelf();
        else {
            if (fragment == null) Logger.error(new RuntimeException("Null pointer of fragment."));
            else Logger.error(new RuntimeException("Invalid fragment type: " + fragment.getClass().getName()));
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context and resources are static and shared by all activities of this
        // class; they are taken again when the application changed (a new one per test in the host).
        if (appContext != getApplicationContext()) {
            appResources = (appContext = getApplicationContext()).getResources();
        }

        // The style is resolved before super.onCreate, so the window is built with it. A theme
        // already set through setTheme is not resolved again.
        if (theme == 0) {
            theme = resolveThemeStyle();
            super.setTheme(theme = theme);   // 设置主题Theme
        }

        // The theme choice gives the default darkness. isDarkBackground may replace it with what
        // the actual decor background shows.
        boolean darkTheme = isDarkBackground(theme == R.style.AppThemeDark || theme == R.style.AppThemeBlack || theme == R.style.AppThemeAuto && isNightMode());

        themeParams = new ThemeParams(this, darkTheme);

        // Restores the activity extras only when none exist yet.
        if (extras == null && savedInstanceState != null) {
            extras = savedInstanceState.getBundle("BaseActivity_bundle");
        }

        super.onCreate(savedInstanceState);

        rootLayout = new FrameLayout(this);
        rootLayout.setId(containerId);   // 内容容器id

        setContentView(rootLayout);
        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the FragmentManager restores the fragments, so the root screen is
        // created only when the container is empty.
        if (fragmentManager.findFragmentById(containerId) == null) {
            ElemFragment fragment = createContentFragment();
            if (fragment != null) {
                fragment.themeParams = themeParams;
                fragmentManager.beginTransaction().add(containerId, fragment, "0").commit();
            } else finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeOverlay();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = getFragmentManager().findFragmentById(containerId);
        // The current screen gets the key first. If it does not consume it, the default handling
        // runs.
        return (fragment instanceof ElemFragment && ((ElemFragment)fragment).onKeyDown(keyCode, event)) ||
                super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Fragment fragment = getFragmentManager().findFragmentById(containerId);
        // Key-up goes to the screen first. Then, while an overlay exists, DPAD_CENTER or ENTER
        // continues it.
        if (fragment instanceof ElemFragment && ((ElemFragment)fragment).handleKeyUp(keyCode, event)) return true;
        if (overlayLayout != null &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            dismissOverlay();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment fragment = getFragmentManager().findFragmentById(containerId);
        // Only the root screen receives new intents, and only while it is the fragment found in
        // the container.
        if (fragment instanceof ElemFragment && "0".equals(fragment.getTag())) ((ElemFragment)fragment).onNewIntentReceived(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is always consumed. The root screen ignores it, and every other screen
        // goes back.
        if (item.getItemId() == android.R.id.home) {
            Fragment fragment = getFragmentManager().findFragmentById(containerId);
            if (fragment instanceof ElemFragment && !"0".equals(fragment.getTag())) ((ElemFragment)fragment).handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (extras != null) outState.putBundle("BaseActivity_bundle", extras);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Below API 21 the action bar background is set to the primary color here.
        if (Build.VERSION.SDK_INT < 21 /*Build.VERSION_CODES.LOLLIPOP*/) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
    }

    @Override
    public void setTheme(int resId) {
        // The requested resId is not used. The style always comes from resolveThemeStyle, which
        // keeps the theme field in step with what was applied.
        super.setTheme(theme = resolveThemeStyle());
    }

    /**
     * 显示需点击关闭的提示窗口
     * @param message 提示信息
     */
    public void showOverlay(String message, long delay) {
        // The overlay window is built once and reused. Later calls only change the text and
        // restart the focus delay.
        if (overlayLayout == null) {
            overlayLayout = new FrameLayout(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                // Back removes the overlay and notifies a BaseListFragment in the container.
                // DPAD_CENTER continues the overlay like a click. Other keys take the normal path.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK: {
                        removeOverlay();
                        Fragment fragment = getFragmentManager().findFragmentById(containerId);
                        if (fragment instanceof BaseListFragment) (((BaseListFragment)fragment)).onOverlayBack();
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        dismissOverlay();
                        return true;
                    default:
                        return super.dispatchKeyEvent(event);
                }
                }
            };
            overlayLayout.setKeepScreenOn(true);
            overlayLayout.setFocusable(true);

            overlayText = new TextView(this);
            overlayText.setTextColor(0xffffffff);
            overlayText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            final ScreenMetrics sizes = getScreenParams();
            overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes.textSize);
            final int padding = sizes.padding;
            overlayText.setPadding(padding, padding, padding, padding);
            overlayText.setOnClickListener(this::onOverlayClick);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            overlayLayout.addView(overlayText, params);

            WindowManager windowManager = getWindowManager();
            // The overlay is added as its own window through the activity's WindowManager and
            // stays until removeOverlay.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(1000, 1024, PixelFormat.TRANSLUCENT);
            windowManager.addView(overlayLayout, layoutParams);
        }
        // A null message becomes empty, and the click-to-continue text is always added after a
        // blank line.
        if (message == null) message = "";
        message += "\n\n" + getText(R.string.click_to_continue);
        overlayText.setText(message);
        // Pending is reset so a click during the delay does nothing. Example: delay 2000 means
        // focus and dismissal are enabled after 2100 ms.
        overlayPending = false;
        overlayText.postDelayed(this::requestOverlayFocus, delay + 100L);
    }

    /**
     * Sizes and layout params computed once per activity and shared with every screen and dialog.
     * Setting 4 equal to 2 selects the main metrics for the common values, and any other value
     * selects the small metrics.
     */
    static class ThemeParams {
        final ScreenMetrics mainSizes;
        final ScreenMetrics largeSizes;
        final ScreenMetrics smallSizes;
        final int padding;
        final int spacing;
        final int wideSpacing;
        final int textSize;
        final int buttonSize;
        final int rowHeight;

        final LinearLayout.LayoutParams rowParams;
        final LinearLayout.LayoutParams weightParams;
        final LinearLayout.LayoutParams wrapParams;
        final LinearLayout.LayoutParams iconParams;
        final AbsListView.LayoutParams listParams;

        int textColor;
        int dividerColor;

        ThemeParams(Context context, boolean isDark) {
            mainSizes = ScreenMetrics.from(context);
            largeSizes = ScreenMetrics.getLarge(context);
            smallSizes = ScreenMetrics.getSmall(context);

            ScreenMetrics params = UiSettings.getInstance().get(4) == 2 ? mainSizes : smallSizes;

            padding = params.padding;
            spacing = params.spacing;
            // Example: spacing 8 gives a wideSpacing of 12. The cast drops any fraction.
            wideSpacing = (int)(spacing * 1.5f);
            textSize = params.textSize;
            buttonSize = params.buttonSize;
            rowHeight = params.rowHeight;

            // A square cell as big as the chosen icon size, centered vertically, with the padding
            // on both sides.
            rowParams = new LinearLayout.LayoutParams(params.iconSize, params.iconSize);
            rowParams.gravity = Gravity.CENTER_VERTICAL;
            rowParams.rightMargin = rowParams.leftMargin = padding;
            weightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            weightParams.gravity = Gravity.CENTER_VERTICAL;
            weightParams.rightMargin = weightParams.leftMargin = padding;
            wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            wrapParams.gravity = Gravity.CENTER_VERTICAL;
            // An icon takes half the item height. Example: itemHeight 96 gives a 48 by 48 icon,
            // and each list row is the full 96.
            iconParams = new LinearLayout.LayoutParams(params.itemHeight / 2, params.itemHeight / 2);
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            listParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, params.itemHeight);

            // White text on a dark background and black text on a light one. The divider is light
            // gray on dark and dark gray on light.
            if (isDark) {
                textColor = 0xffffffff;
                dividerColor = 0xffcccccc;
            }
            else {
                textColor = 0xff000000;
                dividerColor = 0xff444444;
            }
        }
    }
}
