package com.beldetia.dif.db.spi.ddl;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.ddl.DFVisibilityRestriction;

/**
 * Partial access to api's schema. Restricted rights are: registering the ddl-ready items and accessing all the existing items.
 */
public interface DFSchemaAccess {

    void addCapability(DFCapability capability);
    
    /**
     * Access to the api model implemenation.
     */
    DFSchema getSchema();

    /**
     * Each access below registers items of one kind only.
     */
    DFContainerAccess<DFDataTree> getDataTreeAccess();

    DFContainerAccess<DFEntity> getEntityAccess();

    DFContainerAccess<DFRelationship> getRelationshipAccess();

    /**
     * Field access is per owning entity, so each entity's fields go through their own access.
     */
    DFContainerAccess<DFField> getFieldAccess(DFEntity owner);

    /**
     * View access is per owning data tree.
     */
    DFContainerAccess<DFView> getViewAccess(DFDataTree owner);

    /**
     * List access is per owning entity.
     */
    DFContainerAccess<DFList> getListAccess(DFEntity owner);
    
    DFContainerAccess<DFVisibilityRestriction> getVisibilityRestrictionsAccess();
}
