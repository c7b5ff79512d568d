package com.im.df.api.support;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLockable;

/**
 * A lock was refused because the object belongs to another user.
 */
public class ObjectOwnedByOtherUserException extends AlreadyLockedException {

    /**
     * All three arguments go unchanged to AlreadyLockedException; this type only marks why the
     * lock was refused.
     */
    public ObjectOwnedByOtherUserException(DFLockable lockable, String message, Throwable lockSite) {
        super(lockable, message, lockSite);
    }
}
