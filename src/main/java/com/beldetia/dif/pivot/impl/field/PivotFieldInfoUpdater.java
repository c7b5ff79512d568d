/*
 * Sets a pivot field DTO's PivotFieldType from the pivot definition of its owning entity DTO. The
 * role is decided in order: ID when there is no original field, then ROW, then EXTRA_VALUE, and
 * otherwise COLUMN. DTOs that are not pivot fields inside a pivot entity are left unchanged.
 */
package com.beldetia.dif.pivot.impl.field;

import com.beldetia.dif.pivot.api.dto.PivotEntityDefinition;
import com.beldetia.dif.pivot.api.dto.PivotEntityInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldType;
import com.im.ijcs.api.ddl.FieldInfoUpdater;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.List;
import org.openide.util.lookup.ServiceProvider;

/**
 * {@link FieldInfoUpdater} implementation which resolves {@link PivotFieldType}.
 * 
 */
@ServiceProvider(service = FieldInfoUpdater.class)
public class PivotFieldInfoUpdater implements FieldInfoUpdater {

    @Override
    public void updateFieldInfo(AbstractFieldInfo fieldInfo,
            AbstractEntityInfo entityInfo) {
        if (!(fieldInfo instanceof PivotFieldInfo)
                || !(entityInfo instanceof PivotEntityInfo)) {
            return;
        }
        PivotFieldInfo pfi = (PivotFieldInfo) fieldInfo;
        PivotEntityInfo pei = (PivotEntityInfo) entityInfo;
        String origFieldId = pfi.getOriginalFieldId();
        // Only the ID field lacks an original field.
        if (origFieldId == null) {
            pfi.setPivotFieldType(PivotFieldType.ID);
        } else {
            PivotEntityDefinition entityDefinition = pei.getEntityDefinition();
            // ROW is checked before EXTRA_VALUE, so an original field listed in both becomes ROW.
            if (containOrigField(entityDefinition
                    .getFieldDefinitions(PivotFieldType.ROW), origFieldId)) {
                pfi.setPivotFieldType(PivotFieldType.ROW);
            } else if (containOrigField(entityDefinition
                    .getFieldDefinitions(PivotFieldType.EXTRA_VALUE), origFieldId)) {
                pfi.setPivotFieldType(PivotFieldType.EXTRA_VALUE);
            } else {
                // VALUE definitions are not consulted; any other field with an original field is
                // treated as a pivot column.
                pfi.setPivotFieldType(PivotFieldType.COLUMN);
            }
        }
    }

    private boolean containOrigField(List<PivotFieldDefinition> fieldDefs, String originalFieldId) {
        for (PivotFieldDefinition fieldDef : fieldDefs) {
            // Linear scan that stops at the first match. A definition with a null original field
            // id throws NullPointerException here.
            if (fieldDef.getOriginalFieldId().equals(originalFieldId)) {
                return true;
            }
        }
        return false;
    }

}
