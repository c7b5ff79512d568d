/*
 * Models a read-only field of a pivot entity, backed by a PivotFieldInfo that carries its pivot
 * role, original field id and column group. Its data type is chosen from that role and from the
 * aggregation set in the entity's pivot definition, or else from the original field's own type.
 * Data editing is always refused, the name is not editable, and sorting and querying are off. A
 * status capability, kept in the "enabled" x-attribute, lets the entity refresher switch column
 * fields on and off. getXmlBean rebuilds the DTO from the current item state plus the stored pivot
 * details.
 */
package com.beldetia.dif.pivot.impl.field;

import com.beldetia.dif.db.api.field.ColumnlessFieldAbstractImpl;
import com.beldetia.dif.db.api.field.ColumnlessFieldDataTypeAbstractImpl;
import com.beldetia.dif.db.api.field.FieldAbstract;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.pivot.api.dto.PivotEntityDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldType;
import com.beldetia.dif.pivot.impl.entity.DBEntityPivotImpl;
import com.google.common.base.Strings;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFItemStatusCapability;
import com.im.df.api.capabilities.FieldGroupCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.convert.Convertors;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Field in a pivot table.
 * 
 */
public final class PivotField extends ColumnlessFieldAbstractImpl {
    
    private static final Logger LOG = Logger.getLogger(PivotField.class.getName());
    
    /**
     * Implementation type string given to new pivot fields and used by the pivot field new-type.
     */
    public static final String FIELD_PIVOT = "IJC_Default_Implementation_v1_PivotField";
    
    /**
     * Holds the pivot role, original field id, column group and sharing that getXmlBean copies
     * back out.
     */
    private final PivotFieldInfo pivotFieldInfo;

    public PivotFieldInfo getPivotFieldInfo() {
        return pivotFieldInfo;
    }

    /**
     * pivotFieldInfo is assigned before init runs. The shared edit capability refuses every
     * operation, and the name is marked non-editable, so neither data nor name can be changed by
     * users.
     */
    private PivotField(DFEntity parent, PivotFieldInfo pfi,
            String id, String name, String desc, String type,
            List<PropInfo> xAttrs, DFEnvironmentRW env) {
        super(id, name, desc);
        this.pivotFieldInfo = pfi;
        init(parent, type, xAttrs);
        addCapability(DATA_EDIT_CAPABILITY);
        addCapability(new DFItemStatusCapabilityImpl());
        addCapability(new FieldGroupCapabilityImpl());
        setPropertyEditable("name", false, env);
    }

    public static PivotField createInstance(DFEntity parent, PivotFieldInfo pfi,
            String id, String name, String desc, String type,
            List<PropInfo> xAttrs, DFEnvironmentRW env) {
        return new PivotField(parent, pfi, id, name, desc, type, xAttrs, env);
    }

    /**
     * Takes id, name, description, implementation type and x-attributes from the DTO itself.
     */
    public static PivotField createInstance(DFEntity parent, PivotFieldInfo dto, DFEnvironmentRW env) {
        return createInstance(parent, dto, dto.getId(), dto.getName(),
                dto.getDescription(), dto.getImplType(), dto.getXAttributes(), env);
    }

    /**
     * ID fields are always integers. For COLUMN and EXTRA_VALUE fields, the NONE aggregation gives
     * a text array and AVERAGE gives a float. ROW fields, other aggregations and a missing
     * definition all fall through to the original field's type. For example, a column field for an
     * integer value aggregated with AVERAGE becomes a float.
     */
    @Override
    protected ColumnlessFieldDataTypeAbstractImpl createFieldType(final String type,
            final DFEntity entity, final List<PropInfo> xAttrs) {
        switch (pivotFieldInfo.getPivotFieldType()) {
            case ID:
                return new PFDTInteger();
            case ROW:
                break;
            default:
                PivotFieldDefinition.Aggregation aggregation = getAggregation();
                if (aggregation == null) {
                    break;
                }
                switch (aggregation) {
                    case NONE:
                        return new PFDTTextArray();
                    case AVERAGE:
                        return new PFDTFloat();
                    default: break;
                }
                break;
        }

        // Otherwise the type follows the original field's type
        DFField origField = getSchema().findItemById(pivotFieldInfo.getOriginalFieldId(), DFField.class);
        final DFFieldDataTypeCapability origType;
        if (origField instanceof DFFieldCalculatedCapability) {
            origType = ((DFFieldCalculatedCapability) origField).
                    getTypeCapability();
        } else {
            origType = DIFUtilities.findCapability(origField, DFFieldDataTypeCapability.class);
        }
        if (origType instanceof DFFieldFloatCapability) {
            return new PFDTFloat();
        }
        if (origType instanceof DFFieldIntegerCapability) {
            return new PFDTInteger();
        }
        if (origType instanceof DFFieldTextCapability) {
            return new PFDTText();
        }
        throw new IllegalStateException("Unsupported original field type: " + origType);
    }
    
    /**
     * One instance is shared by every pivot field. The setter ignores its arguments, so every
     * operation stays disallowed.
     */
    private static final DFDataEditCapability DATA_EDIT_CAPABILITY = new DFDataEditCapability() {

        @Override
        public void setOperationAllowed(Type operation, boolean allowed, DFEnvironmentRW env) {
        }

        @Override
        public boolean isOperationAllowed(Type operation) {
            return false;
        }
        
    };

    /**
     * COLUMN fields search the VALUE definitions and EXTRA_VALUE fields search the EXTRA_VALUE
     * definitions. The first definition with the same original field id wins. Other roles, or no
     * match, give null. The owning entity is cast to DBEntityPivotImpl.
     */
    private PivotFieldDefinition.Aggregation getAggregation() {
        PivotFieldDefinition.Aggregation aggregation = null;
        boolean isColumn = pivotFieldInfo.getPivotFieldType() == PivotFieldType.COLUMN;
        if (isColumn || pivotFieldInfo.getPivotFieldType() == PivotFieldType.EXTRA_VALUE) {
            DBEntityPivotImpl entity = (DBEntityPivotImpl) getEntity();
            PivotEntityDefinition entityDefinition = entity.getEntityDefinition();
            List<PivotFieldDefinition> fieldDefs = isColumn
                    ? entityDefinition.getFieldDefinitions(PivotFieldType.VALUE)
                    : entityDefinition.getFieldDefinitions(PivotFieldType.EXTRA_VALUE);
            for (PivotFieldDefinition fieldDef : fieldDefs) {
                if (fieldDef.getOriginalFieldId().equals(this.pivotFieldInfo.getOriginalFieldId())) {
                    aggregation = fieldDef.getAggregation();
                    break;
                }
            }
        }
        return aggregation;
    }

    @Override
    public PivotFieldInfo getXmlBean() {
        String fldId = getId();
        String fldName = getName();
        String fldType = getType();

        // These checks run only when assertions are enabled.
        assert fldId != null && fldId.length() > 0;
        assert fldName != null && fldName.length() > 0;
        assert fldType != null && fldType.length() > 0;

        String desc = getDescription();
        // Id, name, type, description, x-attributes and owner are read from the field's current
        // state. Sharing, pivot role, original field id and column group come from the stored
        // info, so renaming keeps the pivot details.
        return new PivotFieldInfo(fldId, fldName, fldType, desc, InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()),
                findOwner(), pivotFieldInfo.getSharing(), pivotFieldInfo.getPivotFieldType(),
                pivotFieldInfo.getOriginalFieldId(), pivotFieldInfo.getColumnGroup());
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isQueryable() {
        return false;
    }

    /**
     * Only name and description changes are pushed when the field is updated.
     */
    @Override
    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FieldAbstract.FUpdater() {

            @Override
            protected void handleChanges(DFEnvironmentRW env) {
                handleName();
                handleDescription();
            }
        };
    }

    /**
     * Public so that the entity refresher can look it up by class. A missing or empty "enabled"
     * attribute counts as enabled. Otherwise Boolean.valueOf applies, so only "true", in any case,
     * enables; a value such as "yes" disables.
     */
    public final class DFItemStatusCapabilityImpl extends DFItemStatusCapability {

        private static final String XATTR_ENABLED = "enabled";

        @Override
        public boolean isEnabled() {
            String enabled = PivotField.this.getXAttributes().get(XATTR_ENABLED);
            return Strings.isNullOrEmpty(enabled) || Boolean.valueOf(enabled);
        }

        @Override
        public void setEnabled(boolean enabled, DFEnvironmentRW env) {
            PivotField.this.putXAttribute(XATTR_ENABLED, Boolean.toString(enabled), env);
        }
    }

    /**
     * Exposes the field's column group as its groups; ID, ROW and EXTRA_VALUE fields return
     * whatever their info holds.
     */
    private final class FieldGroupCapabilityImpl implements FieldGroupCapability {
        
        private FieldGroupCapabilityImpl() {
        }

        @Override
        public List<Comparable<?>> getGroups() {
            return pivotFieldInfo.getColumnGroup();
        }
        
    }



    /**
     * Common data type for pivot fields: it carries the value class, the bundle key of its display
     * name and the convertor. It is never required and never sortable.
     */
    private static class PivotFieldDataType extends ColumnlessFieldDataTypeAbstractImpl {

        private final Class<?> fieldValueClass;

        private final String bundleName;

        @SuppressWarnings({ "rawtypes", "unchecked",
                "LeakingThisInConstructor" })
        protected PivotFieldDataType(Class<?> fieldValueClass,
                String bundleName, DFDataConvertor convertor) {
            this.fieldValueClass = fieldValueClass;
            this.bundleName = bundleName;
            setConvertor(convertor);
        }

        @Override
        public Class<?> getFieldClass() {
            return fieldValueClass;
        }

        @Override
        public String getDataTypeName() {
            return NbBundle.getMessage(PivotField.class, bundleName);
        }

        @Override
        public DFField.Required getRequired() {
            return DFField.Required.FALSE;
        }

        @Override
        public boolean isSortable() {
            return false;
        }
    }

    private static final class PFDTFloat extends PivotFieldDataType implements
            DFFieldFloatCapability {

        public PFDTFloat() {
            // SINGLE_PRECISION picks the value class and the convertor together, Float with the
            // float convertor or Double with the double one, so the two always agree.
            super(
                    SINGLE_PRECISION
                    ? Float.class
                    : Double.class,
                    "PivotFieldDataTypeFloat.name", // NOI18N
                    SINGLE_PRECISION
                    ? Convertors.FLOAT
                    : Convertors.DOUBLE);
        }
    }

    private static final class PFDTInteger extends PivotFieldDataType implements
            DFFieldIntegerCapability {

        public PFDTInteger() {
            super(Integer.class, "PivotFieldDataTypeInteger.name", // NOI18N
                    Convertors.INTEGER);
        }
    }

    private static final class PFDTTextArray extends PivotFieldDataType implements
            DFFieldTextArrayCapability {

        /**
         * Used for the NONE aggregation, so each cell holds an array of strings.
         */
        public PFDTTextArray() {
            super(String[].class, "PivotFieldDataTypeTextArray.name", // NOI18N
                    Convertors.TEXT_ARRAY);
        }
    }

    private static final class PFDTText extends PivotFieldDataType implements
            DFFieldTextCapability {

        public PFDTText() {
            super(String.class, "PivotFieldDataTypeText.name", // NOI18N
                    Convertors.TO_STRING);
        }
    }
}
