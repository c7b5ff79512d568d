/*
 * Keeps one process-wide instance of an abstract bridge that creates a FilteredDataTreesCapability
 * for a DBSchemaImpl. getDefault returns it, first forcing initialization of DataTreeImpl when
 * none is set, and setDefault installs it exactly once.
 */
package com.beldetia.dif.db.accessor;

import com.beldetia.dif.db.api.datatree.DataTreeImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.df.api.friend.capabilities.FilteredDataTreesCapability;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DataTreeAccessor {

    private static final Logger LOG = Logger.getLogger(DataTreeAccessor.class.getName());

    private static volatile DataTreeAccessor def;

    // Initializing the implementation class registers the accessor via setDefault
    public static DataTreeAccessor getDefault() {
        DataTreeAccessor a = def;
        if (a != null) {
            return a;
        }

        try {
            // Exceptions are logged and swallowed, so def may still be null afterwards.
            Class.forName(DataTreeImpl.class.getName(), true, DataTreeImpl.class.getClassLoader());
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        return def;
    }

    public static void setDefault(final DataTreeAccessor an) {
        // Any second registration throws.
        if (def != null) {
            throw new IllegalStateException();
        }
        def = an;
    }

    public abstract FilteredDataTreesCapability createFilteredDataTreesCapability(
            final DBSchemaImpl schema);

}
