/*
 * Implements a lock for one named lockable that only one holder can have at a time, with a queue
 * of tasks waiting for it. obtainLock hands out a LockSupportImpl, or throws
 * AlreadyLockedException if a lock is already held. runLocked either runs the task at once under a
 * new lock or queues it. The current lock is kept only through a weak reference guarded by this
 * object's monitor, and each LockSupportImpl synchronizes on its owning LockableSupport as well.
 * Releasing a lock passes it straight to the next queued task on the releasing thread, and
 * "locked" property events are fired outside the monitor.
 */
package com.beldetia.dif.db.api.locking;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;

@SuppressWarnings("PackageVisibleField")
final class LockableSupport implements DBLockingUtilities.LockableEx, Serializable {

	private static final Logger LOGGER = Logger.getLogger(LockableSupport.class.getName());
    public static final long serialVersionUID = 1l;
    
    private final String lockableDisplayName;
    private final PropertyChangeSupport pcs;
    /**
     * Tasks waiting for the lock, in FIFO order; they are drained one at a time by
     * LockSupportImpl.release, never by runLocked itself.
     */
    @GuardedBy("this")
    private final Queue<RunnableWithReason> taskQueue = new LinkedList<RunnableWithReason>();

	/**
	 * Held weakly, so once no caller keeps the DFLock and it is collected, getLock returns null
	 * and the lockable counts as unlocked.
	 */
	@GuardedBy("this")
	private WeakReference<LockSupportImpl> lockRef;

	LockableSupport(String lockableDisplayName) {
        this.lockableDisplayName = lockableDisplayName;
        pcs = new PropertyChangeSupport(this);
    }

    @Override
    public boolean runLocked(DBLockingUtilities.LockedRunnable task, String reason) {
        final PropertyChangeEvent evt;
        final LockSupportImpl lock;
        // Checking for a held lock and installing a new one happen under one monitor, so two
        // callers cannot both see the lock as free.
        synchronized (this) {
            if (getLock() != null) {
            	taskQueue.add(new RunnableWithReason(task, reason));
            	// A queued task runs later, inside release of the current lock and on the
            	// releasing thread.
            	return false;
            }
            evt = createAndSetNewLock(reason);
            lock = getLock();
		}
		
        // Fired after leaving the monitor, matching the rule in obtainLock that listeners are not
        // notified while the lock is held.
        firePropertyChange(evt);
        // Releasing in finally hands the lock to the next queued task even if this task throws;
        // the task's exception still propagates to the caller after the release.
        try {
        	task.run(lock);
        	return true;
		} finally {
			lock.release();
		}
    }

    private LockSupportImpl getLock() {
    	// Every accessor of lockRef asserts that the caller holds this monitor, so an unguarded
    	// call fails fast with IllegalStateException.
    	Preconditions.checkState(Thread.holdsLock(this));
    	return lockRef == null ? null : lockRef.get();
    }

    private void setLock(LockSupportImpl newLock) {
    	Preconditions.checkState(Thread.holdsLock(this));
    	lockRef = newLock == null ? null : new WeakReference<LockSupportImpl>(newLock);
    }
    
    private PropertyChangeEvent createAndSetNewLock(String reason) {
    	Preconditions.checkState(Thread.holdsLock(this));
    	setLock(new LockSupportImpl(this, reason));
		// Event for the lockable going from unlocked (false) to locked (true).
		return new PropertyChangeEvent(this, "locked", false, true);
    }
    
    public DFLock obtainLock(String reason) {
    	return obtainLock(reason, true);
    }
    
    /**
     * fire is false only when called from release, which runs inside the monitor and must not
     * notify listeners there; the new holder then gets no "locked" event, because the lockable
     * never appeared free.
     */
    private DFLock obtainLock(String reason, boolean fire) {
    	Preconditions.checkState(!fire || !Thread.holdsLock(pcs), "cannot hold lock when wants to fire");
    	LockSupportImpl lockImpl;
    	// NOTE: event can be only fired without synchronization
    	final PropertyChangeEvent evt;
		synchronized  (this) {
			lockImpl = getLock();
			if (lockImpl != null) {
				// The message names the requested reason, this lockable and the current holder's
				// reason, and the holder's creation stack trace becomes the exception's cause.
				String msg = NbBundle.getMessage(LockableSupport.class, "MSG_AlreadyLockedExc", reason, lockableDisplayName, lockImpl.getReason());
				throw new AlreadyLockedException(this, msg, lockImpl.getLockSite());
        	}
			
			evt = createAndSetNewLock(reason);
			lockImpl = getLock();
        	
        	if (LOGGER.isLoggable(Level.FINE)) {
        		LOGGER.log(Level.FINE, "Locked: {0}", this);
        	}
		}
		
		if (fire) {
			firePropertyChange(evt);
		}

		return lockImpl;
    }
    
    /* (non-Javadoc)
     * @see com.im.commons.progress.DFLockable#checkLock(com.im.commons.progress.DFLock)
     */
    @Override
    public void checkLock(DFLock testedLock) {
		// A null or already released lock fails here, before the monitor is taken.
		Preconditions.checkState(testedLock != null, "Lock is null.");
		Preconditions.checkState(testedLock.isValid(), "Lock is not valid.");
		
	synchronized (this) {
    	    LockSupportImpl lock = (lockRef == null ? null : lockRef.get());

            // Compares by identity: only the exact instance currently held passes, so an earlier,
            // released lock from the same lockable is rejected.
            if (lock == null || testedLock != lock) {
                throw new IllegalStateException(NbBundle.getMessage(LockableSupport.class, "EXC_invalidLockInfo", lock, testedLock));
            }
        }
    }
    
    @Override
    public boolean isLocked() {
	synchronized (this) {
		return getLock() != null; 
    	}
    }
    
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        pcs.removePropertyChangeListener(pcl);
    }
    
    void firePropertyChange(PropertyChangeEvent evt) {
    	pcs.firePropertyChange(evt);
    }

    @Override
	public String toString() {
    	return MoreObjects.toStringHelper(getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)))
    			.add("lockableDisplayName", lockableDisplayName)
    			.toString();
	}

	@Override
	public boolean isLockedForever() {
		return false;
	}
	
    /**
     * One grant of the lock; it records the creating stack as lockSite for diagnostics and the
     * releasing stack as unlockSite, which is reported if release is called a second time.
     */
    private static final class LockSupportImpl implements DFLock, Serializable {
        
        public static final long serialVersionUID = 1l;
        
        private final LockableSupport myLockable;
        private final String reason;
        private final Throwable lockSite;
        
        @GuardedBy("myLockable")
        private boolean valid = true;
        @GuardedBy("myLockable")
        private Throwable unlockSite;
        
        private LockSupportImpl(LockableSupport myLockable, String reason) {
            this.myLockable = myLockable;
            this.lockSite = new Throwable();
            this.reason = reason;
        }
        
        private Throwable getLockSite() {
            return lockSite;
        }
        
        @Override
        public String toString() {
            return "LockSupportImpl [Reason=" + reason + " Lockable=" + myLockable + "]";
        }
        
        public String getReason() {
            return reason;
        }
        
        /* (non-Javadoc)
         * @see com.im.commons.progress.DFLock#isValid()
         */
        @Override
        public boolean isValid() {
        	synchronized (myLockable) {
            	return valid;
        	}
        }
        

        /* (non-Javadoc)
         * @see com.im.commons.progress.DFLock#release()
         */
        @Override
        public void release() {
            final DBLockingUtilities.LockedRunnable nextRunnable;
            final DFLock nextLock;
            boolean fireEvents;
        	// Clearing the lock, marking this one invalid and choosing the next task all happen
        	// under the lockable's monitor, so no other caller can take the lock in between.
        	synchronized (myLockable) {
                final DFLock l = myLockable.getLock();
                if (this != l) {
                    throw new IllegalStateException("Lock already unlocked", unlockSite);
                }
                myLockable.setLock(null);
                unlockSite = new Throwable();
                fireEvents = valid;
                valid = false;
                
                if (!myLockable.taskQueue.isEmpty()) {
                    final RunnableWithReason nextTask = myLockable.taskQueue.poll();
                    nextRunnable = nextTask.getRunnable();
                    // The next task's lock is taken here inside the monitor, so the handover is
                    // atomic; fire=false keeps listeners silent.
                    nextLock = myLockable.obtainLock(nextTask.getReason(), false);
                } else {
                    nextRunnable = null;
                    nextLock = null;
            	}
        	
        	if (nextRunnable == null && LOGGER.isLoggable(Level.FINE)) {
            	LOGGER.log(Level.FINE, "Unlocked: {0}", myLockable);
        		}
        	}

            // Worked case: A holds the lock while B and C are queued. A's release runs B under a
            // new lock, B's release then runs C, and C's release finds the queue empty and fires
            // locked true to false once. Exceptions from queued tasks are logged, not thrown.
            if (nextRunnable != null) {
                try {
                    nextRunnable.run(nextLock);
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Uncaught exception in worker:", ex);
                } finally {
                    nextLock.release();
                }
            } else if (fireEvents) {
	        	myLockable.firePropertyChange(new PropertyChangeEvent(myLockable, "locked", true, false));
	        }
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                // A lock that is still valid when finalized is logged at INFO with its lock site,
                // and then release is called.
                if (isValid()) {
                    LOGGER.log(Level.INFO, "[DFLockable] Unlocking in finalize. Lock reason: " + getReason(), lockSite);
                    release();
                }
            } finally {
                super.finalize();
            }
        }
    }
    
    private static final class RunnableWithReason {
        
        private final DBLockingUtilities.LockedRunnable runnable;
        private final String reason;
        
        private RunnableWithReason(DBLockingUtilities.LockedRunnable runnable, String reason) {
            this.runnable = runnable;
            this.reason = reason;
        }

        public DBLockingUtilities.LockedRunnable getRunnable() {
            return runnable;
        }

        public String getReason() {
            return reason;
        }
    }
}
