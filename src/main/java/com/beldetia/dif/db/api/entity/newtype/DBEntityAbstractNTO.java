/*
 * Base options for creating an entity in a connected database schema. It registers with the
 * superclass as an entity-name item with a default name. At construction it looks up the
 * `DBSchemaCapability` of the container's schema, and subclasses query that capability for table
 * data. Subclasses also list the value generator factories usable for the entity.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

/**
 * The options for an entity of connected db schema.
 */
public abstract class DBEntityAbstractNTO extends SingleDFItemNTO {

    /**
     * Resolved once in the constructor; the assert checks it is non-null only when assertions are
     * enabled.
     */
    private final DBSchemaCapability dbSchema;

    public DBEntityAbstractNTO(DBEntitiesContainer dBEntitiesContainer,String defaultEntityName) {
        super(dBEntitiesContainer, DBNameUtils.VType.ENTITY,defaultEntityName);
        dbSchema = DIFUtilities.findCapability(dBEntitiesContainer.getSchemaImpl(),
                DBSchemaCapability.class);
        assert dbSchema != null;
    }
    
    /**
     * Returns the same object as `getSchemaImpl`, typed as the general schema interface.
     */
    public final  DFSchema getSchema(){
        return getSchemaImpl(); 
    }

    public final  DBSchemaImpl getSchemaImpl() {
        // The cast holds only when the parent container is a `DBEntitiesContainer`, which is the
        // type the constructor hands to the superclass.
        return ((DBEntitiesContainer)getParentContainer()).getSchemaImpl();
    }
    
    protected final DBSchemaCapability getDBSchema() {
        return dbSchema;
    }
    
    /**
     * @return the value generator factories available for this entity
     */
    public abstract DFValueGenerator.Factory[] getValueGeneratorFactories();
}
