/*
 * Holds the lists of one entity. New list types come from the ListNewTypeProvider registrations. A
 * list is deleted by applying a deleteList operation to the entity's schema. remove checks, in
 * order, that the list belongs here, that deletion is allowed and the user lock in the
 * environment, and only then builds the list's ListInfo and submits the operation.
 */
package com.beldetia.dif.db.api.list;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.internal.NewTypeProviders;
import com.beldetia.dif.db.spi.list.ListNewTypeProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFList;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ListInfo;

import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Can be used as a list implementation of {@link com.im.df.api.ddl.DFContainer}.
 */
public final class ListsContainer extends DFContainerAbstractImpl<DFList> {
    private static final Logger LOG = Logger.getLogger(ListsContainer.class.getName());

    private final DBEntityAbstractImpl entityImpl;

    public ListsContainer(DBEntityAbstractImpl entityImpl) {
        super(entityImpl);
        this.entityImpl = entityImpl;
    }

    @Override
    public List<DFNewType<DFList>> getNewTypes() {
        return NewTypeProviders.getNewTypes(ListNewTypeProvider.class, this);
    }

    public DBEntityAbstractImpl getEntityImpl() {
        return entityImpl;
    }

    @Override
    public void remove(DFList list, boolean destroyArtefacts, DFEnvironmentRW env) {
        // A list from another entity is only logged; the call returns without error.
        if (!containsId(list.getId())) {
            LOG.warning("List " + list.getName() + " does not belong to this entity. Cannot delete.");
            return;
        }
        // A list that may not be deleted raises IllegalArgumentException with a localized message.
        if (!isDeleteAllowed(list)) {
            String msg = NbBundle.getMessage(ListsContainer.class, "EXC_delOfListNotPerm", list.getName());
            throw new IllegalArgumentException(msg);
        }

        DBSchemaImpl schema = getEntityImpl().getSchemaImpl();
        // The global user lock is checked against the environment's lock before anything is sent.
        schema.getGlobalUserLockable(list).checkLock(env.getLock());
        // The cast requires a ListImpl; any other DFList implementation raises ClassCastException.
        ListImpl lImpl = (ListImpl) list;
        ListInfo qi = lImpl.getXmlBean();
        schema.applyOperation(OperationDefinitionFactory.deleteList(schema.getId(), getEntityImpl().getId(), qi), env);
    }

    @Override
    public String getItemsPropertyName() {
        return "lists";
    }
}
