/*
 * Appends timestamped entries, with stack traces when given, to a launcher-ui.log file under the
 * launcher home, and for fatal errors also shows a Swing error dialog that points at that file.
 * The global handler sends each uncaught throwable either to a plain log entry, for one narrow
 * JavaFX skin error, or to reportFatal. LOCK serialises both the lazy resolution of the log path
 * and every file write. Write failures are swallowed, so logging never throws to its caller.
 */
package com.dallero.launcher;

import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public final class LauncherDiagnostics {
    /**
     * Guards both the one-time path setup and each write; Java monitors are reentrant, so write
     * can call logFile while already holding it.
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile so that the unlocked fast-path read in logFile sees a fully published Path; it
     * stays null until the first log, dialog or getLogFile call.
     */
    private static volatile Path LOG_FILE;

    /**
     * Lazily resolve the log file path under the launcher home, so that
     * {@link LauncherPaths#home()} is only resolved on first use.
     */
    private static Path logFile() {
        // Double-checked locking: once set, the path is returned without taking LOCK.
        Path value = LOG_FILE;
        if (value != null) return value;
        synchronized (LOCK) {
            // Checked again under the lock because another thread may have set the path between
            // the unlocked read and entering the block.
            if (LOG_FILE == null) {
                LOG_FILE = LauncherPaths.resolve("logs").resolve("launcher-ui.log");
            }
            return LOG_FILE;
        }
    }

    private LauncherDiagnostics() {
    }

    /**
     * Replaces the JVM-wide default handler, so it covers every thread that has no handler of its
     * own; a later call replaces this one.
     */
    public static void installGlobalExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Guards a null thread so the message can still be built.
                String threadName = thread == null ? "unknown-thread" : thread.getName();
                if (isBenignJavaFxSkinError(throwable)) {
                    // Log known harmless JavaFX skin errors without popping a
                    // blocking error dialog.
                    log("Suppressed benign JavaFX skin error on " + threadName + ".", throwable);
                    return;
                }
                reportFatal("Unhandled launcher error on " + threadName + ".", throwable);
            }
        });
    }

    /**
     * Identify JavaFX skin-internal NPEs that are treated as harmless: only
     * NPEs whose message mentions {@code dragStart} and whose stack contains
     * a frame from a class in {@code javafx.scene.control.skin.} ending in
     * {@code SliderSkin} or {@code ScrollBarSkin} get suppressed.
     * Every other error is still surfaced to the user.
     */
    private static boolean isBenignJavaFxSkinError(Throwable throwable) {
        // Only the top-level throwable is checked, so an NPE wrapped as the cause of another
        // exception is still reported as fatal.
        if (!(throwable instanceof NullPointerException)) {
            return false;
        }
        String message = throwable.getMessage();
        if (message == null || !message.contains("dragStart")) {
            return false;
        }
        // The first matching frame ends the scan, wherever it sits in the trace; an empty trace
        // returns false.
        for (StackTraceElement frame : throwable.getStackTrace()) {
            String className = frame.getClassName();
            if (className == null) {
                continue;
            }
            if (className.startsWith("javafx.scene.control.skin.")
                    && (className.endsWith("SliderSkin") || className.endsWith("ScrollBarSkin"))) {
                return true;
            }
        }
        return false;
    }

    public static void log(String message) {
        write(message, null);
    }

    public static void log(String message, Throwable throwable) {
        write(message, throwable);
    }

    /**
     * The log entry is written before the headless check, so headless runs still get the full
     * record even though no dialog can be shown.
     */
    public static void reportFatal(String message, Throwable throwable) {
        write(message, throwable);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }

        StringBuilder dialogText = new StringBuilder();
        // A null message falls back to a generic title instead of printing "null".
        dialogText.append(message == null ? "Launcher failed." : message);
        dialogText.append("\n\nDetails were written to:\n");
        // Shown absolute and normalised so the user sees the full location even when the launcher
        // home was set as a relative path.
        dialogText.append(logFile().toAbsolutePath().normalize().toString());
        // Only a non-blank exception message is added, trimmed; the stack trace goes to the log
        // file alone.
        if (throwable != null && throwable.getMessage() != null && !throwable.getMessage().trim().isEmpty()) {
            dialogText.append("\n\n");
            dialogText.append(throwable.getMessage().trim());
        }

        // The modal dialog blocks the calling thread until the user closes it; a null parent
        // places it with no owner window.
        JOptionPane.showMessageDialog(null, dialogText.toString(), "AitoClient Launcher", JOptionPane.ERROR_MESSAGE);
    }

    public static Path getLogFile() {
        return logFile();
    }

    /**
     * Each entry is built and written inside LOCK, so entries from concurrent threads never
     * interleave in the file.
     */
    private static void write(String message, Throwable throwable) {
        synchronized (LOCK) {
            try {
                Path target = logFile();
                Path parent = target.getParent();
                if (parent != null) {
                    // Recreates the logs directory on every write, so a deleted folder is restored
                    // on the next entry.
                    Files.createDirectories(parent);
                }

                StringBuilder payload = new StringBuilder();
                // Local time with millisecond precision; a fresh formatter is built for each
                // entry.
                payload.append('[')
                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                        .append("] ")
                        .append(message == null ? "Launcher diagnostics event." : message)
                        .append(System.lineSeparator());

                // The trace, including any causes printStackTrace prints, is rendered to a string
                // so the whole entry goes out in a single write.
                if (throwable != null) {
                    StringWriter stackTraceWriter = new StringWriter();
                    PrintWriter printer = new PrintWriter(stackTraceWriter);
                    throwable.printStackTrace(printer);
                    printer.flush();
                    payload.append(stackTraceWriter.toString());
                    // Ensures the next entry starts on its own line.
                    if (!stackTraceWriter.toString().endsWith(System.lineSeparator())) {
                        payload.append(System.lineSeparator());
                    }
                }

                // CREATE plus APPEND creates the file on first use and never truncates earlier
                // entries; text is stored as UTF-8.
                Files.write(
                    target,
                    payload.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
                );
            } catch (Exception ignored) {
                // Diagnostics must never take the launcher down.
            }
        }
    }
}
