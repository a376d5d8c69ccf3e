package app.util;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Bit masks of days and months as text, the labels their pickers show, and the current time.
 * Bit i of a mask is label i: for days of the week Calendar day i + 1 (bit 0 Sunday), for
 * months Calendar month i (bit 0 January), for days of the month day i + 1.
 */
public class Formatter {
    private final Calendar now = Calendar.getInstance();

    /** The time is taken when the Formatter is made, so hour and minute agree. */
    public Formatter() {
    }

    public int getHour() {
        return now.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return now.get(Calendar.MINUTE);
    }

    /** "Mon, Wed" for bits 1 and 3; an empty mask gives "". */
    public static String formatDaysOfWeek(int mask) {
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        return join(copy(names, 1, 7), mask);
    }

    public static String formatMonths(int mask) {
        return join(copy(DateFormatSymbols.getInstance().getShortMonths(), 0, 12), mask);
    }

    public static String formatDaysOfMonth(Context context, int mask) {
        return join(dayOfMonthLabels(context), mask);
    }

    public static String[] dayOfWeekLabels() {
        return copy(DateFormatSymbols.getInstance().getWeekdays(), 1, 7);
    }

    public static String[] monthLabels() {
        return copy(DateFormatSymbols.getInstance().getMonths(), 0, 12);
    }

    /** "1" to "31", numbers in the context's locale. */
    public static String[] dayOfMonthLabels(Context context) {
        NumberFormat format = NumberFormat.getIntegerInstance(context.getResources().getConfiguration().locale);
        String[] labels = new String[31];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = format.format(i + 1);
        }
        return labels;
    }

    private static String[] copy(String[] names, int from, int count) {
        String[] result = new String[count];
        System.arraycopy(names, from, result, 0, count);
        return result;
    }

    private static String join(String[] labels, int mask) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if ((mask & (1 << i)) == 0) continue;
            if (out.length() != 0) out.append(", ");
            out.append(labels[i]);
        }
        return out.toString();
    }
}
