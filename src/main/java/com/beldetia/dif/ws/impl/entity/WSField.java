/*
 * Represents one field of a web service entity, with no table column, built from a
 * WSFieldDefinition that it keeps for its whole life. The definition's type string picks the data
 * type: seven built-in types are handled here and any other is requested from the owning entity's
 * handler. Fields marked as ID get AUTO required and the rest none. getXmlBean writes the field
 * out with its definition attached so it can be rebuilt, and the updater passes on only name and
 * description changes.
 */
package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.field.ColumnlessFieldAbstractImpl;
import com.beldetia.dif.db.api.field.ColumnlessFieldDataTypeAbstractImpl;
import com.beldetia.dif.db.api.field.FieldAbstract;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.ws.api.dto.WSFieldDefinition;
import com.beldetia.dif.ws.api.entity.WSEntity;
import com.beldetia.dif.ws.api.entity.WSEntityHandler;
import com.beldetia.dif.ws.api.entity.WSFieldDataType;
import com.beldetia.dif.ws.impl.entity.dto.WSFieldInfo;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.List;

public class WSField extends ColumnlessFieldAbstractImpl {

    public static final String TYPE = "IJC_Default_Implementation_v1_WebServiceField";

    /**
     * Saved in the bean, and compared by WSEntityImpl.syncFields to decide which fields to create
     * or remove.
     */
    private final WSFieldDefinition fieldDefinition;

    public WSField(final DFEntity entity, final WSFieldInfo dto, final DFEnvironmentRW env) {
        this(entity, dto.getFieldDefinition(), dto.getId(),
                dto.getName(), dto.getDescription(),
                dto.getImplType(), dto.getXAttributes());
    }

    public WSField(final DFEntity entity, WSFieldDefinition fieldDefinition,
            final String id,
            final String name,
            final String description,
            final String type,
            final List<PropInfo> xAttrs) {
        super(id, name, description);
        // Set before init so it is already present whenever createFieldType reads it.
        this.fieldDefinition = fieldDefinition;
        init(entity, type, xAttrs);
    }

    public WSFieldDefinition getFieldDefinition() {
        return fieldDefinition;
    }

    /**
     * Type names must match the FIELD_TYPE constants' text exactly, case included: "DATETIME"
     * gives a date type with time, "DATE" one without. A null or unknown type falls through to the
     * handler, which needs the entity to be a WSEntity. If the handler returns null, the field
     * cannot be built and an IllegalStateException is thrown.
     */
    protected ColumnlessFieldDataTypeAbstractImpl createFieldType(
            String type, DFEntity entity,
            List<PropInfo> xAttrs) {
        String fieldType = fieldDefinition.getType();
        ColumnlessFieldDataTypeAbstractImpl dataType;
        if (WSFieldDefinition.FIELD_TYPE.INTEGER.toString().equals(fieldType)) {
            dataType = new WSFieldDataType.WSFieldIntegerType();
        } else if (WSFieldDefinition.FIELD_TYPE.TEXT.toString().equals(fieldType)) {
            dataType = new WSFieldDataType.WSFieldTextType();
        } else if (WSFieldDefinition.FIELD_TYPE.FLOAT.toString().equals(fieldType)) {
            dataType = new WSFieldDataType.WSFieldFloatType();
        } else if (WSFieldDefinition.FIELD_TYPE.BOOLEAN.toString().equals(fieldType)) {
            dataType = new WSFieldDataType.WSFieldBooleanType();
        } else if (WSFieldDefinition.FIELD_TYPE.DATE.toString().equals(fieldType)) {
            dataType = new WSFieldDataType.WSFieldDateType(false);
        } else if (WSFieldDefinition.FIELD_TYPE.DATETIME.toString().equals(fieldType)) {
            dataType = new WSFieldDataType.WSFieldDateType(true);
        } else if (WSFieldDefinition.FIELD_TYPE.BINARY.toString().equals(fieldType)) {
            dataType = new WSFieldDataType.WSFieldBinaryType();
        } else {
            WSEntityHandler handler = ((WSEntity) entity).getHandler();
            WSFieldDataType ft = handler.createFieldType(fieldType, xAttrs);
            if (ft == null) {
                throw new IllegalStateException("Field type " + fieldType + " is not supported");
            } else {
                dataType = ft;
            }
        }
        // Same rule as syncFields uses when it creates the field: the ID field is filled
        // automatically, others are optional.
        dataType.setRequired(fieldDefinition.isID() ? DFField.Required.AUTO : DFField.Required.FALSE);
        return dataType;
    }

    @Override
    public WSFieldInfo getXmlBean() {
        String fldId = getId();
        String fldName = getName();
        String fldType = getType();
        // Id, name and type must all be non-empty before the field can be serialized.
        Preconditions.checkState(fldId != null && fldId.length() > 0, "Field id must be defined");
        Preconditions.checkState(fldName != null && fldName.length() > 0, "Field name must be defined");
        Preconditions.checkState(fldType != null && fldType.length() > 0, "Field type must be defined");
        String desc = getDescription();
        // Taken from the current data type rather than from the definition.
        AbstractFieldInfo.Required required = getRequired().getFieldInfoConstant();

        return new WSFieldInfo(fldId, fldName, fldType, required, desc,
                InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()),
                findOwner(), 0, fieldDefinition);
    }

    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FieldUpdater();
    }

    /**
     * Handles name changes, then description changes.
     */
    private final class FieldUpdater extends FieldAbstract.FUpdater {

        private FieldUpdater() {
            super();
        }

        protected void handleChanges(DFEnvironmentRW env) {
            handleName();
            handleDescription();
        }
    }
}
