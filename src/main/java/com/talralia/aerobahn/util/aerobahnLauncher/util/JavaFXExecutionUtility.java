/*
 * A static helper that runs a task on the JavaFX application thread: inline when already on it,
 * otherwise queued with Platform.runLater without waiting.
 */
package com.talralia.aerobahn.util.aerobahnLauncher.util;

import javafx.application.Platform;

/**
 * Runs work on the JavaFX application thread, at once when the caller is already on it.
 */
public class JavaFXExecutionUtility {

    private JavaFXExecutionUtility() {
    }

    public static void invokeNowOrLater(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}
