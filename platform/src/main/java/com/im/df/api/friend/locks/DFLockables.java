package com.im.df.api.friend.locks;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;

/**
 * Helpers for {@link DFLockable}s.
 */
public final class DFLockables {

    /** How long to wait between two tries to take a lock held by someone else. */
    private static final long RETRY_MILLIS = 50;

    private DFLockables() {
    }

    /**
     * Takes the lock, waiting while someone else holds it. A lockable locked for good refuses at
     * once with its exception.
     */
    public static DFLock obtainLockBlocking(DFLockable lockable, String reason) throws InterruptedException {
        // Loops until the lock is taken, the lockable is locked for good, or the thread is
        // interrupted.
        while (true) {
            try {
                return lockable.obtainLock(reason);
            } catch (AlreadyLockedException ex) {
                // Checked after each refusal, so a lockable that becomes locked for good ends the
                // wait instead of being retried forever.
                if (lockable.isLockedForever()) {
                    throw ex;
                }
            }
            // An interrupt during the sleep ends the wait with InterruptedException.
            Thread.sleep(RETRY_MILLIS);
        }
    }
}
