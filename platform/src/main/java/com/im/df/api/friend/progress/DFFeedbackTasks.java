package com.im.df.api.friend.progress;

import com.im.commons.progress.DFFeedback;

import java.util.concurrent.Future;

/**
 * Ties background tasks to the feedback that reports them: cancelling the feedback cancels the
 * task.
 */
public final class DFFeedbackTasks {

    private static final DFFeedbackTasks INSTANCE = new DFFeedbackTasks();

    private DFFeedbackTasks() {
    }

    public static DFFeedbackTasks getInstance() {
        return INSTANCE;
    }

    public void registerTask(DFFeedback feedback, Future<?> task) {
        feedback.addPropertyChangeListener(evt -> {
            if ("cancel".equals(evt.getPropertyName())) {
                // true also interrupts the task when it is already running.
                task.cancel(true);
            }
        });
        // Checked after the listener is added, so a cancel that comes between the two steps is not
        // lost.
        if (feedback.isCancelled()) {
            task.cancel(true);
        }
    }
}
