/*
 * Decides which data-edit operations of a field are fixed rather than left configurable.
 * initInternal always records INSERT and DELETE as unchangeable with value false, and records
 * UPDATE only when the field is permanently locked for DDL. fixEditingFlagsInternal then records
 * UPDATE as false for automatically filled fields whose required flag is locked, unless UPDATE is
 * already recorded.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.internal.DataEditCapabilityImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.util.DIFUtilities;

final class DBFieldEditCapability extends DataEditCapabilityImpl<DBFieldAbstractImpl> {

    public DBFieldEditCapability(DBFieldAbstractImpl owner, XAttributeCapabilityImpl xAttrs) {
        super(owner, xAttrs);
    }

    @Override
    protected void initInternal(DFEnvironmentRW env) {
        DFField f = getOwner();
        
        putUnchangeableOperations(DFDataEditCapability.Type.INSERT, false);
        putUnchangeableOperations(DFDataEditCapability.Type.DELETE, false);
        
        // Under a permanent DDL lock, UPDATE is fixed. It is allowed only if the entity's data
        // provider is not locked forever and the extended attributes permit it.
        if (DIFUtilities.getLockable(f).isLockedForever()) { // locked for DDL
            boolean dmlOpen = !DFEntityDataProviders.find(f.getEntity()).getLockable().isLockedForever();
            putUnchangeableOperations(DFDataEditCapability.Type.UPDATE, dmlOpen && isOperationAllowedInXAttr(DFDataEditCapability.Type.UPDATE));
        }
    }

    @Override
    protected void fixEditingFlagsInternal(DFEnvironmentRW env) {
        // This leaves alone an UPDATE entry already recorded by initInternal.
        if (!containsUnchangeableOperations(DFDataEditCapability.Type.UPDATE)) {
            DFField f = getOwner();
            
            if (f.getRequired() == DFField.Required.AUTO && !f.isPropertyEditable("required")) {
                // automatically filled fields cannot be updated
                putUnchangeableOperations(DFDataEditCapability.Type.UPDATE, false);
            }
        }
    }
}
