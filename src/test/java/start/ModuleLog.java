package start;

import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The log lines written since a mark, from the host's log: Logger keeps only its last 200 lines. */
public final class ModuleLog {
    private ModuleLog() {
    }

    public static int mark() {
        return ShadowLog.getLogsForTag("XEdge").size();
    }

    public static String since(int mark) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("XEdge");
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : items.subList(mark, items.size())) logs.append(item.msg).append('\n');
        return logs.toString();
    }
}
