/*
 * Moves a staged jar over a live jar path and then, unless told not to, starts a new process. main
 * reads the arguments, waits 1.2 seconds, swaps the files and relaunches, exiting 0 on success, 1
 * on any failure and 2 when fewer than two arguments are given. Each step is reported through log,
 * which prints and appends to updater.log.
 */
package com.dallero.updater;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Standalone launcher updater.
 * Replaces the target jar path with the staged jar, optionally restarts java.
 */
public final class AitoUpdaterMain {

    private AitoUpdaterMain() {
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            log("Usage: java -jar AitoLauncher-updater.jar <stagingJar> <liveJar> [<execCommand...>]");
            System.exit(2);
            return;
        }

        Path staged = Paths.get(args[0]);
        Path target = Paths.get(args[1]);

        // A third argument of --no-relaunch turns relaunching off and ignores any later arguments;
        // any other third argument starts a command taken as-is from args[2] onward.
        boolean relaunch = true;
        List<String> execCommand = new ArrayList<>();
        if (args.length > 2) {
            if ("--no-relaunch".equals(args[2])) {
                relaunch = false;
            } else {
                execCommand.addAll(Arrays.asList(args).subList(2, args.length));
            }
        }
        // With no command given, the default runs the swapped jar as java -jar plus the absolute
        // target path.
        if (relaunch && execCommand.isEmpty()) {
            execCommand.add(detectJavaExecutable());
            execCommand.add("-jar");
            execCommand.add(target.toAbsolutePath().toString());
        }

        try {
            Thread.sleep(1200L);

            if (!Files.exists(staged)) {
                throw new IOException("Staging jar missing: " + staged.toAbsolutePath());
            }
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }

            // ATOMIC_MOVE may be unsupported, for example across file stores, so any exception
            // retries as a plain replacing move, whose own failure reaches the outer handler.
            try {
                Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
            }
            log("Swapped launcher jar -> " + target.toAbsolutePath());

            if (relaunch) {
                log("Relaunching with: " + execCommand);
                ProcessBuilder pb = new ProcessBuilder(execCommand);
                pb.inheritIO();
                // start does not wait for the child, so the updater exits right after while the
                // relaunched process keeps running with the inherited streams.
                pb.start();
            }

            System.exit(0);

        } catch (Exception e) {
            log("Updater failed: " + e.toString());
            System.exit(1);
        }
    }

    private static String detectJavaExecutable() {
        String javaHome = System.getProperty("java.home");
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        // On Windows, javaw.exe is chosen; if it is not a file under java.home, the bare name is
        // returned for a PATH lookup.
        String javaBin = windows ? "javaw.exe" : "java";
        File f = new File(javaHome, "bin" + File.separator + javaBin);
        if (f.isFile()) {
            return f.getAbsolutePath();
        }
        return windows ? "javaw" : "java";
    }

    private static void log(String msg) {
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String line = "[" + ts + "] [updater] " + msg;
        System.out.println(line);

        try {
            File logFile = defaultLogFile();
            File parent = logFile.getParentFile();
            if (parent != null) parent.mkdirs();
            // The file is reopened in append mode for each message; an IOException loses only the
            // file copy, since the line was already printed.
            try (FileWriter fw = new FileWriter(logFile, true); PrintWriter out = new PrintWriter(fw)) {
                out.println(line);
            }
        } catch (IOException ignored) {
        }
    }

    private static File defaultLogFile() {
        String home = System.getProperty("user.home", ".");
        return new File(home + File.separator + ".aitoclient" + File.separator + "updater.log");
    }
}
