/*
 * Checks conditions and variables: a condition tree's text, its Parcel and DataBuffer round trips,
 * the evaluation of variable conditions and of SetVariableAction against a map of variables, each
 * operator's result, error messages, and the fallback for unknown types. Each test fills the
 * variables map, and scope looks names up in it, so what apply changes can be read back from the
 * same map.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import app.util.ClipEntry;
import app.util.DataBuffer;
import app.util.Expression;

import com.landetro.xedgepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConditionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, ClipEntry> variables = new HashMap<>();
    /**
     * Each variable lookup in these tests goes to the map; a name not in it looks up as null.
     */
    private final Expression.VariableContext scope = variables::get;

    @Test
    public void conditionTreeWritesReadsAndDescribesItself() {
        Condition tree = new Condition.OrCondition(
                new Condition.AndCondition(new Condition.TimePeriodCondition(9, 5, 17, 30),
                        new Condition.VariableCondition("count", "<=", "limit - 1")),
                new Condition.NotCondition(new Condition.ScreenOnCondition()));
        String text = tree.describe(context);
        // describe wraps every operand and every node in parentheses and writes times as two-digit
        // hours and minutes, so 9:05 shows as 09:05.
        assertEquals("(((09:05 - 17:30) && ((count) <= (limit - 1))) || (!("
                + context.getString(R.string.condition_screen_on) + ")))", text);

        Parcel parcel = Parcel.obtain();
        tree.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Both copies are compared by describe text, which covers every node of the tree.
        assertEquals(text, Condition.CREATOR.createFromParcel(parcel).describe(context));
        parcel.recycle();

        DataBuffer stream = new DataBuffer().beginWrite();
        tree.write(stream);
        // The buffer is committed before Condition.read starts on it.
        stream.commit();
        assertEquals(text, Condition.read(stream).describe(context));
    }

    @Test
    public void variablesEvaluateThroughConditionAndSetAction() {
        variables.put("count", new ClipEntry(4));
        variables.put("limit", new ClipEntry(6));
        Condition.VariableCondition below = new Condition.VariableCondition("count", "<=", "limit - 1");
        assertTrue(below.matches(scope));
        Action.SetVariableAction add = (Action.SetVariableAction) Action.parse(Action.serialize(
                new Action.SetVariableAction("count", "+=", "limit * 2 - (count % 3)")));
        // With count 4 and limit 6: 6 * 2 - (4 % 3) = 12 - 1 = 11, and += gives 4 + 11 = 15.
        assertEquals(15, add.apply(scope));
        assertEquals(15, variables.get("count").value);
        // count is now 15, and 15 <= 6 - 1 is false.
        assertFalse(below.matches(scope));
    }

    @Test
    public void everyOfferedOperatorMatchesOnceTrimmed() {
        variables.put("a", new ClipEntry(5));
        // "10 / 2" evaluates to 5, equal to a, so each flag is the result of comparing 5 with 5
        // under operator i.
        boolean[] expected = { true, false, true, false, true, false };
        for (int i = 0; i < expected.length; ++i) {
            // Entries in OPERATORS are trimmed before use, so any spaces around them are not part
            // of the operator.
            String operator = Condition.VariableCondition.OPERATORS[i].trim();
            assertEquals(operator, expected[i], new Condition.VariableCondition("a", operator, "10 / 2").matches(scope));
        }
    }

    @Test
    public void badExpressionsAreReportedAndLeaveTheVariable() {
        variables.put("count", new ClipEntry(3));
        try {
            new Action.SetVariableAction("count", "+=", "count +").apply(scope);
            fail("bad expression accepted");
        } catch (IllegalArgumentException expected) {
            // The message must quote the bad expression.
            assertTrue(expected.getMessage(), expected.getMessage().contains("\"count +\""));
        }
        // The failed apply leaves count at 3.
        assertEquals(3, variables.get("count").value);
        try {
            new Condition.VariableCondition("missing", "==", "1").matches(scope);
            fail("unknown variable accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("missing"));
        }
    }

    @Test
    public void unknownOrMissingConditionReadsAsInvalid() {
        DataBuffer stream = new DataBuffer().beginWrite().writeInt(99);
        stream.commit();
        // Type 99 is unknown, so read returns a condition whose nameRes is 0.
        assertEquals(0, Condition.read(stream).nameRes);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(7);
        parcel.setDataPosition(0);
        // A parcel holding only 7 is expected to give the same nameRes-0 condition.
        assertEquals(0, Condition.CREATOR.createFromParcel(parcel).nameRes);
        parcel.recycle();
    }
}
