/*
 * Places visibility restrictions in the common container structure under a parent item, but
 * supports none of the container operations. Listing create types, removing an item and naming the
 * items property each throw UnsupportedOperationException.
 */
package com.beldetia.dif.db.api.visibilityrestrictions;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFVisibilityRestriction;
import com.im.df.api.support.DFNewType;

import java.util.List;

public class VisibilityRestrictionsContainer extends DFContainerAbstractImpl<DFVisibilityRestriction> {
    
    public VisibilityRestrictionsContainer(DBItemAbstractImpl parent) {
        super(parent);
    }

    @Override
    public List<DFNewType<DFVisibilityRestriction>> getNewTypes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(DFVisibilityRestriction itemToRemove, boolean destroyArtefacts, DFEnvironmentRW env) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getItemsPropertyName() {
        throw new UnsupportedOperationException();
    }
    
}
