/*
 * Describes the new type for web service fields. It identifies itself by the same implementation
 * key that WSFieldNewTypeProvider and WSFieldFromDTO match, and takes its display name from this
 * package's resource bundle. It turns a WSFieldInfo DTO into a WSField bound to the owning entity.
 * Creating options or operations throws UnsupportedOperationException instead of returning a
 * value.
 */
package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.newtype.DBAbstractFieldNTO;
import com.beldetia.dif.db.api.field.newtype.VirtualAbstractFieldNT;
import com.beldetia.dif.ws.impl.entity.dto.WSFieldInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.OperationDefinition;

import java.util.List;

import org.openide.util.NbBundle;

public class WSFieldNT extends VirtualAbstractFieldNT<WSFieldInfo> {
    
    public WSFieldNT(DBFieldsContainer container) {
        // The key must equal the string tested in WSFieldNewTypeProvider and WSFieldFromDTO, or
        // those lookups stop finding this type.
        super(container, "IJC_Default_Implementation_v1_WebServiceField");
    }
    
    public String getName() {
        return NbBundle.getMessage(WSFieldNT.class, "NAME_WSField");
    }
    
    @Override
    protected DBAbstractFieldNTO createOptions() {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    protected String createOperations(List<OperationDefinition> ops) {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    protected DFField createField(WSFieldInfo dto, DFEnvironmentRW rw) {
        // The field is tied to the entity returned by getEntityImpl, with the DTO supplying its
        // definition.
        return new WSField(getEntityImpl(), dto, rw);
    }
    
}
