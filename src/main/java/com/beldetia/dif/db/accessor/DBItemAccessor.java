/*
 * Keeps one process-wide instance of an abstract bridge that builds an AbstractUpdater for a
 * DBItemAbstractImpl and returns its XAttributeCapabilityImpl. XAttributeCapabilityImpl obtains it
 * through getDefault to create updaters; when none is set, getDefault first forces initialization
 * of DBItemAbstractImpl.
 */
package com.beldetia.dif.db.accessor;

import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DBItemAccessor {

    private static final Logger LOG = Logger.getLogger(DBItemAccessor.class.getName());

    private static volatile DBItemAccessor def;

    // Initializing the implementation class registers the accessor via setDefault
    public static DBItemAccessor getDefault() {
        DBItemAccessor a = def;
        if (a != null) {
            return a;
        }

        try {
            // Errors are only logged, so the returned value is null if initialization registered
            // nothing.
            Class.forName(DBItemAbstractImpl.class.getName(), true, DBItemAbstractImpl.class.getClassLoader());
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        return def;
    }

    public static void setDefault(final DBItemAccessor an) {
        // Only the first registration is accepted.
        if (def != null) {
            throw new IllegalStateException();
        }
        def = an;
    }

    public abstract DBItemAbstractImpl.AbstractUpdater createUpdater(final DBItemAbstractImpl item);

    public abstract XAttributeCapabilityImpl getXAttributeCapabilityImpl(final DBItemAbstractImpl item);

}
