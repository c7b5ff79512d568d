/*
 * Decides which data operations on an entity may change. initInternal locks the table name and
 * sets insert, delete and update to false for read-only tables, and sets insert to false when the
 * generator type is NullValueGenerator. fixEditingFlagsInternal recomputes all three when the
 * entity's DDL is permanently locked.
 */
package com.beldetia.dif.db.api.entity;

import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.internal.DataEditCapabilityImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.EntityInfo;

/**
 * Editing capability of an entity.
 *
 */
final class DBEntityEditCapability extends DataEditCapabilityImpl<DBEntityAbstractImpl> {

    public DBEntityEditCapability(final DBEntityAbstractImpl owner,
            final XAttributeCapabilityImpl xAttrs) {

        super(owner, xAttrs);
    }

    @Override
    protected void initInternal(DFEnvironmentRW env) {
        // Read-only state comes from the entity's first table.
        if (getOwner().isReadOnly()) {
            // table name can not be changed if the backing table is read-only
            getOwner().setPropertyEditable("tableName", false, env);
            putUnchangeableOperations(DFDataEditCapability.Type.INSERT, false);
            putUnchangeableOperations(DFDataEditCapability.Type.DELETE, false);
            putUnchangeableOperations(DFDataEditCapability.Type.UPDATE, false);
        }

        EntityInfo.ValueGeneratorDTO vgDef = getOwner().getValueGeneratorDef();
        String vgType = vgDef == null ? null : vgDef.getType();
        // Only a definition with a non-null type counts; a missing definition leaves insert as it
        // is.
        if (vgType != null) {
            // adding new data is not possible if no valid generator is set
            if ("NullValueGenerator".equals(vgType)) {
                putUnchangeableOperations(DFDataEditCapability.Type.INSERT, false);
            }
        }
    }

    @Override
    protected void fixEditingFlagsInternal(DFEnvironmentRW env) {
        DFEntity e = getOwner();

        // The entity's permanent DDL lock, together with the absence of a permanent lock on its
        // data provider, decides the flags below.
        final boolean entityDDLLocked = DIFUtilities.getLockable(e).isLockedForever();
        final boolean dmlOpen = !DFEntityDataProviders.find(e).getLockable().isLockedForever();

        // Each operation becomes true only when data is open and the extended attribute allows it;
        // with open data and DELETE disallowed, insert and update are true and delete is false.
        // Without the DDL lock nothing changes here.
        if (entityDDLLocked) {

            // disable 'forced' read-only flags if permanently locked for edit

            putUnchangeableOperations(DFDataEditCapability.Type.INSERT,
                    dmlOpen && isOperationAllowedInXAttr(DFDataEditCapability.Type.INSERT));
            putUnchangeableOperations(DFDataEditCapability.Type.DELETE,
                    dmlOpen && isOperationAllowedInXAttr(DFDataEditCapability.Type.DELETE));
            putUnchangeableOperations(DFDataEditCapability.Type.UPDATE,
                    dmlOpen && isOperationAllowedInXAttr(DFDataEditCapability.Type.UPDATE));
        }
    }
}
