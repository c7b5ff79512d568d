/*
 * Base for the new-item types that create entities in a connected database schema. The options
 * object is built lazily by the subclass and cached, and it drives both validation and creation.
 * `create` checks the options and the DDL lock first. It then lets the subclass fill an operation
 * list, applies that list through the schema, and returns the item stored under the returned
 * operation id. `applyChangeToModel` turns a DTO into an entity, initialises it and registers it
 * with the schema's entity access.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.DFNewTypeChangeProcessor;
import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The new item type for entities of connected db schema.
 */
public abstract class DBEntityAbstractNT<T extends DBEntityAbstractNTO>
        implements DFNewType<DFEntity>,DFNewTypeChangeProcessor<DFEntity,AbstractEntityInfo> {

    private static final Logger LOGGER = Logger.getLogger(DBEntityAbstractNT.class.getName());
    private final DBEntitiesContainer dBEntitiesContainer;
    
    
    /**
     * Null until the first `getOptions` call, then holds the one options instance this type uses.
     */
    private T opts; 
    
    @Override
    public final synchronized T getOptions() {
        if (opts==null){
            opts=createOptions();
        }
        return opts;
    }
    
    /**
     * Called at most once per instance, from `getOptions`.
     */
    protected abstract T createOptions();

    public DBEntityAbstractNT(DBEntitiesContainer dBEntitiesContainer) 
    {
        this.dBEntitiesContainer = dBEntitiesContainer;
    }

    protected final DBEntitiesContainer getContainer() {
        return dBEntitiesContainer;
    }

    protected final DBSchemaImpl getSchemaImpl() {
        return getContainer().getSchemaImpl();
    }

    protected final DBTableInfo getTableInfo(SchemaQualifiedName tableName) {
        return getSchemaImpl().getTableInfo(tableName);
    }

   
    /**
     * Returns null when no generator options are given. Otherwise the schema supplies the factory
     * registered for the options' type, and the options' create-new flag tells the factory whether
     * to make a new generator or use an existing one.
     */
    protected final DFValueGenerator createValueGenerator(DBEntityAbstractImpl entity,
            DFValueGenerator.Options incrementerOpts,DFEnvironmentRW env) {
        DFValueGenerator incrInstance=null;
        if (incrementerOpts!=null){
            incrInstance=getSchemaImpl().getValueGeneratorFactory(incrementerOpts.getType())
                .createInstance(incrementerOpts, incrementerOpts.isCreateNew(), env);
        }
        return incrInstance;
    }

    protected abstract DBEntityAbstractImpl createEntity(AbstractEntityInfo dto,DFEnvironmentRW environment) ;

    /**
     * Options validity is checked before the DDL lock test, so invalid options fail with their own
     * message and the lock is never consulted.
     */
    protected final void creationParamsTest(DFEnvironmentRW env) {
        if (!getOptions().isValid()) {
            throw new IllegalStateException(getOptions().getErrorMessage());
        }
        DBLockingUtilities.testDDLLock(getContainer().getSchemaImpl(), env);
    }

    /**
     * The subclass only describes the work as operation definitions, and the schema applies them
     * in one call. The returned id is the key used to pick the created entity out of the map of
     * applied instances.
     */
    public Collection<DFEntity> create(DFEnvironmentRW env) {
        creationParamsTest(env);
        List<OperationDefinition> ops=new ArrayList<OperationDefinition>();
        String id = createOperations(ops);
        Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops, env);
        DFEntity ety=(DFEntity) instances.get(id);
        return Collections.singletonList(ety);
    }
    
    /**
     * Implementations append their operations to `ops` and return the id of the operation whose
     * result is the new entity.
     */
    protected abstract String createOperations(List<OperationDefinition> ops);

    @Override
    public final DFEntity applyChangeToModel(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // Only a full EntityInfo gets its DB type initialised; other AbstractEntityInfo kinds skip
        // that step but still get their extra attributes and registration.
        DBEntityAbstractImpl entity = createEntity(dto,env);
        if(dto instanceof EntityInfo){
            entity.initTypeDB(env);
        }
        entity.initXAttributes(InfoUtils.propsToMap(dto.getXAttributes()), env);
        // Registration comes last, after the entity has its DB type and its extra attributes.
        getSchemaImpl().getEntityAccess().registerItem(entity, true, env);
        return entity;
    }
    
    

}
