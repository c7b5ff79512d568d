/*
 * Keeps one process-wide instance of an abstract bridge that looks up TableSetInfo for a
 * schema-qualified table set name and notifies a DBSchemaImpl that an item was added or removed by
 * name. getDefault returns it, first forcing initialization of DBSchemaImpl when none is set, and
 * setDefault installs it exactly once.
 */
package com.beldetia.dif.db.accessor;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFItem;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DBSchemaAccessor {

    private static final Logger LOG = Logger.getLogger(DBSchemaAccessor.class.getName());

    private static volatile DBSchemaAccessor def;

    // Initializing the implementation class registers the accessor via setDefault
    public static DBSchemaAccessor getDefault() {
        DBSchemaAccessor a = def;
        if (a != null) {
            return a;
        }

        try {
            // Running static initializers is the only step here that can fill def; errors are just
            // logged and null may be returned.
            Class.forName(DBSchemaImpl.class.getName(), true, DBSchemaImpl.class.getClassLoader());
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        return def;
    }

    public static void setDefault(final DBSchemaAccessor an) {
        // A later call throws IllegalStateException.
        if (def != null) {
            throw new IllegalStateException();
        }
        def = an;
    }

    public abstract TableSetInfo getTableSetInfo(final DBSchemaImpl schema,
            final SchemaQualifiedName qTableSetName);

    public abstract void handleItemAdded(final DBSchemaImpl schema, final DFItem item);

    public abstract void handleItemRemoved(final DBSchemaImpl schema, final String itemName);

}
