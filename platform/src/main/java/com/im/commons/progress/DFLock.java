package com.im.commons.progress;

/**
 * A lock obtained from a {@link DFLockable}; valid until released.
 */
public interface DFLock {

    /**
     * False once released; checkLock then rejects the lock.
     */
    boolean isValid();

    void release();
}
