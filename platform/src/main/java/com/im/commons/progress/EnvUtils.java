/*
 * Builds read-only and read-write operation environments around a feedback that logs messages and
 * notifies its listeners. createDefaultEnvironmentRO starts a new feedback, while createRWFromRO
 * reuses the feedback of the environment it is given and pairs it with a lock. Feedback tracks
 * cancelled and finished flags, and once it has finished, a cancel does nothing.
 */
package com.im.commons.progress;

import com.google.common.base.Preconditions;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates environments for operations.
 */
public final class EnvUtils {

    private static final Logger LOG = Logger.getLogger(EnvUtils.class.getName());

    private EnvUtils() {
    }

    /**
     * A read-only environment with a new feedback named after the operation.
     */
    public static DFEnvironmentRO createDefaultEnvironmentRO(String displayName, boolean cancellable) {
        // Each call makes a new Feedback, so two environments made here never share cancel or
        // finish state.
        return new EnvRO(new Feedback(displayName, cancellable));
    }

    /**
     * A read-write environment with the feedback of the given one and the given lock; a null lock
     * keeps the lock of a read-write environment.
     */
    public static DFEnvironmentRW createRWFromRO(DFEnvironmentRO env, DFLock lock) {
        Preconditions.checkNotNull(env, "env");
        // The lock falls back only when it is null; a read-only environment with a null lock gives
        // a read-write environment whose lock is null.
        if (lock == null && env instanceof DFEnvironmentRW) {
            lock = ((DFEnvironmentRW) env).getLock();
        }
        // The result has the same feedback object, so cancelling or finishing through it reaches
        // the listeners of the source environment.
        return new EnvRW(env.getFeedback(), lock);
    }

    private static class EnvRO implements DFEnvironmentRO {

        private final DFFeedback feedback;

        EnvRO(DFFeedback feedback) {
            this.feedback = feedback;
        }

        @Override
        public DFFeedback getFeedback() {
            return feedback;
        }
    }

    private static final class EnvRW extends EnvRO implements DFEnvironmentRW {

        private final DFLock lock;

        EnvRW(DFFeedback feedback, DFLock lock) {
            super(feedback);
            this.lock = lock;
        }

        @Override
        public DFLock getLock() {
            return lock;
        }
    }

    /**
     * Logs the messages and fires "message", "cancel" and "finished" events.
     */
    private static final class Feedback implements DFFeedback {

        private final String id;
        private final boolean cancellable;
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        /**
         * Both flags are volatile, so isCancelled reads them without taking the monitor.
         */
        private volatile boolean cancelled;
        private volatile boolean finished;

        Feedback(String id, boolean cancellable) {
            this.id = id;
            this.cancellable = cancellable;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void addMessage(Type type, String message, Throwable cause) {
            // Warnings are logged at WARNING and every other type at FINE, so progress lines stay
            // hidden unless FINE is enabled.
            LOG.log(type == Type.WARNING ? Level.WARNING : Level.FINE, id + ": " + message, cause);
            // The old value is null, so PropertyChangeSupport fires the event even when the
            // message repeats.
            pcs.firePropertyChange("message", null, message);
        }

        @Override
        public void cancel() {
            // The flag is tested and set under the monitor, so concurrent cancels fire at most one
            // event; the event is fired after the block, so listeners do not run while holding the
            // monitor.
            synchronized (this) {
                if (!cancellable || cancelled || finished) {
                    return;
                }
                cancelled = true;
            }
            pcs.firePropertyChange("cancel", false, true);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void finish() {
            synchronized (this) {
                // A second finish returns here without firing another "finished" event.
                if (finished) {
                    return;
                }
                finished = true;
            }
            pcs.firePropertyChange("finished", false, true);
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            pcs.addPropertyChangeListener(listener);
        }

        @Override
        public String toString() {
            return "Feedback[" + id + "]";
        }
    }
}
