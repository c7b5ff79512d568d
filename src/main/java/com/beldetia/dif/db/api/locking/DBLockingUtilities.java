package com.beldetia.dif.db.api.locking;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFUserItem;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utilities for locking.
 */

public final class DBLockingUtilities {

    private final static Logger LOG = Logger.getLogger(DBLockingUtilities.class.getName());

    private DBLockingUtilities() {
        
    }
    
    private static DBSchemaImpl findSchemaImpl(DFItem item) {
        DFSchema schema = DFSchemas.find(item);
        
        if (schema instanceof DBSchemaImpl) {
            return (DBSchemaImpl) schema;
        }
        
        // The Throwable is logged only to record the call stack; it is not thrown.
        LOG.log(Level.INFO, null, new Throwable("DFSchema " + schema + " is not DBSchemaImpl"));
        
        return null;
        
    }
    
    public static LockableEx findGlobalLockable(DFItem item) {
        
        // Throws a NullPointerException when the item's schema is not a DBSchemaImpl, since
        // findSchemaImpl then returns null.
        return findSchemaImpl(item).getGlobalLockable();
        
    }
    
    /**
     * User items are checked against their per-user lock; all other items need the schema-wide
     * global lock.
     */
    public static void testDDLLock(DFItem item, DFEnvironmentRW env) {
        if (item instanceof DFUserItem) {
            testUserLock((DFUserItem) item, env);
        } else {
            
            if (item instanceof DBItemAbstractImpl) {
                DBItemAbstractImpl specificDbItem = (DBItemAbstractImpl) item;
                
                // The item is checked for validity before its lock, so a stale item fails even
                // when the environment holds the right lock.
                specificDbItem.ensureValid();
            }
            
            findGlobalLockable(item).checkLock(env.getLock());
        }
    }
    
    /**
     * Passing null asks the schema for the user lockable that guards creating a new item rather
     * than one existing item.
     */
    public static void testUserLockForAddingNew(DFItem item, DFEnvironmentRW env) {
        findSchemaImpl(item).getGlobalUserLockable(null).checkLock(env.getLock());
    }
    
    
    /** Ensures that the item can be modified. */
    public static void testUserLock(DFItem item, DFEnvironmentRW env) {
        findSchemaImpl(item).getGlobalUserLockable(item).checkLock(env.getLock());
    }
    
    public static LockableEx createLockableSupport(String displayName) {
        return new LockableSupport(displayName);
    }

    public interface LockedRunnable {

        /**
         * The same as {@link Runnable#run() } but ensures the {@link DFLock#isValid() }.
         */
        public void run(DFLock lock);
    }

    public static interface LockableEx extends DFLockable{
    
        /**
         * If the {@link DFLockable} is not currently locked then it runs the <code>runnable</code>
         * otherwise schedules it for asynchron execution when lock is released.
         * @return <code>true</code> if the runnable will be executed immediately;
         * <code>false</code> otherwise 
         */
        public boolean runLocked(LockedRunnable task, String reason);

    }
    
}
