/*
 * Checks the action model's encodings and lookups: serialize and parse, the adb command form,
 * Parcel and Intent extras, the picker list per flag, and performing by broadcast. roundTrip is
 * the shared check. It passes one action through all three carriers and compares each copy by its
 * serialized hex, so a field that any one writer drops or misreads shows up as a different string.
 * prototype and ser are static so StoresTest can import them. Bad or unknown input is expected to
 * read back as the default action, except text that is not hex, which is refused.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import app.util.AppUtils;
import app.util.Constants;
import app.util.IntentBuilder;
import app.util.ParcelBuffer;
import app.util.VolumeStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.InvalidParameterException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionModelTest {
    /**
     * Robolectric's application, used as the context for titles, labels and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The action list's action with the id. */
    public static Action prototype(int id) {
        // Flag 0 is taken as the full picker list; pickerFlagsDropTheirIds shows that other flags
        // return parts of it.
        for (Action action : Action.getActionsForFlag(0))
            if (action.actionId == id)
                return action;
        throw new AssertionError("no prototype " + id);
    }

    static String ser(Action action) {
        // Every comparison in these tests goes through this hex string rather than through equals.
        return Action.serialize(action);
    }

    /**
     * Sends the action through the adb command's hex, a Parcel (followed by a sentinel, which must
     * read back right after the frame) and Intent extras; each copy must serialize as the original.
     */
    static Action roundTrip(Action action) {
        String hex = ser(action);
        String command = Action.toAdbCommand(action);
        // The command must be exactly this prefix plus the hex, so the hex is its last word and
        // the next line can cut it out after the last space.
        assertEquals("am broadcast -a " + Action.performName + " -e data " + hex, command);
        Action parsed = Action.parse(command.substring(command.lastIndexOf(' ') + 1));
        // The class is checked as well as the hex, so a copy must also come back as the same
        // subclass.
        assertEquals(action.getClass(), parsed.getClass());
        assertEquals(hex, ser(parsed));

        Parcel parcel = Parcel.obtain();
        action.writeToParcel(parcel, 0);
        parcel.writeInt(4242);
        // Rewinds so the creator starts reading at the frame written above.
        parcel.setDataPosition(0);
        assertEquals(hex, ser(Action.CREATOR.createFromParcel(parcel)));
        assertEquals(4242, parcel.readInt());
        parcel.recycle();

        Intent intent = new Intent();
        new IntentBuilder(intent).beginWrite().writeAction(action).endWrite();
        IntentBuilder in = new IntentBuilder(intent);
        // beginRead must report true for extras written by the builder before readAction can be
        // used.
        assertTrue(in.beginRead());
        assertEquals(hex, ser(in.readAction()));
        in.endRead();
        // Returns the copy parsed from the command, so callers can check its fields.
        return parsed;
    }

    @Test
    public void everyPickerPrototypeRoundTrips() {
        for (Action action : Action.getActionsForFlag(0)) {
            // 79 (collection) is a picker entry only: it has no readAction case.
            if (action.actionId != 79)
                roundTrip(action);
        }
    }

    @Test
    public void actionsWithFieldsAndSpacedStringsRoundTrip() {
        // Prototype 21 is expected to offer a level; withLevel(1) gives a toggle whose state reads
        // back as 1.
        Action wifiOn = ((Action.LevelProvider) prototype(21)).withLevel(1);
        assertEquals(1, ((Action.ToggleAction) roundTrip(wifiOn)).state);
        roundTrip(new Action.AppAction("com.example.mail"));
        roundTrip(new Action.ActivityAction("com.example.mail", "com.example.mail.Compose"));
        roundTrip(new Action.ActivityUserAction(new Intent().setClassName("com.example.mail", "com.example.mail.Inbox"), 10));

        // The uri holds a space, which the hex and command forms must carry without splitting.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a b"));
        Action.ShortcutAction shortcut = (Action.ShortcutAction) roundTrip(new Action.ShortcutAction(view, "My Mail App"));
        assertEquals("My Mail App", shortcut.getTitle(app).toString());
        assertEquals("https://example.com/a b", shortcut.intent.getDataString());

        // The script mixes a newline, a double space and a literal backslash-s, and each must come
        // back unchanged.
        String script = "echo hello  world\nsettings put global a \\s";
        assertEquals(script, ((Action.ShellCommandAction) roundTrip(new Action.ShellCommandAction(true, true, script))).command);
        // Leading, trailing and doubled spaces must all be kept.
        assertEquals(" two  spaces ", ((Action.InjectTextAction) roundTrip(new Action.InjectTextAction(" two  spaces "))).text);
        Action.SetVariableAction set = (Action.SetVariableAction) roundTrip(new Action.SetVariableAction("count", "+=", "limit * 2 - 1"));
        assertEquals("limit * 2 - 1", set.expression);

        // Nests a multi action, a condition tree and a labelled wrapper inside one conditional, so
        // the nested writers and readers are covered in a single frame.
        Action multi = new Action.MultiAction(new Action[] { prototype(3), set, new Action.ToastAction("Done, see you") });
        Condition condition = new Condition.AndCondition(new Condition.TimePeriodCondition(22, 0, 6, 30),
                new Condition.VariableCondition("count", ">=", "limit + 1"));
        Action.EditableAction back = new Action.EditableAction(prototype(2)).withLabel("Go back now");
        Action.ConditionalAction conditional = (Action.ConditionalAction) roundTrip(new Action.ConditionalAction(condition, multi, back));
        // Conditions are compared by their describe text.
        assertEquals(condition.describe(app), conditional.condition.describe(app));
        assertEquals("Go back now", conditional.elseAction.getTitle(app).toString());
        assertEquals(3, ((Action.MultiAction) conditional.thenAction).actions.length);
    }

    @Test
    public void legacyShortcutWithArgsReadsItsSpacedUri() {
        // Id 69 wrote the intent uri raw, split at its spaces, after the count of spaces.
        String uri = "https://example.com/a b  c#Intent;action=android.intent.action.VIEW;end";
        // Builds the old frame by hand: id 69, the space count 3 (one in "a b", two in "b  c"),
        // the raw uri, the encoded title, then two null strings.
        ParcelBuffer old = new ParcelBuffer().beginWrite().writeInt(69).writeInt(3).writeString(uri)
                .writeString(Uri.encode("Old Shortcut")).writeString(null).writeString(null);
        Action action = Action.parse(AppUtils.bytesToHex(old.toBytes()));
        // The old id 69 is expected to read back as a ShortcutAction with id 78; the round trip
        // below then checks that form writes and reads cleanly.
        assertEquals(78, action.actionId);
        // The data string ends before "#Intent;", so the parser rebuilt the whole spaced uri
        // before reading the intent parameters.
        assertEquals("https://example.com/a b  c", ((Action.ShortcutAction) action).intent.getDataString());
        assertEquals("Old Shortcut", action.getTitle(app).toString());
        roundTrip(action);
    }

    @Test
    public void performBroadcastsTheActionToAndroidOnly() {
        Action shell = new Action.ShellCommandAction(true, false, "input keyevent 3");
        Action.perform(app, Action.getDefaultAction()); // default and none are dropped
        Action.perform(app, Action.getNoneAction());
        Action.perform(app, shell);
        // Robolectric records each broadcast the app sent; only the shell action may be among
        // them.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals(Constants.ACTION_PREFIX + "PERFORM_ACTION", intent.getAction());
        // The broadcast is limited to the "android" package.
        assertEquals("android", intent.getPackage());
        IntentBuilder in = new IntentBuilder(intent);
        assertTrue(in.beginRead());
        assertEquals(ser(shell), ser(in.readAction()));
    }

    @Test
    public void adjustVolumeReadsBackAsAdjustOfTheSameStream() {
        // An AdjustVolumeAction for stream 3 by -2 parses back as an AdjustAction with level 6 and
        // the same -2 step; levelText of level 6 must equal the label of stream 3, so the stream
        // is kept.
        Action action = Action.parse(ser(new Action.AdjustVolumeAction(3, -2)));
        Action.AdjustAction adjust = (Action.AdjustAction) action;
        assertEquals(6, adjust.level);
        assertEquals(-2, adjust.value);
        assertEquals(VolumeStreams.getStreamLabel(app, 3).toString(), Action.AdjustAction.levelText(app, adjust.level).toString());
    }

    @Test
    public void badInputReadsAsDefaultOrIsRefused() {
        assertSame(Action.getDefaultAction(), Action.parse(null));
        try {
            // 'g' is not a hex digit, so parsing is expected to throw rather than fall back.
            Action.parse("3g");
            fail("bad hex accepted");
        } catch (InvalidParameterException expected) {
        }
        // Valid hex whose bytes are not a known frame falls back to the default action instead of
        // throwing.
        assertSame(Action.getDefaultAction(), Action.parse(AppUtils.bytesToHex("999 ".getBytes())));

        Parcel parcel = Parcel.obtain();
        // A lone 7 is not a full frame; the creator is expected to return the default action.
        parcel.writeInt(7);
        parcel.setDataPosition(0);
        assertSame(Action.getDefaultAction(), Action.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void pickerFlagsDropTheirIds() {
        // An unknown flag yields an empty array rather than an error.
        assertEquals(0, Action.getActionsForFlag(42).length);
        Action[] all = Action.getActionsForFlag(0);
        Action[] flag2 = Action.getActionsForFlag(2);
        // Flag 2 is expected to drop exactly two entries, and the loop checks that ids 54 and 102
        // are among those dropped.
        assertEquals(all.length - 2, flag2.length);
        for (Action action : flag2)
            assertFalse(action.actionId == 54 || action.actionId == 102);
    }
}
