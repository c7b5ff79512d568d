package com.im.commons.progress;

/**
 * Something that is changed only under its lock.
 */
public interface DFLockable {

    /**
     * @throws AlreadyLockedException when the lockable is locked already
     */
    DFLock obtainLock(String reason);

    /** Throws IllegalStateException unless the lock is the valid current lock of this lockable. */
    void checkLock(DFLock lock);

    /**
     * True while a lock is held; obtainLock then throws AlreadyLockedException.
     */
    boolean isLocked();

    /** True for a lockable that can never be locked (read-only). */
    boolean isLockedForever();
}
