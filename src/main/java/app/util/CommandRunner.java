package app.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.core.Action.ShellCommandAction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a shell command action's lines on a thread of its own: through "su" when the action asks
 * for root (its enabled flag), through "sh" otherwise. With showToast a toast tells how it ended:
 * the output (stdout and stderr) with toastOutput, else the title and the exit code. A shell that
 * cannot start reports its error as the output and -1 as the exit code.
 */
public class CommandRunner {
    /** Each running shell with its name and pid (null until the shell has told its pid). */
    private static final Map<Process, String[]> running = new HashMap<>();

    public static void runCommand(final ShellCommandAction action, final Context context, final Handler handler,
                                  final boolean showToast, final boolean toastOutput) {
        final String[] lines = action.getLines();
        if (lines == null || lines.length == 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                int exitCode = execute(action.enabled ? "su" : "sh", lines, output);
                Logger.log("Command exit " + exitCode + ": " + output);
                if (!showToast) return;
                final String text = toastOutput ? output.toString().trim()
                        : action.getTitle(context) + ": " + exitCode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /** Ends every command still running, with what its shell is running. */
    public static void stopAll() {
        synchronized (running) {
            for (Map.Entry<Process, String[]> entry : running.entrySet()) {
                if (entry.getValue() != null) killChildren(entry.getValue()[0], entry.getValue()[1]);
                entry.getKey().destroy();
            }
            running.clear();
        }
    }

    /**
     * Ends the shell's children through a shell of the same kind (a root shell's need root). The
     * shell is stopped first so that it runs no further line once its child ends; the pending
     * TERM ends it when it goes on.
     */
    private static void killChildren(String shell, String pid) {
        try {
            new ProcessBuilder(shell, "-c", "kill -STOP " + pid + "; pkill -P " + pid + "; kill " + pid
                    + "; kill -CONT " + pid).redirectErrorStream(true).start().waitFor();
        } catch (Throwable ignored) {
        }
    }

    /** Asks the shell for its pid and reads its first line: the pid, or what it says instead (su's refusal). */
    private static String firstLine(OutputStream in, InputStream out) throws java.io.IOException {
        try {
            in.write("echo $$\n".getBytes());
            in.flush();
        } catch (Throwable ignored) {
            // The shell has ended; its output tells why.
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = out.read()) >= 0; ) {
            line.write(b);
            if (b == '\n') break;
        }
        return line.toString();
    }

    private static int execute(String shell, String[] lines, StringBuilder output) {
        Process process = null;
        try {
            process = new ProcessBuilder(shell).redirectErrorStream(true).start();
            synchronized (running) {
                running.put(process, null);
            }
            final InputStream out = process.getInputStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            String first = firstLine(process.getOutputStream(), out);
            if (first.trim().matches("\\d+")) {
                synchronized (running) {
                    running.put(process, new String[] {shell, first.trim()});
                }
            } else bytes.write(first.getBytes());
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = out.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                    } catch (Throwable ignored) {
                    }
                }
            });
            reader.start();
            try (OutputStream in = process.getOutputStream()) {
                for (String line : lines) in.write((line + "\n").getBytes());
                in.write("exit\n".getBytes());
            } catch (Throwable ignored) {
                // The shell has ended before reading all lines; its exit code tells.
            }
            int exitCode = process.waitFor();
            // A child left running (a stopped command's, or one started with &) keeps the output
            // open, so the output is taken as it is a moment after the shell ends.
            reader.join(500);
            output.append(bytes.toString());
            return exitCode;
        } catch (Throwable e) {
            output.append(e.getMessage());
            return -1;
        } finally {
            if (process != null) {
                synchronized (running) {
                    running.remove(process);
                }
            }
        }
    }
}
