/*
 * Base for new-item types that add an entity on top of an existing table or view instead of
 * creating one. It declares `DBEntityCapability` as the entity's capability and marks itself as
 * adding a single existing item. It resolves table-set information through the schema's table
 * manager, using the table chosen in the options and a table type supplied by the subclass.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.ijcs.api.ddl.TableManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The new item type for an entity built on an existing table of connected db schema.
 */
public abstract class DBExistingEntityAbstractNT<T extends DBExistingEntityNTO>
        extends DBEntityAbstractNT<T> {
                
    public DBExistingEntityAbstractNT(
            DBEntitiesContainer dBEntitiesContainer)
    {
        super(dBEntitiesContainer);
    }

    /**
     * Builds a new mutable list on each call, holding only `DBEntityCapability`.
     */
    public List<Class> getCapabilityTypes() {
        List<Class> list = new ArrayList<Class>();
        list.add(DBEntityCapability.class);
        return list;
    }

    public final boolean isForAddingExistingItem() {
        return true;
    }

    /**
     * Returns null while no table is chosen; otherwise the lookup uses the schema and table parts
     * of the chosen name.
     */
    protected final TableSetInfo getTableSetInfo() {
        SchemaQualifiedName tableName = getOptions().getTableName();
        if (tableName == null) {
            return null;
        }
        TableManager tableManager = getContainer().getSchemaImpl().getTableManager();
        return tableManager.getTableSetInfo(tableName.getSchema(), tableName.getTable(), getTableManagerTableType());
    }

    protected abstract String getTableManagerTableType();

    public final boolean isForCreatingSingleItem() {
        return true;
    }
}
