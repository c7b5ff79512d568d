/*
 * New-type used by NewTypeForPivotFieldProvider to create pivot fields in a fields container. It
 * is registered under FIELD_PIVOT and shows the localized NAME_pivotField label.
 */
package com.beldetia.dif.pivot.impl.field;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.newtype.DBAbstractFieldNTO;
import com.beldetia.dif.db.api.field.newtype.VirtualAbstractFieldNT;
import com.beldetia.dif.pivot.api.dto.PivotFieldInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.OperationDefinition;

import java.util.List;

import org.openide.util.NbBundle;

/**
 * New-type for a {@code pivotField}.
 * 
 */
public class PivotFieldNT extends VirtualAbstractFieldNT<PivotFieldInfo> {
    
    public PivotFieldNT(DBFieldsContainer fieldsContainer) {
        super(fieldsContainer, PivotField.FIELD_PIVOT);
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(PivotFieldNT.class, "NAME_pivotField");
    }

    @Override
    protected DBAbstractFieldNTO createOptions() {
        // The options start with "ID" as the proposed field name.
        String defaultName = "ID";
        return new DBAbstractFieldNTO(this.getFieldsContainer(), defaultName, this.getType()) {
        };
    }

    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        // No operations text is produced for this type.
        return null;
    }

    @Override
    protected DFField createField(PivotFieldInfo dto, DFEnvironmentRW env) {
        // The field is attached to the container's entity and takes its id, name, description,
        // type and x-attributes from the DTO.
        return PivotField.createInstance(getEntityImpl(), dto, env);
    }


}
