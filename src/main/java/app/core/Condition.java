/*
 * Models rule conditions as a tree of Condition objects that can be described as text, written to
 * a ParcelStream, and rebuilt from one. Each node writes its numeric type id first and then its
 * own payload. read switches on that id and, for the And, Or and Not nodes, recurses to rebuild
 * the children in the order they were written. writeToParcel and CREATOR wrap that stream format
 * in a ParcelWrapper frame, so a whole tree travels as one Parcelable. getAllTypes offers one
 * default-built instance of each current type, and their describe falls back to the plain label
 * when the payload is missing.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.Constants;
import app.util.Formatter;
import app.util.LazyValue;
import app.util.Logger;
import app.util.PackageUtils;
import app.util.ParcelStream;
import app.util.ParcelWrapper;
import app.util.Expression;
import app.util.UserHelper;

import com.landetro.xedgepro.R;

/**
 * Base of every condition type. A subclass fixes its type id and label resource in the
 * constructor. When it carries data, it overrides write, and usually describe, to append that data
 * after the id.
 */
public abstract class Condition implements Constants, Parcelable
{
    /**
     * Holds one instance of each type that read can produce, 37 in all, leaving out the legacy id
     * 31 and the invalid id 0. They are built with null children or default payloads; create
     * supplies the array that get returns.
     */
    private static final LazyValue<Condition[]> CONDITION_TYPES = new LazyValue<Condition[]>()
    {
        @NonNull @Override protected Condition[] create()
        {
            return new Condition[]
            {
                new AndCondition(null, null),
                new OrCondition(null, null),
                new NotCondition(null),

                // Settings (14)
                new ScreenOnCondition(),
                new KeyguardOnCondition(),
                new AutoBrightnessCondition(),
                new AutoRotationCondition(),
                new WifiOnCondition(),
                new MobileDataOnCondition(),
                new LocationOnCondition(),
                new BluetoothOnCondition(),
                new NfcOnCondition(),
                new SyncOnCondition(),
                new WifiApOnCondition(),
                new AirplaneModeCondition(),
                new GestureEnabledCondition(),
                new KeyEnabledCondition(),

                // States (5)
                new PowerConnectedCondition(),
                new WifiConnectedCondition(),
                new NetConnectedCondition(),
                new HeadsetPluggedCondition(),
                new UsbPluggedCondition(),

                // Activity (3)
                new MusicActiveCondition(),
                new RingingCondition(),
                new OffHookCondition(),

                // Others (1)
                new OrientationCondition(false),

                // OS (3)
                new SoftKeyboardCondition(),
                new StatusBarShowingCondition(),
                new NavBarShowingCondition(),

                // Battery Level (1)
                new BatteryLevelCondition(),

                // Variable (1)
                new VariableCondition(),

                // Time period (4)
                new TimePeriodCondition(),
                new DayOfWeekCondition(),
                new DayOfMonthCondition(),
                new MonthCondition(),

                // Wi-Fi (1)
                new WifiNetworkCondition(),

                // App (1)
                new AppFocusedCondition()
            };
        }
    };

    /**
     * Returns the array built by CONDITION_TYPES. Its And, Or and Not entries have null children,
     * and the payload types hold default values such as zero, -1 or null.
     */
    public static Condition[] getAllTypes()
    {
        return CONDITION_TYPES.get();
    }

    /**
     * Rebuilds one condition, and recursively its children, from an int type id followed by the
     * payload that the matching write emitted. When FEATURE_ENABLED is false nothing is read and
     * an InvalidCondition is returned, so the stream position is left where it was.
     */
    public static @NonNull Condition read(@NonNull ParcelStream stream)
    {
        if (!FEATURE_ENABLED) { return new InvalidCondition(); }

        // The id is the value that the base write stored from nameRes. For every subclass this is
        // the first constructor argument, not a string resource.
        final int id = stream.readInt();
        Condition condition;
        switch (id)
        {
            case 1: // And
                // Java evaluates arguments left to right, so the left child is read before the
                // right, matching write, which emits left then right. For example, And(ScreenOn,
                // Not(WifiOn)) is the int sequence 1, 4, 3, 8.
                condition = new AndCondition(read(stream), read(stream));
                break;

            case 2: // Or
                condition = new OrCondition(read(stream), read(stream));
                break;

            case 3: // Not
                condition = new NotCondition(read(stream));
                break;

            case 4: // ScreenOn
                condition = new ScreenOnCondition();
                break;

            case 5: // KeyguardOn
                condition = new KeyguardOnCondition();
                break;

            case 6: // AutoBrightness
                condition = new AutoBrightnessCondition();
                break;

            case 7: // AutoRotation
                condition = new AutoRotationCondition();
                break;

            case 8: // WifiOn
                condition = new WifiOnCondition();
                break;

            case 9: // MobileDataOn
                condition = new MobileDataOnCondition();
                break;

            case 10: // LocationOn
                condition = new LocationOnCondition();
                break;

            case 11: // BluetoothOn
                condition = new BluetoothOnCondition();
                break;

            case 12: // NfcOn
                condition = new NfcOnCondition();
                break;

            case 13: // SyncOn
                condition = new SyncOnCondition();
                break;

            case 14: // WifiApOn
                condition = new WifiApOnCondition();
                break;

            case 15: // AirplaneMode
                condition = new AirplaneModeCondition();
                break;

            case 16: // GestureEnabled
                condition = new GestureEnabledCondition();
                break;

            case 17: // KeyEnabled
                condition = new KeyEnabledCondition();
                break;

            case 18: // PowerConnected
                condition = new PowerConnectedCondition();
                break;

            case 19: // WifiConnected
                condition = new WifiConnectedCondition();
                break;

            case 20: // NetConnected
                condition = new NetConnectedCondition();
                break;

            case 21: // HeadsetPlugged
                condition = new HeadsetPluggedCondition();
                break;

            case 22: // UsbPlugged
                condition = new UsbPluggedCondition();
                break;

            case 23: // MusicActive
                condition = new MusicActiveCondition();
                break;

            case 24: // Ringing
                condition = new RingingCondition();
                break;

            case 25: // OffHook
                condition = new OffHookCondition();
                break;

            case 26: // BatteryLevel
                // Two ints in write order: first the index into BatteryLevelCondition.OPERATORS,
                // then the level.
                condition = new BatteryLevelCondition(stream.readInt(), stream.readInt());
                break;

            case 27: // TimePeriod
                // The stream constructor reads four ints: start hour, start minute, end hour, end
                // minute.
                condition = new TimePeriodCondition(stream);
                break;

            case 28: // DayOfWeek
                condition = new DayOfWeekCondition(stream.readInt());
                break;

            case 29: // DayOfMonth
                condition = new DayOfMonthCondition(stream.readInt());
                break;

            case 30: // Months
                condition = new MonthCondition(stream.readInt());
                break;

            case 31: // WifiNetworkName
                // Legacy id 31 stored the SSID as a raw string, so it is read without Uri.decode
                // and converted straight to a WifiNetworkCondition. Any later write of the result
                // uses id 38 with an encoded SSID.
                condition = new WifiNetworkNameCondition(stream.readString()).toNetworkCondition();
                break;

            case 32: // AppFocused
                condition = new AppFocusedCondition(stream.readString());
                break;

            case 33: // Orientation
                // Written as 1 or 0; any nonzero value is taken as landscape.
                condition = new OrientationCondition(stream.readInt() != 0);
                break;

            case 34: // SoftKeyboard
                condition = new SoftKeyboardCondition();
                break;

            case 35: // StatusBarShowing
                condition = new StatusBarShowingCondition();
                break;

            case 36: // NavBarShowing
                condition = new NavBarShowingCondition();
                break;

            case 37: // Variable
                // The stream constructor reads a nullable variable expression, an operator string
                // and a nullable value expression, in that order.
                condition = new VariableCondition(stream);
                break;

            case 38: // WifiNetwork
                // Unlike id 31, the SSID here is Uri-decoded, because WifiNetworkCondition.write
                // encodes it.
                condition = new WifiNetworkCondition(stream);
                break;

            default:
                // Any payload that follows the unknown id is left unread, since its layout is not
                // known here.
                Logger.warn("Unknown condition id: " + id);
                condition = new InvalidCondition();
                break;
        }

        return condition;
    }

    /**
     * Despite its name, this holds the numeric type id passed as the first constructor argument.
     * write stores it and read switches on it, so each subclass's value must stay unique and
     * unchanged for stored data to load as the same type.
     */
    public final int nameRes;
    /**
     * String resource shown by getLabel and wrapped in parentheses by the default describe.
     */
    private final int labelRes;

    protected Condition(int nameRes, int labelRes)
    {
        this.nameRes = nameRes;
        this.labelRes = labelRes;
    }

    public String describe(@NonNull Context context)
    {
        // Gives "(<label>)". Composite nodes nest these, so an And of ScreenOn and Not(WifiOn)
        // describes as "((<screen label>) && (!(<wifi label>)))".
        return '(' + context.getString(labelRes) + ')';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public CharSequence getLabel(@NonNull Context context)
    {
        return context.getText(labelRes);
    }

    public void write(@NonNull ParcelStream stream)
    {
        // Writes only the type id. Subclasses with data call this first and then append their
        // payload, so read sees the id before the payload.
        stream.writeInt(nameRes);
    }

    @Override
    public void writeToParcel(final Parcel out, int flags)
    {
        // beginWrite and endWrite frame the condition inside the parcel. CREATOR reads the same
        // frame back with beginRead and endRead.
        final ParcelWrapper stream = new ParcelWrapper(out);
        stream.beginWrite();
        write(stream);
        stream.endWrite();
    }

    // ---------- FUNCTIONS (3) ----------

    public static final class NotCondition extends Condition
    {
        public final Condition negated;

        public NotCondition(@Nullable Condition negated)
        {
            // Type id 3. With a null child, describe falls back to the label, as it does for the
            // template in CONDITION_TYPES.
            super(3, R.string.condition_not);
            this.negated = negated;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            // Prefixes the child's text with "!" inside parentheses, for example "(!(<label>))".
            return negated == null ? super.describe(context) : "(!" + negated.describe(context) + ')';
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            // The id, then the single child subtree, which read rebuilds with one recursive call.
            super.write(stream);
            negated.write(stream);
        }
    }

    public static final class OrCondition extends Condition
    {
        public final Condition left;
        public final Condition right;

        public OrCondition(@Nullable Condition left, @Nullable Condition right)
        {
            // Type id 2. A null child on either side gives the label-only describe used by the
            // template.
            super(2, R.string.condition_or);
            this.left = left;
            this.right = right;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            // If either child is null, only the label is shown. Otherwise the two subtrees are
            // joined with " || " inside one pair of parentheses.
            return left == null || right == null ? super.describe(context) : '(' + left.describe(context) + " || " + right.describe(context) + ')';
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            // The id, then the whole left subtree, then the whole right subtree. This order must
            // match the left-to-right argument reads in read.
            super.write(stream);
            left.write(stream);
            right.write(stream);
        }
    }

    public static final class AndCondition extends Condition
    {
        public final Condition left;
        public final Condition right;

        public AndCondition(@Nullable Condition left, @Nullable Condition right)
        {
            // Type id 1, with the same null-child behaviour as OrCondition.
            super(1, R.string.condition_and);
            this.left = left;
            this.right = right;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            // Same shape as OrCondition, but the subtrees are joined with " && ".
            return left == null || right == null ? super.describe(context) : '('+ left.describe(context) + " && " + right.describe(context) + ')';
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            // Same prefix layout as OrCondition: 1, then the left subtree, then the right subtree.
            super.write(stream);
            left.write(stream);
            right.write(stream);
        }
    }

    // ---------- VARIABLE (1) ----------

    public static final class VariableCondition extends Condition
    {
        public static final String[] OPERATORS = new String[] { " == ", " > ", " >= ", " < ", " <= ", " != " };

        /**
         * Parsed forms of variableName and value. Each is created on first evaluation and reused
         * afterwards. They are not written to the stream, so a condition rebuilt by read parses
         * again on first use.
         */
        private Expression leftEvaluator = null;
        private Expression rightEvaluator = null;

        /**
         * Text parsed as the left Expression. It is null in the template, where describe shows
         * only the label.
         */
        private final String variableName;
        private final String operator;
        private final String value;

        private VariableCondition()
        {
            // Template constructor with all three parts null.
            this(null, null, null);
        }

        private VariableCondition(@NonNull ParcelStream stream)
        {
            // The field order here must mirror write: nullable name, non-null operator, nullable
            // value.
            this(stream.readNullableString(), stream.readString(), stream.readNullableString());
        }

        public VariableCondition(@Nullable String variableName, @Nullable String operator, @Nullable String value)
        {
            super(37, R.string.condition_variable);
            this.variableName = variableName;
            this.operator = operator;
            this.value = value;
        }

        /**
         * Parses variableName only on the first call. Evaluation against the given context runs on
         * every call, so only the parse is cached.
         */
        private int evaluateLeft(Expression.VariableContext source)
        {
            if (leftEvaluator == null)
            {
                leftEvaluator = Expression.parse(variableName);
            }

            return leftEvaluator.evaluate(source);
        }

        /**
         * Same lazy parse-then-evaluate as evaluateLeft, applied to value.
         */
        private int evaluateRight(Expression.VariableContext source)
        {
            if (rightEvaluator == null)
            {
                rightEvaluator = Expression.parse(value);
            }

            return rightEvaluator.evaluate(source);
        }

        @Override
        public String describe(@NonNull Context context)
        {
            // Wraps each side in its own parentheses: name "x", operator ">" and value "3" give
            // "((x) > (3))". With a null name, the label is shown instead.
            return variableName != null ? "((" + variableName + ") " + operator + " (" + value + "))" : super.describe(context);
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            super.write(stream);
            // The same three-field order that the stream constructor reads back.
            stream.writeNullableString(variableName).writeString(operator).writeNullableString(value);
        }

        /**
         * Evaluates the left expression first, then the right, and compares the two ints. With
         * operator "<=" and sides evaluating to 4 and 4, the result is true. An operator outside
         * the six switch cases throws a RuntimeException.
         */
        public boolean matches(@NonNull Expression.VariableContext source)
        {
            switch (operator)
            {
                case "==": return evaluateLeft(source) == evaluateRight(source);
                case ">": return evaluateLeft(source) > evaluateRight(source);
                case ">=": return evaluateLeft(source) >= evaluateRight(source);
                case "<": return evaluateLeft(source) < evaluateRight(source);
                case "<=": return evaluateLeft(source) <= evaluateRight(source);
                case "!=": return evaluateLeft(source) != evaluateRight(source);
                default: throw new RuntimeException("Invalid operator: " + operator);
            }
        }
    }

    // ---------- SETTINGS (1) ----------

    public static final class AutoRotationCondition extends Condition
    {
        public AutoRotationCondition()
        {
            // Type id 7 with no payload. Like the other no-payload types, it writes only its id
            // and describes itself as its label in parentheses.
            super(7, R.string.condition_auto_rotation);
        }
    }

    // =============================================================

    public static final class SoftKeyboardCondition extends Condition
    {
        public SoftKeyboardCondition()
        {
            // Type id 34, no payload.
            super(34, R.string.condition_soft_keyboard_showing);
        }
    }

    public static final class StatusBarShowingCondition extends Condition
    {
        public StatusBarShowingCondition()
        {
            // Type id 35, no payload.
            super(35, R.string.condition_status_bar_showing);
        }
    }

    public static final class NavBarShowingCondition extends Condition
    {
        public NavBarShowingCondition()
        {
            // Type id 36, no payload.
            super(36, R.string.condition_nav_bar_showing);
        }
    }

    // =============================================================

    public static final class AppFocusedCondition extends Condition
    {
        /**
         * Package name whose app label describe looks up; null in the template.
         */
        public final String pkgName;

        private AppFocusedCondition()
        {
            this(null);
        }

        public AppFocusedCondition(String pkgName)
        {
            super(32, R.string.condition_app_focused);
            this.pkgName = pkgName;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            // Starts as the raw package name, so a failed label lookup still yields readable text.
            String label = pkgName;
            try
            {
                // Looks the label up for the current user. Any Throwable is logged and the package
                // name is kept as the label.
                label = PackageUtils.getAppLabel(context.getPackageManager(), pkgName, UserHelper.getCurrentUserId()).toString();
            }
            catch (Throwable e)
            {
                Logger.error(e);
            }
            // Produces "(<app label> <focused text>)".
            return '(' + label + ' ' + context.getString(R.string.focused) + ')';
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            super.write(stream);
            // Written as a plain string, matching the readString in read for id 32.
            stream.writeString(pkgName);
        }
    }

    public static final class WifiNetworkCondition extends Condition
    {
        /**
         * The SSID is held decoded; it exists in Uri-encoded form only inside the stream.
         */
        public final String ssid;

        private WifiNetworkCondition()
        {
            // The cast selects the String constructor over the ParcelStream one, since a bare null
            // would match both and fail to compile.
            this((String) null);
        }

        public WifiNetworkCondition(@NonNull ParcelStream stream)
        {
            // Reverses the Uri.encode applied by write, so SSIDs containing spaces or reserved
            // characters round-trip intact.
            this(Uri.decode(stream.readString()));
        }

        public WifiNetworkCondition(String ssid)
        {
            super(38, R.string.condition_wifi_connected_to);
            this.ssid = ssid;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            // Produces "(<label>: <ssid>)", with the SSID shown decoded.
            return "(" + getLabel(context) + ": " + ssid + ')';
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            super.write(stream);
            // Written in escaped form, which the stream constructor decodes.
            stream.writeString(Uri.encode(ssid));
        }
    }

    public static final class WifiNetworkNameCondition extends Condition
    {
        // only read from old data, then converted to WifiNetworkCondition

        public final String ssid;

        /**
         * Private, so instances are created only inside Condition, by read for id 31.
         */
        private WifiNetworkNameCondition(String ssid)
        {
            super(31, R.string.condition_wifi_connected_to);
            this.ssid = ssid;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            return "(" + getLabel(context) + ": " + ssid + ')';
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            super.write(stream);
            // Writes id 31 with the raw SSID, the layout that read expects for this id.
            stream.writeString(ssid);
        }

        public WifiNetworkCondition toNetworkCondition()
        {
            // Carries the SSID over unchanged. The new object writes id 38 and encodes the SSID.
            return new WifiNetworkCondition(ssid);
        }
    }

    // ---------- TIME (4) ----------

    public static final class MonthCondition extends Condition
    {
        /**
         * Passed unchanged to Formatter.formatMonths and to the stream. The no-argument
         * constructor uses 0.
         */
        public final int months;

        public MonthCondition()
        {
            this(0);
        }

        public MonthCondition(int months)
        {
            super(30, R.string.condition_in_months);
            this.months = months;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            // Nests the formatted value in its own parentheses after the label:
            // "(<label>(<formatted months>))".
            return "(" + getLabel(context) + '(' + Formatter.formatMonths(months) + "))";
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            super.write(stream);
            // One int after the id, which read takes back for id 30.
            stream.writeInt(months);
        }
    }

    public static final class DayOfMonthCondition extends Condition
    {
        /**
         * Same pattern with id 29, but the formatter also receives the context.
         */
        public final int daysOfMonth;

        public DayOfMonthCondition()
        {
            this(0);
        }

        public DayOfMonthCondition(int daysOfMonth)
        {
            super(29, R.string.condition_in_days_of_month);
            this.daysOfMonth = daysOfMonth;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            return "(" + getLabel(context) + '(' + Formatter.formatDaysOfMonth(context, daysOfMonth) + "))";
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            super.write(stream);
            // One int after the id, which read takes back for id 29.
            stream.writeInt(daysOfMonth);
        }
    }

    public static final class DayOfWeekCondition extends Condition
    {
        /**
         * Same pattern with id 28; the no-argument constructor uses 0.
         */
        public final int daysOfWeek;

        private DayOfWeekCondition()
        {
            this(0);
        }

        public DayOfWeekCondition(int daysOfWeek)
        {
            super(28, R.string.condition_in_days_of_week);
            this.daysOfWeek = daysOfWeek;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            return "(" + getLabel(context) + '(' + Formatter.formatDaysOfWeek(daysOfWeek) + "))";
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            super.write(stream);
            // One int after the id, which read takes back for id 28.
            stream.writeInt(daysOfWeek);
        }
    }

    public static final class TimePeriodCondition extends Condition
    {
        /**
         * The four values are stored exactly as given, and describe and write pass them through
         * unchanged.
         */
        public final int startHour;
        public final int startMinute;
        public final int endHour;
        public final int endMinute;

        private TimePeriodCondition()
        {
            // Template with all zeros, which describes as "(00:00 - 00:00)".
            this(0, 0, 0, 0);
        }

        public TimePeriodCondition(int startHour, int startMinute, int endHour, int endMinute)
        {
            super(27, R.string.condition_time_period);

            this.startHour = startHour;
            this.startMinute = startMinute;
            this.endHour = endHour;
            this.endMinute = endMinute;
        }

        private TimePeriodCondition(@NonNull ParcelStream stream)
        {
            // Reads the four ints in the order write emits them.
            this(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
        }

        @Override
        public String describe(@NonNull Context context)
        {
            // Pads each single-digit part with a leading zero, so 9, 5, 17 and 30 give "(09:05 -
            // 17:30)".
            return new StringBuilder()
                    .append(startHour < 10 ? "(0" : "(").append(startHour)
                    .append(startMinute < 10 ? ":0" : ":").append(startMinute)
                    .append(endHour < 10 ? " - 0" : " - ").append(endHour)
                    .append(endMinute < 10 ? ":0" : ":").append(endMinute)
                    .append(')').toString();
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            super.write(stream);
            // After the id come start hour, start minute, end hour, end minute.
            stream.writeInt(startHour).writeInt(startMinute).writeInt(endHour).writeInt(endMinute);
        }
    }

    // ---------- BATTERY (1) ----------

    public static final class BatteryLevelCondition extends Condition
    {
        /**
         * Display strings selected by the operator index. Stored data refers to positions in this
         * array, so reordering it would change the meaning of existing conditions.
         */
        public static final String[] OPERATORS = new String[] { " == ", " > ", " >= ", " < ", " <= ", " != " };

        /**
         * An index into OPERATORS, not a symbol. The template uses -1 for both fields.
         */
        public final int operator;
        public final int level;

        private BatteryLevelCondition()
        {
            this(-1, -1);
        }

        public BatteryLevelCondition(int operator, int level)
        {
            super(26, R.string.condition_battery_level);
            this.operator = operator;
            this.level = level;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            // Operator 2 and level 30 give "(<label> >= 30)".
            return "(" + super.getLabel(context) + OPERATORS[operator] + level + ')';
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            super.write(stream);
            // The operator index, then the level, matching the two readInt calls for id 26.
            stream.writeInt(operator).writeInt(level);
        }
    }

    // ---------- MISC (1) ----------

    public static final class OrientationCondition extends Condition
    {
        /**
         * True for landscape, false for portrait; the template in CONDITION_TYPES uses false.
         */
        public final boolean landscape;

        public OrientationCondition(boolean landscape)
        {
            super(33, R.string.condition_orientation);
            this.landscape = landscape;
        }

        @Override
        public String describe(@NonNull Context context)
        {
            // Shows only the chosen orientation text, not the type label.
            return "(" + context.getString(landscape ? R.string.orientation_landscape : R.string.orientation_portrait) + ')';
        }

        @Override
        public void write(@NonNull ParcelStream stream)
        {
            super.write(stream);
            // Stored as 1 or 0 to fit the int-only stream.
            stream.writeInt(landscape ? 1 : 0);
        }
    }

    // ---------- CALLS (3) ----------

    public static final class OffHookCondition extends Condition
    {
        public OffHookCondition()
        {
            super(25, R.string.condition_off_hook);
        }
    }

    public static final class RingingCondition extends Condition
    {
        public RingingCondition()
        {
            super(24, R.string.condition_ringing);
        }
    }

    public static final class MusicActiveCondition extends Condition
    {
        public MusicActiveCondition()
        {
            super(23, R.string.condition_music_active);
        }
    }

    // ---------- STATES (5) ----------

    public static final class UsbPluggedCondition extends Condition
    {
        public UsbPluggedCondition()
        {
            super(22, R.string.condition_usb_plugged);
        }
    }

    public static final class HeadsetPluggedCondition extends Condition
    {
        public HeadsetPluggedCondition()
        {
            super(21, R.string.condition_headset_plugged);
        }
    }

    public static final class NetConnectedCondition extends Condition
    {
        public NetConnectedCondition()
        {
            super(20, R.string.condition_net_connected);
        }
    }

    public static final class WifiConnectedCondition extends Condition
    {
        public WifiConnectedCondition()
        {
            super(19, R.string.condition_wifi_connected);
        }
    }

    public static final class PowerConnectedCondition extends Condition
    {
        public PowerConnectedCondition()
        {
            super(18, R.string.condition_power_connected);
        }
    }

    // ---------- SETTINGS (11) ----------

    public static final class KeyEnabledCondition extends Condition
    {
        public KeyEnabledCondition()
        {
            super(17, R.string.condition_key_enabled);
        }
    }

    public static final class GestureEnabledCondition extends Condition
    {
        public GestureEnabledCondition()
        {
            super(16, R.string.condition_gesture_enabled);
        }
    }

    public static final class AirplaneModeCondition extends Condition
    {
        public AirplaneModeCondition()
        {
            super(15, R.string.condition_airplane_mode_on);
        }
    }

    public static final class WifiApOnCondition extends Condition
    {
        public WifiApOnCondition()
        {
            super(14, R.string.condition_wifi_ap_on);
        }
    }

    public static final class SyncOnCondition extends Condition
    {
        public SyncOnCondition()
        {
            super(13, R.string.condition_sync_on);
        }
    }

    public static final class NfcOnCondition extends Condition
    {
        public NfcOnCondition()
        {
            super(12, R.string.condition_nfc_on);
        }
    }

    public static final class BluetoothOnCondition extends Condition
    {
        public BluetoothOnCondition()
        {
            super(11, R.string.condition_bluetooth_on);
        }
    }

    public static final class LocationOnCondition extends Condition
    {
        public LocationOnCondition()
        {
            super(10, R.string.condition_location_on);
        }
    }

    public static final class MobileDataOnCondition extends Condition
    {
        public MobileDataOnCondition()
        {
            super(9, R.string.condition_mobile_data_on);
        }
    }

    public static final class WifiOnCondition extends Condition
    {
        public WifiOnCondition()
        {
            super(8, R.string.condition_wifi_on);
        }
    }

    public static final class AutoBrightnessCondition extends Condition
    {
        public AutoBrightnessCondition()
        {
            super(6, R.string.condition_auto_brightness);
        }
    }

    // ---------- SERVICE STATE (1) ----------

    public static final class KeyguardOnCondition extends Condition
    {
        public KeyguardOnCondition()
        {
            super(5, R.string.condition_keyguard_on);
        }
    }

    // ---------- SCREEN STATE (1) ----------

    public static final class ScreenOnCondition extends Condition
    {
        public ScreenOnCondition()
        {
            super(4, R.string.condition_screen_on);
        }
    }

    // ---------- INVALID (1) ----------

    public static final class InvalidCondition extends Condition
    {
        public InvalidCondition()
        {
            // Type id 0, which read never matches. Written back, it reads as an unknown id, which
            // yields another InvalidCondition.
            super(0, R.string.condition_invalid);
        }
    }

    // =============================================================

    public static final Parcelable.Creator<Condition> CREATOR = new Parcelable.Creator<Condition>()
    {
        @Override
        public Condition[] newArray(int size)
        {
            return new Condition[size];
        }

        @Override
        public Condition createFromParcel(Parcel in)
        {
            // Wraps the parcel so that the same stream format used by write applies.
            final ParcelWrapper stream = new ParcelWrapper(in);
            // When beginRead returns false, read is skipped and an InvalidCondition is returned.
            Condition condition = stream.beginRead() ? Condition.read(stream) : new InvalidCondition();

            // endRead runs in both branches, so it always pairs with beginRead.
            stream.endRead();
            return condition;
        }
    };
}
