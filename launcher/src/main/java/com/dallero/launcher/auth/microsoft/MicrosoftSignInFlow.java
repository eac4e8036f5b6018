/*
 * Runs Microsoft browser sign-in as a JavaFX Task on its own daemon thread and publishes a status
 * text and the current task as observable properties. start() first cancels any earlier task, then
 * builds a task whose call() hands the work to authService.authenticateWithBrowser. Status updates
 * from that call are moved onto the JavaFX application thread. Cancellation is read from the
 * task's own cancelled flag. cancel() and start() both clear the task and device-code properties,
 * and failures other than cancellation are written to the launcher diagnostics log.
 */
package com.dallero.launcher.auth.microsoft;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.account.AccountProfile;

import java.util.concurrent.CancellationException;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

/**
 * Wraps the browser sign-in task together with its worker thread and
 * cancellation handling, exposing status and the active task as properties.
 */
public final class MicrosoftSignInFlow {

    private final MicrosoftAuthService authService;
    private final StringProperty status = new SimpleStringProperty("");
    private final ObjectProperty<DeviceCodeInfo> deviceCode = new SimpleObjectProperty<>();
    private final ObjectProperty<Task<AccountProfile>> activeTask = new SimpleObjectProperty<>();

    public MicrosoftSignInFlow(MicrosoftAuthService authService) {
        if (authService == null) {
            throw new IllegalArgumentException("authService is required");
        }
        this.authService = authService;
    }

    public StringProperty statusProperty() {
        return status;
    }

    public ObjectProperty<DeviceCodeInfo> deviceCodeProperty() {
        return deviceCode;
    }

    public ObjectProperty<Task<AccountProfile>> activeTaskProperty() {
        return activeTask;
    }

    /**
     * Because cancel() clears activeTask, this turns false as soon as cancel() runs, even if the
     * old worker thread has not yet finished.
     */
    public boolean isRunning() {
        Task<AccountProfile> task = activeTask.get();
        return task != null && task.isRunning();
    }

    public Task<AccountProfile> start() {
        // Signals any running earlier task to stop and drops it from activeTask, so the properties
        // only ever describe the task created below.
        cancel();
        deviceCode.set(null);
        setStatus("Opening Microsoft sign-in in your browser...");
        Task<AccountProfile> task = new Task<AccountProfile>() {
            @Override
            protected AccountProfile call() throws Exception {
                // Captured so the anonymous cancellation signal below can read this task's
                // cancelled flag and not that of an outer object.
                final Task<AccountProfile> currentTask = this;
                return authService.authenticateWithBrowser(new MicrosoftAuthProgressListener() {
                    @Override
                    public void onStatusChanged(final String statusText) {
                        // The listener is called on the worker thread, while the status property
                        // is meant for the JavaFX thread, so the update is posted there with
                        // Platform.runLater.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                setStatus(statusText);
                            }
                        });
                    }

                    @Override
                    public void onDeviceCodeReceived(DeviceCodeInfo info) {
                        // Browser callback flow expects no device code prompt.
                    }
                }, new MicrosoftAuthService.CancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        // Turns true once task.cancel() has run, for example through cancel() or a
                        // later start(), letting the auth service see that the user gave up.
                        return currentTask.isCancelled();
                    }
                });
            }
        };
        task.setOnFailed(event -> {
            Throwable failure = task.getException();
            // A cancelled sign-in is an expected outcome and is not logged as a failure.
            if (failure instanceof CancellationException) {
                return;
            }
            LauncherDiagnostics.log("Microsoft browser sign-in failed in MicrosoftSignInFlow.", failure);
        });
        activeTask.set(task);
        Thread worker = new Thread(task, "aitoclient-microsoft-signin-flow");
        // A daemon thread does not keep the JVM alive, so closing the launcher during a pending
        // browser sign-in can still exit.
        worker.setDaemon(true);
        worker.start();
        return task;
    }

    public void cancel() {
        Task<AccountProfile> task = activeTask.get();
        // Only a running task is cancelled, but the reference is cleared in every case, so a
        // finished or failed task is also forgotten.
        if (task != null && task.isRunning()) {
            task.cancel();
        }
        activeTask.set(null);
        deviceCode.set(null);
    }

    private void setStatus(String value) {
        // Null is stored as an empty string, so bound labels never show "null".
        status.set(value == null ? "" : value);
    }
}
