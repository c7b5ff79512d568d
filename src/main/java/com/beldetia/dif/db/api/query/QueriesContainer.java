/*
 * Holds the DFQuery items of one data tree and handles their deletion, while the types offered for
 * new queries come from registered QueryNewTypeProvider instances. remove() checks, in order, that
 * the query belongs here, that deletion is allowed and that the caller's lock passes the query's
 * user lock, and only then sends the schema a delete-query operation built from the query's XML
 * bean.
 */
package com.beldetia.dif.db.api.query;

import com.beldetia.dif.db.api.datatree.DataTreeImpl;
import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.internal.NewTypeProviders;
import com.beldetia.dif.db.spi.query.QueryNewTypeProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.QueryInfo;

import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Container PO pro datovy strom. Podporuje operace:<br> 1) create/delete query
 *
 *
 */
public final class QueriesContainer extends DFContainerAbstractImpl<DFQuery> {

    private final static Logger LOG = Logger.getLogger(QueriesContainer.class.getName());
    /**
     * Kept as the concrete DataTreeImpl (also handed to the superclass) so that getDataTreeImpl
     * needs no cast.
     */
    private DataTreeImpl dataTree;

    public QueriesContainer(DataTreeImpl dataTree) {
        super(dataTree);
        this.dataTree = dataTree;
    }

    public DataTreeImpl getDataTreeImpl() {
        return dataTree;
    }

    @Override
    public List<DFNewType<DFQuery>> getNewTypes() {
        return NewTypeProviders.getNewTypes(QueryNewTypeProvider.class, this);
    }

    @Override
    public void remove(DFQuery query, boolean destroyArtefacts, DFEnvironmentRW env) {
        // A query from another data tree is only logged and ignored, while a query whose deletion
        // is not allowed raises IllegalArgumentException with a localized message.
        if (!containsId(query.getId())) {
            LOG.warning("Query " + query.getName() + " does not belong to this datatree. Cannot delete.");
            return;
        }
        if (!isDeleteAllowed(query)) {
            throw new IllegalArgumentException(NbBundle.getMessage(QueriesContainer.class, "EXC_delOfQueryNotPerm", new Object[]{query.getName()}));
        }

        DBSchemaImpl schema = (DBSchemaImpl) getDataTreeImpl().getSchema();
        // The lock check runs before the operation is built, so a failing check stops the delete
        // before anything is sent to the schema.
        schema.getGlobalUserLockable(query).checkLock(env.getLock());
        // The cast assumes every query passed here is a QueryImpl, and its XML bean is the state
        // the delete operation carries.
        QueryImpl qImpl = (QueryImpl) query;
        QueryInfo qi = qImpl.getXmlBean();
        schema.applyOperation(OperationDefinitionFactory.deleteQuery(schema.getId(), getDataTreeImpl().getId(), qi), env);
    }
    
    @Override
    public String getItemsPropertyName() {
        return "queries";
    }

}
