/*
 * Keeps one process-wide instance of an abstract bridge whose single operation reports a field
 * registered on a DBEntityAbstractImpl within an environment. getDefault returns it, first forcing
 * initialization of DBEntityAbstractImpl when none is set, and setDefault installs it once.
 */
package com.beldetia.dif.db.accessor;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DBEntityAccessor {

    private static final Logger LOG = Logger.getLogger(DBEntityAccessor.class.getName());

    private static volatile DBEntityAccessor def;

    // Initializing the implementation class registers the accessor via setDefault
    public static DBEntityAccessor getDefault() {
        DBEntityAccessor a = def;
        if (a != null) {
            return a;
        }

        try {
            // The true flag runs static initializers; failures are only logged, so def may still
            // be null afterwards.
            Class.forName(DBEntityAbstractImpl.class.getName(), true, DBEntityAbstractImpl.class.getClassLoader());
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        return def;
    }

    public static void setDefault(final DBEntityAccessor an) {
        // Any second registration throws, even with the same instance.
        if (def != null) {
            throw new IllegalStateException();
        }
        def = an;
    }

    public abstract void fieldRegistered(final DBEntityAbstractImpl item, final DFField field,
            final DFEnvironmentRW env);

}
