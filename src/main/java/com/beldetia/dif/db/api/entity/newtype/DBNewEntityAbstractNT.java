package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.util.Collections;
import java.util.List;

/**
 * The new item type for new df entity for connected db schema.
 */
public abstract class DBNewEntityAbstractNT<T extends DBNewEntityAbstractNTO>
        extends DBEntityAbstractNT<T> {

    public DBNewEntityAbstractNT(
            DBEntitiesContainer dBEntitiesContainer) {
        super(dBEntitiesContainer);
    }

    public List<Class> getCapabilityTypes() {
        return Collections.<Class>singletonList(DBEntityCapability.class);
    }

    /**
     * Always false: this type creates a new table for the entity.
     */
    public final boolean isForAddingExistingItem() {
        return false;
    }

    public final boolean isForCreatingSingleItem() {
        return true;
    }
    
    /**
     * add operation add a new table.
     * @param ops the operation list
     * @param extraCols the extra columns to be added
     * @return the id of the added operation
     */
    protected final String addCreateStdTableOperation(List<OperationDefinition> ops,String extraCols) {
        // Uses the shared options, so the table name must be set before this is called or a
        // NullPointerException follows.
        T opts=getOptions();
        OperationDefinition createTableOpDef = OperationDefinitionFactory.addTableSetStd(
                getSchemaImpl().getId(), 
                opts.getTableName().getSchema(), 
                opts.getTableName().getTable(),
                opts.getIdColumnName(),
                extraCols);
        ops.add( createTableOpDef);
        return createTableOpDef.getID();
    }
    
}
