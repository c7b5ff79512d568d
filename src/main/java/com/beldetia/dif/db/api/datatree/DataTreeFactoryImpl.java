package com.beldetia.dif.db.api.datatree;

import com.beldetia.ijc.commons.datarequest.api.DataTree;
import com.beldetia.ijc.commons.datarequest.api.Entity;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.data.request.DataTreeFactory;

import org.openide.util.lookup.ServiceProvider;

/**
 * Implementation for {@link DataTreeFactory} for database based schema.
 *
 */
@ServiceProvider(service = DataTreeFactory.class)
public class DataTreeFactoryImpl implements DataTreeFactory {

    /**
     * Builds the tree around the schema entity whose id matches the request's root entity, then
     * activates it before returning it.
     */
    @Override
    public DFDataTree createDataTree(DFSchema schema, DataTree dataTree) {
        Entity rootEntity = dataTree.getRootVertex().getEntity();
        // Returns null when the schema has no entity with that id, so the root
        // entity must already exist in the schema.
        DFEntity rootDFEntity = schema.getEntities().findItemById(rootEntity.getId());
        DataTreeImpl dfDataTree = (DataTreeImpl)DataTreeImpl.create(dataTree.getId(), dataTree.getName(), dataTree.
                getDescription(), rootDFEntity, null);
        dfDataTree.activateItem();
        return dfDataTree;
    }
}
