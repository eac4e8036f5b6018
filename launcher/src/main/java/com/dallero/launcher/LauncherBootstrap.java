package com.dallero.launcher;

import java.awt.GraphicsEnvironment;

public final class LauncherBootstrap {
    private LauncherBootstrap() {
    }

    /**
     * The global handler is installed before anything else, so failures on any thread from here on
     * reach the log and, with a display, a dialog.
     */
    public static void main(String[] args) {
        LauncherDiagnostics.installGlobalExceptionHandler();

        // Both test-mode switches return before the headless check and before any UI class is
        // touched.
        for (String argument : args) {
            if ("--test-mode".equals(argument)) {
                System.out.println("AitoClient Launcher: --test-mode active, UI bootstrap skipped.");
                return;
            }
        }

        if (Boolean.getBoolean("aitoclient.launcher.testMode")) {
            System.out.println("AitoClient Launcher: test mode active, UI bootstrap skipped.");
            return;
        }

        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("AitoClient Launcher: headless environment detected, skipping UI bootstrap.");
            return;
        }

        // The failure is logged and shown first, then rethrown, so the main thread still ends
        // abnormally. This thread's own handler then skips that one failure, which the global
        // handler would otherwise report a second time, and passes any other on as before.
        try {
            LauncherApplication.launchUi(args);
        } catch (Throwable throwable) {
            LauncherDiagnostics.reportFatal("Launcher bootstrap failed.", throwable);
            Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable uncaught) {
                    if (uncaught != throwable) {
                        thread.getThreadGroup().uncaughtException(thread, uncaught);
                    }
                }
            });
            throw throwable;
        }
    }
}
