/*
 * Creates a new pivot entity in the schema from the settings held in a DBNewEntityPivotNTO. create
 * reads those settings, generates fresh GUIDs and then applies two change batches through the
 * schema. The first batch creates the entity itself, and the second creates all of its fields. The
 * fields must come second because every field change names the new entity id as its parent. The
 * fields are one ID field, ROW and EXTRA_VALUE fields copied from the original entity, and one
 * COLUMN field per non-empty pivot column group found by querying the original entity's data.
 */
package com.beldetia.dif.pivot.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityAbstractNT;
import com.beldetia.dif.pivot.api.dto.PivotEntityDefinition;
import com.beldetia.dif.pivot.api.dto.PivotEntityInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldType;
import com.beldetia.dif.pivot.impl.Pivoting;
import com.beldetia.dif.pivot.spi.AbstractFilterPivotEntityNT;
import com.beldetia.dif.pivot.spi.AbstractPivotEntityRefresher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.VirtualEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.JdbcTemplate;

public final class DBNewEntityPivotNT
        extends DBNewEntityAbstractNT<DBNewEntityPivotNTO> {

    private static final Logger LOG = Logger.getLogger(DBNewEntityPivotNT.class.getName());
    static {
        // Installs this package's filter and refresher implementations as the defaults of their
        // abstract types when this class is first initialized.
        AbstractFilterPivotEntityNT.setDefault(new FilterPivotEntityNT());
        AbstractPivotEntityRefresher.setDefault(new PivotEntityRefresher());
    }

    public DBNewEntityPivotNT(DBEntitiesContainer dBEntitiesContainer) {
        super(dBEntitiesContainer);
    }

    /**
     * Advertises a single capability, VirtualEntityCapability, in an immutable list.
     */
    public List<Class> getCapabilityTypes() {
        return ImmutableList.<Class>of(VirtualEntityCapability.class);
    }

    public String getName() {
        return NbBundle.getMessage(DBNewEntityPivotNT.class, "NAME_newPivotEntity");
    }

    public String getType() {
        // The same string is written as the entity type into the PivotEntityInfo that create
        // builds.
        return "IJC_Default_Implementation_v1_DBEntityPivot";
    }

    @Override
    protected DBNewEntityPivotNTO createOptions() {
        // The options object is bound to the same container, and create later reads everything it
        // needs from it.
        return new DBNewEntityPivotNTO(getContainer());
    }

    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // The DTO is cast to PivotEntityInfo, so any other kind of AbstractEntityInfo fails with a
        // ClassCastException.
        return DBEntityPivotImpl.createInstance(getSchemaImpl(), (PivotEntityInfo) dto, env);
    }

    public Collection<DFEntity> create(DFEnvironmentRW env) {
        creationParamsTest(env);
        final DBNewEntityPivotNTO opts = getOptions();
        final PivotEntityDefinition entityDefinition = opts.getEntityDefinition();
        // This writes into the definition object owned by the options, so every call to create
        // stamps a new relationship id on that shared definition.
        entityDefinition.setRelationshipId(Utils.createGuid());
        String schemaId = getSchemaImpl().getId();
        final String entityId = Utils.createGuid();
        final String entityName = opts.getNewDFItemName();
        final String entityType = getType();
        final String description = opts.getDescription();
        final String idFieldId = Utils.createGuid();
        final String idFieldName = opts.getIdColumnName();
        // A null name is rejected before any change is applied to the schema.
        if (entityName == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DBNewEntityPivotNT.class, "EXC_mustSpecifyEntityName"));
        }
        // The entity must exist before createPivotFields runs, because each field change uses
        // entityId as its parent.
        DBEntityPivotImpl entity = createPivotEntity(schemaId, entityId, entityName, entityType, description, idFieldId, idFieldName, entityDefinition, env);
        createPivotFields(entityId, idFieldId, idFieldName, entityDefinition, env);
        // The returned list holds whatever applyChanges mapped to the new entity id, which would
        // be null if that map had no such key.
        return Collections.<DFEntity>singletonList(entity);
    }

    private DBEntityPivotImpl createPivotEntity(
            final String schemaId,
            final String entityId,
            final String entityName,
            final String entityType,
            final String description,
            final String idFieldId,
            final String idFieldName,
            final PivotEntityDefinition entityDefinition,
            DFEnvironmentRW env) {
        // The key column reuses idFieldId and idFieldName, so the entity's primary key and the ID
        // PivotFieldInfo built later in createPivotFields refer to the same field id.
        final AbstractEntityInfo.PrimaryKeyColumnDTO pkColDTO = new AbstractEntityInfo.PrimaryKeyColumnDTO(idFieldId, idFieldName, null, null);
        LOG.log(Level.INFO, "Creating PivotEntityInfo {0} id={1} type={2}",
                new Object[]{entityName, entityId, entityType});
        // The full pivot definition is stored in the entity info, so the entity built from this
        // info carries the row, column and value setup.
        final PivotEntityInfo pei = new PivotEntityInfo(entityId, entityName, entityType, description, pkColDTO, null, null, null, entityDefinition);
        final String operId = Utils.createGuid();
        // The batch holds one CREATE change for an ENTITY, with the schema as parent, keyed by a
        // fresh operation id that also keys it in the invocation.
        final List<ModelChangeDescription> changes = ImmutableList.of(new ModelChangeDescription(
                operId,
                ModelChangeDescription.ChangeType.CREATE,
                ModelChangeDescription.MetaDataType.SCHEMA_ITEM,
                ModelChangeDescription.PhysicalType.ENTITY,
                schemaId,
                null,
                pei));
        final InvocationDescription inv = new InvocationDescription(getSchemaImpl().getDDLService().getUserName());
        inv.addOperationResults(operId, changes);
        // applyChanges returns the created items keyed by their ids, so looking up entityId yields
        // the new entity.
        final Map<String, DFItem> instances = getSchemaImpl().applyChanges(inv, env);
        return (DBEntityPivotImpl) instances.get(entityId);
    }

    private void createPivotFields(String entityId, String idFieldId, String idFieldName, PivotEntityDefinition entityDefinition, DFEnvironmentRW env) {
        // The original entity must exist in this schema; if it is missing, the lookup result is
        // dereferenced, so a missing entity fails here.
        final DBEntityAbstractImpl originalEntity = getSchemaImpl().findItemById(entityDefinition.getOriginalEntityId(), DBEntityAbstractImpl.class);
        // The original entity's description must be an EntityInfo, because field names and ids are
        // looked up through its findField.
        final EntityInfo originalEntityInfo = (EntityInfo) originalEntity.getXmlBean();
        final JdbcTemplate jdbcTemplate = getSchemaImpl().getDatabasePlatform().getJdbcTemplate();
        // This queries the database through the JdbcTemplate and returns one list of Comparable
        // values per pivot column group.
        final List<List<Comparable<?>>> pivotColumnGroup = Pivoting.getPivotColumns(jdbcTemplate, originalEntityInfo, entityDefinition);
        final List<PivotFieldInfo> fieldInfos = Lists.<PivotFieldInfo>newArrayList();
        final String pivotFieldType = "IJC_Default_Implementation_v1_PivotField";
        // The ID field has no original field and no column values, and it takes idFieldId so it
        // matches the primary key declared in createPivotPivotEntity.
        fieldInfos.add(new PivotFieldInfo(idFieldId, idFieldName, pivotFieldType, null, null, null, 0, PivotFieldType.ID, null, null));
        // ROW fields are added before EXTRA_VALUE fields, and this list order is also the order of
        // the creation changes below.
        addFieldInfos(fieldInfos, PivotFieldType.ROW, entityDefinition, originalEntityInfo, pivotFieldType);
        addFieldInfos(fieldInfos, PivotFieldType.EXTRA_VALUE, entityDefinition, originalEntityInfo, pivotFieldType);
        final List<FieldInfo> valueFieldInfos = Lists.<FieldInfo>newArrayList();
        for (PivotFieldDefinition valueFieldDef : entityDefinition.getFieldDefinitions(PivotFieldType.VALUE)) {
            final FieldInfo fi = originalEntityInfo.findField(valueFieldDef.getOriginalFieldId());
            valueFieldInfos.add(fi);
        }
        // Pivot columns take their value field in round-robin order
        int i = 0;
        // If there are no value fields, the first non-empty column group makes i % size divide by
        // zero and throw ArithmeticException.
        final int size = valueFieldInfos.size();
        // i advances for every group, including empty ones that are skipped. For example, with
        // value fields A and B and groups g0, empty g1 and g2, g0 gets A (0 % 2) and g2 gets A
        // again (2 % 2).
        for (List<Comparable<?>> pivotColumn : pivotColumnGroup) {
            if (!pivotColumn.isEmpty()) {
                final FieldInfo vfi = valueFieldInfos.get(i % size);
                final String id = Utils.createGuid();
                final String name = vfi.getName();
                // Each column field takes the name of its value field, so several column fields
                // can share one name and are told apart by their column values.
                fieldInfos.add(new PivotFieldInfo(
                        id,
                        name,
                        pivotFieldType,
                        null, null, null, 0,
                        PivotFieldType.COLUMN,
                        vfi.getId(),
                        pivotColumn));
            }
            i++;
        }
        // All field creations go into one invocation, each under its own operation id and with the
        // new entity as parent, so they are applied in a single applyChanges call.
        final InvocationDescription inv = new InvocationDescription(getSchemaImpl().getDDLService().getUserName());
        for (PivotFieldInfo fieldInfo : fieldInfos) {
            final String operId = Utils.createGuid();
            final List<ModelChangeDescription> changes = ImmutableList.of(new ModelChangeDescription(
                    operId,
                    ModelChangeDescription.ChangeType.CREATE,
                    ModelChangeDescription.MetaDataType.SCHEMA_ITEM,
                    ModelChangeDescription.PhysicalType.FIELD,
                    entityId,
                    null,
                    fieldInfo));
            inv.addOperationResults(operId, changes);
        }
        getSchemaImpl().applyChanges(inv, env);
    }

    /**
     * Appends one field per definition of the given type, with a fresh id, the name of the
     * matching original field and that field's id as its source, and no column values.
     */
    private void addFieldInfos(List<PivotFieldInfo> fieldInfos, PivotFieldType type, PivotEntityDefinition entityDefinition, EntityInfo originalEntityInfo, String pivotFieldType) {
        for (PivotFieldDefinition fieldDef : entityDefinition.getFieldDefinitions(type)) {
            final String id = Utils.createGuid();
            final String originalFieldId = fieldDef.getOriginalFieldId();
            final FieldInfo fi = originalEntityInfo.findField(originalFieldId);
            fieldInfos.add(new PivotFieldInfo(
                    id,
                    fi.getName(),
                    pivotFieldType,
                    null, null, null, 0,
                    type,
                    originalFieldId,
                    null));
        }
    }

    /**
     * Returns null for any list of operations.
     */
    protected String createOperations(List<OperationDefinition> ops) {
        return null;
    }

}
