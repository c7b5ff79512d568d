/*
 * Builds a PivotField from a field DTO when the DTO's implementation type is a pivot field type,
 * and returns null for any other type.
 */
package com.beldetia.dif.pivot.impl.field;

import com.beldetia.dif.db.spi.field.FieldFromDTOProvider;
import com.beldetia.dif.pivot.api.dto.PivotFieldInfo;
import com.beldetia.dif.pivot.impl.Pivoting;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import org.openide.util.lookup.ServiceProvider;

/**
 * {@link FieldFromDTOProvider} SPI implementation.
 * 
 */
@ServiceProvider(service = FieldFromDTOProvider.class)
public final class PivotFieldFromDTO implements FieldFromDTOProvider {

    @Override
    public DFField createField(String username, DFEntity entity, AbstractFieldInfo fldInfo, DFEnvironmentRW rw) {
        DFField fld = null;
        
        String type = fldInfo.getImplType();
        if (Pivoting.isPivotField(type)) {
            String id = fldInfo.getId();
            String name = fldInfo.getName();
            String description = fldInfo.getDescription();

            // The DTO is cast to PivotFieldInfo, so a pivot-typed DTO of another class throws
            // ClassCastException. Id, name, description, type and x-attributes are taken from the
            // DTO.
            fld = PivotField.createInstance(entity, (PivotFieldInfo) fldInfo, id, name, description,
                    type, fldInfo.getXAttributes(), rw);
        }
        
        return fld;
    }

}
