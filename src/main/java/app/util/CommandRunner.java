package app.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.core.Action.ShellCommandAction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a shell command action's lines on a thread of its own: through "su" when the action asks
 * for root (its enabled flag), through "sh" otherwise. With showToast a toast tells how it ended:
 * the output (stdout and stderr) with toastOutput, else the title and the exit code. A shell that
 * cannot start reports its error as the output and -1 as the exit code.
 */
public class CommandRunner {
    private static final List<Process> running = new ArrayList<>();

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
                        : action.getTitle2(context) + ": " + exitCode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /** Ends every command still running. */
    public static void stopAll() {
        synchronized (running) {
            for (Process process : running) process.destroy();
            running.clear();
        }
    }

    private static int execute(String shell, String[] lines, StringBuilder output) {
        Process process = null;
        try {
            process = new ProcessBuilder(shell).redirectErrorStream(true).start();
            synchronized (running) {
                running.add(process);
            }
            final InputStream out = process.getInputStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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
