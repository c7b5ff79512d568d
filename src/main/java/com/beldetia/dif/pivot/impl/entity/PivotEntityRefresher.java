/*
 * Brings a pivot entity's column fields in line with the pivot column groups the database
 * currently yields for the entity's original entity. While holding the entity's lock, it collects
 * the groups of the existing column fields and queries the database for the current groups. It
 * then enables or disables each existing column field to match, and builds a CREATE field change
 * for each new, non-empty group. All of these changes are applied as one invocation. After the
 * lock is released, the entity's data is reloaded and a "fields" property change is fired with the
 * field list read before the lock was taken.
 */
package com.beldetia.dif.pivot.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.pivot.api.dto.PivotEntityDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldType;
import com.beldetia.dif.pivot.impl.Pivoting;
import com.beldetia.dif.pivot.impl.field.PivotField;
import com.beldetia.dif.pivot.spi.AbstractPivotEntityRefresher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Refreshes the pivot column fields of a pivot entity from the database.
 * 
 */
public class PivotEntityRefresher extends AbstractPivotEntityRefresher {

    public PivotEntityRefresher() {
    }

    @Override
    public boolean enabled(DFEntity entity) {
        // Every other step in refreshEntity depends on this check, including the cast to
        // DBEntityPivotImpl.
        return Pivoting.isPivotEntity(entity);
    }

    /**
     * Enables or disables the existing column fields according to the pivot
     * columns found in the database and creates fields for the missing columns.
     */
    @Override
    public void refreshEntity(DFEntity entity, DFEnvironmentRW env) {
        if (!enabled(entity)) {
            return;
        }

        // The cast relies on enabled() having just accepted the entity as a pivot entity.
        DBEntityPivotImpl pivotEntity = (DBEntityPivotImpl) entity;
        List<DFField> fields = pivotEntity.getFields().getItems();

        // The read of existing fields, the database query and the applied changes all happen under
        // the same lock, so the set of known groups cannot go stale between steps.
        synchronized (pivotEntity.getLock()) {
            // 1. Get existing PivotFields
            Set<List<Comparable<?>>> entityPivotColumns = Sets.newHashSet();
            // Only COLUMN fields are considered. Their groups go into a hash set, so the test in
            // step 3 is by list equality.
            List<PivotField> pivotFields = Pivoting.filterFields(fields, PivotFieldType.COLUMN);
            for (PivotField pivotField : pivotFields) {
                List<Comparable<?>> columnGroup = pivotField.getPivotFieldInfo().getColumnGroup();
                entityPivotColumns.add(columnGroup);
            }

            // 2. Get Columns from DB
            DBSchemaImpl schemaImpl = pivotEntity.getSchemaImpl();
            JdbcTemplate jdbcTemplate = schemaImpl.getDatabasePlatform().getJdbcTemplate();
            DBEntityAbstractImpl originalEntity = Pivoting.getOriginalEntity(pivotEntity);
            EntityInfo originalEntityInfo = (EntityInfo) originalEntity.getXmlBean();
            PivotEntityDefinition entityDefinition = pivotEntity.getEntityDefinition();
            List<List<Comparable<?>>> dbPivotColumns = Pivoting.getPivotColumns(
                    jdbcTemplate, originalEntityInfo, entityDefinition);

            // 2.1 enable/disable columnFields
            for (PivotField field : pivotFields) {
                PivotField.DFItemStatusCapabilityImpl statusCapImpl = DIFUtilities.findCapability(field,
                        PivotField.DFItemStatusCapabilityImpl.class);
                if (statusCapImpl != null) {
                    List<Comparable<?>> columnGroup = field.getPivotFieldInfo().getColumnGroup();
                    // List.contains compares by equals, so a group matches only with the same
                    // values in the same order. Column fields whose group is gone from the
                    // database are disabled, not removed, and fields without this status
                    // capability are left untouched.
                    boolean enabled = dbPivotColumns.contains(columnGroup);
                    statusCapImpl.setEnabled(enabled, env);
                }
            }

            // 3. Create missing PivotField infos
            List<FieldInfo> valueFieldInfos = Lists.newArrayList();
            // The value field definitions, in order, give the original fields whose names and ids
            // the new column fields take.
            List<PivotFieldDefinition> valueFields = entityDefinition.
                    getFieldDefinitions(PivotFieldType.VALUE);
            for (PivotFieldDefinition valueFieldDef : valueFields) {
                FieldInfo fi = originalEntityInfo.findField(valueFieldDef.getOriginalFieldId());
                valueFieldInfos.add(fi);
            }
            List<PivotFieldInfo> fieldInfos = Lists.newArrayList();

            // i counts every database column, including skipped ones, so column k is paired with
            // value field k mod size. For example, with two value fields, columns 0, 1 and 2 take
            // value fields 0, 1 and 0. With no value fields, size is zero and the modulo throws
            // ArithmeticException at the first new column.
            int i = 0;
            int size = valueFieldInfos.size();
            for (List<Comparable<?>> pivotColumn : dbPivotColumns) {
                // Empty groups, and groups that already have a column field, produce nothing, but
                // they still advance i.
                if (!pivotColumn.isEmpty() && !entityPivotColumns.contains(pivotColumn)) {
                    FieldInfo vfi = valueFieldInfos.get(i % size);
                    String id = Utils.createGuid();
                    String name = vfi.getName();
                    // The argument order matches PivotField.getXmlBean: there is no description,
                    // x-attributes or owner, and sharing is 0. The field is typed COLUMN, with the
                    // value field's id as its original field and the database group as its column
                    // group.
                    PivotFieldInfo pfi = new PivotFieldInfo(id, name, PivotField.FIELD_PIVOT, null,
                            null, null, 0, PivotFieldType.COLUMN, vfi.getId(), pivotColumn);
                    fieldInfos.add(pfi);
                }
                i++;
            }

            // 4. Apply missing PivotFields
            InvocationDescription inv = new InvocationDescription(
                    schemaImpl.getDDLService().getUserName());
            // Each new field gets its own CREATE operation under a fresh operation id, and all of
            // them are added to one invocation made in the DDL service user's name.
            for (PivotFieldInfo fieldInfo : fieldInfos) {
                String operId = Utils.createGuid();
                List<ModelChangeDescription> changes = ImmutableList.of(
                        new ModelChangeDescription(
                        operId,
                        ModelChangeDescription.ChangeType.CREATE,
                        ModelChangeDescription.MetaDataType.SCHEMA_ITEM,
                        ModelChangeDescription.PhysicalType.FIELD,
                        pivotEntity.getId(),
                        null,
                        fieldInfo));
                inv.addOperationResults(operId, changes);
            }

            // Nothing is applied when every database group already had a field.
            if (!fieldInfos.isEmpty()) {
                schemaImpl.applyChanges(inv, env);
            }
        }

        // Runs outside the lock and on every call, even when no field was created or re-enabled.
        DFEntityDataProviders.find(pivotEntity).reloadData();

        // Signal fields change.
        pivotEntity.firePropertyChange("fields", fields, fields);
    }

}
