/*
 * Static helpers that run a task on the Swing event dispatch thread, either queued or with the
 * caller waiting until it finishes. Both run the task inline when already on that thread, because
 * SwingUtilities.invokeAndWait throws an Error when called from it.
 */
package com.talralia.aerobahn.util.aerobahnLauncher.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs work on the Swing event dispatch thread, at once when the caller is already on it.
 */
public class EventDispatchThreadExecutionUtility {

    private EventDispatchThreadExecutionUtility() {
    }

    public static void invokeNowOrLaterOnEDT(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Exceptions from the task arrive wrapped in InvocationTargetException when run through
     * invokeAndWait, but propagate unwrapped when the task runs inline.
     */
    public static void invokeAndWaitOnEDT(Runnable runnable) throws InterruptedException, InvocationTargetException {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeAndWait(runnable);
        }
    }
}
