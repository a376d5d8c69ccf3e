/*
 * Robolectric tests that start the main activity, push a recording Host screen onto its first
 * fragment and open each editor dialog from that screen with showDialogForResult. open() shows a
 * dialog and hands back its AlertDialog window; result() runs the posted delivery and takes the
 * single Bundle the Host recorded; refused() and enter() wrap typing, pressing OK and checking the
 * outcome. Host's lists are shared by the dialogs and these helpers, so result() is called after
 * each action that may send something, and it fails if two results piled up. Most tests also
 * cancel a dialog and check that nothing is sent.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.button;
import static start.Ui.clickItem;
import static start.Ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.landetro.xedgepro.ui.MainActivity;

import app.core.Action;
import app.core.Condition;
import app.dialog.KeyEventDialog;
import app.dialog.ToastDialog;
import app.dialog.InjectTextDialog;
import app.dialog.KeyPickerDialog;
import app.dialog.NotifyDialog;
import app.dialog.ShellCommandDialog;
import app.dialog.SpeechDialog;
import app.dialogs.SetVariableDialog;
import app.dialogs.VariableConditionDialog;
import app.dialogs.BatteryLevelDialog;
import app.info.ActionInfoDialog;
import app.util.ClipEntry;
import app.widget.SliderBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The dialogs opened from a screen on the main activity, as the editor screens open them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /** A screen that records the results its dialogs send back. */
    public static class Host extends ElemActivity.ElemFragment {
        /**
         * Filled in arrival order by onFragmentResult and emptied by result(), so between tests'
         * actions it holds at most the pending result.
         */
        final List<Bundle> results = new ArrayList<>();
        /**
         * Kept in step with results: the same callback appends to both, and result() clears this
         * one as it removes from the other.
         */
        final List<Integer> codes = new ArrayList<>();
        /**
         * Counts handleBack calls; the progress test expects one back press on its dialog to raise
         * this to exactly 1.
         */
        int backs = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A bare FrameLayout gives the screen a view without any layout resource, which is all
            // openHost checks for.
            return new FrameLayout(getActivity());
        }

        @Override
        protected void onFragmentResult(Bundle result, int requestCode) {
            // Only records; nothing is passed on, so a test can inspect both the Bundle and its
            // request code.
            results.add(result);
            codes.add(requestCode);
        }

        @Override
        protected void handleBack() {
            backs++;
        }
    }

    private Activity activity;
    private Host host;

    @Before
    public void openHost() {
        // setup() takes the activity through create, start and resume, so its fragments exist
        // before the lookup below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen is the fragment tagged "0"; the cast requires it to be an ElemFragment,
        // since pushFragment is called on it.
        ElemActivity.ElemFragment main = (ElemActivity.ElemFragment) activity.getFragmentManager().findFragmentByTag("0");
        // Advances the main looper's clock by a second, so work that startup delayed runs before
        // the host is pushed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.pushFragment(host = new Host());
        // The push is committed on the looper, so the host has no view until this idle runs.
        ShadowLooper.idleMainLooper();
        assertNotNull(host.getView());
    }

    /** Opens the dialog from the host with the given request code and returns its window. */
    AlertDialog open(ElemActivity.ElemDialog dialog, int code) {
        // Same one-second advance as in setup, so delayed work from a previous dialog has run
        // before the next is shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        host.showDialogForResult(dialog, code);
        ShadowLooper.idleMainLooper();
        // The cast requires every dialog opened here to build an AlertDialog; any other Dialog
        // fails with ClassCastException.
        AlertDialog window = (AlertDialog) dialog.getDialog();
        assertTrue(window.isShowing());
        return window;
    }

    /** The one result sent since the last call (null if none), after the posted delivery ran. */
    Bundle result() {
        // Results reach the host through a posted task, so without this idle a sent result would
        // still be queued and read as null.
        ShadowLooper.idleMainLooper();
        if (host.results.isEmpty()) return null;
        // A second pending result fails here, which catches a dialog that sends twice for one
        // action.
        assertEquals(1, host.results.size());
        host.codes.clear();
        return host.results.remove(0);
    }

    static void ok(AlertDialog dialog) {
        // Presses the positive button through the shared Ui helper, which runs the dialog's own OK
        // handling and validation.
        button(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static <T extends View> T view(Dialog dialog, Class<T> type, int index) {
        // index counts only views of the given class, in the order views() lists them under the
        // decor view, so 0 is the first EditText, not the first child.
        return views(dialog.getWindow().getDecorView(), type).get(index);
    }

    /** Types the text, presses OK and checks that the entry was refused: still open, no result. */
    void refused(AlertDialog dialog, EditText edit, String text) {
        // The text doubles as each assertion message, so a failure names the entry that was
        // wrongly taken.
        edit.setText(text);
        ok(dialog);
        assertTrue(text, dialog.isShowing());
        // A refusal must show an error on the field, not merely keep the window open.
        assertNotNull(text, edit.getError());
        assertNull(text, result());
    }

    @Test
    public void choiceDialogSendsTheTappedIndexAndDismissingSendsNothing() {
        CharSequence[] items = { "a", "b", "c" };
        AlertDialog dialog = open(new ChoiceDialog().setItems(items), 7);
        // Tapping item 1 ("b") closes the list at once; no OK press is involved.
        clickItem(dialog, 1);
        assertFalse(dialog.isShowing());
        // Read before result(), because result() clears the codes list.
        assertEquals(7, (int) host.codes.get(0));
        assertEquals(1, result().getInt("result", -1));

        dialog = open(new ChoiceDialog().setChoices(items, 2), 8);
        // The second argument of setChoices is the preselected index, so item 2 starts checked.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        dialog.cancel();
        assertNull(result());
    }

    @Test
    public void confirmDialogAnswersYesOrNoAndDismissingSendsNothing() {
        AlertDialog dialog = open(new ConfirmDialog().setMessage("Save?"), 5);
        assertNotNull(view(dialog, TextView.class, 0));
        ok(dialog);
        assertTrue(result().getBoolean("result"));

        dialog = open(new ConfirmDialog().setMessage("Save?"), 5);
        // The negative button sends an explicit false; containsKey tells that apart from a missing
        // key, which getBoolean would also read as false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Bundle no = result();
        assertTrue(no.containsKey("result"));
        assertFalse(no.getBoolean("result"));

        open(new ConfirmDialog().setMessage("Save?"), 5).cancel();
        assertNull(result());
    }

    @Test
    public void textInputKeepsToItsKindAndLength() {
        // The refused entries show what this setup takes: empty text, a leading digit and a space
        // are refused, while letters with an underscore pass.
        AlertDialog dialog = open(new TextInputDialog().setup("Name", "hint", null, 6, 32), 1);
        EditText edit = view(dialog, EditText.class, 0);
        refused(dialog, edit, "");
        refused(dialog, edit, "1st");
        refused(dialog, edit, "a b");
        edit.setText("battery_low");
        ok(dialog);
        assertFalse(dialog.isShowing());
        assertEquals("battery_low", result().getCharSequence("result").toString());

        dialog = open(new TextInputDialog().setup("Count", null, "5", 7, 9), 1);
        edit = view(dialog, EditText.class, 0);
        refused(dialog, edit, "12a");
        // Eleven digits are typed but the field keeps only nine, so the length limit cuts the text
        // in the field itself, before OK is pressed.
        edit.setText("12345678901");
        assertEquals("123456789", edit.getText().toString());
        ok(dialog);
        assertEquals("123456789", result().getCharSequence("result").toString());

        dialog = open(new TextInputDialog().setup("Backup", null, "old", 8, 64), 1);
        // A slash is refused here; cancelling afterwards still sends nothing even though an entry
        // was refused first.
        refused(dialog, view(dialog, EditText.class, 0), "a/b");
        dialog.cancel();
        assertNull(result());

        // Without limits an empty entry is taken (it clears a label).
        dialog = open(new TextInputDialog().setup("Label", "Empty means default", "x"), 1);
        // With the three-argument setup no kind or length is given, so an empty entry goes
        // through.
        view(dialog, EditText.class, 0).setText("");
        ok(dialog);
        assertEquals("", result().getCharSequence("result").toString());
    }

    @Test
    public void choicePickerSendsTheCheckedItemsAsAMask() {
        // Bit i of the mask stands for item i: 0b0101 checks Mo and We.
        AlertDialog dialog = open(new ChoicePicker().setChoices(new CharSequence[] { "Mo", "Tu", "We", "Th" }, 0b0101), 9);
        assertTrue(dialog.getListView().isItemChecked(2));
        // Each click toggles: Tu is set and We is cleared, so 0b0101 becomes 0b0011 (Mo and Tu).
        clickItem(dialog, 1);
        clickItem(dialog, 2);
        ok(dialog);
        assertEquals(0b0011, result().getInt("result"));

        open(new ChoicePicker().setChoices(new CharSequence[] { "Mo" }, 1), 9).cancel();
        assertNull(result());
    }

    @Test
    public void seekBarStaysInItsRangeAndSendsThePosition() {
        // Start 50 is past the end 40: the slider starts at 40, which shows 40 x 10.
        AlertDialog dialog = open(new SeekBarBuilder().withStepRange("Speed", null, 1, 50, 40, 10), 15);
        SeekBar bar = view(dialog, SeekBar.class, 0);
        // The slider covers values 1 to 40, one position each, so progress runs 0 to 39 and
        // progress 39 is the value 40.
        assertEquals(39, bar.getMax());
        assertEquals(39, bar.getProgress());
        assertNotNull(views(dialog.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getText().toString().equals("400")).findFirst().orElse(null));
        bar.setProgress(0);
        // Progress 0 maps back to the low end of the range, so the result is the value 1 and not
        // the raw progress 0.
        ok(dialog);
        assertEquals(1, result().getInt("result"));

        open(new SeekBarBuilder().withRange("Size", null, 0, 20, 100), 17).cancel();
        assertNull(result());
    }

    @Test
    public void colorPickerRefusesTextThatIsNoColourOrPastTheAlphaLimit() {
        // The second argument is the alpha limit, 208 here, and the text starts as the full
        // #AARRGGBB form of the colour.
        AlertDialog dialog = open(new ColorPicker().withColor(0x55222200, 208), 36);
        EditText edit = view(dialog, EditText.class, 0);
        assertEquals("#55222200", edit.getText().toString());
        // An alpha of FF (255) is above 208; five digits and non-hex characters are refused for
        // being no colour at all.
        refused(dialog, edit, "#FF000000");
        refused(dialog, edit, "#12345");
        refused(dialog, edit, "#GG000000");
        edit.setText("#80112233");
        // Typing text moves the sliders: alpha 0x80 (128) is within the limit and lands on slider
        // 0.
        assertEquals(0x80, view(dialog, SeekBar.class, 0).getProgress());
        // Moving the red slider rewrites the text.
        SeekBar red = view(dialog, SeekBar.class, 1);
        red.setProgress(0xAA);
        // setProgress alone is not taken as a drag here, so the listener is called by hand with
        // fromUser true, and the text is checked after that call.
        shadowOf(red).getOnSeekBarChangeListener().onProgressChanged(red, 0xAA, true);
        assertEquals("#80AA2233", edit.getText().toString());
        ok(dialog);
        // The int is negative because its top byte is 0x80; getInt returns exactly those bits.
        assertEquals(0x80AA2233, result().getInt("result"));

        // Alpha limit 0: no alpha slider, six digits, an opaque colour.
        dialog = open(new ColorPicker().withColor(-1, 0), 30);
        // Red, green and blue sliders only; the alpha slider is left out.
        assertEquals(3, views(dialog.getWindow().getDecorView(), SeekBar.class).size());
        edit = view(dialog, EditText.class, 0);
        // -1 is all bits set, so it shows as white in six digits without alpha.
        assertEquals("#FFFFFF", edit.getText().toString());
        refused(dialog, edit, "#80112233");
        // A bare six-digit entry without '#' is taken, and the result gets a full alpha byte of
        // FF.
        edit.setText("112233");
        ok(dialog);
        assertEquals(0xFF112233, result().getInt("result"));

        open(new ColorPicker(), 2).cancel();
        assertNull(result());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void timePickerSendsHourAndMinute() {
        AlertDialog dialog = open(new TimePickerDialog().withTime("From", 7, 30), 7);
        TimePicker picker = view(dialog, TimePicker.class, 0);
        assertEquals(7, (int) picker.getCurrentHour());
        // Only the hour changes; the minute is not touched and comes back as the 30 it was opened
        // with.
        picker.setCurrentHour(22);
        ok(dialog);
        Bundle time = result();
        assertEquals(22, time.getInt("hour"));
        assertEquals(30, time.getInt("minute"));

        open(new TimePickerDialog().withTime(null, 1, 2), 8).cancel();
        assertNull(result());
    }

    @Test
    public void sliderSendsInchesWithinItsMaximum() {
        AlertDialog dialog = open(new SliderBuilder().withInch("Edge width", 1.5f, 0.8f), 2);
        SeekBar bar = view(dialog, SeekBar.class, 0);
        // Progress counts hundredths of an inch: 0.8 inch opens at 80.
        assertEquals(80, bar.getProgress());
        bar.setProgress(12);
        // Progress 12 is 0.12 inch; 0.12 times 25.4 is 3.048 mm, shown as 3.05.
        assertNotNull(views(dialog.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getText().toString().equals("0.12 inch, 3.05 mm.")).findFirst().orElse(null));
        ok(dialog);
        // The key is "result_inch", and the float is compared with a small tolerance.
        assertEquals(0.12f, result().getFloat("result_inch"), 1e-6);

        open(new SliderBuilder().withInch("Edge height", 0.3f, 0.8f), 3).cancel();
        assertNull(result());
    }

    @Test
    public void shareDialogCopiesOrSharesTheCommandWithItsExtraLineAndSendsNothing() {
        String command = Action.toAdbCommand(new Action.ToastAction("hi"));
        // The third argument is an extra line that is joined to the command only when copying.
        AlertDialog dialog = open(new ShareDialog().create("Toast", command, "#not allowed"), 65537);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The copy is checked after the looper runs, so tasks the click posted have run.
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(command + "\n#not allowed", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // OK with a null extra line starts a share chooser instead of copying.
        ok(open(new ShareDialog().create("Toast", command, null), 65537));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text is the bare command.
        assertEquals(command, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // Neither copying nor sharing sends a result to the screen.
        assertNull(result());
    }

    @Test
    public void infoShowsTheNestedDescriptionAndProgressPassesBackToItsScreen() {
        Action multi = new Action.MultiAction(new Action[] { new Action.ToastAction("one"), new Action.ToastAction("two") });
        AlertDialog dialog = open(new ActionInfoDialog().create(multi), 65537);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(multi.describe(activity).toString(), message.getText().toString());
        // The message holds the whole describe() text, including the second nested toast.
        assertTrue(message.getText().toString().contains("two"));

        ProgressDialog progress = new ProgressDialog();
        dialog = open(progress, 0);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // Back on the progress dialog does not close it; the key press goes to the host's
        // handleBack instead, counted once for the down and up pair.
        assertTrue(dialog.isShowing());
        assertEquals(1, host.backs);
        // Only dismiss() closes it, and that sends no result either.
        progress.dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNull(result());
    }

    /** Types into the dialog's edit fields in order, presses OK and returns the "result" sent. */
    <T> T enter(AlertDialog dialog, String... texts) {
        // Text i goes into the i-th EditText; fields beyond the given texts keep their text, so no
        // texts just presses OK.
        for (int i = 0; i < texts.length; ++i) view(dialog, EditText.class, i).setText(texts[i]);
        ok(dialog);
        assertFalse(dialog.isShowing());
        // T is chosen by the caller's type witness or assignment; a wrong type fails with
        // ClassCastException where the value is used.
        return result().getParcelable("result");
    }

    @Test
    public void textActionDialogsRefuseAnEmptyTextAndMakeTheirAction() {
        AlertDialog dialog = open(new InjectTextDialog().create("old"), 108);
        assertEquals("old", view(dialog, EditText.class, 0).getText().toString());
        // A lone space counts as empty and is refused, not only the empty string.
        refused(dialog, view(dialog, EditText.class, 0), " ");
        assertEquals("hello", this.<Action.InjectTextAction>enter(dialog, "hello").text);
        // result() does not look at the request code, so each dialog can be opened with its own.
        assertEquals("hi", this.<Action.SpeechAction>enter(open(new SpeechDialog().create(null), 110), "hi").speechText);
        assertEquals("yo", this.<Action.ToastAction>enter(open(new ToastDialog(), 111), "yo").text);

        dialog = open(new NotifyDialog().create("note", 3), 109);
        // The second field, the notification id, is refused when empty.
        refused(dialog, view(dialog, EditText.class, 1), "");
        Action.NotifyAction notify = enter(dialog, "note", "7");
        assertEquals(7, notify.notifyId);
        assertEquals("note", notify.notifyText);

        open(new InjectTextDialog(), 108).cancel();
        assertNull(result());
    }

    @Test
    public void paramsDialogRefusesAnEmptyCommandAndKeepsItsFlags() {
        AlertDialog dialog = open(new ShellCommandDialog(), 1);
        // A fresh dialog starts with checkbox 0 (enabled) checked; checkbox 1 (hidden) is then
        // checked by hand.
        assertTrue(view(dialog, CheckBox.class, 0).isChecked());
        refused(dialog, view(dialog, EditText.class, 0), "");
        view(dialog, CheckBox.class, 1).setChecked(true);
        Action.ShellCommandAction command = enter(dialog, "ls\nid");
        // The newline between the two commands is kept as typed.
        assertEquals("ls\nid", command.command);
        assertTrue(command.enabled);
        assertTrue(command.hidden);

        dialog = open(new ShellCommandDialog().create("reboot", false, false), 100);
        // No texts are typed, so the prefilled "reboot" is sent, and both flags stay as create()
        // set them.
        command = enter(dialog);
        assertFalse(command.enabled);
        assertFalse(command.hidden);
        assertEquals("reboot", command.command);
    }

    @Test
    public void keyDialogsPickAKeyAndItsPress() {
        AlertDialog dialog = open(new KeyEventDialog().create(KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON), 1);
        // Radio button 2 sets press type 2.
        view(dialog, RadioButton.class, 2).performClick();
        view(dialog, CheckBox.class, 0).setChecked(true);
        ok(dialog);
        Action.InjectKeyEventAction key = result().getParcelable("result");
        assertEquals(KeyEvent.KEYCODE_A, key.keyCode);
        assertEquals(2, key.pressType);
        // Checkbox 0 adds the shift flag to the ctrl flag given to create(), so the modifiers are
        // ORed, not replaced.
        assertEquals(KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON, key.modifiers);

        dialog = open(new KeyPickerDialog(), 1);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The key press alone sends nothing; the key is taken on release.
        assertNull(result());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, result().getInt("result"));
        assertFalse(dialog.isShowing());

        dialog = open(new KeyPickerDialog(), 1);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // The back key closes the picker without being picked as a key.
        assertFalse(dialog.isShowing());
        assertNull(result());
    }

    @Test
    public void variableDialogsRefuseExpressionsThatDoNotParse() {
        AlertDialog dialog = open(new SetVariableDialog().create("count", null, null), 3);
        // An expression that stops after an operator does not parse and is refused.
        refused(dialog, view(dialog, EditText.class, 0), "1 +");
        view(dialog, RadioButton.class, 1).performClick();
        Action.SetVariableAction set = enter(dialog, "count * 2");
        assertEquals("count", set.variable);
        // Radio button 1 picks "+=", and the expression is stored as typed, not evaluated.
        assertEquals("+=", set.operator);
        assertEquals("count * 2", set.expression);

        dialog = open(new VariableConditionDialog(), 1);
        // An empty variable name is refused; the name is then filled so that the next refusal is
        // due to the unbalanced "(2" alone.
        refused(dialog, view(dialog, EditText.class, 0), "");
        view(dialog, EditText.class, 0).setText("level");
        refused(dialog, view(dialog, EditText.class, 1), "(2");
        view(dialog, RadioButton.class, 2).performClick();
        Condition.VariableCondition condition = enter(dialog, "level", "20");
        // The operator is stored as the bare symbol, which matches() understands.
        assertEquals("((level) >= (20))", condition.describe(activity));
        // matches() looks each name up through the given function: 20 >= 20 holds, 19 >= 20 does
        // not.
        assertTrue(condition.matches(name -> new ClipEntry(20)));
        assertFalse(condition.matches(name -> new ClipEntry(19)));
    }

    @Test
    public void batteryDialogTakesALevelFrom0To100() {
        AlertDialog dialog = open(new BatteryLevelDialog(), 1);
        EditText level = view(dialog, EditText.class, 0);
        refused(dialog, level, "");
        // 101 is above the 0 to 100 range and is refused.
        refused(dialog, level, "101");
        level.setText("1234");
        // The field keeps at most three characters, so "1234" is cut to "123" as it is typed.
        assertEquals("123", level.getText().toString());
        view(dialog, RadioButton.class, 3).performClick();
        Condition.BatteryLevelCondition battery = enter(dialog, "20");
        // The operator is sent as the index of the checked radio button, 3 here.
        assertEquals(3, battery.operator);
        assertEquals(20, battery.level);

        open(new BatteryLevelDialog(), 1).cancel();
        assertNull(result());
    }
}
