package com.beldetia.dif.db.api.locking;

import com.im.commons.progress.DFLock;
import com.im.df.api.support.ObjectOwnedByOtherUserException;

import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import org.openide.util.NbBundle;

/**
 * Same as {@link LockableSupport} but returns always <code>isLocked () == true</code>.
 * Used where the DF cannot run in multi user mode.
 */
public final class AlwaysLockedLockable implements DBLockingUtilities.LockableEx {
	
    private final String lockableDisplayName;
    
    /**
     * compose the message when trial to obtain lock throws 
     *   {@link ObjectOwnedByOtherUserException};
     * must contain {0} that is substituted by reason for obtaining the lock
     */
	private final String alreadyLockedExcMsg;

    public AlwaysLockedLockable(String lockableDisplayName, String alreadyLockedExcMsg) {
		this.lockableDisplayName = lockableDisplayName;
    	this.alreadyLockedExcMsg = alreadyLockedExcMsg;
	}

	/**
	 * Never runs the task and never queues it; any caller of runLocked on this lockable gets an
	 * exception instead.
	 */
	@Override
    public boolean runLocked(DBLockingUtilities.LockedRunnable task, String reason) {
        throw new IllegalStateException(NbBundle.getMessage(AlwaysLockedLockable.class, "EXC_cannotRunInMultiUserMode"));
	}

    /**
     * Every attempt to lock fails, with the caller's reason put into the configured message
     * pattern through MessageFormat.
     */
    public DFLock obtainLock(String reason) {
    	String msg = MessageFormat.format(alreadyLockedExcMsg, reason);
        // The fresh RuntimeException stands in for a lock site, since no real lock holder exists.
        throw new ObjectOwnedByOtherUserException(this, msg, new RuntimeException());
	}
	
    /**
     * No lock can ever have come from this lockable, so every lock is rejected.
     */
    @Override
    public void checkLock(DFLock testedLock) {
        throw new IllegalStateException(NbBundle.getMessage(AlwaysLockedLockable.class, "EXC_invalidLock"));
	}

    @Override
	public boolean isLocked() {
		return true;
	}

    /**
     * Listeners are dropped because the locked state never changes and no event is ever fired.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
	}
	
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
	}

	@Override
	public String toString() {
		return "AlwaysLockedLockable[" + lockableDisplayName + "]";
	}

	@Override
	public boolean isLockedForever() {
		return true;
	}

	
	
}
