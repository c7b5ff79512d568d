package com.im.commons.progress;

/**
 * Thrown when a lock is asked for a lockable that is locked already; the cause shows where the
 * current lock was taken.
 */
public class AlreadyLockedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: the lockable is not serialized with the exception, so after deserialization
     * getLockable returns null.
     */
    private final transient DFLockable lockable;

    public AlreadyLockedException(DFLockable lockable, String message, Throwable lockSite) {
        super(message, lockSite);
        this.lockable = lockable;
    }

    public DFLockable getLockable() {
        return lockable;
    }
}
