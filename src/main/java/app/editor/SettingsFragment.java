/*
 * Builds a preferences screen as a fixed list of 52 rows, where each row's position, dialog
 * request code and view index are the same REQUEST_ constant. getItemCount loads the settings
 * store and the label arrays. createItemView turns each position into a row whose summary is read
 * from the store, or from UiSettings for theme and icon style. onItemClick either toggles a
 * checkbox row, pushes a sub-fragment, or opens a slider, seek bar, color or choice dialog seeded
 * with the stored value. onFragmentResult receives the dialog result under the same constant,
 * scales it back, writes it and refreshes that row in place. Some rows are enabled only while a
 * related flag holds, and the matching toggle handlers keep that state in step.
 */
package app.editor;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import app.core.Action;
import app.core.UiSettings;
import app.core.ModuleSettings;
import app.core.SettingsStore;
import app.ui.ElemActivity.ElemDialog;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.ui.ChoicePicker;
import app.ui.ColorPicker;
import app.ui.SeekBarBuilder;
import app.widget.SliderBuilder;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;

import java.util.Locale;

/**
 * Each REQUEST_ constant is used three ways: as the list position of its item, as the request code
 * handed to the dialog, and as the index passed to getItemView. A new entry needs a free value
 * below the count returned by getItemCount, plus a case in all three switches.
 */
public class SettingsFragment extends BaseListFragment {
	/**
	 * The values run from 0 to 51 with no gaps. Rows appear on screen in this numeric order, not
	 * in the order of the cases in the switches below.
	 */
	private static final int REQUEST_THEME = 0;
	private static final int REQUEST_ICON_STYLE = 1;
	private static final int REQUEST_PANEL_WIDTH = 2;
	private static final int REQUEST_PANEL_HEIGHT = 3;
	private static final int REQUEST_SWIPE_AFTER_UP = 4;
	private static final int REQUEST_SWIPE_TRIGGER_DISTANCE = 5;
	private static final int REQUEST_SKIP_EDGE_BROWSER = 6;
	private static final int REQUEST_SKIP_KEYGUARD = 7;
	private static final int REQUEST_DOUBLE_TAP_TIMEOUT = 8;
	private static final int REQUEST_LONG_PRESS_TIMEOUT = 9;
	private static final int REQUEST_KEY_DOUBLE_CLICK_TIMEOUT = 10;
	private static final int REQUEST_KEY_LONG_CLICK_TIMEOUT = 11;
	private static final int REQUEST_SUB_GESTURES = 12;
	private static final int REQUEST_KEY_LONG_CLICK = 13;
	private static final int REQUEST_FLOATING_WIDGET_TIMEOUT = 14;
	private static final int REQUEST_SCROLL_SPEED = 15;
	private static final int REQUEST_ENABLE_CLIP_MANAGER = 16;
	private static final int REQUEST_CLIP_HISTORY_SIZE = 17;
	private static final int REQUEST_GAME_MODE = 18;
	private static final int REQUEST_GESTURE_POINTER = 19;
	private static final int REQUEST_GESTURE_POINTER_SCALE = 20;
	private static final int REQUEST_GESTURE_POINTER_COLOR = 21;
	private static final int REQUEST_PIE_SCALE = 22;
	private static final int REQUEST_PIE_COLOR = 23;
	private static final int REQUEST_PIE_ICON_COLOR = 24;
	private static final int REQUEST_PANEL_SCALE = 25;
	private static final int REQUEST_PANEL_COLOR = 26;
	private static final int REQUEST_PANEL_ICON_COLOR = 27;
	private static final int REQUEST_CIRCLE_ICON_ON_PANELS = 28;
	private static final int REQUEST_PANEL_CIRCLE_BACKGROUND_COLOR = 29;
	private static final int REQUEST_DRAWER_COLOR = 30;
	private static final int REQUEST_SCREEN_FILTER_COLOR = 31;
	private static final int REQUEST_SLIDE_ADJUST_COLOR = 32;
	private static final int REQUEST_CLIP_MANAGER_COLOR = 33;
	private static final int REQUEST_PEN_COLORS = 34;
	private static final int REQUEST_ENABLE_PEN_TOOLBAR = 35;
	private static final int REQUEST_ENABLE_SOUND = 36;
	private static final int REQUEST_SOUND_EFFECT = 37;
	private static final int REQUEST_VIBRATE_EFFECT = 38;
	private static final int REQUEST_VIBRATE_STRENGTH = 39;
	private static final int REQUEST_SOUND_ONLY_SCREEN_ON = 40;
	private static final int REQUEST_VISUAL_TIP = 41;
	private static final int REQUEST_NOTIFY_ACTIONS = 42;
	private static final int REQUEST_TOAST_LEVEL = 43;
	private static final int REQUEST_WINDOW_FOCUS = 44;
	private static final int REQUEST_PANEL_TEXT = 45;
	private static final int REQUEST_SIDE_BAR_TEXT = 46;
	private static final int REQUEST_DRAWER_TEXT = 47;
	private static final int REQUEST_KEEP_BRIGHTNESS_FOR_MANUAL_ADJUST = 48;
	private static final int REQUEST_AUTO_FREEZE = 49;
	private static final int REQUEST_ALLOW_PERFORM_BY_BROADCAST = 50;
	private static final int REQUEST_NAV_BAR = 51;
	
	/**
	 * Labels in the same order as ModuleSettings.NotifyActionIds.ids, so index i matches bit i of
	 * the mask stored under int key 7, which is how notifyActionsSummary reads it.
	 */
	private CharSequence[] notifyActions;
	/**
	 * Three labels indexed by toastLevelIndex: 0 when neither flag 24 nor 25 is set, 1 for flag 24
	 * alone, and 2 whenever flag 25 is set.
	 */
	private CharSequence[] toastLevels;
	/**
	 * One label per entry of ModuleSettings.VibrateEffectIds.ids, indexed through
	 * vibrateEffectIndex rather than by the raw stored int.
	 */
	private CharSequence[] vibrateEffects;
	/**
	 * Four labels indexed by visualEffectIndex, in the order never, recording, injecting, both.
	 */
	private CharSequence[] visualEffects;
	/**
	 * Assigned in getItemCount and null before it runs; every other method here reads it.
	 */
	private SettingsStore settings;
	
	/**
	 * Packs boolean flags 6 and 7 into a choice from 0 to 3: flag 6 alone gives 1, flag 7 alone
	 * gives 2, both give 3 and neither gives 0. The result indexes visualEffects and seeds the
	 * choice dialog.
	 */
	private int visualEffectIndex() {
		if (settings.getBoolean(6)) return settings.getBoolean(7) ? 3 : 1;
		else return settings.getBoolean(7) ? 2 : 0;
	}
	
	/**
	 * A stored value at or past the end of the ids table is shown as index 1, so a stored value
	 * equal to ids.length reads back as the second label. Index 1 is also the only index for which
	 * the strength row is enabled and its dialog opens.
	 */
	private int vibrateEffectIndex() {
		int i = settings.getInt(34, 0);
		return i >= ModuleSettings.VibrateEffectIds.ids.length ? 1 : i;
	}
	
	/**
	 * Flag 25 takes precedence: when it is set the result is 2 whatever flag 24 holds. Flag 24
	 * alone gives 1 and neither gives 0. applyToastLevel writes the flags so that each level reads
	 * back through this method as itself.
	 */
	private int toastLevelIndex() {
		if (settings.getBoolean(25)) return 2;
		else if (settings.getBoolean(24)) return 1;
		else return 0;
	}
	
	@Override
	protected int getItemCount() {
		// The settings store and the label arrays are set up here. createItemView,
		// onItemClick and onFragmentResult all read these fields, so they depend on this
		// method having run first.
		settings = getAppInstance().getSettings();
		
		// Order must match toastLevelIndex and applyToastLevel: index 0 important, 1 general, 2
		// verbose.
		toastLevels = new CharSequence[] { getStringText(R.string.important), getStringText(R.string.general), getStringText(R.string.verbose) };
		
		// Order must match visualEffectIndex and the split back into flags 6 and 7 in
		// onFragmentResult.
		visualEffects = new CharSequence[] { getStringText(R.string.never), getStringText(R.string.gesture_recording),
				getStringText(R.string.gesture_injecting), getStringText(R.string.both) };
		
		// Sized from the ids table, so a stored effect index and a label position are the same
		// number.
		vibrateEffects = new CharSequence[ModuleSettings.VibrateEffectIds.ids.length];
		for (int i = 0; i < vibrateEffects.length; i++) {
			vibrateEffects[i] = getStringText(ModuleSettings.VibrateEffectIds.ids[i]);
		}
		
		// Sized from the ids table, so bit i of the stored mask lines up with label i.
		notifyActions = new CharSequence[ModuleSettings.NotifyActionIds.ids.length];
		for (int i = 0; i < notifyActions.length; i++) {
			notifyActions[i] = getStringText(ModuleSettings.NotifyActionIds.ids[i]);
		}
		
		// This must stay one past the highest REQUEST_ constant (REQUEST_NAV_BAR is 51). A
		// position with no case in createItemView returns null.
		return 52;
	}
	
	/**
	 * Reads each value straight from the store whenever the row is built. For any key, the default
	 * passed here should equal the one used in onItemClick and onFragmentResult, or the summary
	 * and the dialog's starting value would differ.
	 */
	@Override
	protected BaseListFragment.ListItem createItemView(int position) {
		// Captured as final so the checkbox listeners below can use it. Those listeners write with
		// this context, while onFragmentResult writes with the application context.
		final Context c = getContext();
		ListItem item;
		
		switch (position) {
			case REQUEST_PANEL_WIDTH:
				// Shows the stored width, with 0.12 inch when no width is stored.
				item = new ListItem(getStringText(R.string.edge_width), inchSummary(36, 0.12f));
				break;
			case REQUEST_PANEL_HEIGHT:
				// The height default is the stored width, so a screen with no stored height shows
				// the width here, as the dialog in onItemClick does.
				item = new ListItem(getStringText(R.string.edge_height),
						inchSummary(37, settings.getFloat(36, 0.12f)));
				break;
			case REQUEST_SWIPE_AFTER_UP:
				// The box shows the inverse of flag 27: it is checked when the flag is false.
				// onSwipeAfterUpToggle stores the inverse of the box again.
				CheckBoxItem checkBoxItem = new CheckBoxItem(getStringText(R.string.swipe_triggers_after_finger_upped), null, !settings.getBoolean(27));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onSwipeAfterUpToggle(b, s));
				item = checkBoxItem;
				break;
			case REQUEST_SWIPE_TRIGGER_DISTANCE:
				item = new ListItem(getStringText(R.string.distance_to_trigger_swipe), inchSummary(38, 0.3f));
				// Enabled only while flag 27 is true, which is while the box above is unchecked.
				// onSwipeAfterUpToggle updates this row when the box changes.
				item.setEnabled(settings.getBoolean(27));
				break;
			case REQUEST_SKIP_EDGE_BROWSER:
				item = new CheckBoxItem(getStringText(R.string.disable_gesture_on_soft_keyboard), null, settings.getBoolean(8));
				((CheckBoxItem)item).setOnCheckedChangeListener((b, s) -> onSoftKeyboardToggle(c, b, s));
				break;
			case REQUEST_SKIP_KEYGUARD:
				item = new CheckBoxItem(getStringText(R.string.disable_gesture_on_keyguard), null, settings.getBoolean(33));
				((CheckBoxItem)item).setOnCheckedChangeListener((b, s) -> onKeyguardToggle(c, b, s));
				break;
			case REQUEST_DOUBLE_TAP_TIMEOUT:
				// A stored 0 is shown by systemTimeoutText as a labelled default rather than "0
				// ms". Any other value is shown in milliseconds.
				item = new ListItem(getStringText(R.string.gesture_double_tap_timeout), systemTimeoutText(settings.getInt(10, 0)));
				break;
			case REQUEST_LONG_PRESS_TIMEOUT:
				item = new ListItem(getStringText(R.string.gesture_long_press_timeout), systemTimeoutText(settings.getInt(11, 0)));
				break;
			case REQUEST_KEY_DOUBLE_CLICK_TIMEOUT:
				item = new ListItem(getStringText(R.string.key_double_click_timeout), systemTimeoutText(settings.getInt(12, 0)));
				break;
			case REQUEST_KEY_LONG_CLICK_TIMEOUT:
				item = new ListItem(getStringText(R.string.key_long_click_timeout), systemTimeoutText(settings.getInt(13, 0)));
				break;
			case REQUEST_SUB_GESTURES:
				checkBoxItem = new CheckBoxItem(getStringText(R.string.sub_gesture_triggers_when_swiping), null, settings.getBoolean(40));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onSubGestureToggle(b, s));
				item = checkBoxItem;
				break;
			case REQUEST_KEY_LONG_CLICK:
				// The default of 300 matches holdTimeoutText, which also shows 300 ms for a stored
				// 0.
				item = new ListItem(getStringText(R.string.gesture_hold_timeout), holdTimeoutText(settings.getInt(29, 300)));
				break;
			case REQUEST_FLOATING_WIDGET_TIMEOUT:
				// The value is in seconds. floatingWidgetTimeoutText gives 0 its own label.
				item = new ListItem(getStringText(R.string.floating_widget_timeout), floatingWidgetTimeoutText(settings.getInt(27, 0)));
				break;
			case REQUEST_SCROLL_SPEED:
				// Stored as the seek bar position times ten. The default 100 opens the dialog at
				// position 10.
				item = new ListItem(getStringText(R.string.scroll_speed), Integer.toString(settings.getInt(17, 100)));
				break;
			case REQUEST_ENABLE_CLIP_MANAGER:
				// Checked when flag 31 is false. onSaveClipToggle writes the inverse of the box.
				checkBoxItem = new CheckBoxItem(getStringText(R.string.save_clip_data), null, !settings.getBoolean(31));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onSaveClipToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_CLIP_HISTORY_SIZE:
				item = new ListItem(getStringText(R.string.clip_history_size), Integer.toString(settings.getClipHistorySize()));
				// Enabled only while flag 31 is false, the same condition that onItemClick checks
				// before opening the size dialog.
				item.setEnabled(!settings.getBoolean(31));
				break;
			case REQUEST_GAME_MODE:
				item = new ListItem(getStringText(R.string.action_game_mode));
				break;
			case REQUEST_GESTURE_POINTER:
				item = new ListItem(getStringText(R.string.gesture_pointer_modes));
				break;
			case REQUEST_GESTURE_POINTER_SCALE:
				item = new ListItem(getStringText(R.string.gesture_pointer_scale),
						Integer.toString(settings.getInt(15, 250)) + "%");
				break;
			case REQUEST_GESTURE_POINTER_COLOR: {
				// Each color row shows the stored int both as hex text and as a ColorDrawable
				// swatch. Rows formatted with formatArgb open a ColorPicker with a nonzero second
				// argument (255, or 208 for the screen filter), and rows formatted with formatRgb
				// open one with 0.
				int color = settings.getInt(16, -14509620);
				item = new IconItem(getStringText(R.string.gesture_pointer_color), formatArgb(color), new ColorDrawable(color));
				break;
			}
			case REQUEST_PEN_COLORS:
				item = new ListItem(getStringText(R.string.pen_colors));
				break;
			case REQUEST_PIE_SCALE:
				item = new ListItem(getStringText(R.string.pie_scale),
						Integer.toString(settings.getInt(26, 100)) + "%");
				break;
			case REQUEST_PIE_COLOR: {
				int color = settings.getInt(4, -14509620);
				item = new IconItem(getStringText(R.string.pie_color), formatArgb(color), new ColorDrawable(color));
				break;
			}
			case REQUEST_PIE_ICON_COLOR: {
				int color = settings.getInt(30, -1);
				item = new IconItem(getStringText(R.string.pie_icon_color), formatRgb(color), new ColorDrawable(color));
				break;
			}
			case REQUEST_PANEL_SCALE:
				item = new ListItem(getStringText(R.string.panel_scale),
						Integer.toString(settings.getInt(28, 100)) + "%");
				break;
			case REQUEST_PANEL_COLOR: {
				int color = settings.getInt(2, -16764873);
				item = new IconItem(getStringText(R.string.panel_color), formatArgb(color), new ColorDrawable(color));
				break;
			}
			case REQUEST_PANEL_ICON_COLOR: {
				int color = settings.getInt(31, -1);
				item = new IconItem(getStringText(R.string.panel_icon_color), formatRgb(color), new ColorDrawable(color));
				break;
			}
			case REQUEST_CIRCLE_ICON_ON_PANELS:
				checkBoxItem = new CheckBoxItem(getStringText(R.string.circle_icon_on_panels), null, settings.getBoolean(42));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onCircleIconToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_PANEL_CIRCLE_BACKGROUND_COLOR: {
				int color = settings.getInt(32, -15303552);
				item = new IconItem(getStringText(R.string.panel_circle_background_color), formatRgb(color), new ColorDrawable(color));
				// Enabled only while flag 42 is on; onCircleIconToggle changes this along with the
				// flag.
				item.setEnabled(settings.getBoolean(42));
				break;
			}
			case REQUEST_DRAWER_COLOR: {
				int color = settings.getInt(33, -16764873);
				item = new IconItem(getStringText(R.string.drawer_color), formatArgb(color), new ColorDrawable(color));
				break;
			}
			case REQUEST_ENABLE_SOUND:
				checkBoxItem = new CheckBoxItem(getStringText(R.string.sound_effect), null, settings.getBoolean(4));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onSoundToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_SOUND_EFFECT:
				item = new ListItem(getStringText(R.string.effect_sound), SoundEffects.EFFECT_NAMES[settings.getInt(23, 0)]);
				// Enabled only while flag 4 is on. onSoundToggle keeps it in step, and onItemClick
				// opens nothing while the flag is off.
				item.setEnabled(settings.getBoolean(4));
				break;
			case REQUEST_SOUND_ONLY_SCREEN_ON:
				checkBoxItem = new CheckBoxItem(getStringText(R.string.effect_only_screen_on), null, settings.getBoolean(9));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onScreenOnlyToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_VISUAL_TIP:
				item = new ListItem(getStringText(R.string.visual_effect), visualEffects[visualEffectIndex()]);
				break;
			case REQUEST_VIBRATE_EFFECT:
				item = new ListItem(getStringText(R.string.vibrate_effect), vibrateEffects[vibrateEffectIndex()]);
				break;
			case REQUEST_VIBRATE_STRENGTH:
				item = new ListItem(getStringText(R.string.vibrate_strength), Integer.toString(settings.getInt(6, 50)));
				// Strength applies only to effect index 1. onFragmentResult recomputes this after
				// the effect changes.
				item.setEnabled(vibrateEffectIndex() == 1);
				break;
			case REQUEST_NOTIFY_ACTIONS:
				// notifyActionsSummary turns the stored bit mask into a comma-separated list, or
				// the never label for 0.
				item = new ListItem(getStringText(R.string.notify_for_actions), notifyActionsSummary());
				break;
			case REQUEST_TOAST_LEVEL:
				item = new ListItem(getStringText(R.string.toast_level), toastLevels[toastLevelIndex()]);
				break;
			case REQUEST_ENABLE_PEN_TOOLBAR:
				checkBoxItem = new CheckBoxItem(getStringText(R.string.do_not_show_pen_toolbar_automatically), getStringText(R.string.do_not_show_pen_toolbar_automatically_hint),
						settings.getBoolean(37));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onPenToolbarToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_CLIP_MANAGER_COLOR: {
				int color = settings.getInt(25, -16764873);
				item = new IconItem(getStringText(R.string.clipboard_color), formatRgb(color), new ColorDrawable(color));
				break;
			}
			case REQUEST_SCREEN_FILTER_COLOR: {
				// The screen filter color has its own getter and setter on the store instead of a
				// numbered key.
				int color = settings.getScreenFilterColor();
				item = new IconItem(getStringText(R.string.screen_filter_color), formatArgb(color), new ColorDrawable(color));
				break;
			}
			case REQUEST_SLIDE_ADJUST_COLOR: {
				int color = settings.getInt(22, 2130739111);
				item = new IconItem(getStringText(R.string.slide_adjust_color), formatArgb(color), new ColorDrawable(color));
				break;
			}
			case REQUEST_PANEL_TEXT:
				checkBoxItem = new CheckBoxItem(getStringText(R.string.show_text_on_shortcut_panel), null, settings.getBoolean(10));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onPanelTextToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_SIDE_BAR_TEXT:
				checkBoxItem = new CheckBoxItem(getStringText(R.string.show_text_on_side_bar), null, settings.getBoolean(26));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onSideBarTextToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_DRAWER_TEXT:
				checkBoxItem = new CheckBoxItem(getStringText(R.string.show_text_on_other_drawers), null, settings.getBoolean(11));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onDrawerTextToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_THEME: {
				// Theme is read from UiSettings key 1, not the settings store. themeLabel shows
				// any value other than 1 to 4 as the light theme.
				int theme = UiSettings.getInstance().get(1);
				item = new ListItem(getStringText(R.string.theme), themeLabel(theme));
				break;
			}
			case REQUEST_ICON_STYLE: {
				// Values other than 0 and 1 show the default icon label.
				int iconStyle = UiSettings.getInstance().get(4);
				item = new ListItem(getStringText(R.string.icon_style_in_app), iconStyleLabel(iconStyle));
				break;
			}
			case REQUEST_KEEP_BRIGHTNESS_FOR_MANUAL_ADJUST:
				// Checked when flag 34 is false. onAutoBrightnessToggle stores the inverse of the
				// box.
				checkBoxItem = new CheckBoxItem(getStringText(R.string.disable_auto_brightness_when_brightness_adjusted), null, !settings.getBoolean(34));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onAutoBrightnessToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_AUTO_FREEZE:
				checkBoxItem = new CheckBoxItem(getStringText(R.string.auto_freeze_only_app_died), null, settings.getBoolean(29));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onAutoFreezeToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_ALLOW_PERFORM_BY_BROADCAST:
				checkBoxItem = new CheckBoxItem(getStringText(R.string.allows_perform_by_broadcast), null, settings.getBoolean(32));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onBroadcastToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_WINDOW_FOCUS:
				// Toggling this row also performs an internal command (see onWindowsFocusToggle),
				// not just a store write.
				checkBoxItem = new CheckBoxItem(getStringText(R.string.windows_not_focusable), getStringText(R.string.windows_not_focusable_hint), settings.getBoolean(35));
				checkBoxItem.setOnCheckedChangeListener((b, s) -> onWindowsFocusToggle(c, b, s));
				item = checkBoxItem;
				break;
			case REQUEST_NAV_BAR:
				// navBarLabel returns a string resource id, so it is resolved here with
				// getStringText.
				item = new ListItem(getStringText(R.string.force_nav_bar_state), getStringText(navBarLabel()));
				break;
			// Every value from 0 to 51 has a case above, so this is reached only for a position
			// outside that range.
			default:
				return null;
		}
		
		return item;
	}
	
	/**
	 * Checkbox listeners write straight to the store. The row needs no text refresh because the
	 * checkbox itself shows the new state.
	 */
	private void onSoftKeyboardToggle(Context c, CompoundButton b, boolean checked) {
		settings.putBoolean(c, 8, checked);
	}
	
	private void onKeyguardToggle(Context c, CompoundButton b, boolean checked) {
		settings.putBoolean(c, 33, checked);
	}
	
	private void onPanelTextToggle(Context c, CompoundButton b, boolean checked) {
		settings.putBoolean(c, 10, checked);
	}
	
	private void onSideBarTextToggle(Context c, CompoundButton b, boolean checked) {
		settings.putBoolean(c, 26, checked);
	}
	
	private void onDrawerTextToggle(Context c, CompoundButton b, boolean checked) {
		settings.putBoolean(c, 11, checked);
	}
	
	private void onAutoBrightnessToggle(Context c, CompoundButton b, boolean checked) {
		// Stores the inverse of the box, matching the negated read of flag 34 in createItemView.
		settings.putBoolean(c, 34, !checked);
	}
	
	private void onAutoFreezeToggle(Context c, CompoundButton b, boolean checked) {
		settings.putBoolean(c, 29, checked);
	}
	
	private void onBroadcastToggle(Context c, CompoundButton b, boolean checked) {
		settings.putBoolean(c, 32, checked);
	}
	
	private void onWindowsFocusToggle(Context c, CompoundButton b, boolean checked) {
		settings.putBoolean(c, 35, checked);
		// After the flag is stored, the new state is also passed to the command, as a non-null
		// argument when checked and null when unchecked.
		Action.perform(c, new Action.InternalCommandAction(19, checked ? "" : null));
	}
	
	/**
	 * The inverse is stored here to match createItemView. The distance item is enabled only while
	 * 27 is true.
	 */
	private void onSwipeAfterUpToggle(CompoundButton button, boolean checked) {
		boolean enabled = !checked;
		// Takes the context from the button, while most other toggles use the one captured in
		// createItemView.
		Context c = button.getContext();
		settings.putBoolean(c, 27, enabled);
		getItemView(REQUEST_SWIPE_TRIGGER_DISTANCE).setEnabled(enabled);
		// Shows a message describing the mode just chosen, on every change in either direction.
		showMessageRes(enabled ? R.string.gestures_triggers_when_swiping_on_hint : R.string.gestures_triggers_when_swiping_off_hint);
	}
	
	private void onSubGestureToggle(CompoundButton b, boolean checked) {
		// Writes flag 40 directly with the box state; no other row depends on it.
		settings.putBoolean(b.getContext(), 40, checked);
	}
	
	private void onScreenOnlyToggle(Context c, CompoundButton b, boolean checked) {
		settings.putBoolean(c, 9, checked);
	}
	
	private void onPenToolbarToggle(Context c, CompoundButton b, boolean checked) {
		settings.putBoolean(c, 37, checked);
	}
	
	/**
	 * Prints all 32 bits as eight uppercase hex digits. %X prints a negative int as its unsigned
	 * bit pattern, so -1 becomes "#FFFFFFFF". Locale.ENGLISH keeps the output in ASCII digits.
	 */
	public static String formatArgb(int value) {
		return String.format(Locale.ENGLISH, "#%08X", value);
	}
	
	/**
	 * Masks off the top byte before formatting, so the value is non-negative and prints as six
	 * digits: -1 becomes "#FFFFFF".
	 */
	public static String formatRgb(int value) {
		return String.format(Locale.ENGLISH, "#%06X", value & 0xFFFFFF);
	}
	
	/**
	 * Treats 0 as no result. Color results are read with Bundle.getInt with no default, which
	 * returns 0 when the key is missing, so a missing result stores the caller's default. A picked
	 * color whose int is exactly 0 is replaced the same way.
	 */
	private static int valueOrDefault(int value, int defaultValue) {
		return value == 0 ? defaultValue : value;
	}
	
	private void onSoundToggle(Context c, CompoundButton b, boolean checked) {
		// Also enables or disables the sound effect row, which onItemClick guards by the same
		// flag.
		settings.putBoolean(c, 4, checked);
		getItemView(REQUEST_SOUND_EFFECT).setEnabled(checked);
	}
	
	private void onCircleIconToggle(Context c, CompoundButton b, boolean checked) {
		// Flag 42 also decides whether the circle background color row is enabled and whether its
		// picker opens.
		settings.putBoolean(c, 42, checked);
		getItemView(REQUEST_PANEL_CIRCLE_BACKGROUND_COLOR).setEnabled(checked);
	}
	
	private void onSaveClipToggle(Context c, CompoundButton b, boolean checked) {
		// Checked means clip saving is on, so flag 31 is written as the inverse and the history
		// size row is enabled with the box. Command 15 is then performed, the same command that
		// follows a history size change.
		settings.putBoolean(c, 31, !checked);
		getItemView(REQUEST_CLIP_HISTORY_SIZE).setEnabled(checked);
		Action.perform(getAppContext(), new Action.InternalCommandAction(15));
	}
	
	@Override
	protected void onFragmentResult(Bundle b, int request) {
		// With no bundle, nothing is read, written or refreshed.
		if (b == null) return;
		
		// Every write in this method uses the application context, except the vibrate effect case,
		// which fetches it again itself.
		final Context c = getAppContext();
		
		switch (request) {
			case REQUEST_SCROLL_SPEED: {
				// A zero, negative or missing result is ignored. Otherwise the position is
				// multiplied by ten, so position 12 stores and shows 120.
				int value = b.getInt("result", -1);
				if (value <= 0) return;
				
				value *= 10;
				settings.putInt(c, 17, value);
				((ListItem)getItemView(REQUEST_SCROLL_SPEED)).setSubText(Integer.toString(value));
				
				break;
			}
			case REQUEST_PANEL_WIDTH: {
				// A missing result keeps the stored width. A value of zero or less is still
				// stored, but is displayed as 0.12 inch.
				float value = b.getFloat("result_inch", settings.getFloat(36, 0.12f));
				settings.putFloat(c, 36, value);
				if (value <= 0) value = 0.12f;
				((ListItem)getItemView(REQUEST_PANEL_WIDTH)).setSubText(formatInch(value));
				// The height row is refreshed as well, because with no stored height it falls back
				// to the width just written. A stored height is shown instead when one exists.
				value = settings.getFloat(37, value);
				((ListItem)getItemView(REQUEST_PANEL_HEIGHT)).setSubText(formatInch(value));
				// The same command is performed after either panel dimension changes.
				Action.perform(c, new Action.InternalCommandAction(8, Integer.toString(-1)));
				break;
			}
			case REQUEST_PANEL_HEIGHT: {
				float value = b.getFloat("result_inch", settings.getFloat(37, 0.12f));
				settings.putFloat(c, 37, value);
				
				// A height of zero or less displays the stored width instead, matching how
				// createItemView and the dialog pick the height default.
				value = value <= 0 ? settings.getFloat(36, 0.12f) : value;
				((ListItem)getItemView(REQUEST_PANEL_HEIGHT)).setSubText(formatInch(value));
				Action.perform(c, new Action.InternalCommandAction(8, Integer.toString(-1)));
				break;
			}
			case REQUEST_SWIPE_TRIGGER_DISTANCE: {
				// A missing result keeps the stored distance. A stored value of zero or less is
				// displayed as 0.3 inch, the default the summary and the dialog use.
				float value = b.getFloat("result_inch", settings.getFloat(38, 0.0f));
				settings.putFloat(c, 38, value);
				((ListItem)getItemView(REQUEST_SWIPE_TRIGGER_DISTANCE)).setSubText(formatInch(value <= 0 ? 0.3f : value));
				break;
			}
			case REQUEST_CLIP_HISTORY_SIZE: {
				int value = b.getInt("result", -1);
				// Negative or missing sizes are ignored, but 0 is accepted.
				if (value < 0) return;
				settings.setClipHistorySize(c, value);
				Action.perform(getAppContext(), new Action.InternalCommandAction(15));
				((ListItem)getItemView(REQUEST_CLIP_HISTORY_SIZE)).setSubText(Integer.toString(settings.getClipHistorySize()));
				break;
			}
			case REQUEST_KEY_DOUBLE_CLICK_TIMEOUT: {
				// The timeout dialogs return a step position, and multiplying by 50 gives
				// milliseconds: position 6 stores 300. Position 0 stores 0, which
				// systemTimeoutText labels as the system default.
				int value = b.getInt("result", -1);
				if (value == -1) return;
				value *= 50;
				settings.putInt(c, 12, value);
				((ListItem)getItemView(REQUEST_KEY_DOUBLE_CLICK_TIMEOUT)).setSubText(systemTimeoutText(value));
				break;
			}
			case REQUEST_KEY_LONG_CLICK_TIMEOUT: {
				int value = b.getInt("result", -1);
				if (value == -1) return;
				value *= 50;
				settings.putInt(c, 13, value);
				((ListItem)getItemView(REQUEST_KEY_LONG_CLICK_TIMEOUT)).setSubText(systemTimeoutText(value));
				break;
			}
			case REQUEST_DOUBLE_TAP_TIMEOUT: {
				int value = b.getInt("result", -1);
				if (value == -1) return;
				value *= 50;
				settings.putInt(c, 10, value);
				((ListItem)getItemView(REQUEST_DOUBLE_TAP_TIMEOUT)).setSubText(systemTimeoutText(value));
				break;
			}
			case REQUEST_LONG_PRESS_TIMEOUT: {
				int value = b.getInt("result", -1);
				if (value == -1) return;
				value *= 50;
				settings.putInt(c, 11, value);
				((ListItem)getItemView(REQUEST_LONG_PRESS_TIMEOUT)).setSubText(systemTimeoutText(value));
				break;
			}
			case REQUEST_KEY_LONG_CLICK: {
				int value = b.getInt("result", -1);
				if (value == -1) return;
				// Uses the same position-times-50 scheme, but is displayed through
				// holdTimeoutText, which shows a stored 0 as 300 ms.
				value *= 50;
				settings.putInt(c, 29, value);
				((ListItem)getItemView(REQUEST_KEY_LONG_CLICK)).setSubText(holdTimeoutText(value));
				break;
			}
			case REQUEST_FLOATING_WIDGET_TIMEOUT: {
				int value = b.getInt("result", -1);
				// Stored as the raw position in seconds, without scaling.
				if (value == -1) return;
				settings.putInt(c, 27, value);
				((ListItem)getItemView(REQUEST_FLOATING_WIDGET_TIMEOUT)).setSubText(floatingWidgetTimeoutText(value));
				break;
			}
			case REQUEST_SOUND_EFFECT: {
				// No change returns early, so nothing is written. The stored value indexes
				// SoundEffects.EFFECT_NAMES directly.
				int last = settings.getInt(23, 0);
				int value = b.getInt("result", last);
				if (last == value) return;
				
				settings.putInt(c, 23, value);
				ListItem item = (ListItem)getItemView(REQUEST_SOUND_EFFECT);
				item.setSubText(SoundEffects.EFFECT_NAMES[value]);
				break;
			}
			case REQUEST_GESTURE_POINTER_SCALE: {
				int value = b.getInt("result", -1);
				if (value == -1) return;
				
				// Position times ten gives the percentage, so position 25 stores 250.
				value *= 10;
				settings.putInt(c, 15, value);
				((ListItem)getItemView(REQUEST_GESTURE_POINTER_SCALE)).setSubText(value + "%");
				break;
			}
			case REQUEST_GESTURE_POINTER_COLOR: {
				// A missing or zero result stores the row's default color, the same default
				// createItemView and onItemClick use.
				int value = valueOrDefault(b.getInt("result"), -14509620);
				settings.putInt(c, 16, value);
				IconItem item = (IconItem)getItemView(REQUEST_GESTURE_POINTER_COLOR);
				item.setSubText(formatArgb(value));
				item.setImageDrawable(new ColorDrawable(value));
				break;
			}
			case REQUEST_VIBRATE_EFFECT: {
				int value = b.getInt("result", -1);
				if (value < 0) return;
				// Any non-negative choice is written. It is then read back through
				// vibrateEffectIndex, so an out-of-range value is displayed as index 1, and the
				// strength row's enabled state follows that index.
				settings.putInt(getAppContext(), 34, value);
				value = vibrateEffectIndex();
				((ListItem)getItemView(REQUEST_VIBRATE_EFFECT)).setSubText(vibrateEffects[value]);
				getItemView(REQUEST_VIBRATE_STRENGTH).setEnabled(value == 1);
				break;
			}
			case REQUEST_VIBRATE_STRENGTH: {
				int value = b.getInt("result", -1);
				if (value == -1) return;
				settings.putInt(c, 6, value);
				// The strength is re-read from the store before it is displayed. Command 10 is
				// performed only when effect index 1 is active, the only case where strength
				// applies.
				value = settings.getInt(6, 50);
				((ListItem)getItemView(REQUEST_VIBRATE_STRENGTH)).setSubText(Integer.toString(value));
				if (vibrateEffectIndex() == 1) Action.perform(c, new Action.InternalCommandAction(10));
				break;
			}
			case REQUEST_PIE_SCALE: {
				int value = b.getInt("result", -1);
				if (value == -1) return;
				
				// Position times five gives the percentage, so position 20 stores 100.
				value *= 5;
				settings.putInt(c, 26, value);
				((ListItem)getItemView(REQUEST_PIE_SCALE)).setSubText(value + "%");
				break;
			}
			case REQUEST_PIE_COLOR: {
				int value = valueOrDefault(b.getInt("result"), -14509620);
				settings.putInt(c, 4, value);
				IconItem item = (IconItem)getItemView(REQUEST_PIE_COLOR);
				item.setSubText(formatArgb(value));
				item.setImageDrawable(new ColorDrawable(value));
				break;
			}
			case REQUEST_PIE_ICON_COLOR: {
				int value = valueOrDefault(b.getInt("result"), -1);
				settings.putInt(c, 30, value);
				IconItem item = (IconItem)getItemView(REQUEST_PIE_ICON_COLOR);
				item.setSubText(formatRgb(value));
				item.setImageDrawable(new ColorDrawable(value));
				break;
			}
			case REQUEST_PANEL_SCALE: {
				int value = b.getInt("result", -1);
				if (value == -1) return;
				
				// Uses the same times-five scheme as the pie scale: position 23 stores 115.
				value *= 5;
				settings.putInt(c, 28, value);
				((ListItem)getItemView(REQUEST_PANEL_SCALE)).setSubText(value + "%");
				break;
			}
			case REQUEST_PANEL_COLOR: {
				int value = valueOrDefault(b.getInt("result"), -16764873);
				settings.putInt(c, 2, value);
				IconItem item = (IconItem)getItemView(REQUEST_PANEL_COLOR);
				item.setSubText(formatArgb(value));
				item.setImageDrawable(new ColorDrawable(value));
				break;
			}
			case REQUEST_PANEL_ICON_COLOR: {
				int value = valueOrDefault(b.getInt("result"), -1);
				settings.putInt(c, 31, value);
				IconItem item = (IconItem)getItemView(REQUEST_PANEL_ICON_COLOR);
				item.setSubText(formatRgb(value));
				item.setImageDrawable(new ColorDrawable(value));
				break;
			}
			case REQUEST_NOTIFY_ACTIONS: {
				int value = b.getInt("result", -1);
				// The picker returns the whole bit mask, not a single index. Any non-negative
				// mask, 0 included, is stored, and 0 is displayed as never.
				if (value < 0) return;
				settings.putInt(c, 7, value);
				((ListItem)getItemView(REQUEST_NOTIFY_ACTIONS)).setSubText(notifyActionsSummary());
				break;
			}
			case REQUEST_DRAWER_COLOR: {
				// Unlike the other color cases, this one compares with the stored color. A missing
				// result falls back to the stored color, so it returns early without writing.
				int last = settings.getInt(33, -16764873);
				int value = valueOrDefault(b.getInt("result"), last);
				if (last == value) return;
				settings.putInt(c, 33, value);
				IconItem item = (IconItem)getItemView(REQUEST_DRAWER_COLOR);
				item.setSubText(formatArgb(value));
				item.setImageDrawable(new ColorDrawable(value));
				break;
			}
			case REQUEST_SCREEN_FILTER_COLOR: {
				// Uses the same zero-to-default rule as the other colors, but stores through
				// setScreenFilterColor.
				int value = valueOrDefault(b.getInt("result"), 1428300288);
				settings.setScreenFilterColor(c, value);
				IconItem item = (IconItem)getItemView(REQUEST_SCREEN_FILTER_COLOR);
				item.setSubText(formatArgb(value));
				item.setImageDrawable(new ColorDrawable(value));
				break;
			}
			case REQUEST_SLIDE_ADJUST_COLOR: {
				int value = valueOrDefault(b.getInt("result"), 2130739111);
				settings.putInt(c, 22, value);
				IconItem item = (IconItem)getItemView(REQUEST_SLIDE_ADJUST_COLOR);
				item.setSubText(formatArgb(value));
				item.setImageDrawable(new ColorDrawable(value));
				break;
			}
			case REQUEST_TOAST_LEVEL: {
				int value = b.getInt("result", -1);
				if (value < 0) return;

				// applyToastLevel splits the level into flags 24 and 25. The summary is then
				// recomputed from those flags rather than taken from the result.
				applyToastLevel(value);
				((ListItem)getItemView(REQUEST_TOAST_LEVEL)).setSubText(toastLevels[toastLevelIndex()]);
				break;
			}
			// Choices 0 to 3 are split back into flags 6 and 7, the inverse of visualEffectIndex.
			case REQUEST_VISUAL_TIP: {
				// A missing result reads as -1 and, like any value outside 0 to 3, reaches the
				// final else and returns without writing.
				int value = b.getInt("result", -1);
				boolean onRecording;
				boolean onInjecting;
				if (value == 1) {
					onRecording = true;
					onInjecting = false;
				} else if (value == 2) {
					onRecording = false;
					onInjecting = true;
				} else if (value == 3) {
					onRecording = true;
					onInjecting = true;
				} else if (value == 0) onRecording = onInjecting = false; else return;
				settings.putBoolean(c, 6, onRecording);
				settings.putBoolean(c, 7, onInjecting);
				((ListItem)getItemView(REQUEST_VISUAL_TIP)).setSubText(visualEffects[value]);
				break;
			}
			case REQUEST_CLIP_MANAGER_COLOR: {
				int value = valueOrDefault(b.getInt("result"), -16764873);
				settings.putInt(c, 25, value);
				IconItem item = (IconItem)getItemView(REQUEST_CLIP_MANAGER_COLOR);
				item.setSubText(formatRgb(value));
				item.setImageDrawable(new ColorDrawable(value));
				break;
			}
			case REQUEST_PANEL_CIRCLE_BACKGROUND_COLOR: {
				int value = valueOrDefault(b.getInt("result"), -15303552);
				settings.putInt(c, 32, value);
				IconItem item = (IconItem)getItemView(REQUEST_PANEL_CIRCLE_BACKGROUND_COLOR);
				item.setSubText(formatRgb(value));
				item.setImageDrawable(new ColorDrawable(value));
				break;
			}
			// Icon style and theme live in UiSettings, not in the settings store. The activity is
			// recreated so the new value takes effect. Failures from the write or the recreate are
			// shown to the user rather than thrown.
			case REQUEST_ICON_STYLE: {
				UiSettings prefs = UiSettings.getInstance();
				int style = prefs.get(4);
				// A missing result equals the current style, so the early return skips both the
				// write and the recreate.
				int value = b.getInt("result", style);
				if (style == value) return;
				try {
					prefs.set(4, value);
					getActivity().recreate();
				} catch (Throwable e) {
					showError(e);
				}
				break;
			}
			case REQUEST_NAV_BAR: {
				int last = settings.getInt(14, 0);
				int current = b.getInt("result", last);
				// A missing result equals the stored value, so nothing is written. After a real
				// change, command 28 is performed before the row text is refreshed.
				if (last == current) return;
				settings.putInt(c, 14, current);
				Action.perform(c, new Action.InternalCommandAction(28));
				((ListItem)getItemView(REQUEST_NAV_BAR)).setSubText(getStringText(navBarLabel()));
				break;
			}
			case REQUEST_THEME: {
				UiSettings prefs = UiSettings.getInstance();
				int last = prefs.get(1);
				int current = b.getInt("result", last);
				// A missing result equals the current theme, so the activity is not recreated.
				if (last == current) return;
				try {
					prefs.set(1, current);
					getActivity().recreate();
				} catch (Throwable e) {
					showError(e);
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Formats at two decimals in inches and in millimetres, using 25.4 mm per inch: 0.12 gives
	 * "0.12 inch, 3.05 mm.".
	 */
	private CharSequence formatInch(float inch) {
		return String.format(Locale.ENGLISH, "%.2f inch, %.2f mm.", inch, inch * 25.4f);
	}
	
	/**
	 * Looks up a float key in the store with the given default and formats it as inches.
	 */
	private CharSequence inchSummary(int id, float defaultValue) {
		return formatInch(settings.getFloat(id, defaultValue));
	}
	
	/**
	 * Bit i of the mask selects notifyActions[i]: mask 5 (bits 0 and 2) gives the first and third
	 * labels joined by ", ". Bits at or beyond the ids length are skipped, so a nonzero mask that
	 * has only such bits returns an empty string.
	 */
	private CharSequence notifyActionsSummary() {
		int value = settings.getInt(7, 0);
		if (value == 0) return getStringText(R.string.never);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < ModuleSettings.NotifyActionIds.ids.length; i++) {
			if ((value & (1 << i)) == 0) continue;
			if (text.length() != 0) text.append(", ");
			text.append(notifyActions[i]);
		}
		return text.toString();
	}
	
	/**
	 * 0 is labelled as the system default; any other value is in milliseconds.
	 */
	private CharSequence systemTimeoutText(int value) {
		if (value == 0) return "0: " + getStringText(R.string.system_default);
		else return value + " ms";
	}
	
	/**
	 * A stored 0 is shown as 300 ms, the same default createItemView passes to getInt.
	 */
	private CharSequence holdTimeoutText(int value) {
		return (value == 0 ? 300 : value) + " ms";
	}
	
	/**
	 * 0 gets its own label; any other value is in seconds.
	 */
	private CharSequence floatingWidgetTimeoutText(int value) {
		if (value == 0) return "0: " + getStringText(R.string.by_two_finger);
		else return value + " s";
	}
	
	/**
	 * Cases 1 to 4 match dialog choices 1 to 4 in onItemClick. 0 and any unknown value give the
	 * light label, which is choice 0.
	 */
	private CharSequence themeLabel(int theme) {
		switch (theme) {
			case 1:
				return getStringText(R.string.dark_theme);
			case 2:
				return getStringText(R.string.light_gray_theme);
			case 3:
				return getStringText(R.string.black_theme);
			case 4:
				return getStringText(R.string.auto_dark_mode);
			default:
				return getStringText(R.string.light_theme);
		}
	}
	
	/**
	 * Cases 0 and 1 match dialog choices 0 and 1. 2 and any other value give the default icon
	 * label.
	 */
	private CharSequence iconStyleLabel(int style) {
		switch (style) {
			case 0:
				return getStringText(R.string.colorful_circle_icon);
			case 1:
				return getStringText(R.string.circle_icon);
			default:
				return getStringText(R.string.default_icon);
		}
	}
	
	/**
	 * Returns a resource id, not text. Stored values 1 and 2 match dialog choices 1 and 2, and any
	 * other value maps to the system default label.
	 */
	private int navBarLabel() {
		switch (settings.getInt(14, 0)) {
			case 1: return R.string.force_no_nav_bar;
			case 2: return R.string.force_has_nav_bar;
			default: return R.string.system_default;
		}
	}
	
	/**
	 * Level 2 sets both flags, level 1 sets flag 24 only, and any other level, 0 included, clears
	 * both. toastLevelIndex maps these flags back to 2, 1 and 0.
	 */
	private void applyToastLevel(int level) {
		Context c = getAppContext();
		if (level == 2) {
			settings.putBoolean(c, 24, true);
			settings.putBoolean(c, 25, true);
		} else {
			if (level == 1) settings.putBoolean(c, 24, true);
			else settings.putBoolean(c, 24, false);
			settings.putBoolean(c, 25, false);
		}
	}
	
	@Override
	protected void onItemClick(int position) {
		ElemDialog dialog;
		int request;
		
		switch (position) {
			case REQUEST_PANEL_WIDTH:
				// Opens at the stored width, with the same 0.12 default as the row summary.
				dialog = new SliderBuilder().withInch(getStringText(R.string.edge_width), settings.getFloat(36, 0.12f), 0.8f);
				request = REQUEST_PANEL_WIDTH;
				break;
			case REQUEST_PANEL_HEIGHT:
				dialog = new SliderBuilder().withInch(getStringText(R.string.edge_height),
						settings.getFloat(37, settings.getFloat(36, 0.12f)), 0.8f);
				request = REQUEST_PANEL_HEIGHT;
				break;
			case REQUEST_SWIPE_TRIGGER_DISTANCE:
				// These guards mirror the enabled state set in createItemView: no dialog opens
				// while the item is disabled.
				if (!settings.getBoolean(27)) return;
				
				dialog = new SliderBuilder().withInch(getStringText(R.string.distance_to_trigger_swipe),
						settings.getFloat(38, 0.3f), 1.0f);
				request = REQUEST_SWIPE_TRIGGER_DISTANCE;
				break;
			case REQUEST_SCROLL_SPEED:
				// Opens at the stored speed divided by ten, so 100 opens at 10. onFragmentResult
				// multiplies by ten again.
				dialog = new SeekBarBuilder().withStepRange(getStringText(R.string.scroll_speed), null, 1,
						settings.getInt(17, 100) / 10, 40, 10);
				request = REQUEST_SCROLL_SPEED;
				break;
			case REQUEST_ENABLE_CLIP_MANAGER: {
				((CheckBoxItem)getItemView(REQUEST_ENABLE_CLIP_MANAGER)).toggle();
				return;
			}
			case REQUEST_CLIP_HISTORY_SIZE:
				if (settings.getBoolean(31)) return;
				
				dialog = new SeekBarBuilder().withRange(getStringText(R.string.clip_history_size), null, 0, settings.getClipHistorySize(), 100);
				request = REQUEST_CLIP_HISTORY_SIZE;
				break;
			case REQUEST_DOUBLE_TAP_TIMEOUT: {
				// A stored 0 means the system default, so the dialog opens at the platform
				// double-tap timeout from ViewConfiguration instead. Integer division by 50 rounds
				// down, so a stored 320 opens at position 6.
				int pos = settings.getInt(10, 0);
				if (pos == 0) pos = ViewConfiguration.getDoubleTapTimeout();
				
				dialog = new SeekBarBuilder().withStepRange(getStringText(R.string.gesture_double_tap_timeout), null, 0, pos / 50, 12, 50);
				request = REQUEST_DOUBLE_TAP_TIMEOUT;
				break;
			}
			case REQUEST_LONG_PRESS_TIMEOUT: {
				int pos = settings.getInt(11, 0);
				// Same scheme with the platform long-press timeout as the starting point when 0 is
				// stored.
				if (pos == 0) pos = ViewConfiguration.getLongPressTimeout();
				
				dialog = new SeekBarBuilder().withStepRange(getStringText(R.string.gesture_long_press_timeout), null, 0, pos / 50, 20, 50);
				request = REQUEST_LONG_PRESS_TIMEOUT;
				break;
			}
			case REQUEST_KEY_DOUBLE_CLICK_TIMEOUT: {
				int pos = settings.getInt(12, 0);
				if (pos == 0) pos = ViewConfiguration.getDoubleTapTimeout();
				
				dialog = new SeekBarBuilder().withStepRange(getStringText(R.string.key_double_click_timeout), null, 0, pos / 50, 12, 50);
				request = REQUEST_KEY_DOUBLE_CLICK_TIMEOUT;
				break;
			}
			case REQUEST_KEY_LONG_CLICK_TIMEOUT: {
				int pos = settings.getInt(13, 0);
				if (pos == 0) pos = ViewConfiguration.getLongPressTimeout();
				
				dialog = new SeekBarBuilder().withStepRange(getStringText(R.string.key_long_click_timeout), null, 0, pos / 50, 20, 50);
				request = REQUEST_KEY_LONG_CLICK_TIMEOUT;
				break;
			}
			case REQUEST_KEY_LONG_CLICK: {
				// The default 300 opens at position 6; onFragmentResult multiplies the chosen
				// position by 50.
				int pos = settings.getInt(29, 300);
				
				dialog = new SeekBarBuilder().withStepRange(getStringText(R.string.gesture_hold_timeout), null, 2, pos / 50, 20, 50);
				request = REQUEST_KEY_LONG_CLICK;
				break;
			}
			case REQUEST_FLOATING_WIDGET_TIMEOUT: {
				int pos = settings.getInt(27, 0);
				// Passes the stored seconds straight through as the position, without scaling.
				dialog = new SeekBarBuilder().withRange(getStringText(R.string.floating_widget_timeout), null, 0, pos, 60);
				request = REQUEST_FLOATING_WIDGET_TIMEOUT;
				break;
			}
			case REQUEST_ENABLE_SOUND: {
				((CheckBoxItem)getItemView(REQUEST_ENABLE_SOUND)).toggle();
				return;
			}
			case REQUEST_SOUND_ONLY_SCREEN_ON: {
				((CheckBoxItem)getItemView(REQUEST_SOUND_ONLY_SCREEN_ON)).toggle();
				return;
			}
			case REQUEST_SOUND_EFFECT:
				// Opens the sub-fragment only while sound is on, matching the row's enabled state.
				// Its result comes back through onFragmentResult under REQUEST_SOUND_EFFECT.
				if (settings.getBoolean(4)) {
					pushFragmentForResult(new SoundEffects(), REQUEST_SOUND_EFFECT);
				}
				return;
			case REQUEST_SKIP_EDGE_BROWSER:
				((CheckBoxItem)getItemView(REQUEST_SKIP_EDGE_BROWSER)).toggle();
				return;
			case REQUEST_SKIP_KEYGUARD:
				((CheckBoxItem)getItemView(REQUEST_SKIP_KEYGUARD)).toggle();
				return;
			case REQUEST_PANEL_TEXT:
				((CheckBoxItem)getItemView(REQUEST_PANEL_TEXT)).toggle();
				return;
			case REQUEST_SIDE_BAR_TEXT:
				((CheckBoxItem)getItemView(REQUEST_SIDE_BAR_TEXT)).toggle();
				return;
			case REQUEST_DRAWER_TEXT:
				((CheckBoxItem)getItemView(REQUEST_DRAWER_TEXT)).toggle();
				return;
			case REQUEST_SWIPE_AFTER_UP:
				((CheckBoxItem)getItemView(REQUEST_SWIPE_AFTER_UP)).toggle();
				return;
			case REQUEST_KEEP_BRIGHTNESS_FOR_MANUAL_ADJUST:
				((CheckBoxItem)getItemView(REQUEST_KEEP_BRIGHTNESS_FOR_MANUAL_ADJUST)).toggle();
				return;
			case REQUEST_SUB_GESTURES:
				((CheckBoxItem)getItemView(REQUEST_SUB_GESTURES)).toggle();
				return;
			case REQUEST_AUTO_FREEZE:
				((CheckBoxItem)getItemView(REQUEST_AUTO_FREEZE)).toggle();
				return;
			case REQUEST_ALLOW_PERFORM_BY_BROADCAST:
				((CheckBoxItem)getItemView(REQUEST_ALLOW_PERFORM_BY_BROADCAST)).toggle();
				return;
			case REQUEST_WINDOW_FOCUS:
				((CheckBoxItem)getItemView(REQUEST_WINDOW_FOCUS)).toggle();
				return;
			case REQUEST_CIRCLE_ICON_ON_PANELS: {
				((CheckBoxItem)getItemView(REQUEST_CIRCLE_ICON_ON_PANELS)).toggle();
				return;
			}
			case REQUEST_ENABLE_PEN_TOOLBAR: {
				((CheckBoxItem)getItemView(REQUEST_ENABLE_PEN_TOOLBAR)).toggle();
				return;
			}
			case REQUEST_GESTURE_POINTER_SCALE: {
				int pos = settings.getInt(15, 250);
				// 250 opens at position 25, and onFragmentResult multiplies by ten again.
				dialog = new SeekBarBuilder().withStepRange(getStringText(R.string.gesture_pointer_scale), null, 20, pos / 10, 50, 10);
				request = REQUEST_GESTURE_POINTER_SCALE;
				break;
			}
			case REQUEST_GESTURE_POINTER_COLOR: {
				int color = settings.getInt(16, -14509620);
				dialog = new ColorPicker().withColor(color, 255);
				request = REQUEST_GESTURE_POINTER_COLOR;
				break;
			}
			case REQUEST_PEN_COLORS: {
				// These sub-screens are pushed with their own constant as the request code.
				// onFragmentResult has no case for them, so their results change nothing on this
				// screen.
				pushFragmentForResult(new PenColorsFragment(), REQUEST_PEN_COLORS);
				return;
			}
			case REQUEST_GESTURE_POINTER: {
				pushFragmentForResult(new PointerModesFragment(), REQUEST_GESTURE_POINTER);
				return;
			}
			case REQUEST_GAME_MODE: {
				pushFragmentForResult(new GameModeFragment(), REQUEST_GAME_MODE);
				return;
			}
			case REQUEST_PIE_SCALE: {
				int pos = settings.getInt(26, 100);
				// 100 opens at position 20, and onFragmentResult multiplies by five again.
				dialog = new SeekBarBuilder().withStepRange(getStringText(R.string.pie_scale), null, 15, pos / 5, 40, 5);
				request = REQUEST_PIE_SCALE;
				break;
			}
			case REQUEST_PIE_COLOR: {
				int color = settings.getInt(4, -14509620);
				dialog = new ColorPicker().withColor(color, 255);
				request = REQUEST_PIE_COLOR;
				break;
			}
			case REQUEST_PIE_ICON_COLOR: {
				int color = settings.getInt(30, -1);
				// RGB-formatted rows pass 0 as the second argument, and ARGB rows pass a nonzero
				// one.
				dialog = new ColorPicker().withColor(color, 0);
				request = REQUEST_PIE_ICON_COLOR;
				break;
			}
			case REQUEST_PANEL_SCALE: {
				int pos = settings.getInt(28, 100);
				dialog = new SeekBarBuilder().withStepRange(getStringText(R.string.panel_scale), null, 15, pos / 5, 35, 5);
				request = REQUEST_PANEL_SCALE;
				break;
			}
			case REQUEST_PANEL_COLOR: {
				int color = settings.getInt(2, -16764873);
				dialog = new ColorPicker().withColor(color, 255);
				request = REQUEST_PANEL_COLOR;
				break;
			}
			case REQUEST_PANEL_ICON_COLOR: {
				int color = settings.getInt(31, -1);
				// Opened directly instead of through the shared call at the end, which gives the
				// same call and request code.
				showDialogForResult(new ColorPicker().withColor(color, 0), REQUEST_PANEL_ICON_COLOR);
				return;
			}
			case REQUEST_DRAWER_COLOR: {
				int color = settings.getInt(33, -16764873);
				dialog = new ColorPicker().withColor(color, 255);
				request = REQUEST_DRAWER_COLOR;
				break;
			}
			case REQUEST_PANEL_CIRCLE_BACKGROUND_COLOR: {
				// Opens nothing while flag 42 is off, matching the row's enabled state.
				if (!settings.getBoolean(42)) return;
				
				int color = settings.getInt(32, -15303552);
				showDialogForResult(new ColorPicker().withColor(color, 0), REQUEST_PANEL_CIRCLE_BACKGROUND_COLOR);
				return;
			}
			case REQUEST_SCREEN_FILTER_COLOR: {
				// When the module is not activated and the filter mode is nonzero, a message is
				// shown instead of the picker.
				if (!ApplicationMain.isModuleActivated() && settings.getScreenFilterMode() != 0) {
					showMessageRes(R.string.module_not_activated);
					return;
				}
				
				int color = settings.getScreenFilterColor();
				showDialogForResult(new ColorPicker().withColor(color, 208), REQUEST_SCREEN_FILTER_COLOR);
				return;
			}
			case REQUEST_SLIDE_ADJUST_COLOR: {
				int color = settings.getInt(22, 2130739111);
				dialog = new ColorPicker().withColor(color, 255);
				request = REQUEST_SLIDE_ADJUST_COLOR;
				break;
			}
			case REQUEST_CLIP_MANAGER_COLOR: {
				int color = settings.getInt(25, -16764873);
				dialog = new ColorPicker().withColor(color, 0);
				request = REQUEST_CLIP_MANAGER_COLOR;
				break;
			}
			case REQUEST_NOTIFY_ACTIONS: {
				// ChoicePicker receives the whole bit mask, while the ChoiceDialog cases below
				// receive one preselected index.
				dialog = new ChoicePicker().setChoices(notifyActions, settings.getInt(7, 0));
				request = REQUEST_NOTIFY_ACTIONS;
				break;
			}
			case REQUEST_VISUAL_TIP: {
				dialog = new ChoiceDialog().setChoices(visualEffects, visualEffectIndex());
				request = REQUEST_VISUAL_TIP;
				break;
			}
			case REQUEST_VIBRATE_EFFECT: {
				dialog = new ChoiceDialog().setChoices(vibrateEffects, vibrateEffectIndex());
				request = REQUEST_VIBRATE_EFFECT;
				break;
			}
			case REQUEST_VIBRATE_STRENGTH: {
				// Strength can be edited only for effect index 1, the same test that enables the
				// row.
				if (vibrateEffectIndex() != 1) return;
				int value = settings.getInt(6, 50);
				dialog = new SeekBarBuilder().withRange(getStringText(R.string.vibrate_strength), null, 0, value, 100);
				request = REQUEST_VIBRATE_STRENGTH;
				break;
			}
			case REQUEST_TOAST_LEVEL: {
				dialog = new ChoiceDialog().setChoices(toastLevels, toastLevelIndex());
				request = REQUEST_TOAST_LEVEL;
				break;
			}
			case REQUEST_ICON_STYLE: {
				CharSequence[] items = new CharSequence[] { iconStyleLabel(0),
						iconStyleLabel(1),
						iconStyleLabel(2) };
				int current = UiSettings.getInstance().get(4);
				// Any value outside 0 to 2 preselects the first choice.
				if (current != 0 && current != 1 && current != 2)
					current = 0;
				dialog = new ChoiceDialog().setChoices(items, current);
				request = REQUEST_ICON_STYLE;
				break;
			}
			case REQUEST_THEME: {
				CharSequence[] items = new CharSequence[] { themeLabel(0),
						themeLabel(1),
						themeLabel(2),
						themeLabel(3),
						themeLabel(4) };
				int current = UiSettings.getInstance().get(1);
				// Any value outside 1 to 4 preselects choice 0, the light theme, which is also how
				// themeLabel shows such values.
				if (current != 1 && current != 2 && current != 3 && current != 4) current = 0;
				showDialogForResult(new ChoiceDialog().setChoices(items, current), REQUEST_THEME);
				return;
			}
			case REQUEST_NAV_BAR: {
				CharSequence[] items = new CharSequence[] { getStringText(R.string.system_default),
						getStringText(R.string.force_no_nav_bar), getStringText(R.string.force_has_nav_bar) };
				// The stored int is passed as the preselected index, so choice order must stay
				// system default, no bar, has bar.
				dialog = new ChoiceDialog().setChoices(items, settings.getInt(14, 0));
				request = REQUEST_NAV_BAR;
				break;
			}
			default:
				return;
		}
		
		// Only cases that set both dialog and request reach this call; every other case has
		// already returned.
		showDialogForResult(dialog, request);
	}
	
	@Override
	protected void initToolbar() {
		super.initToolbar();
		// The title is set after super.initToolbar has run.
		setTitleRes(R.string.preferences);
	}
}
