package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.util.Constants;
import app.util.FileStore;
import app.util.ParcelStream;
import app.util.ParcelWrapper;

/**
 * An action run at a time of day: every chosen weekday (WeekSchedule) or on the chosen days of
 * the chosen months (DateSchedule). Bit i of weekday is Calendar day i + 1; bit i of months is
 * month i; bit i of days is day i + 1.
 */
public abstract class Schedule {
    public Action action = Action.getNoneAction();
    public boolean enabled = true;
    public int hour = 8;
    public int minute = 0;
    public String name;

    public String getTimeText() {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** The name, or the time when it has none. */
    public String getTitle() {
        return name != null ? name : getTimeText();
    }

    protected abstract int type();

    /** True when the schedule runs on the day of the calendar. */
    protected abstract boolean isDay(Calendar day);

    /**
     * The first time after now (ms) at which the schedule is due, or -1 when no day of the next
     * four years is one of its days.
     */
    public long nextTime(long now) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        if (day.getTimeInMillis() <= now) day.add(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 4 * 366; ++i, day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (isDay(day)) return day.getTimeInMillis();
        }
        return -1;
    }

    /** The fields of the schedule's days, written between the time and the action. */
    protected abstract void writeDays(ParcelStream out);

    protected abstract void readDays(ParcelStream in);

    protected void write(ParcelStream out) {
        out.writeInt(type()).writeNullableString(name).writeInt(enabled ? 1 : 0).writeInt(hour).writeInt(minute);
        writeDays(out);
        out.writeAction(action);
    }

    void readFields(ParcelStream in) {
        name = in.readNullableString();
        enabled = in.readInt() != 0;
        hour = in.readInt();
        minute = in.readInt();
    }

    static Schedule read(ParcelStream in) {
        Schedule schedule = in.readInt() == 2 ? new DateSchedule() : new WeekSchedule();
        schedule.readFields(in);
        schedule.readDays(in);
        schedule.action = in.readAction();
        return schedule;
    }

    public static class WeekSchedule extends Schedule {
        /** Every day by default. */
        public int weekday = 0x7f;

        @Override
        protected int type() {
            return 1;
        }

        @Override
        protected boolean isDay(Calendar day) {
            return (weekday & (1 << (day.get(Calendar.DAY_OF_WEEK) - 1))) != 0;
        }

        @Override
        protected void writeDays(ParcelStream out) {
            out.writeInt(weekday);
        }

        @Override
        protected void readDays(ParcelStream in) {
            weekday = in.readInt();
        }
    }

    public static class DateSchedule extends Schedule {
        /** Every month, on the first day, by default. */
        public int months = 0xfff;
        public int days = 1;

        @Override
        protected int type() {
            return 2;
        }

        @Override
        protected boolean isDay(Calendar day) {
            return (months & (1 << day.get(Calendar.MONTH))) != 0 && (days & (1 << (day.get(Calendar.DAY_OF_MONTH) - 1))) != 0;
        }

        @Override
        protected void writeDays(ParcelStream out) {
            out.writeInt(months).writeInt(days);
        }

        @Override
        protected void readDays(ParcelStream in) {
            months = in.readInt();
            days = in.readInt();
        }
    }

    /**
     * The saved schedules, loaded from their file on construction. Saving tells the system side,
     * whose instance reloads.
     */
    public static class ScheduleList extends IntentHandler implements Parcelable, Constants {
        static final String FILE_PATH = PREFS_DIR + "schedules";

        protected final ArrayList<Schedule> list = new ArrayList<>();

        public ScheduleList() {
            super(ACTION_PREFIX + "SCHEDULES");
            load();
        }

        protected void load() {
            list.clear();
            new FileStore(FILE_PATH).readRecords(in -> list.add(read(in)));
        }

        public Schedule get(int index) {
            return list.get(index);
        }

        public int size() {
            return list.size();
        }

        public void add(Schedule schedule) {
            list.add(schedule);
        }

        public void remove(int index) {
            list.remove(index);
        }

        public void moveUp(int index) {
            if (index > 0) list.add(index - 1, list.remove(index));
        }

        public void moveDown(int index) {
            if (index + 1 < list.size()) list.add(index + 1, list.remove(index));
        }

        public void save(Context context) {
            FileStore store = new FileStore(FILE_PATH).beginWrite();
            for (Schedule schedule : list) {
                schedule.write(store);
                store.endEntry();
            }
            store.commit();
            sendIntent(context, new Intent());
        }

        @Override
        protected void handleIntent(Intent intent) {
            load();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelWrapper out = new ParcelWrapper(dest).beginWrite();
            out.writeInt(list.size());
            for (Schedule schedule : list) schedule.write(out);
            out.endWrite();
        }

        public static final Creator<ScheduleList> CREATOR = new Creator<ScheduleList>() {
            @Override
            public ScheduleList createFromParcel(Parcel source) {
                ScheduleList schedules = new ScheduleList();
                schedules.list.clear();
                ParcelWrapper in = new ParcelWrapper(source);
                if (in.beginRead()) {
                    for (int i = in.readInt(); i > 0; --i) schedules.list.add(read(in));
                }
                in.endRead();
                return schedules;
            }

            @Override
            public ScheduleList[] newArray(int size) {
                return new ScheduleList[size];
            }
        };
    }

    /**
     * The system side's copy of the schedules: it loads the file and reloads when the app saves.
     */
    public static class SystemScheduleList extends ScheduleList {
        private Runnable onChanged;

        /** Runs after each reload, so the system side can set its next alarm. */
        public void setOnChanged(Runnable onChanged) {
            this.onChanged = onChanged;
        }

        @Override
        protected void handleIntent(Intent intent) {
            super.handleIntent(intent);
            if (onChanged != null) onChanged.run();
        }
    }
}
