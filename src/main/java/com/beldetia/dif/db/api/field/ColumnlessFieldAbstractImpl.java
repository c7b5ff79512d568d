/*
 * Base for entity fields that have no database column; the type-specific state lives in a separate
 * ColumnlessFieldDataTypeAbstractImpl that the subclass creates. A subclass calls init after
 * construction. init records the entity, type and extended attributes, builds the type object
 * through createFieldType, and registers both the field and the type object as capabilities.
 * Required state, default value, convertor, field class and sortability are then read from that
 * type object. Changes to the required flag and field removal are expressed as DDL operations
 * built from the bean that getXmlBean returns.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Base implementation of DB field without an underlying database column.
 * Its type-specific behaviour is delegated to a column-less field data type.
 */
public abstract class ColumnlessFieldAbstractImpl extends FieldAbstract {
    private static final Logger LOG = Logger.getLogger(ColumnlessFieldAbstractImpl.class.getName());

    private ColumnlessFieldDataTypeAbstractImpl impl;
    private DFEntity entity;
    private String type;
    private List<PropInfo> xAttrs;

    public ColumnlessFieldAbstractImpl(String id, String name, String description) {
        super(id, name, description);
    }

    /**
     * Must run before any method that delegates to impl, because impl stays null until
     * updateFieldType below has run, and those calls would throw NullPointerException.
     */
    protected final void init(DFEntity entity, String type, List<PropInfo> xAttrs) {
        assert entity != null;
        this.type = type;
        this.entity = entity;
        this.xAttrs = xAttrs;
        addCapability(this);

        updateFieldType(type);

    }
    
    /**
     * Swaps the type object. The old one is removed from the capabilities first, so only the
     * current type stays registered, and the new one is attached to this field before it is added.
     * It uses the entity and xAttrs stored by init.
     */
    public void updateFieldType(String type) {
        if (impl != null) {
            removeCapability(impl);
        }
        this.impl = createFieldType(type, entity, xAttrs);
        impl.attach(this);
        addCapability(impl);
    }
    
    protected abstract ColumnlessFieldDataTypeAbstractImpl createFieldType(final String type, final DFEntity entity, final List<PropInfo> xAttrs);

    @Override
    protected final DBSchemaImpl getSchemaImpl() {
        return (DBSchemaImpl) getSchema();
    }

    @Override
    public AbstractFieldInfo getXmlBean() {
        String fldId = getId();
        String fldName = getName();
        String fldType = getType();
        String desc = getDescription();
        AbstractFieldInfo.Required dtoRequired = getRequired().getFieldInfoConstant();

        assert fldId != null && fldId.length() > 0;
        assert fldName != null && fldName.length() > 0;
        assert fldType != null && fldType.length() > 0;

        // Only the id, name, type, required constant, extended attributes, description and owner
        // are filled in; the remaining arguments are null.
        FieldInfo fldXml = new FieldInfo(fldId, fldName, fldType, dtoRequired, null, null, InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()), desc, null, null, findOwner());

        return fldXml;
    }

    @Override
    public final DFSchema getSchema() {
        return getEntity().getSchema();
    }

    public final String getTooltip() {
        // Both parts fall back when missing: typeName is null if no data type capability is found,
        // and the default value becomes an empty string when it is absent or its converted value
        // is null.
        DFFieldDataTypeCapability capability = DIFUtilities.findCapability(this, DFFieldDataTypeCapability.class);
        String typeName = capability != null ? capability.getDataTypeName() : null;

        DefaultValue defVal = getDefaultValue();
        String defValStr = defVal != null && defVal.getConvertedValue() != null ? defVal.getConvertedValue().toString() : "";

        return NbBundle.getMessage(ColumnlessFieldAbstractImpl.class, "DBFieldColumnlessAbstractImpl.tooltip", new Object[]{getName(), typeName, getRequired(), defValStr});
    }

    @Override
    public final String getType() {
        return type;
    }

    public boolean isQueryable() {
        return false;
    }

    @Override
    public final DBNameUtils.Validator getNameValidator() {
        // Names are checked against the fields of the owning entity, with the current name passed
        // along.
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.FIELD, entity.getFields(), getName());
    }

    public DFDataConvertor getConvertor() {
        return impl.getConvertor();
    }

    @Override
    public final DFEntity getEntity() {
        return entity;
    }

    /**
     * Kept only for callers of the old API; it just logs and returns false.
     */
    @Deprecated
    public final boolean isDistinctValues() {
        LOG.log(Level.INFO, "Method isDistinctValues() has been deprecated.The feature is no longer supported for column-less field types.");
        return false;
    }

    @Deprecated
    public final void setDistinctValues(boolean distinctValues, DFEnvironmentRW env) {
        LOG.log(Level.INFO, "Method setDistinctValues() has been deprecated.The feature is no longer supported for column-less field types.");
    }

    @Override
    public final DFField.Required getRequired() {
        return impl.getRequired();
    }

    /**
     * Nothing happens when the value is unchanged. The old bean is taken before impl.setRequired,
     * so the operation carries both states. The DDL operation runs first, so if performOperations
     * throws, the stored value and listeners are left untouched. Example: moving away from FALSE
     * sends one update-field operation, then stores the new value and fires "required" with FALSE
     * as the old value.
     */
    public final void setRequired(DFField.Required required, DFEnvironmentRW env) {
        if (getRequired() != required) {
            DFField.Required oldVal = getRequired();
            AbstractFieldInfo oldBean = getXmlBean();
            AbstractFieldInfo newBean = oldBean.updateRequired(required.getFieldInfoConstant());

            List<OperationDefinition> ops = new ArrayList<>();
            ops.add(OperationDefinitionFactory.updateField(getSchema().getId(), getEntityImpl().getId(), oldBean, newBean));
            getEntityImpl().getSchemaImpl().getDDLService().performOperations(ops, env.getFeedback());

            impl.setRequired(required);

            firePropertyChange("required", oldVal, required);
        }
    }

    public final DFField.Required[] getValidRequiredValues() {
        return impl.getValidRequiredValues();
    }

    public final DefaultValue getDefaultValue() {
        return impl.getDefaultValue();
    }

    public final void setDefaultValue(DefaultValue newDefault, DFEnvironmentRW env) {
        // Default values are not supported for column-less fields.
    }

    public Class getFieldClass() {
        return impl.getFieldClass();
    }
    
    public boolean isSortable() {
        return impl.isSortable();
    }

    @Override
    public final void initType(DFField.Required required, DFField.Required[] validRequiredValues) {
        // The generator argument is always null for column-less fields.
        impl.init(required, validRequiredValues, null);
    }

    public final DBEntityAbstractImpl getEntityImpl() {
        return (DBEntityAbstractImpl) getEntity();
    }

    @Override
    public final DFItem.Handle<DFField> getHandle() {
        return doGetHandle();
    }

    /**
     * Only appends a delete-field operation to the caller's list; the caller has to run it.
     */
    @Override
    public final void removeField(List<OperationDefinition> ops, boolean deleteDatabaseArtifacts) {
        ops.add(OperationDefinitionFactory.deleteField(getEntityImpl().getSchema().getId(), getEntityImpl().getId(), getXmlBean()));
    }

}
