/*
 * Holds the editable settings for creating a pivot entity: the PivotEntityDefinition that
 * DBNewEntityPivotNT.create reads, and the property names listeners receive. Each setter writes
 * into the definition only when the value changes, then fires a property change and reruns
 * updateStatus. updateStatus stops at the first missing item (original entity, then row, column
 * and value fields), setting that error message and marking the options invalid. TYPE2PROP maps
 * each field type to its property name in both directions.
 */
package com.beldetia.dif.pivot.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityAbstractNTO;
import com.beldetia.dif.pivot.api.dto.PivotEntityDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldType;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableBiMap;

import java.util.List;

import org.openide.util.NbBundle;

public final class DBNewEntityPivotNTO
        extends DBNewEntityAbstractNTO {

    public static final String PROP_ORIGINAL_ENTITY_ID = "DBNewEntityPivotNTO.PROP_ORIGINAL_ENTITY_ID";
    public static final String PROP_ROW_FIELDS = "DBNewEntityPivotNTO.PROP_ROW_FIELDS";
    public static final String PROP_COLUMN_FIELDS = "DBNewEntityPivotNTO.PROP_COLUMN_FIELDS";
    public static final String PROP_VALUE_FIELDS = "DBNewEntityPivotNTO.PROP_VALUE_FIELDS";
    public static final String PROP_EXTRA_VALUE_FIELDS = "DBNewEntityPivotNTO.PROP_EXTRA_VALUE_FIELDS";
    public static final String PROP_ALLOW_EMPTY_FIELDS = "DBNewEntityPivotNTO.PROP_ALLOW_EMPTY_FIELDS";
    public static final String PROP_SHOW_EMPTY_ROWS = "DBNewEntityPivotNTO.PROP_SHOW_EMPTY_ROWS";
    /**
     * PivotFieldType.ID has no entry, so type2prop returns null for it.
     */
    private static final ImmutableBiMap<PivotFieldType, String> TYPE2PROP = ImmutableBiMap.of(
            PivotFieldType.ROW, PROP_ROW_FIELDS,
            PivotFieldType.COLUMN, PROP_COLUMN_FIELDS,
            PivotFieldType.VALUE, PROP_VALUE_FIELDS,
            PivotFieldType.EXTRA_VALUE, PROP_EXTRA_VALUE_FIELDS);
    /**
     * A single definition instance lives as long as these options. getEntityDefinition returns it
     * directly, so changes made on the returned object fire no events and skip updateStatus.
     */
    private final PivotEntityDefinition entityDefinition = new PivotEntityDefinition();

    public DBNewEntityPivotNTO(DBEntitiesContainer dBEntitiesContainer) {
        // The name length limit comes from the schema's database info. Validating right in the
        // constructor means new options start invalid unless an original entity is already set on
        // the definition.
        super(dBEntitiesContainer, NbBundle.getMessage(DBNewEntityPivotNTO.class, "NAME_defaultPivotEntity"), getMaxTableNameLength(dBEntitiesContainer));
        updateStatus();
    }

    private static int getMaxTableNameLength(DBEntitiesContainer dBEntitiesContainer) {
        return dBEntitiesContainer.getSchemaImpl().getDBInfo().getMaxTableNameLength();
    }

    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        // No value generators are offered for pivot entities.
        return new DFValueGenerator.Factory[0];
    }

    public String getIdColumnName() {
        // The ID column name is fixed, and create uses it as the name of both the key column and
        // the ID field.
        return "ID";
    }

    public static String type2prop(PivotFieldType type) {
        return TYPE2PROP.get(type);
    }

    public static PivotFieldType prop2type(String prop) {
        // A string that is not one of the four field properties gives null.
        return TYPE2PROP.inverse().get(prop);
    }

    public PivotEntityDefinition getEntityDefinition() {
        return entityDefinition;
    }

    public void setOriginalEntityId(String newId) {
        final String oldId = entityDefinition.getOriginalEntityId();
        // Objects.equal treats two nulls as equal, so setting the same id again, including null,
        // fires nothing.
        if (!Objects.equal(oldId, newId)) {
            entityDefinition.setOriginalEntityId(newId);
            firePropertyChange(PROP_ORIGINAL_ENTITY_ID, oldId, newId);
            updateStatus();
        }
    }

    public void setFields(PivotFieldType type, List<PivotFieldDefinition> newFieldDefs) {
        final List<PivotFieldDefinition> oldFieldDefs = entityDefinition.getFieldDefinitions(type);
        // Lists are compared by content, so a new list with equal elements changes nothing. The
        // listeners get the previous list object as the old value.
        if (!Objects.equal(oldFieldDefs, newFieldDefs)) {
            entityDefinition.setFieldDefinitions(type, newFieldDefs);
            firePropertyChange(type2prop(type), oldFieldDefs, newFieldDefs);
            updateStatus();
        }
    }

    public void setAllowEmptyFields(boolean newFlag) {
        final boolean oldFlag = entityDefinition.isAllowEmptyFields();
        if (oldFlag != newFlag) {
            entityDefinition.setAllowEmptyFields(newFlag);
            firePropertyChange(PROP_ALLOW_EMPTY_FIELDS, oldFlag, newFlag);
            updateStatus();
        }
    }

    public void setShowEmptyRows(boolean newFlag) {
        final boolean oldFlag = entityDefinition.isShowEmptyRows();
        if (oldFlag != newFlag) {
            entityDefinition.setShowEmptyRows(newFlag);
            firePropertyChange(PROP_SHOW_EMPTY_ROWS, oldFlag, newFlag);
            updateStatus();
        }
    }

    @Override
    protected void updateStatus() {
        super.updateStatus();
        // The superclass checks run first, and if they already failed their message is kept.
        if (!isValid()) {
            return;
        }
        final String originalEntityId = entityDefinition.getOriginalEntityId();
        // Both null and an empty string count as a missing original entity.
        if (Strings.isNullOrEmpty(originalEntityId)) {
            setErrorMessage(NbBundle.getMessage(DBNewEntityPivotNTO.class, "ERR_OriginalEntityRequired"));
            setValid(false);
            return;
        }
        // Only the first failing check sets its message. For example, with no original entity and
        // no row fields, only the original-entity error is shown.
        if (fieldsError(
                entityDefinition.getFieldDefinitions(PivotFieldType.ROW),
                NbBundle.getMessage(DBNewEntityPivotNTO.class, "ERR_AtLeastOneRowFieldRequired"))) {
            return;
        }
        if (fieldsError(
                entityDefinition.getFieldDefinitions(PivotFieldType.COLUMN),
                NbBundle.getMessage(DBNewEntityPivotNTO.class, "ERR_AtLeastOneColumnFieldRequired"))) {
            return;
        }
        // EXTRA_VALUE fields are not checked and may be empty.
        if (fieldsError(
                entityDefinition.getFieldDefinitions(PivotFieldType.VALUE),
                NbBundle.getMessage(DBNewEntityPivotNTO.class, "ERR_AtLeastOneValueFieldRequired"))) {
            return;
        }
    }

    private boolean fieldsError(List<PivotFieldDefinition> fieldDefs, String msg) {
        // A null list and an empty list both fail with the same message.
        final boolean error = fieldDefs == null || fieldDefs.isEmpty();
        if (error) {
            setErrorMessage(msg);
            setValid(false);
        }
        return error;
    }

}
