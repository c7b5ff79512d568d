package com.im.commons.progress;

import java.beans.PropertyChangeListener;

/**
 * Progress and cancel channel of a long operation. Listeners get a "cancel" event when the
 * operation is cancelled and a "finished" event when it ends.
 */
public interface DFFeedback {

    /** Kinds of messages an operation reports. */
    enum Type {
        /**
         * EnvUtils' feedback logs WARNING at warning level and the other types at fine level.
         */
        PROGRESS_MESSAGE, STATUS_BAR_MESSAGE, WARNING
    }

    /** Identifies the operation; also used as the reason of locks taken for it. */
    String getId();

    void addMessage(Type type, String message, Throwable cause);

    /** Asks the operation to stop; has no effect on a feedback that is not cancellable. */
    void cancel();

    /**
     * Long operations poll this to stop early; cancel only asks.
     */
    boolean isCancelled();

    /** Marks the operation as ended. */
    void finish();

    void addPropertyChangeListener(PropertyChangeListener listener);
}
