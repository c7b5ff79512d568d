/*
 * Rebuilds a web service field from its DTO and is registered in the Lookup as a
 * FieldFromDTOProvider. It acts only when the DTO's implementation type is the web service field
 * key. It then copies the id, name, description, field definition and extended attributes into a
 * new WSField on the given entity. Any other implementation type gets null.
 */
package com.beldetia.dif.ws.impl.entity.dto;

import com.beldetia.dif.db.spi.field.FieldFromDTOProvider;
import com.beldetia.dif.ws.api.dto.WSFieldDefinition;
import com.beldetia.dif.ws.impl.entity.WSField;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = FieldFromDTOProvider.class)
public final class WSFieldFromDTO implements FieldFromDTOProvider {

    public DFField createField(
            String username,
            DFEntity ent,
            AbstractFieldInfo fldInfo,
            DFEnvironmentRW env
    ) {
        String implType = fldInfo.getImplType();
        if ("IJC_Default_Implementation_v1_WebServiceField".equals(implType)) {
            String id = fldInfo.getId();
            String name = fldInfo.getName();
            String description = fldInfo.getDescription();
            // The cast relies on the key match: a DTO carrying this implementation type must be a
            // WSFieldInfo, or ClassCastException follows.
            WSFieldDefinition fd = ((WSFieldInfo) fldInfo).getFieldDefinition();
            return new WSField(ent, fd, id, name, description, implType, fldInfo.getXAttributes());
        }
        return null;
    }

}
