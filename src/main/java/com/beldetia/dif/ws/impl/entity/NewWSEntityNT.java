package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityAbstractNT;
import com.beldetia.dif.ws.impl.entity.dto.WSEntityInfo;
import com.google.common.collect.ImmutableList;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.VirtualEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Creates a new web-service entity in a schema. The options object collects the name, description
 * and config. create turns them into a WSEntityInfo wrapped in a single CREATE change, applies it
 * through the schema inside a Spring transaction, and then syncs the new entity's fields.
 * createEntity builds the WSEntityImpl from that DTO.
 */
public final class NewWSEntityNT
        extends DBNewEntityAbstractNT<NewWSEntityNTO>
{

    private static final Logger LOG = Logger.getLogger(NewWSEntityNT.class.getName());

    /**
     * Creates new instance.
     * 
     * @param dBEntitiesContainer Entities container
     *
     */
    public NewWSEntityNT(DBEntitiesContainer dBEntitiesContainer) {
        super(dBEntitiesContainer);
    }

    /**
     * Returns VirtualEntityCapability as a single entity's capability.
     *
     * @return list of capability types
     */
    @Override
    public List<Class> getCapabilityTypes() {
        // The entity advertises only VirtualEntityCapability.
        return ImmutableList.of(VirtualEntityCapability.class);
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewWSEntityNT.class, "NAME_newWSEntity");
    }

    @Override
    public String getType() {
        // create copies this value into the DTO as the entity type.
        return "IJC_Default_Implementation_v1_WebServiceEntity";
    }

    @Override
    protected NewWSEntityNTO createOptions() {
        return new NewWSEntityNTO(getContainer());
    }

    @Override
    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // Expects the DTO to be a WSEntityInfo, as built in createWSEntity; any other DTO type
        // fails the cast.
        return new WSEntityImpl(getSchemaImpl(), (WSEntityInfo) dto, env);
    }

    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        //never called, see #create(DFEnvironmentRW)
        return null;
    }

    @Override
    public Collection<DFEntity> create(DFEnvironmentRW env) {
        // Runs before the options are read, so bad creation parameters fail before any ids are
        // generated.
        this.creationParamsTest(env);
        NewWSEntityNTO opts = getOptions();

        //entity properties
        String entityName = opts.getNewDFItemName();
        // Only a missing name is rejected here.
        if (entityName == null) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(NewWSEntityNT.class, "EXC_mustSpecifyEntityName"));
        }
        String schemaId = getSchemaImpl().getId();
        // The entity id and the id of its primary-key column are both new GUIDs; idFieldId becomes
        // the key column's id in createWSEntity.
        String entityId = Utils.createGuid();
        String entityType = getType();
        String description = opts.getDescription();
        String idFieldId = Utils.createGuid();
        String config = opts.getConfig();

        WSEntityImpl entity = createWSEntity(schemaId, entityId, entityName, entityType, 
                description, idFieldId, config, env);
        // Fields are synced only after the entity has been stored and built, using the same
        // environment.
        entity.syncFields(env);
        return Collections.singletonList((DFEntity) entity);
    }

    private WSEntityImpl
    createWSEntity(String schemaId, String entityId, String entityName, String entityType, 
            String description, String idFieldId, String config, DFEnvironmentRW env) {
        // Only the column id is set; the other key column values are passed as null.
        AbstractEntityInfo.PrimaryKeyColumnDTO pkc = new AbstractEntityInfo.PrimaryKeyColumnDTO(
                idFieldId, null, null, null);
        LOG.log(Level.INFO, "Creating WSEntityInfo {0} id={1} type={2}", 
                new Object[]{entityName, entityId, entityType});
        WSEntityInfo wsei = new WSEntityInfo(entityId, entityName, entityType, 
                description, pkc, null, null, null, config);
        // This id ties the change description to the invocation's results through
        // addOperationResults.
        String operId = Utils.createGuid();
        List<ModelChangeDescription> changes = ImmutableList.of(
                new ModelChangeDescription(operId, ModelChangeDescription.ChangeType.CREATE,
                    ModelChangeDescription.MetaDataType.SCHEMA_ITEM,
                    ModelChangeDescription.PhysicalType.ENTITY, schemaId, null, wsei));
        // The invocation is recorded under the user name of the schema's DDL service.
        InvocationDescription inv = new InvocationDescription(getSchemaImpl().getDDLService().getUserName());
        inv.addOperationResults(operId, changes);
        // Stored and built in one transaction, so a config that the entity refuses leaves nothing stored.
        Map<String, DFItem> instances = new TransactionTemplate(getSchemaImpl().getDBSchemaManager()
                .getPlatformTransactionManager()).execute(status -> getSchemaImpl().applyChanges(inv, env));
        // applyChanges returns the new items keyed by id, so the entity is fetched by the GUID
        // generated in create.
        return (WSEntityImpl) instances.get(entityId);
    }
}
